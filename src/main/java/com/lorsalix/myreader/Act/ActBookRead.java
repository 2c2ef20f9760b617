/*
 * Shows a book one chapter at a time and turns pages by tap, volume key or menu button.
 * loadChapterList fetches the directory on the business handler and, back on the UI thread, stores
 * it in chapters and calls openChapter; openChapter sets chapterIndex and pendingPercent, then
 * loadChapter fetches the text and posts it to showChapter, which shows it only if chapterIndex
 * still names it. In paging modes each page is one scroller height, while vertical mode lets the
 * finger scroll as well. The position goes to read_info whenever a chapter is shown and on every
 * pause, and chapterIndex is kept across recreation through the saved state.
 */
package com.lorsalix.myreader.Act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.ChapterUrls;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.account.ShareManager;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader.util.TextConverter;
import com.lorsalix.myreader2.R;
import com.zqc.opencc.android.lib.ConversionType;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The reader. Shows one chapter of a book at a time: its text in a scroller, where a page is one
 * screen of the text. Started with the extras BookName, BookAuthor and ChapterIndex.
 */
public class ActBookRead extends BaseAct
{
    /**
     * What a tap does, as tapAction tells it.
     */
    public static final int TAP_PREV    = -1;
    public static final int TAP_MENU    = 0;
    public static final int TAP_NEXT    = 1;

    private String      bookName;
    private String      bookAuthor;
    /**
     * The chapter asked for, as an index into chapters: openChapter moves it before the text
     * arrives, showChapter drops any result that no longer matches it, and onSaveInstanceState
     * keeps it across recreation.
     */
    private int         chapterIndex;
    /**
     * The directory as (title, link) pairs; null until it is loaded.
     */
    private ArrayList<Pair<String, String>> chapters;
    /**
     * The chapter on screen and its stored (unconverted) title; the title is null until one is
     * shown. chapterIndex runs ahead of it while the next chapter loads.
     */
    private int         shownChapter;
    private String      chapterTitle;
    /**
     * The page on screen in paging mode, from 0.
     */
    private int         page            = 0;
    /**
     * Where the next chapter shown opens, in percent: 0 its first page, 100 its last.
     */
    private int         pendingPercent  = 0;
    /**
     * The battery percent from the last battery broadcast, -1 until one arrives. It is volatile
     * because the receiver writes it on the main thread while onLogicTick reads it through
     * statusText on the logic thread.
     */
    private volatile int batteryLevel   = -1;

    /**
     * These three are read once in onCreate, so a changed setting takes effect the next time the
     * reader is created.
     */
    private AppCommon.ScrollMode scrollMode;
    private AppCommon.TouchArea  touchArea;
    private boolean     volumeTurnPage;

