/*
 * Drives the book-finding screens under Robolectric and checks what they start, show and store.
 * Each test opens a screen with launch or an ActivityController, acts through clicks, text changes
 * or editor actions, then asserts on the intents started, on PrefsStore keys and on the shelf rows
 * that app() reports. Screens load their data in the background, so every check on loaded content
 * goes through waitFor with a timeout instead of asserting at once. The helpers read TextView
 * text, take the next started intent and check its target class, and poll the suggestion grid
 * until a named row exists. The titles, authors, counts and ratios asserted are those carried by
 * the BookServer answers.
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActBookInfo;
import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.Act.ActBookSearch;
import com.lorsalix.myreader.Act.ActBookSearchResult;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.UIExt.TagGroup;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding a book: the search screen, its results and the book's info screen, against the book stand-in. */
public class FindBookTest extends AppTestBase
{
    /**
     * Book ids that travel as the Z887BookID extra and inside the cover path; ID1 is the one book
     * the author search returns.
     */
    static final String ID1 = "5f3a9c01e4b0a1d2c3e40001";
    static final String ID2 = "5f3a9c01e4b0a1d2c3e40002";

    /**
     * The cast fails with ClassCastException on a view that is not a TextView, and a missing view
     * gives a NullPointerException; either one fails the test.
     */
    static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    static String text(Activity activity, int id)
    {
        return text(activity.findViewById(id));
    }

    /** The intent the screen started last, checked to be for the given screen. */
    static Intent started(Activity from, Class<?> type)
    {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // next start; checking one start twice fails at assertNotNull.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The suggestion row showing name, once the grid has it. */
    static View suggestion(Activity search, String name) throws Exception
    {
        GridView grid = search.findViewById(R.id.gvSearchRecommendList);
        // A one-element array lets the lambda hand the found row out, since a local it captures
        // must be effectively final.
        View[] row = new View[1];
        assertTrue(waitFor(() ->
        {
            Adapter adapter = grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // A null convertView makes the adapter build a fresh row on every poll; if a name
                // repeats, the last matching row wins.
                View view = adapter.getView(i, null, grid);
                if (text(view.findViewById(R.id.tvBookName)).equals(name))
                    row[0] = view;
            }
            return row[0] != null;
        }, 5000));
        return row[0];
    }

    @Test
    public void hotWordsAndSuggestionsSearch() throws Exception
    {
        // The book goes on the shelf before the search screen opens, so its suggestion row can
        // open the reader later instead of the results.
        AppCommon.BookInfo shelved = new AppCommon.BookInfo();
        shelved.bookId = "5f3a9c01e4b0a1d2c3e40003";
        shelved.name = "剑起江南";
        shelved.author = "沈听雨";
        assertTrue(app().insertBook(shelved));

        ActBookSearch search = launch(ActBookSearch.class, null);
        TagGroup tags = search.findViewById(R.id.flHot);
        // The hot words load in the background; the screen shows eight tags, and the first and
        // last are checked.
        assertTrue(waitFor(() -> tags.getChildCount() == 8, 5000));
        assertEquals("青石镇的灯", text(tags.getChildAt(0)));
        assertEquals("星海", text(tags.getChildAt(7)));

        // After the change, the word that was first sits in the fifth slot (index 4) and the count
        // stays at eight.
        search.findViewById(R.id.tvChangeText).performClick();
        assertTrue(waitFor(() -> text(tags.getChildAt(0)).equals("江南"), 5000));
        assertEquals(8, tags.getChildCount());
        assertEquals("青石镇的灯", text(tags.getChildAt(4)));

        tags.getChildAt(4).performClick();
        assertEquals("青石镇的灯", started(search, ActBookSearchResult.class).getStringExtra("SearchText"));

        // Typing offers suggestions; a row searches, the state area of a shelf book opens it
        ((EditText) search.findViewById(R.id.editSearch)).setText("星海");
        // Setting the text alone is enough to show the suggestion grid; no button is pressed.
        assertEquals(View.VISIBLE, search.findViewById(R.id.gvSearchRecommendList).getVisibility());
        suggestion(search, "星海拾遗").performClick();
        assertEquals("星海拾遗", started(search, ActBookSearchResult.class).getStringExtra("SearchText"));

        ((EditText) search.findViewById(R.id.editSearch)).setText("剑");
        // A click on the row's layoutBookState, rather than on the row itself, opens the reader
        // with the shelf book's name and author as extras.
        suggestion(search, "剑起江南").findViewById(R.id.layoutBookState).performClick();
        Intent read = started(search, ActBookRead.class);
        assertEquals("剑起江南", read.getStringExtra("BookName"));
        assertEquals("沈听雨", read.getStringExtra("BookAuthor"));
    }

