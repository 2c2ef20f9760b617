/*
 * Drives the reader activity through Robolectric for each of its jobs: opening a saved chapter,
 * turning pages and chapters, display settings, the chapter list, saving progress and the
 * traditional-character view. Each test first puts books on the shelf through the app's own insert
 * and sets prefs. It then builds the reader with the same name, author and chapter extras the app
 * sends, and polls until the wanted chapter title shows and the loading view is gone. Taps and
 * keys are sent straight to the views, and the main looper is idled so the handlers they post run
 * before the asserts.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookChapterList;
import com.lorsalix.myreader.Act.ActBookInfo;
import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The reader's jobs, each driven through the reader screen as the app opens it. */
public class ReaderTest extends AppTestBase
{
    // Books of the stand-in catalogue: id, name, author
    static final String[] B1 = {"5f3a9c01e4b0a1d2c3e40001", "青石镇的灯", "林晚舟"};
    static final String[] B2 = {"5f3a9c01e4b0a1d2c3e40002", "星海拾遗", "顾北辰"};

    /** The book's shelf row alone, with no read info. */
    static AppCommon.BookInfo shelfRow(String[] b)
    {
        // Sets only id, name and author and leaves detail null, so the row carries no saved
        // chapter or read time.
        AppCommon.BookInfo book = new AppCommon.BookInfo();
        book.bookId = b[0];
        book.name = b[1];
        book.author = b[2];
        return book;
    }

    /** Puts a book on the shelf as ActBookInfo's add does, with its saved chapter. */
    static void addBook(String[] b, int chapter)
    {
        // The detail holds the saved chapter index the reader resumes from; if insertBook returns
        // false the test stops here rather than failing later on a missing book.
        AppCommon.BookInfo book = shelfRow(b);
        book.detail = new AppCommon.BookDetail();
        book.detail.name = b[1];
        book.detail.author = b[2];
        book.detail.source = NetworkUtil.sourceOf("api.zhuishushenqi.com");
        book.detail.lastReadChapterIndex = chapter;
        assertTrue(app().insertBook(book));
    }

    /** Opens the reader as NetworkUtil.openBook does. */
    static ActivityController<ActBookRead> reader(String[] b, int chapter)
    {
        // These extra keys must match what the reader reads; setup() takes the activity through
        // create, start, resume and visible, so chapter loading begins before this returns.
        Intent intent = new Intent(app(), ActBookRead.class);
        intent.putExtra("BookName", b[1]);
        intent.putExtra("BookAuthor", b[2]);
        intent.putExtra("ChapterIndex", chapter);
        return Robolectric.buildActivity(ActBookRead.class, intent).setup();
    }

    /**
     * Looks the view up in the whole activity; an id that is missing gives a NullPointerException
     * and a view that is not a TextView gives a ClassCastException.
     */
    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same as the activity form but searches one list or grid row, so the same id can be read per
     * row.
     */
    static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the reader shows that chapter title. */
    static void waitTitle(ActBookRead read, String title) throws Exception
    {
        // Waiting on the title alone could pass while the loading view still shows, so both must
        // hold. waitFor polls for up to 5000 ms and a false result fails the assert.
        assertTrue(waitFor(() -> title.equals(text(read, R.id.tvReadChapterTitle))
                && read.findViewById(R.id.loading).getVisibility() == View.GONE, 5000));
    }

