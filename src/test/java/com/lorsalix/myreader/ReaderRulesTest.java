/*
 * Checks the reader's rules with helpers shared from ReaderTest, which uses B1[1] and B1[2] as a
 * book's name and author. It covers how tap positions map to actions under each habit, staying put
 * at the first and last chapter, reopening at the saved chapter and page, the chapter list's order
 * and current row, reading with the server failing, and caching tasks that end with nothing to
 * fetch. Every screen loads in the background, so the checks wait on the chapter title or use
 * waitFor.
 */
package com.lorsalix.myreader;

import static com.lorsalix.myreader.ReaderTest.B1;
import static com.lorsalix.myreader.ReaderTest.B2;
import static com.lorsalix.myreader.ReaderTest.addBook;
import static com.lorsalix.myreader.ReaderTest.reader;
import static com.lorsalix.myreader.ReaderTest.shelfRow;
import static com.lorsalix.myreader.ReaderTest.tap;
import static com.lorsalix.myreader.ReaderTest.text;
import static com.lorsalix.myreader.ReaderTest.waitTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.myreader.Act.ActBookChapterList;
import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.BookServer;

/** The rules the reader's jobs rest on: tap areas, chapter bounds, progress, the list's order, loading. */
public class ReaderRulesTest extends AppTestBase
{
    /**
     * Taps at 0, 99, 100, 199, 200 and 299 probe both edges of each third, which split at 100 and
     * 200.
     */
    static final int WIDTH = 300;

    /** The action of a tap at each edge of the three thirds. */
    static String areas(ActBookRead read)
    {
        StringBuilder out = new StringBuilder();
        for (float x : new float[]{0, 99, 100, 199, 200, 299})
            out.append(read.tapAction(x, WIDTH)).append(' ');
        return out.toString().trim();
    }

    @Test
    public void eachHabitHasItsTapAreas() throws Exception
    {
        PrefsStore prefs = PrefsStore.getInstance();
        assertEquals("-1 -1 0 0 1 1", areas(reader(B1, 0).get()));
        // LeftHandClick mirrors the sides; a ClickAreaHabit of RIGHT_HAND brings back the default
        // even while LeftHandClick stays true, and ALL_AREA_NEXT makes both sides go forward.
        prefs.setBoolean("UI.LeftHandClick", true);
        assertEquals("1 1 0 0 -1 -1", areas(reader(B1, 0).get()));
        prefs.setString("UI.ClickAreaHabit", AppCommon.TouchArea.RIGHT_HAND.toString());
        assertEquals("-1 -1 0 0 1 1", areas(reader(B1, 0).get()));
        prefs.setString("UI.ClickAreaHabit", AppCommon.TouchArea.LEFT_HAND.toString());
        assertEquals("1 1 0 0 -1 -1", areas(reader(B1, 0).get()));
        prefs.setString("UI.ClickAreaHabit", AppCommon.TouchArea.ALL_AREA_NEXT.toString());
        ActBookRead read = reader(B1, 0).get();
        assertEquals("1 1 0 0 1 1", areas(read));

        // With the menu open, any tap only closes it
        read.onTap(150, WIDTH);
        assertEquals(View.VISIBLE, read.findViewById(R.id.layoutReadMenu).getVisibility());
        read.onTap(290, WIDTH);
        assertEquals(View.GONE, read.findViewById(R.id.layoutReadMenu).getVisibility());
    }

