/*
 * Starts the app the way the launcher does and checks the first-run state. The book database holds
 * both of its tables, the cache database exists, the empty shelf is shown and the welcome screen
 * is started, and the shelf's visible text is printed.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActWelcome;
import com.lorsalix.myreader2.R;

import org.junit.Test;

import java.io.File;

/** The app starts as Android starts it: AppMain, then the launcher shelf, which opens the welcome screen. */
public class AppStartTest extends AppTestBase
{
    @Test
    public void startLeavesDatabasesAndOpensEmptyShelf()
    {
        // Launching the shelf also creates AppMain, which makes the databases checked below.
        ActBookShelf shelf = launch(ActBookShelf.class, null);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppCommon.dataDir + "MineBook.db", null, SQLiteDatabase.OPEN_READONLY);
        // Counts only the two named tables, so the result is 2 exactly when both exist.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('book','read_info')", null);
        assertEquals(2, cursor.getCount());
        cursor.close();
        db.close();
        assertTrue(new File(AppCommon.dataDir + "cache.db").exists());

        // The shelf asks for the welcome screen; launchNext starts it from that intent.
        Activity welcome = launchNext(shelf);
        assertNotNull(welcome);
        assertEquals(ActWelcome.class, welcome.getClass());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.layoutEmptyShelf).getVisibility());

        // Printed only for reading the test output; nothing asserts on it.
        System.out.println("== bookshelf screen ==");
        System.out.print(screenText(shelf));
    }
}
