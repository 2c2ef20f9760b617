/*
 * Checks rules the shelf's jobs rest on, driving ActBookShelf through helpers from BookShelfTest
 * and reading stored books back with book(). refreshedBefore writes a book record as a past
 * refresh would have left it, with a chosen age, newest chapter and count. The refresh-throttle
 * and new-chapter tests depend on the age it stores. The other tests cover the one-second
 * double-back exit, the batch select-all toggle, cache removal on delete, ordering by read and
 * recovery of a book added without read info.
 */
package com.lorsalix.myreader;

import static com.lorsalix.myreader.BookShelfTest.B1;
import static com.lorsalix.myreader.BookShelfTest.B2;
import static com.lorsalix.myreader.BookShelfTest.B3;
import static com.lorsalix.myreader.BookShelfTest.addBook;
import static com.lorsalix.myreader.BookShelfTest.back;
import static com.lorsalix.myreader.BookShelfTest.book;
import static com.lorsalix.myreader.BookShelfTest.clickInDialog;
import static com.lorsalix.myreader.BookShelfTest.longPress;
import static com.lorsalix.myreader.BookShelfTest.openShelf;
import static com.lorsalix.myreader.BookShelfTest.read;
import static com.lorsalix.myreader.BookShelfTest.row;
import static com.lorsalix.myreader.BookShelfTest.text;
import static com.lorsalix.myreader.BookShelfTest.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookChapterList;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The rules the shelf's jobs rest on. */
public class ShelfRulesTest extends AppTestBase
{
    private static final long HOUR = 3600 * 1000L;

    /** Stores what an earlier refresh would have left: its time, the updated stamp, the newest chapter it saw and the new-chapter count. */
    private static void refreshedBefore(String[] b, long ago, String newest, int count)
    {
        AppCommon.BookInfo old = new AppCommon.BookInfo();
        old.name = b[1];
        old.author = b[2];
        old.chapterCount = -1;
        old.updateChapterCount = count;
        // The refresh time is now minus ago, so HOUR / 2 makes a book half an hour old and 2 *
        // HOUR makes it two hours old.
        old.chapterListRefreshTime = System.currentTimeMillis() - ago;
        old.chapterListUpdateTime = "2025-01-01T00:00:00.000Z";
        old.lastChapter = newest;
        assertTrue(AppMain.getInstance().updateBook(old));
    }

