/*
 * Tests the book shelf screen end to end. Books are added through ActBookInfo's add button against
 * BookServer's catalogue, progress is saved with updateReadInfo, and the shelf is driven by
 * clicks, long presses, drags and back keys. Checks read the app's book and read_info records, the
 * visible text of list rows, started intents, dialogs, popups, toasts and PrefsStore. Directory
 * loads, refreshes and caching run off the main thread, so helpers and tests wait on them with
 * waitFor. LEGACY graphics lets ringsDrawn count the ovals a progress view draws.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActAbout;
import com.lorsalix.myreader.Act.ActBookInfo;
import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.Act.ActBookSearch;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActSetting;
import com.lorsalix.myreader.dialog.MenuDialog;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.util.TextFormatter;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.BookServer;

/** The shelf's jobs, each driven through the shelf screen as the app builds it. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BookShelfTest extends AppTestBase
{
    // Books of the stand-in catalogue (5, 4 and 6 chapters): id, name, author
    static final String[] B1 = {"5f3a9c01e4b0a1d2c3e40001", "青石镇的灯", "林晚舟"};
    static final String[] B2 = {"5f3a9c01e4b0a1d2c3e40002", "星海拾遗", "顾北辰"};
    static final String[] B3 = {"5f3a9c01e4b0a1d2c3e40003", "剑起江南", "沈听雨"};

    /** Adds a book with ActBookInfo's add button, as a search hit opens it. */
    static void addBook(String[] b) throws Exception
    {
        // The extras are those a search hit passes. B1[0] appears both as the Z887BookID and in
        // the cover path.
        Intent intent = new Intent();
        intent.putExtra("BookName", b[1]);
        intent.putExtra("BookAuthor", b[2]);
        intent.putExtra("CoverURL", "/agent/covers/" + b[0] + ".png");
        intent.putExtra("Z887BookID", b[0]);
        intent.putExtra("Source", "Z887");
        ActBookInfo info = launch(ActBookInfo.class, intent);
        // The screen first loads the directory, which stores the book's source in read_info
        assertTrue(waitFor(() -> app().queryReadInfo(b[1], b[2]) != null, 5000));
        // Clicked only after read_info holds the book, so the add finds the book's source stored.
        info.findViewById(R.id.btAdd).performClick();
        // The add starts a directory-only cache task; the book is settled when it ends
        assertTrue(waitFor(() -> book(b) != null && !app().isCaching(b[1], b[2]), 5000));
    }

    static AppCommon.BookInfo book(String[] b)
    {
        // A book is keyed by name and author. The tests rely on a null result for a book that is
        // not on the shelf.
        return app().queryBook(b[1], b[2], true);
    }

    /** Saves reading progress as the reader does. */
    static void read(String[] b, int index, String chapter, long time)
    {
        // Only the name/author key and the last-read fields are filled in. The empty bookId is
        // passed as it is, and the update must report success.
        AppCommon.BookDetail detail = new AppCommon.BookDetail();
        detail.name = b[1];
        detail.author = b[2];
        detail.bookId = "";
        detail.lastReadChapterIndex = index;
        detail.lastReadChapterName = chapter;
        detail.lastReadTime = time;
        assertTrue(app().updateReadInfo(detail));
    }

    /** Opens the shelf and waits for its first refresh to end; the welcome screen it asks for is dropped. */
    static ActBookShelf openShelf() throws Exception
    {
        // Clears toasts from earlier screens, so a stale refresh-complete toast cannot satisfy the
        // wait below.
        ShadowToast.reset();
        ActBookShelf shelf = launch(ActBookShelf.class, null);
        // Drops the welcome screen's intent, so later getNextStartedActivity calls see only what a
        // test triggers.
        shadowOf(shelf).getNextStartedActivity();
        // The wait applies only when the shelf has books; an empty shelf is returned without
        // waiting for the refresh-complete toast.
        if (!app().queryBooks(false, null).isEmpty())
            assertTrue(waitFor(() -> toastShown(R.string.toast_refresh_complete), 5000));
        return shelf;
    }

    static boolean toastShown(int id)
    {
        // Only the latest toast counts. String.valueOf turns "no toast" into "null", which never
        // equals a string resource.
        return app().getString(id).equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    static View row(ActBookShelf shelf, String name)
    {
        ListView list = shelf.findViewById(R.id.lvBookList);
        // A ListView creates child rows only after measure and layout, so without these two calls
        // getChildCount would be 0. At 480x800 the test's few books all get rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(text(list.getChildAt(i), R.id.labelBookName)))
                return list.getChildAt(i);
        return null;
    }

    static String text(View root, int id)
    {
        TextView view = root.findViewById(id);
        // Returns null for a hidden or gone view, which lets tests assert that a field is hidden
        // with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Clicks the entry with that text in the dialog shown last. */
    static void clickInDialog(int textId)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The matched view is usually the label, which may have no listener. The loop climbs
        // parents to the first clickable ancestor, and idle then runs the work the click posts to
        // the main looper.
        View view = find(dialog.getWindow().getDecorView(), dialog.getContext().getString(textId));
        assertNotNull(view);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void longPress(ActBookShelf shelf, String[] b)
    {
        row(shelf, b[1]).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);
    }

    static void back(Activity activity)
    {
        // Only the key-up goes to onKeyUp, called directly; no key-down is sent.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void emptyShelfOpensSearch() throws Exception
    {
        ActBookShelf shelf = openShelf();
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layoutEmptyShelf).getVisibility());
        shelf.findViewById(R.id.layoutEmptyShelf).performClick();
        // The empty-shelf panel opens search, not book info.
        assertEquals(ActBookSearch.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsTheBooksOfTheShelf() throws Exception
    {
        addBook(B1);
        addBook(B2);
        // B2 is read just now and B1 never, so B2 is listed first (checked at row 0 below).
        read(B2, 1, "第二章", System.currentTimeMillis());
        AppMain.DbHolder dbHolder = app().getDbHolder();
        // A book table row with BookState 1 for B1 is what makes its row show the finished-book
        // label checked below.
        dbHolder.database.execSQL("CREATE TABLE IF NOT EXISTS book(BookName TEXT, BookState INT)");
        dbHolder.database.execSQL("INSERT INTO book VALUES(?, 1)", new Object[]{B1[1]});

        ActBookShelf shelf = openShelf();
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutEmptyShelf).getVisibility());
        ListView list = shelf.findViewById(R.id.lvBookList);
        assertEquals(2, list.getCount());
        assertNotNull(row(shelf, B2[1]));
        assertEquals(B2[1], text(list.getChildAt(0), R.id.labelBookName));

        // The update-time label shows the long-ago text until chapter data arrives, so the check
        // waits for it to change.
        assertTrue(waitFor(() -> !shelf.getString(R.string.label_update_chapter_longlongago).equals(text(row(shelf, B1[1]), R.id.labelUpdateTime)), 3000));
        View r1 = row(shelf, B1[1]);
        assertEquals(B1[2], text(r1, R.id.labelBookAuthor));
        assertEquals("第五章 灯下的信", text(r1, R.id.labelNewChapter));
        // The time shown is the catalogue's last update stamp, formatted by TextFormatter.
        assertEquals(TextFormatter.formatTimestamp("2025-11-20T08:00:00.000Z"), text(r1, R.id.labelUpdateTime));
        assertEquals(shelf.getString(R.string.label_no_read_yet), text(r1, R.id.labelReadChapter));
        assertEquals(shelf.getString(R.string.label_book_state_over), text(r1, R.id.vBookState));
        // A book that was just added has no new-chapter badge.
        assertNull(text(r1, R.id.labelUpdateChapterCount));
        assertNotNull(((android.widget.ImageView) r1.findViewById(R.id.imgBookCover)).getDrawable());

        View r2 = row(shelf, B2[1]);
        assertEquals("第二章", text(r2, R.id.labelReadChapter));
        assertNull(text(r2, R.id.vBookState));
    }

    @Test
    public void pullToRefreshUpdatesTheBooks() throws Exception
    {
        addBook(B1);
        ActBookShelf shelf = openShelf();
        // As if the last refresh was two hours ago and saw three chapters
        AppCommon.BookInfo old = new AppCommon.BookInfo();
        old.name = B1[1];
        old.author = B1[2];
        old.chapterCount = 3;
        old.updateChapterCount = -1;
        old.chapterListRefreshTime = System.currentTimeMillis() - 2 * 3600 * 1000L;
        old.lastChapter = "第三章 雨夜";
        assertTrue(app().updateBook(old));

        ShadowToast.reset();
        View swipe = shelf.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // Drags from y=50 through moves at 60, 90, … 630 (20 moves) and lifts at 650. That far
        // exceeds the layout's pull distance, so it enters the refreshing state.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 650; y += 30)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 650, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // The layout calls its listener when its spinner animation ends; Robolectric draws no frames, so it is called here
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(waitFor(() -> toastShown(R.string.toast_refresh_complete), 5000));

        View r1 = row(shelf, B1[1]);
        assertEquals("第五章 灯下的信", text(r1, R.id.labelNewChapter));
        assertEquals(shelf.getString(R.string.ui_new_chapter), text(r1, R.id.labelUpdateChapterCount));
        // The count is 2 because the catalogue has 5 chapters against the 3 stored above.
        assertEquals(2, book(B1).updateChapterCount);
        // The refresh also restamps the refresh time that was set two hours back.
        assertTrue(System.currentTimeMillis() - book(B1).chapterListRefreshTime < 60000);

        // Opening the book clears the badge and keeps the chapter count
        r1.performClick();
        // launchNext opens the reader that the click started. Opening it resets the new-chapter
        // count and stores the chapter count.
        launchNext(shelf);
        assertEquals(0, book(B1).updateChapterCount);
        assertEquals(5, book(B1).chapterCount);
        // A freshly opened shelf must no longer show the badge.
        assertNull(text(row(openShelf(), B1[1]), R.id.labelUpdateChapterCount));
    }

    @Test
    public void tapOpensTheReaderOnTheSavedChapter() throws Exception
    {
        addBook(B1);
        read(B1, 2, "第三章 雨夜", System.currentTimeMillis());
        ActBookShelf shelf = openShelf();
        row(shelf, B1[1]).performClick();
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActBookRead.class.getName(), intent.getComponent().getClassName());
        assertEquals(B1[1], intent.getStringExtra("BookName"));
        assertEquals(B1[2], intent.getStringExtra("BookAuthor"));
        // The chapter index comes from the saved progress (2), and the chapter count from the
        // catalogue (5).
        assertEquals(2, intent.getIntExtra("ChapterIndex", -1));
        assertEquals(5, intent.getIntExtra("ChapterCount", -1));
    }

    @Test
    public void menuBriefOpensBookInfo() throws Exception
    {
        addBook(B1);
        ActBookShelf shelf = openShelf();
        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_brief);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActBookInfo.class.getName(), intent.getComponent().getClassName());
        assertEquals(B1[1], intent.getStringExtra("BookName"));
        // The book info screen gets back the same id, cover and source extras that addBook first
        // passed in.
        assertEquals(B1[0], intent.getStringExtra("Z887BookID"));
        assertEquals("/agent/covers/" + B1[0] + ".png", intent.getStringExtra("CoverURL"));
        assertEquals("Z887", intent.getStringExtra("Source"));
    }

    static int ringsDrawn(View progress)
    {
        // Draws the view once onto a 24x24 bitmap and counts the ovals that the shadow canvas
        // recorded: 0 when idle, 1 while caching.
        Canvas canvas = new Canvas(Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888));
        progress.draw(canvas);
        return shadowOf(canvas).getOvalPaintHistoryCount();
    }

    static int cachedChapters(String[] b)
    {
        return cachedChapters(b[1], b[2]);
    }

    @Test
    public void menuCachesTheBookWithProgressAndStops() throws Exception
    {
        addBook(B1);
        ActBookShelf shelf = openShelf();
        View progress = row(shelf, B1[1]).findViewById(R.id.imgCachePgr);
        assertEquals(0, ringsDrawn(progress));
        // Holding BookServer's class monitor blocks its answers, so isCaching stays true long
        // enough to test the stop entry. The block must end before the full cache run below.
        synchronized (BookServer.class)
        {
            // The stand-in holds its answers, so the caching stays under way
            longPress(shelf, B1);
            clickInDialog(R.string.menu_book_cache);
            assertTrue(waitFor(() -> app().isCaching(B1[1], B1[2]), 3000));
            assertEquals(1, ringsDrawn(progress));
            longPress(shelf, B1);
            clickInDialog(R.string.menu_book_cache_stop);
            // Stop takes effect at once, without waiting.
            assertFalse(app().isCaching(B1[1], B1[2]));
            assertEquals(0, ringsDrawn(progress));
        }

        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_cache);
        // The end toast is "name(author) " followed by the format string filled with 100f, that
        // is, the whole book.
        String end = B1[1] + "(" + B1[2] + ") " + String.format(shelf.getString(R.string.toast_book_end_cache), 100f);
        assertTrue(waitFor(() -> end.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        // All 5 of B1's chapters are cached once the toast shows.
        assertEquals(5, cachedChapters(B1));
        assertEquals(0, ringsDrawn(progress));
    }

    @Test
    public void batchModeCachesAndDeletesTheSelectedBooks() throws Exception
    {
        addBook(B1);
        addBook(B2);
        addBook(B3);
        ActBookShelf shelf = openShelf();
        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_batch);
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        assertEquals(View.VISIBLE, row(shelf, B2[1]).findViewById(R.id.vSelector).getVisibility());
        // B1 is preselected; tapping B2 selects it too
        row(shelf, B2[1]).performClick();
        // The cache tool also leaves batch mode, which hides the toolbar.
        shelf.findViewById(R.id.vToolCache).performClick();
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        // Waits for B1's 5 and B2's 4 chapters, and for B2's task to end.
        assertTrue(waitFor(() -> cachedChapters(B1) == 5 && cachedChapters(B2) == 4 && !app().isCaching(B2[1], B2[2]), 5000));
        // B3 was not selected, so nothing of it is cached.
        assertEquals(0, cachedChapters(B3));

        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_batch);
        // Select all takes all three books, so the confirm text is filled with 3 and the third
        // cover slot is shown.
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        shelf.findViewById(R.id.vToolDelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(String.format(shelf.getString(R.string.label_tips_booklistdelete), 3), text(dialog.findViewById(R.id.tvTipsText).getRootView(), R.id.tvTipsText));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgBookCover3).getVisibility());
        // Ticks the option that also deletes caches. That removal runs after the books are gone,
        // hence the wait at the end.
        dialog.findViewById(R.id.layoutDeleteCache).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertTrue(app().queryBooks(false, null).isEmpty());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layoutEmptyShelf).getVisibility());
        assertTrue(waitFor(() -> cachedChapters(B1) == 0 && cachedChapters(B2) == 0, 3000));
    }

    @Test
    public void menuDeleteAsksAndRemovesTheBook() throws Exception
    {
        addBook(B1);
        ActBookShelf shelf = openShelf();
        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(B1[1], text(dialog.findViewById(R.id.tvBookName).getRootView(), R.id.tvBookName));
        dialog.findViewById(R.id.btnDelete).performClick();
        // The delete removes both the book and its read_info entry.
        assertNull(book(B1));
        assertNull(app().queryReadInfo(B1[1], B1[2]));
        assertTrue(toastShown(R.string.toast_book_delete_successfully));
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layoutEmptyShelf).getVisibility());
    }

    @Test
    public void menuShareOpensTheShareDialog() throws Exception
    {
        addBook(B1);
        ActBookShelf shelf = openShelf();
        longPress(shelf, B1);
        Dialog menu = ShadowDialog.getLatestDialog();
        clickInDialog(R.string.menu_book_share);
        Dialog share = ShadowDialog.getLatestDialog();
        // Share opens a new MenuDialog that stays showing, separate from the long-press menu.
        assertTrue(share != menu && share instanceof MenuDialog && share.isShowing());
        assertNotNull(find(share.getWindow().getDecorView(), shelf.getString(R.string.menu_book_share)));
    }

    @Test
    public void captionOpensSearchShareMenuAndAbout() throws Exception
    {
        ActBookShelf shelf = openShelf();
        shelf.findViewById(R.id.btnSearch).performClick();
        assertEquals(ActBookSearch.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        shelf.findViewById(R.id.btnShare).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof MenuDialog);
        assertNotNull(find(share.getWindow().getDecorView(), shelf.getString(R.string.menu_share_software)));

        // The flag is set before the menu opens, so the update entry's parent gets one more child
        // than the settings entry has.
        PrefsStore.getInstance().setBoolean("UI.SelfUpdate.ExistNewVersion", true);
        shelf.findViewById(R.id.btnMenu).performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int id : new int[]{R.string.menu_update, R.string.menu_setting, R.string.menu_feedback, R.string.menu_about})
            assertNotNull(find(menu, shelf.getString(id)));
        ViewGroup update = (ViewGroup) find(menu, shelf.getString(R.string.menu_update)).getParent();
        assertEquals(2, update.getChildCount());
        assertEquals(1, ((ViewGroup) find(menu, shelf.getString(R.string.menu_setting)).getParent()).getChildCount());
        clickInDialog(R.string.menu_setting);
        assertEquals(ActSetting.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        shelf.findViewById(R.id.btnAppIcon).performClick();
        assertEquals(ActAbout.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceExitsAndBackLeavesBatchMode() throws Exception
    {
        addBook(B1);
        ActBookShelf shelf = openShelf();
        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_batch);
        // While in batch mode, the first back only leaves it and shows no exit toast.
        back(shelf);
        assertEquals(View.GONE, shelf.findViewById(R.id.layoutBottmToolbar).getVisibility());
        assertFalse(toastShown(R.string.toast_click_again_exit));

        // Out of batch mode, the first back only warns; the second finishes the activity and kills
        // the process.
        back(shelf);
        assertTrue(toastShown(R.string.toast_click_again_exit));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        back(shelf);
        assertTrue(shelf.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void welcomeResultOneReopensTheLastBook() throws Exception
    {
        addBook(B1);
        read(B1, 3, "第四章", System.currentTimeMillis());
        PrefsStore.getInstance().setString("UI.ReadBookName", B1[1]);
        PrefsStore.getInstance().setString("UI.ReadBookAuthor", B1[2]);
        ShadowToast.reset();
        // Launched directly rather than through openShelf, so the welcome intent is kept to answer
        // it.
        ActBookShelf shelf = launch(ActBookShelf.class, null);
        Intent welcome = shadowOf(shelf).getNextStartedActivity();
        // Result code 1 from the welcome screen reopens the book named by UI.ReadBookName and
        // UI.ReadBookAuthor at its saved chapter, 3.
        shadowOf(shelf).receiveResult(welcome, 1, null);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ActBookRead.class.getName(), intent.getComponent().getClassName());
        assertEquals(B1[1], intent.getStringExtra("BookName"));
        assertEquals(3, intent.getIntExtra("ChapterIndex", -1));
        assertEquals(5, intent.getIntExtra("ChapterCount", -1));
    }

    @Test
    public void chooseSexPopupRecordsTheChoice() throws Exception
    {
        ActBookShelf shelf = openShelf();
        View entry = find(shelf.getWindow().getDecorView(), shelf.getString(R.string.ui_choose_sex));
        entry.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Picking the option labelled 女 closes the popup and stores 2 under userSex.
        find(popup.getContentView(), "女").performClick();
        assertFalse(popup.isShowing());
        assertEquals(2, PrefsStore.getInstance().getInt("userSex", 0));
        // Once a choice is stored, tapping the entry again opens no popup.
        entry.performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void longPressShowsTheMenuAndOpensNothing() throws Exception
    {
        addBook(B1);
        ActBookShelf shelf = openShelf();
        while (shadowOf(shelf).getNextStartedActivity() != null);
        // A finger held on the row past the long-press time, then lifted
        View r1 = row(shelf, B1[1]);
        // Holds the finger down while the looper clock advances 1 s, past the long-press timeout,
        // so the long-press callback runs before the lift.
        long t = SystemClock.uptimeMillis();
        r1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        r1.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);
        // After a long press the lift must not count as a tap, so no reader is started. The loop
        // above drained older intents first.
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }
}