    @Test
    public void firstAndLastChapterStayWithANotice() throws Exception
    {
        addBook(B1, 0);
        ActBookRead read = reader(B1, 0).get();
        waitTitle(read, "第一章 老灯");
        // The tap at 0.1 of the width goes back; on chapter index 0 it stays and shows the
        // first-chapter toast.
        tap(read, 0.1f);
        assertTrue(waitFor(() -> read.getString(R.string.read_toast_first_chapter).equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertEquals(0, read.getChapterIndex());
        // Volume keys leave the page alone unless UI.VolumeTurnPage is 1
        read.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, read.getChapterIndex());

        // A stored chapter beyond the directory opens the last one
        ActBookRead last = reader(B1, 9).get();
        waitTitle(last, "第五章 灯下的信");
        tap(last, 0.9f);
        assertTrue(waitFor(() -> last.getString(R.string.read_toast_last_chapter).equals(ShadowToast.getTextOfLatestToast()), 2000));
        assertEquals(4, last.getChapterIndex());
        assertEquals("第五章 灯下的信", text(last, R.id.tvReadChapterTitle));
    }

    /** A small screen, so that a chapter has several pages. */
    @Test
    @Config(qualifiers = "w240dp-h200dp")
    public void reopeningGoesBackToTheChapterAndPage() throws Exception
    {
        // On this screen a forward tap moves to page 1 of the same chapter; after the reader is
        // destroyed, openBook and launchNext reopen it at chapter index 1, page 1.
        addBook(B1, 1);
        ActivityController<ActBookRead> controller = reader(B1, 1);
        ActBookRead read = controller.get();
        waitTitle(read, "第二章 守灯人");
        tap(read, 0.9f);
        assertEquals(1, read.getCurrentPage());
        controller.pause().stop().destroy();

        NetworkUtil.openBook(read, B1[1], B1[2]);
        ActBookRead again = (ActBookRead) launchNext(read);
        waitTitle(again, "第二章 守灯人");
        assertTrue(waitFor(() -> again.getCurrentPage() == 1, 2000));
        assertEquals(1, again.getChapterIndex());
    }

    /**
     * Both the index and the name are passed; the wait needs five rows and at least one laid-out
     * child, so that visible positions mean something.
     */
    static ActBookChapterList chapterList(int index, String name) throws Exception
    {
        Intent intent = new Intent(app(), ActBookChapterList.class);
        intent.putExtra("BookName", B1[1]);
        intent.putExtra("BookAuthor", B1[2]);
        intent.putExtra("ChapterIndex", index);
        intent.putExtra("ChapterName", name);
        ActBookChapterList list = launch(ActBookChapterList.class, intent);
        GridView grid = list.findViewById(R.id.gvChapterList);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 5 && grid.getChildCount() > 0, 5000));
        return list;
    }

    /** The second character of each row's chapter name, in row order. */
    static String rows(GridView grid)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            out.append(text(grid.getAdapter().getView(i, null, grid), R.id.tvChapterName).charAt(1));
        return out.toString();
    }

    /** A small screen, so that only a few rows show and the list must scroll to the current one. */
    @Test
    @Config(qualifiers = "w240dp-h200dp")
    public void chapterListMapsRowsToChaptersInBothOrders() throws Exception
    {
        addBook(B1, 1);
        // As a finger opens it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The name picks the current chapter over the index
        ActBookChapterList list = chapterList(4, "第二章 守灯人");
        GridView grid = list.findViewById(R.id.gvChapterList);
        assertEquals("五四三二一", rows(grid));
        assertEquals(3, grid.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgNotice).getVisibility());

        // Inverse turns the order ascending; to-current then puts row 1 on top, and clicking it
        // returns chapter index 1 with its name as the result.
        list.findViewById(R.id.btnInverse).performClick();
        assertTrue(waitFor(() -> "一二三四五".equals(rows(grid)), 2000));
        list.findViewById(R.id.btnToCurrent).performClick();
        assertTrue(waitFor(() -> grid.getFirstVisiblePosition() == 1, 2000));
        grid.getChildAt(0).performClick();
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals(1, picked.getIntExtra("SelectedChapterIndex", -1));
        assertEquals("第二章 守灯人", picked.getStringExtra("SelectedChapterName"));

        // The order is kept for the next time
        ActBookChapterList next = chapterList(1, "第二章 守灯人");
        assertEquals("一二三四五", rows(next.findViewById(R.id.gvChapterList)));
        assertEquals(list.getString(R.string.btn_chapterlist_inverse), ((Button) next.findViewById(R.id.btnInverse)).getText().toString());
    }

    /**
     * Both views must be visible: the failure tip and the loading view show together.
     */
    static boolean failTipsShown(ActBookRead read)
    {
        return read.findViewById(R.id.layout_request_fail_tips).getVisibility() == View.VISIBLE
                && read.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
    }

    @Test
    public void cachedChaptersOpenWithoutTheServerElseFailTipsRetry() throws Exception
    {
        addBook(B1, 1);
        addBook(B2, 0);
        // cacheBook with -1 and 1 stores the first two chapters, so chapter index 1 opens with the
        // server failing, but going forward to uncached index 2 shows the failure tip.
        app().cacheBook(B1[1], B1[2], -1, 1);
        assertTrue(waitFor(() -> !app().isCaching(B1[1], B1[2]), 5000));
        BookServer.failBookApi(-1);
        try
        {
            ActBookRead read = reader(B1, 1).get();
            waitTitle(read, "第二章 守灯人");
            tap(read, 0.9f);
            assertTrue(waitFor(() -> failTipsShown(read), 3000));

            // B2 has nothing cached, so its first chapter fails at once.
            ActBookRead uncached = reader(B2, 0).get();
            assertTrue(waitFor(() -> failTipsShown(uncached), 3000));

            // After the server is reset, a click on the tip loads the chapter that failed.
            BookServer.failBookApi(0);
            read.findViewById(R.id.layout_request_fail_tips).performClick();
            waitTitle(read, "第三章 雨夜");
            uncached.findViewById(R.id.layout_request_fail_tips).performClick();
            waitTitle(uncached, "第一章 回收员");
        }
        finally
        {
            BookServer.failBookApi(0);
        }
    }

    @Test
    public void cachingEndsItsTaskWithoutReadInfoOrChaptersToFetch() throws Exception
    {
        // A shelf book that has no read_info row yet
        assertTrue(app().insertBook(shelfRow(B1)));
        assertTrue(app().cacheBook(B1[1], B1[2], -1, 1));
        assertTrue(waitFor(() -> !app().isCaching(B1[1], B1[2]), 5000));
        assertEquals(2, cachedChapters(B1[1], B1[2]));
        waitTitle(reader(B1, 0).get(), "第一章 老灯");

        // From the third chapter with end index 0 nothing is fetched, and the book can be cached again
        assertTrue(app().cacheBook(B1[1], B1[2], 2, 0));
        assertTrue(waitFor(() -> !app().isCaching(B1[1], B1[2]), 5000));
        assertTrue(app().cacheBook(B1[1], B1[2], 2, -1));
        assertTrue(waitFor(() -> !app().isCaching(B1[1], B1[2]), 5000));
    }
}