    @Test
    public void backExitsOnlyWithinOneSecond() throws Exception
    {
        ActBookShelf shelf = openShelf();
        back(shelf);
        // 1100 ms is past the one-second window, so the next press counts as a first one again: a
        // second toast and no exit.
        Thread.sleep(1100);
        back(shelf);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(toastShown(R.string.toast_click_again_exit));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The third press comes right after the second, inside the window, so the process is
        // killed.
        back(shelf);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void selectAllLabelToggles() throws Exception
    {
        addBook(B1);
        addBook(B2);
        ActBookShelf shelf = openShelf();
        TextView label = shelf.findViewById(R.id.tvToolSelectAll);
        // A long press and the batch menu item enter batch mode; select-all then marks both books
        // and the label flips to label_batch_select_none.
        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_batch);
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        assertEquals(shelf.getString(R.string.label_batch_select_none), label.getText().toString());
        shelf.findViewById(R.id.vToolDelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete confirmation names the count, 2, and hides the third cover slot because only
        // two books are selected; cancel keeps them.
        assertEquals(String.format(shelf.getString(R.string.label_tips_booklistdelete), 2), ((TextView) dialog.findViewById(R.id.tvTipsText)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.imgBookCover3).getVisibility());
        dialog.findViewById(R.id.btnCancel).performClick();

        // A second tap clears the selection and the label flips back, so delete now only toasts
        // toast_select_book_first.
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        assertEquals(shelf.getString(R.string.label_batch_select_all), label.getText().toString());
        shelf.findViewById(R.id.vToolDelete).performClick();
        assertTrue(toastShown(R.string.toast_select_book_first));

        // Selecting all and then leaving batch mode resets the label and deletes nothing, so both
        // books remain.
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        shelf.findViewById(R.id.vToolExit).performClick();
        assertEquals(shelf.getString(R.string.label_batch_select_all), label.getText().toString());
        assertEquals(2, app().queryBooks(false, null).size());
    }

    @Test
    public void newChapterCountFollowsTheLastSeenChapter() throws Exception
    {
        addBook(B1);
        addBook(B2);
        addBook(B3);
        // All three were refreshed two hours ago, past the one-hour limit, so opening the shelf
        // refreshes them and sets their counts from the stored newest chapter.
        refreshedBefore(B1, 2 * HOUR, "第三章 雨夜", -1);
        refreshedBefore(B2, 2 * HOUR, "不在目录里的章节", 3);
        refreshedBefore(B3, 2 * HOUR, "不在目录里的章节", 0);
        ActBookShelf shelf = openShelf();
        // Five chapters with the third seen last: two new
        assertEquals(2, book(B1).updateChapterCount);
        assertEquals(shelf.getString(R.string.ui_new_chapter), text(row(shelf, B1[1]), R.id.labelUpdateChapterCount));
        // A title not found keeps the stored count; none shows no badge
        assertEquals(3, book(B2).updateChapterCount);
        assertEquals(shelf.getString(R.string.ui_new_chapter), text(row(shelf, B2[1]), R.id.labelUpdateChapterCount));
        assertEquals(0, book(B3).updateChapterCount);
        // B3, with a count of 0, has no text in its badge view at all.
        assertNull(text(row(shelf, B3[1]), R.id.labelUpdateChapterCount));
    }

    @Test
    public void deleteClearsTheCacheOnlyWhenTicked() throws Exception
    {
        addBook(B1);
        addBook(B2);
        ActBookShelf shelf = openShelf();
        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_batch);
        shelf.findViewById(R.id.vToolSelectAll).performClick();
        shelf.findViewById(R.id.vToolCache).performClick();
        // Caching every selected book fills five chapters for B1 and four for B2, the sizes of
        // their chapter lists, within five seconds.
        assertTrue(waitFor(() -> cachedChapters(B1[1], B1[2]) == 5 && cachedChapters(B2[1], B2[2]) == 4, 5000));

        longPress(shelf, B1);
        clickInDialog(R.string.menu_book_delete);
        // Deleting with the cache box unticked removes the record but keeps all five cached
        // chapters.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertNull(book(B1));
        assertEquals(5, cachedChapters(B1[1], B1[2]));

        longPress(shelf, B2);
        clickInDialog(R.string.menu_book_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ticking layoutDeleteCache before deleting also clears the cache, down to zero.
        dialog.findViewById(R.id.layoutDeleteCache).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertNull(book(B2));
        assertEquals(0, cachedChapters(B2[1], B2[2]));
    }

    @Test
    public void refreshSkipsBooksRefreshedWithinTheHour() throws Exception
    {
        addBook(B1);
        addBook(B2);
        // Half an hour is inside the hour, so B1 keeps its stored newest chapter; B2, two hours
        // old, is refreshed to the fourth chapter.
        refreshedBefore(B1, HOUR / 2, "第三章 雨夜", -1);
        refreshedBefore(B2, 2 * HOUR, "第一章 回收员", -1);
        openShelf();
        assertEquals("第三章 雨夜", book(B1).lastChapter);
        assertEquals("第四章 出发", book(B2).lastChapter);
    }

    @Test
    public void listPutsTheLatestReadFirst() throws Exception
    {
        addBook(B1);
        addBook(B2);
        addBook(B3);
        // Only B1 and B3 get read info, B3 with the larger final argument; the list puts B3 first,
        // then B1, then B2, which has none.
        read(B1, 1, "第二章", 1000);
        read(B3, 1, "第二章", 2000);
        ActBookShelf shelf = openShelf();
        ListView list = shelf.findViewById(R.id.lvBookList);
        row(shelf, B1[1]);
        String[] order = new String[3];
        for (int i = 0; i < 3; i++)
            order[i] = text(list.getChildAt(i), R.id.labelBookName);
        assertEquals(B3[1] + B1[1] + B2[1], order[0] + order[1] + order[2]);
    }

    @Test
    public void bookWithoutReadInfoIsRefreshedAndItsChapterListRetries() throws Exception
    {
        assertTrue(app().insertBook(ReaderTest.shelfRow(B1)));
        // With no read info the chapter list has no book id: it shows the fail tips
        ActBookChapterList list = launch(ActBookChapterList.class, new Intent().putExtra("BookName", B1[1]).putExtra("BookAuthor", B1[2]));
        View tips = list.findViewById(R.id.layout_request_fail_tips);
        // Waits up to three seconds for layout_request_fail_tips to show.
        assertTrue(waitFor(() -> tips.getVisibility() == View.VISIBLE, 3000));
        // The shelf's refresh fetches the book by the id of its row and ends
        openShelf();
        assertEquals("第五章 灯下的信", book(B1).lastChapter);
        // Now a tap on the tips loads the list
        tips.performClick();
        GridView grid = list.findViewById(R.id.gvChapterList);
        // The tap reloads the list; the grid must reach five chapters within five seconds.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 5, 5000));
    }
}