    /** A finger tap on the chapter text at that share of its width. */
    static void tap(ActBookRead read, float share)
    {
        View content = read.findViewById(R.id.svReadContent);
        // x is a share of the content width, so on a 240 px wide view 0.9 gives x = 216 (the right
        // side) and 0.5 gives 120 (the middle); y is fixed at 40 px.
        float x = content.getWidth() * share;
        long now = SystemClock.uptimeMillis();
        // Down and up land on the same point 50 ms apart, so the gesture reads as a tap, not a
        // drag.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 40, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 40, 0));
        // Runs the handlers the tap posted, so page and menu changes are visible to the next
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void key(ActBookRead read, int code)
    {
        // Sends a full press as a down then an up; nothing is idled here, so callers wait with
        // waitTitle for the chapter load it starts.
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void bookInfoOpensTheSavedChapterFromTheServer() throws Exception
    {
        // Saved index 2 is zero-based, so the reader should open the third chapter.
        addBook(B1, 2);
        Intent intent = new Intent();
        intent.putExtra("BookName", B1[1]);
        intent.putExtra("BookAuthor", B1[2]);
        // ActBookInfo gets the book id and source as extras, the way a search result opens it.
        intent.putExtra("Z887BookID", B1[0]);
        intent.putExtra("Source", "Z887");
        ActBookInfo info = launch(ActBookInfo.class, intent);
        info.findViewById(R.id.btStarRead).performClick();
        // The start-reading button starts the reader, and launchNext brings up that started
        // activity.
        ActBookRead read = (ActBookRead) launchNext(info);
        waitTitle(read, "第三章 雨夜");
        // Checking the text's start shows the chapter opens at its beginning, not at a saved
        // position inside it.
        assertTrue(text(read, R.id.tvReadContent).startsWith("入秋后第一场大雨来得很急。"));
    }

    /** A small screen, so that a chapter has several pages. */
    @Test
    @Config(qualifiers = "w240dp-h200dp")
    public void tapsAndVolumeKeysTurnPagesAndChapters() throws Exception
    {
        addBook(B1, 1);
        // Turns volume-key paging on; SettingsTest shows 1 is the stored value for on.
        PrefsStore.getInstance().setInt("UI.VolumeTurnPage", 1);
        ActBookRead read = reader(B1, 1).get();
        waitTitle(read, "第二章 守灯人");
        int pages = read.pageCount();
        // The small screen from @Config must split the chapter, or the loop below would check no
        // page turns.
        assertTrue(pages > 1);
        // Each right-side tap moves one page, so after page taps the current page equals page;
        // with pages = 3, two taps reach page 2.
        for (int page = 1; page < pages; page++)
        {
            tap(read, 0.9f);
            assertEquals(page, read.getCurrentPage());
        }
        // A tap on the last page goes on to the next chapter and starts it at page 0.
        tap(read, 0.9f);
        waitTitle(read, "第三章 雨夜");
        assertEquals(0, read.getCurrentPage());

        // Back before the first page: the previous chapter at its last page
        key(read, KeyEvent.KEYCODE_VOLUME_UP);
        waitTitle(read, "第二章 守灯人");
        // The previous chapter opens at its last page, which can be set after layout, hence the
        // wait rather than a plain assert.
        assertTrue(waitFor(() -> read.getCurrentPage() == pages - 1, 2000));
        // From the first page of the earlier chapter... the reader here is on its last page, so
        // volume down moves on to the next chapter.
        key(read, KeyEvent.KEYCODE_VOLUME_DOWN);
        waitTitle(read, "第三章 雨夜");

        // A tap in the middle opens the menu instead of turning a page.
        tap(read, 0.5f);
        assertEquals(View.VISIBLE, read.findViewById(R.id.layoutReadMenu).getVisibility());
        read.findViewById(R.id.btnReadNextChapter).performClick();
        waitTitle(read, "第四章 船上的人");
        assertEquals(View.GONE, read.findViewById(R.id.layoutReadMenu).getVisibility());
        // The percent is the longer chapter's as soon as it shows
        assertTrue(read.readPercent() < 50);
        assertEquals(read.getString(R.string.read_progress_percent, read.readPercent()), text(read, R.id.tvReadProgress));
        // The menu closed on the jump, so it is opened again before pressing previous chapter.
        tap(read, 0.5f);
        read.findViewById(R.id.btnReadPrevChapter).performClick();
        waitTitle(read, "第三章 雨夜");
    }

    @Test
    @Config(qualifiers = "w240dp-h200dp")
    public void settingsChooseScrollingBarsOrientationAndStatus() throws Exception
    {
        addBook(B1, 1);
        PrefsStore prefs = PrefsStore.getInstance();
        // Prefs are set before the reader is built, since it reads them while it sets up.
        prefs.setString("UI.TurnPageStyle", AppCommon.ScrollMode.VERTICAL.toString());
        prefs.setBoolean("UI.HideSystemBar", false);
        prefs.setBoolean("UI.HorizontalScreenRead", true);
        prefs.setBoolean("UI.ShowBatteryPercent", true);
        ActBookRead read = reader(B1, 1).get();
        waitTitle(read, "第二章 守灯人");

        // Scrolling: a tap moves the text on within the chapter
        View content = read.findViewById(R.id.svReadContent);
        tap(read, 0.9f);
        // In vertical mode a right-side tap scrolls the text, and the title check shows it stayed
        // in the same chapter.
        assertTrue(waitFor(() -> content.getScrollY() > 0, 2000));
        assertEquals("第二章 守灯人", text(read, R.id.tvReadChapterTitle));

        // With system bars kept, the fullscreen flag must be clear, and v_blank takes up height in
        // their place.
        assertEquals(0, read.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(read.findViewById(R.id.v_blank).getHeight() > 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, read.getRequestedOrientation());

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 57 over scale 100 should show as 57 percent.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app().sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        // The tick runs on its own thread and is joined, so its work is done before the status
        // text is polled.
        Thread logic = new Thread(read::onLogicTick);
        logic.start();
        logic.join();
        // The status line must be a two-digit hour and minute followed by the battery percent.
        assertTrue(waitFor(() -> text(read, R.id.tvReadStatus).matches("\\d\\d:\\d\\d 电量 57%"), 2000));
    }

    @Test
    public void chapterListMarksCurrentAndCachedAndPicksAChapter() throws Exception
    {
        addBook(B1, 1);
        app().cacheBook(B1[1], B1[2], -1, 1);
        // Caching runs in the background, so the list is opened only once isCaching reports it
        // done.
        assertTrue(waitFor(() -> !app().isCaching(B1[1], B1[2]), 5000));
        ActBookRead read = reader(B1, 1).get();
        waitTitle(read, "第二章 守灯人");

        tap(read, 0.5f);
        read.findViewById(R.id.btnReadChapterList).performClick();
        // The request intent is kept so the list's result can be handed back against it later.
        Intent asked = shadowOf(read).peekNextStartedActivity();
        ActBookChapterList list = (ActBookChapterList) launchNext(read);
        assertTrue(waitFor(() -> text(list, R.id.tvChapterCount).length() > 0, 5000));
        // Saved index 1 is shown one-based, so the count reads 2 of 5 chapters.
        assertEquals("2/5 " + list.getString(R.string.label_chapters), text(list, R.id.tvChapterCount));

        // Newest first: row 0 is the fifth chapter, row 3 the current, row 4 the first (cached)
        GridView grid = list.findViewById(R.id.gvChapterList);
        assertTrue(waitFor(() -> grid.getChildCount() == 5, 2000));
        assertEquals("第五章 灯下的信", text(grid.getChildAt(0), R.id.tvChapterName));
        // With the newest first, chapter 2 (saved index 1) is row 3 and chapter 1 is row 4; rows
        // that are neither current nor cached hide vState.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.vState).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.imgNotice).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(4).findViewById(R.id.imgCached).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.vState).getVisibility());

        // Picking a row finishes the list with a result, but Robolectric does not hand it back on
        // its own, so receiveResult passes the list's code and intent to the reader.
        grid.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        shadowOf(read).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitTitle(read, "第五章 灯下的信");
    }

    @Test
    public void progressIsSavedForTheShelfAndTheReadingTime() throws Exception
    {
        addBook(B1, 0);
        addBook(B2, 0);
        // B2 gets a read time a minute back, so B1, read now, must sort ahead of it on the shelf.
        AppCommon.BookDetail earlier = new AppCommon.BookDetail();
        earlier.name = B2[1];
        earlier.author = B2[2];
        earlier.lastReadTime = System.currentTimeMillis() - 60000;
        app().updateReadInfo(earlier);
        PrefsStore prefs = PrefsStore.getInstance();
        // A record time a minute back means the reader's start adds at least 60000 ms to the day's
        // reading time, as the next assert checks.
        prefs.setLong("Share.LastRecordReadTime", System.currentTimeMillis() - 60000);

        long start = System.currentTimeMillis();
        ActivityController<ActBookRead> controller = reader(B1, 0);
        ActBookRead read = controller.get();
        assertTrue(prefs.getLong("Share.ReadTimeReadInDay", 0) >= 60000);
        waitTitle(read, "第一章 老灯");
        tap(read, 0.9f);
        waitTitle(read, "第二章 守灯人");
        // Pausing is what saves the progress read back below.
        controller.pause();

        AppCommon.BookDetail detail = app().queryReadInfo(B1[1], B1[2]);
        assertEquals(1, detail.lastReadChapterIndex);
        assertEquals("第二章 守灯人", detail.lastReadChapterName);
        assertEquals(100, detail.lastReadChapterPercent);
        assertTrue(detail.lastReadTime >= start);
        // The prefs keep the last book read by name and author.
        assertEquals(B1[1], prefs.getString("UI.ReadBookName", ""));
        assertEquals(B1[2], prefs.getString("UI.ReadBookAuthor", ""));

        // The shelf: the book read last comes first, with the chapter read
        ActBookShelf shelf = launch(ActBookShelf.class, null);
        ListView books = shelf.findViewById(R.id.lvBookList);
        assertTrue(waitFor(() -> books.getChildCount() == 2, 3000));
        assertEquals(B1[1], text(books.getChildAt(0), R.id.labelBookName));
        assertEquals("第二章 守灯人", text(books.getChildAt(0), R.id.labelReadChapter));
    }

    @Test
    public void translateShowsTheChapterInTraditionalCharacters() throws Exception
    {
        addBook(B1, 1);
        // With translate on, both title and text come out in traditional characters, so the title
        // waited on differs from the other tests.
        PrefsStore.getInstance().setBoolean("UI.Translate", true);
        ActBookRead read = reader(B1, 1).get();
        waitTitle(read, "第二章 守燈人");
        assertTrue(text(read, R.id.tvReadContent).startsWith("前任守燈人是孫伯"));
    }
}
