/*
 * Holds the app's private "setting" SharedPreferences behind a process-wide instance. The
 * constructor registers itself as the object getInstance returns, openPrefs loads the preferences,
 * and the typed getters and setters then read and write keys. Call openPrefs before any get or
 * set, and again after releasePrefs, because those methods use prefs without a null check.
 */
package com.lorsalix.myreader.stat;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.myreader.AppMain;

public class PrefsStore
{
    private static PrefsStore instance;

    /**
     * Returns the most recently constructed PrefsStore, or null if none has been built yet.
     */
    public static PrefsStore getInstance()
    {
        return instance;
    }

    public PrefsStore()
    {
        instance = this;
    }

    private SharedPreferences prefs;

    /**
     * Loads the preferences only once; repeated calls keep the existing object.
     */
    public void openPrefs()
    {
        if( prefs == null )
        {
            prefs = AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
    }

    public void releasePrefs()
    {
        if( prefs != null )
            prefs = null;
    }

    /**
     * Each setter opens its own editor and uses apply(), which updates memory at once and writes
     * to disk asynchronously.
     */
    public void setBoolean( String keyName, boolean boolValue )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( keyName, boolValue );
        editor.apply();
    }

    public void setInt( String keyName, int intValue )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt( keyName, intValue );
        editor.apply();
    }

    public void setLong( String keyName, long longValue )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( keyName, longValue );
        editor.apply();
    }

    public void setString( String keyName, String stringValue )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( keyName, stringValue );
        editor.apply();
    }

    public boolean getBoolean( String keyName, boolean defaultValue )
    {
        return prefs.getBoolean( keyName, defaultValue );
    }

    public int getInt( String keyName, int defaultValue )
    {
        return prefs.getInt( keyName, defaultValue );
    }

    public long getLong( String keyName, long defaultValue )
    {
        return prefs.getLong( keyName, defaultValue );
    }

    public String getString( String keyName, String defaultValue )
    {
        return prefs.getString( keyName, defaultValue );
    }

}