    private ScrollView  svContent;
    private TextView    tvTitle;
    private TextView    tvContent;
    private TextView    tvStatus;
    private TextView    tvProgress;
    private View        layoutMenu;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The raw level is scaled to a percent: level 45 on scale 50 gives 90. A missing level
            // gives a negative value, which statusText treats as unknown.
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
    };

    public ActBookRead()
    {
        super(ActBookRead.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PrefsStore prefs = PrefsStore.getInstance();

        // Landscape is requested only when it is not already the requested orientation, so the
        // request is not repeated on a reader created after the turn.
        if( prefs.getBoolean("UI.HorizontalScreenRead", false)
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The system bar is hidden unless the setting is off, and the full screen flag is added
        // before the layout is set.
        boolean hideSystemBar = prefs.getBoolean("UI.HideSystemBar", true);
        if( hideSystemBar )
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.act_book_read);

        // Without the system bar the text starts at the top; with it, below the translucent bar.
        if( !hideSystemBar )
            adjustBlankView((LinearLayout) findViewById(R.id.layoutRead));

        // The same fallbacks as the labels in ActSetting: the older UI.TurnPageAni and
        // UI.LeftHandClick decide when no style is stored.
        scrollMode = AppCommon.ScrollMode.parse(prefs.getString("UI.TurnPageStyle", ""));
        if( scrollMode == AppCommon.ScrollMode.INVALID )
            scrollMode = prefs.getBoolean("UI.TurnPageAni", true) ? AppCommon.ScrollMode.HORIZONTAL : AppCommon.ScrollMode.HORIZONTAL_NO_ANI;

        touchArea = AppCommon.TouchArea.parse(prefs.getString("UI.ClickAreaHabit", ""));
        if( touchArea == AppCommon.TouchArea.INVALID )
            touchArea = prefs.getBoolean("UI.LeftHandClick", false) ? AppCommon.TouchArea.LEFT_HAND : AppCommon.TouchArea.RIGHT_HAND;

        // 1 is on; an unset key (0) and 2 are off, as the setting shows it.
        volumeTurnPage = prefs.getInt("UI.VolumeTurnPage", 0) == 1;

        Intent intent = getIntent();
        // Name and author are the key for every query below: the shelf entry, read_info, and the
        // cache tag of each chapter.
        bookName = intent.getStringExtra("BookName");
        bookAuthor = intent.getStringExtra("BookAuthor");
        // A recreated reader (a turned screen) goes on at the chapter it showed.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("ChapterIndex")
                : intent.getIntExtra("ChapterIndex", 0);

        // The shelf reopens this book after the welcome screen.
        prefs.setString("UI.ReadBookName", bookName);
        prefs.setString("UI.ReadBookAuthor", bookAuthor);

        // Opening the book clears the shelf's new-chapter badge; its other columns stay.
        AppCommon.BookInfo opened = new AppCommon.BookInfo();
        opened.name = bookName;
        opened.author = bookAuthor;
        opened.chapterCount = -1;
        opened.updateChapterCount = 0;
        AppMain.getInstance().updateBook(opened);

        svContent = (ScrollView) findViewById(R.id.svReadContent);
        tvTitle = (TextView) findViewById(R.id.tvReadChapterTitle);
        tvContent = (TextView) findViewById(R.id.tvReadContent);
        tvStatus = (TextView) findViewById(R.id.tvReadStatus);
        tvProgress = (TextView) findViewById(R.id.tvReadProgress);
        layoutMenu = findViewById(R.id.layoutReadMenu);

        // Only single taps are used. Each tap goes to onTap with its x and the scroller's width,
        // so the thirds in tapAction are thirds of the text area.
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                onTap(e.getX(), svContent.getWidth());
                return true;
            }
        });
        // Every tap turns: a quick second tap is no double tap that would swallow it.
        detector.setOnDoubleTapListener(null);
        svContent.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every event reaches the detector first; whether the scroller also gets the event
                // is decided below by the mode.
                detector.onTouchEvent(event);
                // In paging mode only page turns move the text; in scroll mode the finger does too.
                return scrollMode != AppCommon.ScrollMode.VERTICAL;
            }
        });

        findViewById(R.id.btnReadPrevChapter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Stat.getInstance().addKey("UI.Click.ActBookRead.PrevChapter");
                // The menu closes before the jump. prevChapter(0) opens the previous chapter at
                // its first page, while prevPage opens it at its last.
                layoutMenu.setVisibility(View.GONE);
                prevChapter(0);
            }
        });

        findViewById(R.id.btnReadNextChapter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Stat.getInstance().addKey("UI.Click.ActBookRead.NextChapter");
                layoutMenu.setVisibility(View.GONE);
                nextChapter();
            }
        });

        findViewById(R.id.btnReadChapterList).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Stat.getInstance().addKey("UI.Click.ActBookRead.ChapterList");
                layoutMenu.setVisibility(View.GONE);
                openChapterList();
            }
        });

        findViewById(R.id.layout_request_fail_tips).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retries the step that failed: without a directory it reloads the whole
                // directory, otherwise only the chapter at chapterIndex.
                if( chapters == null )
                    loadChapterList();
                else
                    loadChapter();
            }
        });

        // The whole load starts here: the directory load ends in openChapter, which loads the
        // first chapter shown.
        loadChapterList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The battery broadcast is sticky, so registering delivers the current level without
        // waiting for a change. Registering here and unregistering in onPause keeps only one
        // registration while the reader is in front.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        tvStatus.setText(statusText());

        ShareManager.startRecording();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterReceiver(batteryReceiver);
        // readPercent describes the chapter on screen, and saveProgress stores nothing until a
        // chapter has been shown.
        saveProgress(readPercent());

        ShareManager.pauseRecording();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the chapter is kept in the saved state. The page comes back through
        // loadChapterList, which reuses the percent stored in read_info when it names this same
        // chapter.
        outState.putInt("ChapterIndex", chapterIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // ActBookChapterList answers 1 with the chapter picked.
        if( requestCode == 1 && resultCode == 1 )
            openChapter(data.getIntExtra("SelectedChapterIndex", chapterIndex), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so the volume does not change while it turns pages.
        // Other keys, and both volume keys when the setting is off, go to the default handling.
        if( volumeTurnPage )
        {
            if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
            {
                nextPage();
                return true;
            }
            if( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
            {
                prevPage();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by AppMain's LogicThread about once a second, off the UI thread: refreshes the status
     * line (clock, battery) and the progress.
     */
    public void onLogicTick()
    {
        // Only the string is built on the logic thread; setting it and refreshing the progress
        // happen in the task posted to the views' thread.
        final String status = statusText();
        postTask(new AppCommon.CompletionListener()
        {
            @Override
            public void onComplete()
            {
                tvStatus.setText(status);
                updateProgress();
            }
        });
    }

    /**
     * The clock, and the battery level when UI.ShowBatteryPercent is on and the level is known.
     */
    public String statusText()
    {
        String clock = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        if( PrefsStore.getInstance().getBoolean("UI.ShowBatteryPercent", false) && batteryLevel >= 0 )
            return getString(R.string.read_status_battery, clock, batteryLevel);
        return clock;
    }

//----------------------------------------------------------------------------------------------------------------------
//                                                      Pages and chapters
//----------------------------------------------------------------------------------------------------------------------

    /**
     * What a tap at x on a view width pixels wide does. The middle third opens the menu. Of the
     * outer thirds, RIGHT_HAND turns forward on the right and back on the left, LEFT_HAND the
     * other way round, and ALL_AREA_NEXT turns forward on both.
     */
    public int tapAction(float x, int width)
    {
        // With width 900 the menu third is 300 ≤ x < 600, so x 650 is on the right and x 100 is on
        // the left.
        if( x >= width / 3f && x < width * 2 / 3f )
            return TAP_MENU;

        boolean right = x >= width * 2 / 3f;
        switch( touchArea )
        {
        case ALL_AREA_NEXT:
            return TAP_NEXT;
        case LEFT_HAND:
            return right ? TAP_PREV : TAP_NEXT;
        // This branch covers RIGHT_HAND and any other area value.
        default:
            return right ? TAP_NEXT : TAP_PREV;
        }
    }

    /**
     * A tap at x on the text, which is width pixels wide. While the menu is open, a tap closes it.
     */
    public void onTap(float x, int width)
    {
        // The menu check comes first, so a tap while the menu is open never turns a page.
        if( layoutMenu.getVisibility() == View.VISIBLE )
        {
            layoutMenu.setVisibility(View.GONE);
            return;
        }

        switch( tapAction(x, width) )
        {
        case TAP_NEXT:
            nextPage();
            break;
        case TAP_PREV:
            prevPage();
            break;
        default:
            layoutMenu.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * The pages of the chapter on screen, at least 1 (before layout the heights are 0).
     */
    public int pageCount()
    {
        int height = svContent.getHeight();
        if( height <= 0 )
            return 1;
        // This is a ceiling division: text 2500 pixels high in a 1000 pixel view gives (2500 +
        // 999) / 1000 = 3 pages, and the last page is partly empty.
        return Math.max(1, (tvContent.getHeight() + height - 1) / height);
    }

    public int getCurrentPage()
    {
        return page;
    }

    public int getChapterIndex()
    {
        return chapterIndex;
    }

    /**
     * One screen on; past the end of the chapter, the next chapter.
     */
    public void nextPage()
    {
        if( scrollMode == AppCommon.ScrollMode.VERTICAL )
        {
            int height = svContent.getHeight();
            // The scroll is by one view height while the view's bottom is above the text's end. At
            // scrollY 1500 with a height of 1000 and text of 2500, the bottom touches the end, so
            // the tap falls through to nextChapter.
            if( svContent.getScrollY() + height < tvContent.getHeight() )
            {
                svContent.smoothScrollBy(0, height);
                return;
            }
        }
        else if( page + 1 < pageCount() )
        {
            // The turn is animated in every paging mode except HORIZONTAL_NO_ANI.
            showPage(page + 1, scrollMode != AppCommon.ScrollMode.HORIZONTAL_NO_ANI);
            return;
        }
        // Both modes reach this line only at the chapter's end.
        nextChapter();
    }

    /**
     * One screen back; before the start of the chapter, the last page of the previous chapter.
     */
    public void prevPage()
    {
        if( scrollMode == AppCommon.ScrollMode.VERTICAL )
        {
            if( svContent.getScrollY() > 0 )
            {
                svContent.smoothScrollBy(0, -svContent.getHeight());
                return;
            }
        }
        else if( page > 0 )
        {
            showPage(page - 1, scrollMode != AppCommon.ScrollMode.HORIZONTAL_NO_ANI);
            return;
        }
        // 100 opens the previous chapter at its last page, so reading backwards continues without
        // a jump.
        prevChapter(100);
    }

    /**
     * Opens the next chapter at its start, or says this is the last one.
     */
    public void nextChapter()
    {
        // Before the directory has loaded, turning past either end of the chapter does nothing.
        if( chapters == null )
            return;

        if( chapterIndex + 1 < chapters.size() )
            openChapter(chapterIndex + 1, 0);
        else
            AppCommon.showToastRes(R.string.read_toast_last_chapter);
    }

    /**
     * Opens the previous chapter at percent (100: its last page), or says this is the first one.
     */
    public void prevChapter(int percent)
    {
        if( chapters == null )
            return;

        if( chapterIndex > 0 )
            openChapter(chapterIndex - 1, percent);
        else
            AppCommon.showToastRes(R.string.read_toast_first_chapter);
    }

    /**
     * Loads chapter index of the directory and shows it at percent of its pages.
     */
    public void openChapter(int index, int percent)
    {
        // chapterIndex moves before the load starts; an earlier load still running then finds a
        // different index in showChapter and is dropped.
        chapterIndex = index;
        pendingPercent = percent;
        loadChapter();
    }

    /**
     * How far the chapter on screen has been read, in percent: to the end of the screen shown.
     */
    public int readPercent()
    {
        int height = svContent.getHeight();
        int total = tvContent.getHeight();
        // A chapter no taller than the view counts as fully read.
        if( total <= height )
            return 100;
        if( scrollMode == AppCommon.ScrollMode.VERTICAL )
            return Math.min(100, (svContent.getScrollY() + height) * 100 / total);
        // On page 1 of 3 this gives 2 * 100 / 3 = 66, and on the last page it gives 100.
        return (page + 1) * 100 / pageCount();
    }

    private void showPage(int index, boolean animate)
    {
        // page changes at once, before any animation ends, so readPercent and the next turn
        // already count from the new page.
        page = index;
        if( animate )
            svContent.smoothScrollTo(0, index * svContent.getHeight());
        else
            svContent.scrollTo(0, index * svContent.getHeight());
        updateProgress();
    }

    private void updateProgress()
    {
        tvProgress.setText(getString(R.string.read_progress_percent, readPercent()));
    }

    private void openChapterList()
    {
        if( chapters == null )
            return;

        Intent intent = new Intent(this, ActBookChapterList.class);
        intent.putExtra("BookName", bookName);
        intent.putExtra("BookAuthor", bookAuthor);
        intent.putExtra("ChapterIndex", chapterIndex);
        // The chapter list gets the current title as well as the index, taken from the directory
        // as stored, not converted.
        intent.putExtra("ChapterName", chapters.get(chapterIndex).first);
        startActivityForResult(intent, 1);
    }

//----------------------------------------------------------------------------------------------------------------------
//                                                      Loading
//----------------------------------------------------------------------------------------------------------------------

    private void showLoading()
    {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_request_fail_tips).setVisibility(View.GONE);
    }

    private void postFailTips()
    {
        // The change is posted because callers run on the business handler or inside fetch
        // callbacks. The loading area stays visible, but its spinner layout gives way to the
        // tap-to-retry tips.
        postTask(new AppCommon.CompletionListener()
        {
            @Override
            public void onComplete()
            {
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_loading).setVisibility(View.GONE);
                findViewById(R.id.layout_request_fail_tips).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the directory of the book (its API id is read_info.id), fresh from the server when a
     * network is there and from the cache otherwise or when the server fails, then the current
     * chapter.
     */
    private void loadChapterList()
    {
        showLoading();

        getBusinessHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // The read_info lookup runs on the business handler, off the UI thread.
                AppCommon.BookDetail detail = AppMain.getInstance().queryReadInfo(bookName, bookAuthor);
                // Without read_info or a bookId there is nothing to ask the server for; the tips
                // let a tap run this whole load again.
                if( detail == null || TextUtils.isEmpty(detail.bookId) )
                {
                    postFailTips();
                    return;
                }

                // Reopened at the stored chapter, the reader goes back to where it was in it.
                final int percent = detail.lastReadChapterIndex == chapterIndex ? detail.lastReadChapterPercent : 0;

                // The network is checked once. Online, the directory comes fresh from the server
                // and is stored; offline, it is read from the cache.
                final boolean online = NetworkUtil.checkNetwork(false);
                NetworkUtil.fetchChapterList(detail.bookId, bookName, bookAuthor, new NetworkUtil.BookSyncCallback()
                {
                    // This records whether the cache has been tried yet. It starts true offline,
                    // so a failed cache read there ends in the tips rather than another attempt.
                    private boolean cacheRead = !online;

                    @Override
                    public void onChapterList(CachedHttpDispatcher.FetchItem item, final ArrayList<Pair<String, String>> list, boolean fromCache)
                    {
                        postTask(new AppCommon.CompletionListener()
                        {
                            @Override
                            public void onComplete()
                            {
                                // An empty directory is treated as a failure, since no chapter
                                // could be opened.
                                if( list.isEmpty() )
                                {
                                    postFailTips();
                                    return;
                                }
                                chapters = list;
                                // The index is clamped into the directory: a stored index of 120
                                // in a directory of 100 chapters opens chapter 99, and an empty
                                // range never reaches this line.
                                openChapter(Math.max(0, Math.min(chapterIndex, list.size() - 1)), percent);
                            }
                        });
                    }

                    @Override
                    public void onFail()
                    {
                        // When the server fails, the directory that caching the book stored still
                        // opens its cached chapters.
                        if( cacheRead )
                        {
                            postFailTips();
                            return;
                        }
                        cacheRead = true;
                        // The second attempt reads the cache, so a book downloaded earlier still
                        // opens when the server fails.
                        NetworkUtil.fetchChapterList(detail.bookId, bookName, bookAuthor, this, true, true, NetworkPolicy.Priority.HIGH);
                    }
                }, !online, true, NetworkPolicy.Priority.HIGH);
            }
        });
    }

    /**
     * Loads the text of chapter chapterIndex through the cache manager. It is tagged
     * book + author + chapter title, as AppMain.downloadChapters tags the chapters it caches, and
     * looked up by its URL, so a cached chapter opens offline.
     */
    private void loadChapter()
    {
        showLoading();

        // Index, title and link are taken on the UI thread before posting, so a later openChapter
        // cannot change what this load fetches or where its result is shown.
        final int    index  = chapterIndex;
        final String title  = chapters.get(index).first;
        final String link   = chapters.get(index).second;

        getBusinessHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // The link becomes a single escaped path segment, so the request URL stays under
                // the chapter prefix whatever characters the link holds.
                CachedHttpDispatcher.FetchItem item = new CachedHttpDispatcher.FetchItem(
                        "chapter2.zhuishushenqi.com/chapter/" + ChapterUrls.encode(link));

                AppMain.getInstance().getCacheManager().fetch(item, AppCommon.joinWithOptional(bookName, bookAuthor, title), false, new CachedHttpDispatcher.Callback()
                {
                    private boolean delivered = false;

                    @Override
                    public boolean onData(CachedHttpDispatcher.FetchItem[] items, int i, NetworkPolicy.ResultCode code, byte[] body, boolean fromCache)
                    {
                        // A failed result is accepted as it is: delivered stays false, and
                        // onComplete then shows the tips.
                        if( code != NetworkPolicy.ResultCode.SUCCESS )
                            return true;

                        String text;
                        try
                        {
                            // The text is the chapter.body field of the JSON answer, read as
                            // UTF-8.
                            text = new JSONObject(new String(body, "utf-8")).getJSONObject("chapter").getString("body");
                        }
                        catch( Exception e )
                        {
                            // A cached body that is no chapter is dropped and fetched again.
                            return false;
                        }
                        // An empty body is rejected like one that does not parse.
                        if( TextUtils.isEmpty(text) )
                            return false;

                        delivered = true;
                        // When translate is set, title and text are converted with S2TWP here, on
                        // the fetch thread. The unconverted title goes to showChapter alongside
                        // them, so read_info keeps the directory's spelling.
                        final String shownTitle = translate ? TextConverter.convert(title, ConversionType.S2TWP) : title;
                        final String shownText = translate ? TextConverter.convert(text, ConversionType.S2TWP) : text;
                        postTask(new AppCommon.CompletionListener()
                        {
                            @Override
                            public void onComplete()
                            {
                                // The views are changed only in the posted task; the index
                                // captured at the start lets showChapter check that the chapter is
                                // still wanted.
                                showChapter(index, title, shownTitle, shownText);
                            }
                        });
                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.FetchItem[] items)
                    {
                        // Ends in the tips whenever no result produced text, whether the fetch
                        // failed or every body was rejected.
                        if( !delivered )
                            postFailTips();
                    }
                }, true, -1, NetworkPolicy.Priority.HIGH);
            }
        });
    }

    private void showChapter(int index, String title, String shownTitle, String shownText)
    {
        // A chapter loaded before another was asked for is not shown.
        if( index != chapterIndex )
            return;

        // From here the chapter counts as shown: readPercent, saveProgress and onPause refer to
        // it.
        shownChapter = index;
        chapterTitle = title;
        tvTitle.setText(shownTitle);
        tvContent.setText(shownText);
        findViewById(R.id.loading).setVisibility(View.GONE);

        // The view returns to the top before the new text is laid out, so a later chapter never
        // opens at the old scroll offset.
        page = 0;
        svContent.scrollTo(0, 0);

        // The percent is used up here, so a later load opens at its start unless openChapter sets
        // a new one.
        final int percent = pendingPercent;
        pendingPercent = 0;
        // After the new text is laid out, so that the page count and the percent are the new
        // chapter's.
        svContent.post(new Runnable()
        {
            @Override
            public void run()
            {
                if( percent > 0 )
                    showPage(Math.max(0, (percent * pageCount() + 99) / 100 - 1), false);
                else
                    updateProgress();
            }
        });

        // The percent stored is the one asked for, not readPercent, because the new text has not
        // been laid out yet.
        saveProgress(Math.max(0, percent));
    }

    /**
     * Stores the chapter on screen, its title, the time and percent in read_info.
     */
    private void saveProgress(int percent)
    {
        // Nothing is stored before the first chapter has been shown, for example when the reader
        // pauses during the first load.
        if( chapterTitle == null )
            return;

        AppCommon.BookDetail detail = new AppCommon.BookDetail();
        detail.name = bookName;
        detail.author = bookAuthor;
        detail.lastReadTime = System.currentTimeMillis();
        // The chapter on screen is stored, not chapterIndex, so a chapter that is still loading is
        // never recorded as read.
        detail.lastReadChapterIndex = shownChapter;
        detail.lastReadChapterName = chapterTitle;
        detail.lastReadChapterPercent = percent;
        AppMain.getInstance().updateReadInfo(detail);
    }
}
