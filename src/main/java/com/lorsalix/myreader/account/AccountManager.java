/*
 * Keeps one shared account manager whose sign-in state is fixed: isSignedIn always returns false,
 * getAccount returns null, and sync does nothing, so the thread from startSyncThread ends at once.
 * The profile is created with the instance, and its entries map starts empty.
 */
package com.lorsalix.myreader.account;

import com.lorsalix.myreader.stat.PriorityThread;

import java.util.TreeMap;

/**
 * Stand-in for the sign-in and read-history sync: no account service exists for this app, so
 * nobody is ever signed in, there is nothing to sync, and the profile (the read history, one item
 * per source group) stays empty.
 */
public class AccountManager
{
    /**
     * The compression level for synced data (0..9), set from the About screen's "cmp=" token.
     */
    public static int compressionLevel = 0;

    /**
     * One profile entry: its group and the time it was last updated.
     */
    public static class ProfileItem
    {
        public String group;
        public long   updatedAt;
    }

    public static class Profile
    {
        /**
         * A TreeMap, so entries iterate in key order; getEntries returns this map itself, so
         * changes made by callers show up in the profile.
         */
        private TreeMap<String, ProfileItem> entries = new TreeMap<String, ProfileItem>();

        public TreeMap<String, ProfileItem> getEntries()
        {
            return entries;
        }
    }

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static AccountManager instance = new AccountManager();

    public static AccountManager getInstance()
    {
        return instance;
    }

    /**
     * The same Profile object for the life of the instance.
     */
    private Profile profile = new Profile();

    /**
     * Syncs the profile with the account service; with no service and nobody signed in there is
     * nothing to do.
     */
    public void sync()
    {
    }

    public static void startSyncThread()
    {
        // Each call starts a new thread.
        new PriorityThread("AccountSyncThread")
        {
            @Override
            public void run()
            {
                getInstance().sync();
            }
        }.start();
    }

    public boolean isSignedIn()
    {
        return false;
    }

    /**
     * The signed-in account's name; null while nobody is signed in.
     */
    public String getAccount()
    {
        return null;
    }

    public Profile getProfile()
    {
        return profile;
    }
}
