/*
 * Shows one book's details and lets the user read it, add it to the shelf, delete it, or start
 * caching its chapters. onCreate fills the views from the launching Intent. It then queues work on
 * the business handler that fetches the book's detail JSON and chapter list, saves them through
 * AppMain, and hands view changes back through postTask. The chapter list also becomes a sorted
 * key list. countCachedChapters matches that list against rows in the disk-cache database to count
 * cached chapters. While caching runs, CacheProgressThread listens for download-task events,
 * recounts, and every 100 ms moves the shown count toward the new total until onDestroy interrupts
 * it.
 */
package com.lorsalix.myreader.Act;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.UIExt.BookCacheProgressView;
import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.NetworkUtil;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.Callback;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.FetchItem;
import com.lorsalix.myreader.cache.NetworkPolicy.Priority;
import com.lorsalix.myreader.cache.NetworkPolicy.ResultCode;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.util.TextConverter;
import com.lorsalix.myreader.util.TextFormatter;
import com.lorsalix.myreader2.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ActBookInfo extends BaseAct
{
    /**
     * Non-null from the moment the cache button creates its worker until that worker has returned
     * from cacheBook and started the progress thread. The cache button reads it as "a start is
     * already pending".
     */
    private static PriorityThread   cacheTask = null;

    /**
     * Drives the cache status label. It is started in onCreate when AppMain already reports this
     * book as caching, or by the cache button's worker after cacheBook. onDestroy interrupts it.
     */
    private CacheProgressThread     cacheThread;
    /**
     * The book shown on this screen. onCreate fills it from the Intent. The detail and
     * chapter-list callbacks then change it in place before it is passed to updateBook, insertBook
     * or deleteBook.
     */
    private AppCommon.BookInfo bookInfo         = new AppCommon.BookInfo();
    /**
     * Must stay sorted by chapterComparator, because countCachedChapters binary-searches it with
     * that comparator. It is empty until the first chapter list arrives, so any count taken before
     * then is 0.
     */
    private volatile ArrayList<String> chapterKeys = new ArrayList<>();
    /**
     * The sort in the chapter-list callback and the binarySearch in countCachedChapters both use
     * this one comparator. If they ordered strings differently, the search could miss keys that
     * are in the list.
     */
    private Comparator<String> chapterComparator = new Comparator<String>()
    {
        @Override
        public int compare(String o1, String o2)
        {
            return compareStrings(o1, o2);
        }

        public int compareStrings(String lhs, String rhs)
        {
            return com.lorsalix.myreader.text.StringCollator.compare(lhs, rhs);
        }
    };

    /**
     * Both branches of onCreate read this from the same Intent extra. It is formatted into the
     * detail request path, and coverUrl is appended to a fixed image base address for Picasso.
     */
    private String bookId = null;
    private String coverUrl = null;


    public ActBookInfo()
    {
        super(ActBookInfo.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set before any findViewById below. Every view lookup in this method and in
        // the posted tasks depends on it.
        setContentView(R.layout.act_book_info);

        // The detail object is created before its name and author are copied in. Without it, the
        // assignments just below would throw.
        bookInfo.detail = new AppCommon.BookDetail();

        Intent intent = getIntent();

        bookInfo.name = intent.getStringExtra("BookName");
        bookInfo.detail.name = bookInfo.name;
        bookInfo.author = intent.getStringExtra("BookAuthor");
        bookInfo.detail.author = bookInfo.author;
        bookInfo.retentionRatio = intent.getStringExtra("RetentionRatio");

        // A non-empty "Act" extra selects the short set of extras: only id and cover URL, with the
        // brief fetched from the network. Otherwise the source, the cover bitmap and the brief
        // also come from the Intent.
        String act = intent.getStringExtra("Act");
        if(TextUtils.isEmpty(act) == false)
        {
            bookId = intent.getStringExtra("Z887BookID");
            bookInfo.bookId = bookId;
            bookInfo.coverUrl = intent.getStringExtra("CoverURL");
            coverUrl = bookInfo.coverUrl;
            // This branch has no brief from the Intent, so a detail request is queued for it. The
            // callback does not touch views itself; it wraps the change in a CompletionListener
            // and passes it to postTask.
            getBusinessHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // 7200*1000 is 7,200,000, which is two hours if read as milliseconds. The
                    // detail fetches below pass DateUtils.DAY_IN_MILLIS, which is 86,400,000.
                    AppMain.getInstance().getCacheManager().fetch(new FetchItem(String.format("api.zhuishushenqi.com/book/%s", bookId)), new Callback()
                    {
                        @Override
                        public boolean onData(FetchItem[] list, int index, ResultCode result, byte[] data, boolean fromCache)
                        {
                            // On any other result the brief stays unset, so tvBrief keeps the null
                            // set further down. The callback returns true whether or not the
                            // request or parsing succeeded.
                            if(result == ResultCode.SUCCESS)
                            {
                                try
                                {
                                    String info = new String(data, "utf-8");
                                    JSONObject obj = new JSONObject(info);
                                    // getString throws JSONException when longIntro is absent. The
                                    // catch below then only prints the trace, and nothing is shown
                                    // or stored.
                                    String intro = obj.getString("longIntro");
                                    class BriefUpdate extends AppCommon.CompletionListener
                                    {
                                        @Override
                                        public void onComplete()
                                        {
                                            TextView tvBrief = (TextView)findViewById(R.id.tvBrief);
                                            tvBrief.setText(translate ? TextConverter.convert(intro, com.zqc.opencc.android.lib.ConversionType.S2TWP) : intro);
                                            bookInfo.brief = intro;
                                        }
                                    }

                                    ActBookInfo.this.postTask(new BriefUpdate());
                                } catch (UnsupportedEncodingException e)
                                {
                                    e.printStackTrace();
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }
                    }, true, true, true, 7200*1000, Priority.HIGH);
                }
            });
        }
        else
        {
            bookInfo.detail.source = intent.getStringExtra("Source");
            bookInfo.cover = intent.getParcelableExtra("Cover");
            bookInfo.brief = intent.getStringExtra("Brief");

            bookId = intent.getStringExtra("Z887BookID");
            bookInfo.bookId = bookId;
            bookInfo.coverUrl = intent.getStringExtra("CoverURL");
            coverUrl = bookInfo.coverUrl;
        }

        // The shelf lookup happens once. Its null check sets the buttons below, and every listener
        // and later callback captures it. Those therefore act on the shelf state from when the
        // screen opened, not on any later add or delete.
        final AppCommon.BookInfo localBook = AppMain.getInstance().queryBook(bookInfo.name, bookInfo.author, true);
        final View startReadButton       = findViewById(R.id.btStarRead);
        final View addButton  = findViewById(R.id.btAdd);
        final View delButton  = findViewById(R.id.btDel);
        final View cacheButton  = findViewById(R.id.btCache);

        // Add is shown only for a book not on the shelf. Delete and cache are shown only for a
        // book that is on it.
        addButton.setVisibility(localBook == null ? View.VISIBLE : View.GONE);
        delButton.setVisibility(localBook != null ? View.VISIBLE : View.GONE);
        cacheButton.setVisibility(localBook != null ? View.VISIBLE : View.GONE);

        startReadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Stat.getInstance().addKey("UI.Click.ActBookInfo.ReadBook");
                AppMain app = AppMain.getInstance();

                // Without a network the add-and-cache block is skipped, but the book is still
                // opened and the screen still finishes below.
                if ( NetworkUtil.checkNetwork(true) )
                {
                    // The book is added, cached and refreshed only if it was not on the shelf when
                    // the screen opened and insertBook succeeded.
                    if(localBook == null && app.insertBook(bookInfo) == true)
                    {
                        // The preference defaults to true. When it is set and Wi-Fi is connected,
                        // the extra cacheBook call with -1, -1 runs before the -1, 0 call that
                        // always follows a successful insert.
                        if( PrefsStore.getInstance().getBoolean("UI.CacheUnderWifi", true) && AppCommon.isWifiConnected() )
                            app.cacheBook(bookInfo.name, bookInfo.author, -1, -1);

                        app.cacheBook(bookInfo.name, bookInfo.author, -1, 0);
                        AppCommon.showToast(String.format(ActBookInfo.this.getResources().getString(R.string.toast_add_to_bookshelf), bookInfo.name));

                        //获取书籍详情
                        final long nowTime = System.currentTimeMillis();
                        BaseAct.getBusinessHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String url = String.format("api.zhuishushenqi.com/book/%s", bookId);

                                // The detail response is saved under the book's name and author.
                                // It is passed a one-day age, DateUtils.DAY_IN_MILLIS, instead of
                                // the two-hour value in the brief request.
                                AppMain.getInstance().getCacheManager().fetch(new FetchItem(url), new Callback()
                                {
                                    @Override
                                    public boolean onData(FetchItem[] list, int index, ResultCode result, byte[] data, boolean fromCache)
                                    {
                                        if (result == ResultCode.SUCCESS)
                                        {
                                            Stat.getInstance().addKey(String.format("book_info ip %s RTime %s", PrefsStore.getInstance().getString("Helper.getNetIp()", "127.0.0.1"), System.currentTimeMillis() - nowTime) );
                                            String info = null;
                                            try
                                            {
                                                info = new String(data, "utf-8");
                                                JSONObject obj = new JSONObject(info);
                                                AppCommon.BookInfo book = new AppCommon.BookInfo();
                                                book.name = bookInfo.name;
                                                book.author = bookInfo.author;
                                                // The brief is copied into bookInfo as well as into
                                                // the record saved below, though the screen is
                                                // already finishing by then.
                                                book.brief = obj.getString("longIntro");
                                                bookInfo.brief = book.brief;

                                                book.chapterCount = obj.getInt("chaptersCount");
                                                book.lastChapter = obj.getString("lastChapter");
                                                book.updateChapterCount = -1;
                                                book.chapterListUpdateTime = obj.getString("updated");

                                                book.chapterListRefreshTime = -1;

                                                AppMain.getInstance().updateBook(book);

                                            } catch (Exception e)
                                            {
                                                // Any parse failure, including a missing key or
                                                // non-UTF-8 data, returns false before updateBook,
                                                // so nothing is saved.
                                                return false;
                                            }
                                            return true;
                                        }
                                        return false;
                                    }
                                }, true, DateUtils.DAY_IN_MILLIS, Priority.HIGH);
                            }
                        });
                    }
                }

                // This runs whether or not the network check passed or the insert succeeded. The
                // screen closes right after.
                NetworkUtil.openBook(ActBookInfo.this, bookInfo.name, bookInfo.author);

                ActBookInfo.this.finish();
            }
        } );

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if ( NetworkUtil.checkNetwork(true) )
                {
                    AppMain app = AppMain.getInstance();

                    // The toast, the cacheBook call and the jump to the bookshelf happen only on a
                    // successful insert. This screen is not finished here.
                    if(app.insertBook(bookInfo) == true)
                    {
                        Stat.getInstance().addKey("UI.Click.ActBookInfo.AddBookToShelf");
                        app.cacheBook(bookInfo.name, bookInfo.author, -1, 0);
                        AppCommon.showToast(String.format(ActBookInfo.this.getResources().getString(R.string.toast_add_to_bookshelf), bookInfo.name));
                        NetworkUtil.openBookshelf(ActBookInfo.this);
                    }
                }
            }
        } );

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Stat.getInstance().addKey("UI.Click.ActBookInfo.DeleteBook");

                //弹出是否删除的弹窗
                final Dialog dialog = new Dialog(ActBookInfo.this, R.style.DialogThemeDefault);
                // The dialog view is inflated with a null parent and then set as the dialog's
                // content below. The confirm handler looks up its checkbox through this same view.
                final View dialogView = LayoutInflater.from(ActBookInfo.this).inflate(R.layout.dialog_notice_deletebook,null);

                TextView tvBookName = dialogView.findViewById(R.id.tvBookName);
                tvBookName.setText(translate ? TextConverter.convert(bookInfo.name, com.zqc.opencc.android.lib.ConversionType.S2TWP) : bookInfo.name);

                TextView tvAuthor = dialogView.findViewById(R.id.tvAuthor);
                tvAuthor.setText( translate ? TextConverter.convert(bookInfo.author, com.zqc.opencc.android.lib.ConversionType.S2TWP) : bookInfo.author );

                ImageView imgBookCover = dialogView.findViewById(R.id.imgBookCover);
                // The same cover as the main screen, loaded again into the dialog's own ImageView
                // with the default cover as placeholder.
                Picasso.with(ActBookInfo.this).load("http://statics.zhuishushenqi.com" + coverUrl ).placeholder(R.mipmap.ic_default_novel_cover).transform(new com.lorsalix.myreader.image.CoverTransform()).into(imgBookCover);

                Button btnDel = dialogView.findViewById(R.id.btnDelete);
                btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stat.getInstance().addKey("UI.Click.ActBookInfo.DeleteBookConfirm");
                        AppMain app = AppMain.getInstance();

                        // The result of deleteBook decides all three later steps: whether the
                        // cache is cleared, which toast is shown, and whether the bookshelf is
                        // opened.
                        boolean bSuccess = app.deleteBook(bookInfo);
                        if(bSuccess == true)
                        {
                            // The checkbox is read at confirm time, so any toggle made through the
                            // row below counts.
                            CheckBox cbtn = (CheckBox) dialogView.findViewById(R.id.cbtnState);
                            if(cbtn.isChecked() == true)
                                app.clearBookCache(bookInfo);
                            AppCommon.showToastRes(R.string.toast_book_delete_successfully);
                        }
                        else
                        {
                            AppCommon.showToastRes(R.string.toast_book_delete_failed);
                        }
                        // The dialog is dismissed on both outcomes, before any move to the
                        // bookshelf.
                        dialog.dismiss();

                        if(bSuccess == true)
                            NetworkUtil.openBookshelf(ActBookInfo.this);
                    }
                });

                Button btnCancel = dialogView.findViewById(R.id.btnCancel);

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stat.getInstance().addKey("UI.Click.ActBookInfo.DeleteBookCancel");
                        dialog.dismiss();
                    }
                });

                View layoutCache = dialogView.findViewById(R.id.layoutDeleteCache);
                layoutCache.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // v is the clicked row, so this lookup searches inside that row for the
                        // checkbox.
                        CheckBox cbtnState = (CheckBox) v.findViewById(R.id.cbtnState);
                        cbtnState.setChecked(!cbtnState.isChecked());
                    }
                });

                dialog.setContentView(dialogView);
                dialog.show();

            }
        });

        cacheButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Stat.getInstance().addKey("UI.Click.ActBookInfo.CacheBook");

                if ( NetworkUtil.checkNetwork(true) )
                {
                    // The "already caching" toast is also shown while a start from this screen is
                    // pending. cacheTask is static, so that pending state is shared by every
                    // instance of this screen.
                    if (cacheTask != null || AppMain.getInstance().isCaching(bookInfo.name, bookInfo.author) )
                    {
                        AppCommon.showToastRes(R.string.toast_book_is_caching);
                        return;
                    }

                    // The worker runs cacheBook off the UI thread. It then builds the progress
                    // thread here, so that thread's constructor, including its first count, also
                    // runs on this worker.
                    cacheTask = new PriorityThread("ActBookInfoCacheBook")
                    {
                        @Override
                        public void run()
                        {
                            AppMain.getInstance().cacheBook(bookInfo.name, bookInfo.author, -1, -1);
                            cacheThread = new CacheProgressThread();
                            cacheThread.start();

                            AppCommon.showToastRes(R.string.toast_book_begin_cache);
                            // Clearing this after cacheBook returns re-enables the "already
                            // caching" check above.
                            cacheTask = null;
                        }
                    };
                    cacheTask.start();
                }
            }
        } );

        TextView tvCaption = (TextView)findViewById(R.id.labelCaption);
        // The caption view may be missing from the layout, which is why only this lookup is
        // null-checked.
        if(tvCaption != null)
            tvCaption.setText( getResources().getString(R.string.act_book_info_name) );

        TextView tvBookName = (TextView)findViewById(R.id.tvBookName);
        TextView tvAuthor   = (TextView)findViewById(R.id.tvAuthor);
        // When translate is set, every string shown on this screen is passed through
        // TextConverter.convert first. Otherwise the raw value is shown.
        tvBookName.setText( translate ? TextConverter.convert(bookInfo.name, com.zqc.opencc.android.lib.ConversionType.S2TWP) : bookInfo.name );
        tvAuthor.setText( translate ? TextConverter.convert(bookInfo.author, com.zqc.opencc.android.lib.ConversionType.S2TWP) : bookInfo.author );

        TextView tvBrief = (TextView)findViewById(R.id.tvBrief);
        // In the "Act" branch the brief is still null at this point. The fetched value replaces it
        // later through a posted task.
        tvBrief.setText(translate ? TextConverter.convert(bookInfo.brief, com.zqc.opencc.android.lib.ConversionType.S2TWP) : bookInfo.brief);
        tvBrief.setMovementMethod( ScrollingMovementMethod.getInstance() );

        TextView tvProgressLabel = (TextView)findViewById(R.id.tvReadProgressLabel);
        TextView tvProgress      = (TextView)findViewById(R.id.tvReadProgress);

        if(localBook != null)
        {
            tvProgressLabel.setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
            // lastReadChapterIndex is zero-based; a book at index 0 with 120 chapters shows "1/120". A
            // missing detail record also shows chapter 1.
            tvProgress.setText( String.valueOf( (localBook.detail == null ? 0 : localBook.detail.lastReadChapterIndex) + 1)
                    + "/" + String.valueOf(localBook.chapterCount) );
        }
        else
        {
            tvProgressLabel.setVisibility(View.INVISIBLE);
            tvProgress.setVisibility(View.INVISIBLE);
        }

        TextView tvRetentionRatio = (TextView)findViewById(R.id.tvBookRetentionRatio);
        // The retention ratio from the Intent is formatted into the resource string. The posted
        // detail callback later replaces it with the fetched value.
        tvRetentionRatio.setText(
                translate ?
                        TextConverter.convert(String.format(  getResources().getString(R.string.search_result_retention_ratio), bookInfo.retentionRatio ), com.zqc.opencc.android.lib.ConversionType.S2TWP)
                        :
                        String.format(  getResources().getString(R.string.search_result_retention_ratio), bookInfo.retentionRatio ) );

        final BookCacheProgressView pgrCache = (BookCacheProgressView)findViewById(R.id.imgCachePgr);
        // Name and author identify the book whose cache progress this view shows.
        pgrCache.setBookName(bookInfo.name);
        pgrCache.setBookAuthor(bookInfo.author);

        ImageView imgBookCover = (ImageView)findViewById(R.id.imgBookCover);
        Picasso.with(this).load("http://statics.zhuishushenqi.com" + coverUrl ).placeholder(R.mipmap.ic_default_novel_cover).transform(new com.lorsalix.myreader.image.CoverTransform()).into(imgBookCover);

        LinearLayout caption = (LinearLayout) findViewById(R.id.caption);
        super.adjustBlankView(caption);

        // When caching was already running before the screen opened, the progress thread starts at
        // once and does not wait for the cache button.
        if ( AppMain.getInstance().isCaching(bookInfo.name, bookInfo.author) )
        {
            cacheThread = new CacheProgressThread();
            cacheThread.start();
        }

        // This single queued job sends the detail request and then the chapter-list request. Each
        // has its own callback, and each callback hands view changes back through postTask.
        getBusinessHandler().post( new Runnable() {
            @Override
            public void run() {

                final long nowTime = System.currentTimeMillis();

                String url = String.format("api.zhuishushenqi.com/book/%s", bookId);

                AppMain.getInstance().getCacheManager().fetch(new FetchItem(url), new Callback()
                {
                    @Override
                    public boolean onData(FetchItem[] list, int index, ResultCode result, byte[] data, boolean fromCache)
                    {
                        if ( result == ResultCode.SUCCESS )
                        {
                            Stat.getInstance().addKey(String.format("book_info ip %s RTime %s", PrefsStore.getInstance().getString("Helper.getNetIp()", "127.0.0.1"), System.currentTimeMillis() - nowTime) );

                            String info = null;
                            try
                            {
                                info = new String(data, "utf-8");
                                JSONObject obj = new JSONObject(info);

                                // The results of these two getString calls are not used. getString
                                // still throws when either key is missing, which makes the
                                // callback return false with no updateBook and no view change.
                                obj.getString("latelyFollower");
                                final String retentionRatio = obj.getString("retentionRatio");
                                obj.getString("serializeWordCount");
                                // The word count is kept as a string and parsed in the UI task.
                                // Only a positive value is shown, so "0" leaves the label as laid
                                // out.
                                final String wordCount = obj.getString("wordCount");

                                AppCommon.BookInfo book = new AppCommon.BookInfo();
                                book.name = bookInfo.name;
                                book.author = bookInfo.author;
                                book.brief = obj.getString("longIntro");
                                bookInfo.brief = book.brief;

                                book.chapterCount = obj.getInt("chaptersCount");
                                book.lastChapter = obj.getString("lastChapter");
                                book.updateChapterCount = -1;
                                book.chapterListUpdateTime = obj.getString("updated");

                                book.chapterListRefreshTime = -1;

                                // Only name, author, brief, chapter count, last chapter, update
                                // time and the two -1 fields are set on this fresh record before
                                // it is saved.
                                AppMain.getInstance().updateBook(book);

                                ActBookInfo.this.postTask( new AppCommon.CompletionListener() {
                                    @Override
                                    public void onComplete() {
                                        TextView tvBrief = (TextView)findViewById(R.id.tvBrief);
                                        tvBrief.setText(translate ? TextConverter.convert(bookInfo.brief, com.zqc.opencc.android.lib.ConversionType.S2TWP) : bookInfo.brief);
                                        // Integer.valueOf runs on the string captured above, for
                                        // example "352000" gives 352000, which is then passed to
                                        // TextFormatter.formatWordCount.
                                        if (Integer.valueOf(wordCount) > 0 ) {
                                            TextView tvWordCount = (TextView) findViewById(R.id.tvWordCount);
                                            tvWordCount.setText(ActBookInfo.this.translate ? TextConverter.convert(TextFormatter.formatWordCount(Integer.valueOf(wordCount)), com.zqc.opencc.android.lib.ConversionType.S2TWP) : TextFormatter.formatWordCount(Integer.valueOf(wordCount)));
                                        }
                                        TextView tvRetentionRatio = (TextView)findViewById(R.id.tvBookRetentionRatio);
                                        tvRetentionRatio.setText(
                                                translate ?
                                                        TextConverter.convert(String.format(  getResources().getString(R.string.search_result_retention_ratio), retentionRatio ), com.zqc.opencc.android.lib.ConversionType.S2TWP)
                                                        :
                                                        String.format(  getResources().getString(R.string.search_result_retention_ratio), retentionRatio ) );
                                    }
                                } );

                            } catch (Exception e)
                            {
                                return false;
                            }
                            return true;
                        }
                        return false;
                    }
                }, true, DateUtils.DAY_IN_MILLIS, Priority.HIGH);

                // Chapter titles arrive as the first element of each pair. The callback below uses
                // them for the last-chapter name and for the cache keys.
                NetworkUtil.fetchChapterList(bookInfo.bookId, bookInfo.name, bookInfo.author,
                        new NetworkUtil.BookSyncCallback()
                        {
                            @Override
                            public void onChapterList(FetchItem item, ArrayList<Pair<String, String>> chapters, boolean fromCache)
                            {
                                // 更新书籍信息
                                bookInfo.chapterCount = chapters.size();

                                if( chapters.isEmpty() == false )
                                    bookInfo.lastChapter = chapters.get( chapters.size()-1 ).first;

                                AppMain app = AppMain.getInstance();

                                // A cached result stores -1 here; a fresh one stores the
                                // current time.
                                bookInfo.chapterListRefreshTime = fromCache ? -1 : System.currentTimeMillis();
                                bookInfo.updateChapterCount = -1;
                                app.updateBook(bookInfo);

                                // Repeated chapter callbacks append the same keys again.
                                // Duplicates do not change the result of the membership search.
                                // The keys go into a copy that replaces the list once sorted, so
                                // a count on another thread never sees it half built.
                                ArrayList<String> keys = new ArrayList<>(chapterKeys);
                                for ( Pair<String, String > p : chapters )
                                    keys.add( AppCommon.joinWithOptional(bookInfo.name, bookInfo.author, p.first) );
                                Collections.sort(keys, chapterComparator);
                                chapterKeys = keys;

                                // 更新书籍的源
                                AppCommon.BookDetail bookDetail = app.queryReadInfo(bookInfo.name, bookInfo.author);
                                if  ( bookDetail == null )
                                {
                                    bookDetail = new AppCommon.BookDetail();
                                    bookDetail.name = bookInfo.name;
                                    bookDetail.author = bookInfo.author;
                                    bookDetail.source = NetworkUtil.sourceOf(item.tag);
                                    app.insertReadInfo(bookDetail);
                                }
                                else if ( TextUtils.isEmpty(bookDetail.source) )
                                {
                                    bookDetail.source = NetworkUtil.sourceOf(item.tag);
                                    app.updateReadInfo(bookDetail);
                                }

                                // This task recomputes both the progress and cache labels from the
                                // new chapter count, which replaces the count read from the shelf
                                // in onCreate.
                                ActBookInfo.this.postTask(new AppCommon.CompletionListener()
                                {
                                    @Override
                                    public void onComplete()
                                    {
                                        AppMain app = AppMain.getInstance();

                                        TextView tvProgressLabel = (TextView)findViewById(R.id.tvReadProgressLabel);
                                        TextView tvProgress      = (TextView)findViewById(R.id.tvReadProgress);

                                        if(localBook != null)
                                        {
                                            tvProgressLabel.setVisibility(View.VISIBLE);
                                            tvProgress.setVisibility(View.VISIBLE);
                                            // A missing detail record or lastReadChapterName shows the
                                            // "not read yet" label instead of an index.
                                            if(localBook.detail == null || localBook.detail.lastReadChapterName == null)
                                                tvProgress.setText(R.string.label_no_read_yet);
                                            else
                                                tvProgress.setText( String.valueOf(localBook.detail.lastReadChapterIndex + 1) + "/"
                                                        + String.valueOf( bookInfo.chapterCount ) );
                                        }
                                        else
                                        {
                                            tvProgressLabel.setVisibility(View.INVISIBLE);
                                            tvProgress.setVisibility(View.INVISIBLE);
                                        }

                                        TextView tvCacheLabel = (TextView)findViewById(R.id.tvCacheStatusLabel);
                                        TextView tvCache      = (TextView)findViewById(R.id.tvCacheStatus);
                                        if (localBook!=null)
                                        {
                                            tvCacheLabel.setVisibility(View.VISIBLE);
                                            tvCache.setVisibility(View.VISIBLE);
                                            // The count runs inside the UI task against the
                                            // freshly sorted keys. For example, 30 matches of 120
                                            // chapters show "30/120", and 0 matches show the "not
                                            // cached" label.
                                            int count = countCachedChapters(localBook);
                                            tvCache.setText(count > 0 ? String.valueOf(count) + "/" + String.valueOf(bookInfo.chapterCount) : getResources().getString(R.string.label_hadnotcached));
                                        }
                                        else
                                        {
                                            tvCacheLabel.setVisibility(View.INVISIBLE);
                                            tvCache.setVisibility(View.INVISIBLE);
                                        }

                                        // Only a result not taken from the cache is saved here,
                                        // with the current time as its sync time.
                                        if ( !fromCache )
                                        {
                                            AppCommon.BookInfo book = new AppCommon.BookInfo();
                                            book.name = bookInfo.name;
                                            book.author = bookInfo.author;
                                            book.chapterCount = bookInfo.chapterCount;
                                            book.updateChapterCount = -1;
                                            book.chapterListRefreshTime = System.currentTimeMillis();
                                            book.lastChapter = bookInfo.lastChapter;
                                            // This record carries only the chapter fields. The
                                            // brief and other fields are not set on it.
                                            app.updateBook(book);
                                        }
                                    }
                                } );
                            }
                        }, false, true, Priority.NORMAL);
            }
        } );
    }

    @Override
    protected void onDestroy()
    {
        // Interrupting ends the progress loop at its next sleep. cacheTask and any cacheBook work
        // already started are left running.
        if( cacheThread!= null)
            cacheThread.interrupt();
        super.onDestroy();
    }

    /**
     * Counts cache rows for the given book whose summary matches a key in chapterKeys. The result
     * is 0 until a chapter list has arrived.
     */
    private int countCachedChapters(AppCommon.BookInfo book)
    {
        TimeBasedCache.Database db ;
        Cursor cursor = null;
        int cached = 0;

        db = AppMain.getInstance().getCacheManager().getDiskCache().getDatabase();
        try
        {
            // The database read lock is held for the whole query and cursor walk. The finally
            // block closes the cursor and releases the lock even if the query throws.
            db.lock.readLock().lock();

            // The last part is "%", the SQL LIKE wildcard, so the pattern matches summaries that
            // start with this book's name and author parts.
            String summaryPrefix = AppCommon.joinWithOptional(book.name, book.author, "%");

            // Rows must match both patterns: the book's summary prefix and a key containing the
            // domain pattern in args.
            String q = "SELECT summary FROM cache WHERE summary LIKE ? AND k LIKE ?;";
            String[] args = new String[]
                    {
                            summaryPrefix,
                            "%.zhuishushenqi.com%"
                    };
            cursor = db.sqlite.rawQuery(q, args);
            while(cursor.moveToNext())
            {
                String summary = cursor.getString(0);
                // A row with a null summary is skipped and never counted.
                if (summary != null)
                {
                    // binarySearch returns a non-negative index only when an equal key is found
                    // under chapterComparator. A summary with no matching chapter key is not
                    // counted.
                    if ( Collections.binarySearch(chapterKeys, summary, chapterComparator) >= 0)
                        cached++;
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            db.lock.readLock().unlock();
        }

        return cached;
    }

    /**
     * Keeps the cache status label moving toward the true cached count. Listener callbacks set the
     * target, and run eases the shown number toward it every 100 ms.
     */
    private class CacheProgressThread extends PriorityThread
    {
        /**
         * The number shown on screen. Only run reads or writes it.
         */
        private int             cachedCount     = 0;
        /**
         * The latest counted total, set from listener callbacks and the constructor and read in
         * run, so it is an AtomicInteger rather than a plain field.
         */
        private AtomicInteger   cachedCounter   = new AtomicInteger();
        /**
         * Starts at 0, so the first update for this book always passes the 500 ms throttle.
         */
        private long            lastNotifyTime;
        private AppMain.TaskListener   progressListener = new AppMain.TaskListener()
        {
            @Override
            public void onTaskRemoved(AppMain.DownloadTask task)
            {
                ActBookInfo activity = activityRef.get();
                // This starts as true, so a listener whose activity has already been collected
                // also unregisters itself.
                boolean sameBook = true;

                if ( activity != null )
                    sameBook = task.author.compareTo(activity.bookInfo.author) == 0 && task.book_name.compareTo(activity.bookInfo.name) == 0;

                if ( sameBook )
                {
                    AppMain.getInstance().removeListener(this);
                    // The chapters stored after the last counted update are counted here, so the
                    // loop climbs to the final total; onDestroy ends it.
                    cachedCounter.set(countCachedChapters(bookInfo));
                }
            }

            @Override
            public void onTaskUpdated(AppMain.DownloadTask task)
            {
                ActBookInfo activity = activityRef.get();
                // Once the activity has been collected, updates are ignored. Only onTaskRemoved
                // unregisters the listener in that case.
                if ( activity == null )
                    return;

                if ( task.author.compareTo(activity.bookInfo.author) == 0 && task.book_name.compareTo(activity.bookInfo.name) == 0 )
                {
                    // Updates less than 500 ms after the last counted one are dropped, so the
                    // database query runs at most about twice a second.
                    if ( System.currentTimeMillis() - lastNotifyTime <= 500 )
                        return;

                    lastNotifyTime = System.currentTimeMillis();
                    AppCommon.BookInfo localBook = AppMain.getInstance().queryBook(bookInfo.name, bookInfo.author, true);

                    // A book not on the shelf, or one without a detail record, keeps the previous
                    // target.
                    if ( localBook == null || localBook.detail == null )
                        return;

                    cachedCounter.set(countCachedChapters(localBook));
                }
            }
        };
        /**
         * run reads the activity through this reference on every tick and skips the UI post when
         * it has been collected.
         */
        private WeakReference<ActBookInfo> activityRef;

        /**
         * The listener is registered before the first count is taken. That count seeds the target,
         * so the display starts climbing on the first tick.
         */
        public CacheProgressThread()
        {
            super("ThreadUpdateCacheProgress");
            activityRef = new WeakReference<>(ActBookInfo.this);
            AppMain.getInstance().addListener(progressListener);
            AppCommon.BookInfo localBook = AppMain.getInstance().queryBook(bookInfo.name, bookInfo.author, true);
            if ( localBook != null && localBook.detail != null )
                cachedCounter.set(countCachedChapters(localBook));
        }

        @Override
        public void run()
        {
            try
            {
                // The progress listener is passed to replayTasksTo before the first tick of the
                // loop.
                AppMain.getInstance().replayTasksTo(progressListener);
                while( true )
                {
                    ActBookInfo activity = activityRef.get();
                    if ( activity != null )
                    {
                        class CacheStatusUpdate extends AppCommon.CompletionListener
                        {
                            String  statusText;
                            boolean hidden;

                            public CacheStatusUpdate()
                            {
                                hidden = false;
                            }

                            @Override
                            public void onComplete()
                            {
                                // The activity captured for this tick is used for the lookups, not
                                // the outer instance.
                                TextView tvCacheLabel = (TextView) activity.findViewById(R.id.tvCacheStatusLabel);
                                TextView tvCache      = (TextView) activity.findViewById(R.id.tvCacheStatus);
                                if( hidden == false )
                                {
                                    tvCache.setText(statusText);
                                    tvCacheLabel.setVisibility(View.VISIBLE);
                                    tvCache.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    tvCacheLabel.setVisibility(View.GONE);
                                    tvCache.setVisibility(View.GONE);
                                }
                            }
                        }

                        CacheStatusUpdate completion = new CacheStatusUpdate();

                        AppCommon.BookInfo localBook = AppMain.getInstance().queryBook(bookInfo.name, bookInfo.author, true);
                        // A book not on the shelf, or one with a chapter count of 0, gets hidden
                        // labels instead of an "n/0" text.
                        if ( localBook != null && localBook.chapterCount != 0 )
                        {
                            // 每次前进差值的30%，使显示的数字平滑变化
                            int newCachedCount = cachedCounter.get();
                            int delta = newCachedCount - cachedCount;
                            // The step is 30% of the gap, rounded up. From 0 toward 50 the shown
                            // value goes 15, 26, 34, and so on. A gap of 1 still gives a step of
                            // 1, so the value lands exactly on the target, and a gap of 0 gives no
                            // step.
                            int positiveDelta = (int)Math.ceil( Math.abs(delta) * 0.3f );
                            cachedCount = cachedCount + (delta < 0 ? -positiveDelta : positiveDelta);

                            // The "n/total" text appears only once the shown count is above 0.
                            // Before that the "not cached" label is used.
                            if( cachedCount > 0 )
                                completion.statusText = String.valueOf(cachedCount) + "/" + String.valueOf(localBook.chapterCount);
                            else
                                completion.statusText = getResources().getString(R.string.label_hadnotcached);
                            completion.hidden = false;
                        }
                        else
                        {
                            completion.hidden = true;
                        }
                        // A new update object is posted every tick, even when the text has not
                        // changed.
                        ActBookInfo.this.postTask(completion);
                    }

                    try
                    {
                        // The loop runs every 100 ms until onDestroy interrupts the thread;
                        // finally then unregisters the listener.
                        sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
            }
            finally
            {
                // The listener is removed here however the loop ends, in addition to the removal
                // done by onTaskRemoved.
                AppMain.getInstance().removeListener(progressListener);
            }
        }
    }
}
