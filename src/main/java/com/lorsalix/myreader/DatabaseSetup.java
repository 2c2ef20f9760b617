/*
 * Runs the one statement every newly created database file of the app gets, before any of its
 * tables are made.
 */
package com.lorsalix.myreader;

import android.database.sqlite.SQLiteDatabase;

/**
 * The set-up every database file of the app gets when it is created, before its tables.
 */
public class DatabaseSetup
{
    /**
     * Book names, authors and chapter titles are Chinese text, so the file is kept in UTF-8 (a
     * file's encoding can only be chosen while it holds no table of its own).
     */
    public static void prepare(SQLiteDatabase db)
    {
        db.execSQL("PRAGMA encoding = \"UTF-8\";");
    }
}