    @Test
    public void searchButtonKeyboardAndRecentKeywords() throws Exception
    {
        // A controller is kept here because the screen is paused and resumed later to reload the
        // recent keywords.
        ActivityController<ActBookSearch> controller = Robolectric.buildActivity(ActBookSearch.class).setup();
        ActBookSearch search = controller.get();
        EditText edit = search.findViewById(R.id.editSearch);

        // With empty text, the button only shows a toast; assertNull proves no screen was started.
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(search.getString(R.string.toast_search_searchtextisempty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        edit.setText("林晚舟");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("林晚舟", started(search, ActBookSearchResult.class).getStringExtra("SearchText"));
        edit.setText("星海");
        // The keyboard's search action searches just as the button does.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("星海", started(search, ActBookSearchResult.class).getStringExtra("SearchText"));
        // Recent keywords are stored in one string joined by newlines, newest first: the second
        // search comes before the first.
        assertEquals("星海\n林晚舟", PrefsStore.getInstance().getString("UI.Search.RecentlyKeyWord", ""));

        // Back on the screen the recent keywords are listed; one searches again
        controller.pause().resume();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutRecently).getVisibility());
        ListView history = search.findViewById(R.id.lvHistory);
        assertEquals(2, history.getAdapter().getCount());
        // Position 1 is the older keyword, so the search runs again for the first keyword typed.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        assertEquals("林晚舟", started(search, ActBookSearchResult.class).getStringExtra("SearchText"));

        search.findViewById(R.id.vCleanSearchHistory).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.layoutRecently).getVisibility());
        // The default "x" makes this pass only when the key holds an empty string; if the key had
        // been removed, getString would return "x".
        assertEquals("", PrefsStore.getInstance().getString("UI.Search.RecentlyKeyWord", "x"));
    }

    @Test
    public void resultsListMatchesAndOpenBookInfo() throws Exception
    {
        // An author search whose answer holds exactly one book.
        ActBookSearchResult result = launch(ActBookSearchResult.class, new Intent().putExtra("SearchText", "林晚舟"));
        ListView list = result.findViewById(R.id.gvSearchResultList);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // The loading view is hidden once the rows arrive.
        assertEquals(View.GONE, result.findViewById(R.id.loading).getVisibility());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("青石镇的灯", text(row.findViewById(R.id.labelBookName)));
        assertEquals("林晚舟", text(row.findViewById(R.id.labelBookAuthor)));
        assertEquals("读者留存率 43.5%", text(row.findViewById(R.id.labelBookRetentionRatio)));

        row.performClick();
        // The row hands the info screen everything it shows through extras; infoIntent below
        // builds the same set so the info tests can skip the result list.
        Intent info = started(result, ActBookInfo.class);
        assertEquals("青石镇的灯", info.getStringExtra("BookName"));
        assertEquals("林晚舟", info.getStringExtra("BookAuthor"));
        assertEquals(ID1, info.getStringExtra("Z887BookID"));
        assertEquals("Z887", info.getStringExtra("Source"));
        assertEquals("43.5", info.getStringExtra("RetentionRatio"));
        // The cover extra is a path, not a full URL.
        assertEquals("/agent/covers/" + ID1 + ".png", info.getStringExtra("CoverURL"));
    }

    static Intent infoIntent(String id, String name, String author)
    {
        // Same keys and values as the result row sends, with the ratio fixed at 43.5 to match the
        // asserted label.
        return new Intent().putExtra("BookName", name).putExtra("BookAuthor", author).putExtra("Z887BookID", id)
                .putExtra("Source", "Z887").putExtra("RetentionRatio", "43.5").putExtra("CoverURL", "/agent/covers/" + id + ".png");
    }

    @Test
    public void bookInfoAddCacheDelete() throws Exception
    {
        // The book is not on the shelf yet, which is why btDel is GONE.
        ActBookInfo info = launch(ActBookInfo.class, infoIntent(ID1, "青石镇的灯", "林晚舟"));
        assertEquals("青石镇的灯", text(info, R.id.tvBookName));
        assertEquals("林晚舟", text(info, R.id.tvAuthor));
        // The brief comes from a background fetch, hence the wait before checking it.
        assertTrue(waitFor(() -> text(info, R.id.tvBrief).startsWith("青石镇临河而建"), 5000));
        assertTrue(text(info, R.id.tvWordCount).length() > 0);
        assertEquals("读者留存率 43.5%", text(info, R.id.tvBookRetentionRatio));
        assertEquals(View.GONE, info.findViewById(R.id.btDel).getVisibility());

        // Add stores the book with its id and source, then moves to the shelf; its chapter count
        // reaches 5 only after a background fetch.
        info.findViewById(R.id.btAdd).performClick();
        started(info, ActBookShelf.class);
        AppCommon.BookInfo book = app().queryBook("青石镇的灯", "林晚舟", true);
        assertEquals(ID1, book.bookId);
        assertEquals("Z887", book.detail.source);
        assertTrue(waitFor(() -> app().queryBook("青石镇的灯", "林晚舟", false).chapterCount == 5, 5000));

        // On the shelf: progress and cached count show, and caching climbs to every chapter
        ActivityController<ActBookInfo> controller = Robolectric.buildActivity(ActBookInfo.class, infoIntent(ID1, "青石镇的灯", "林晚舟")).setup();
        ActBookInfo shelved = controller.get();
        assertEquals(View.VISIBLE, shelved.findViewById(R.id.btDel).getVisibility());
        assertTrue(waitFor(() -> text(shelved, R.id.tvReadProgress).equals(shelved.getString(R.string.label_no_read_yet)), 5000));
        assertEquals(shelved.getString(R.string.label_hadnotcached), text(shelved, R.id.tvCacheStatus));
        // Caching runs in the background, and the status reads cached/total until all five are
        // stored.
        shelved.findViewById(R.id.btCache).performClick();
        assertTrue(waitFor(() -> text(shelved, R.id.tvCacheStatus).equals("5/5"), 10000));
        assertEquals(5, cachedChapters("青石镇的灯", "林晚舟"));

        // Ticking layoutDeleteCache before Delete also drops the cached chapters; the book row and
        // its read info go too, and the screen returns to the shelf.
        shelved.findViewById(R.id.btDel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.layoutDeleteCache).performClick();
        dialog.findViewById(R.id.btnDelete).performClick();
        assertFalse(dialog.isShowing());
        assertNull(app().queryBook("青石镇的灯", "林晚舟", false));
        assertNull(app().queryReadInfo("青石镇的灯", "林晚舟"));
        assertEquals(0, cachedChapters("青石镇的灯", "林晚舟"));
        started(shelved, ActBookShelf.class);
        // The activity was built by this controller, so the controller ends it here.
        controller.destroy();
    }

    @Test
    public void bookInfoReadAddsAndOpensReader() throws Exception
    {
        ActBookInfo info = launch(ActBookInfo.class, infoIntent(ID2, "星海拾遗", "顾北辰"));
        // Starting to read a book that is not on the shelf adds it, opens the reader and finishes
        // the info screen.
        info.findViewById(R.id.btStarRead).performClick();
        Intent read = started(info, ActBookRead.class);
        assertEquals("星海拾遗", read.getStringExtra("BookName"));
        assertTrue(info.isFinishing());
        assertEquals(ID2, app().queryBook("星海拾遗", "顾北辰", false).bookId);
    }
}
