/*
 * Keeps byte arrays under string keys, each with an optional summary string that acts as a version
 * tag. Copies are held in an in-memory index sorted both by key and by expiry, and in rows of a
 * SQLite table. The table stores each value deflated and then passed through an RC4 keystream. A
 * caller must call open() before get, put, remove, trim, clear or vacuum, which throw
 * IllegalStateException while config is null, and close() returns the cache to that state. get()
 * tries memory first, then the table, and on a summary mismatch hands off to loadBySummary, which
 * moves or retires rows. The index write lock and the database write lock guard the two levels,
 * while four smaller locks keep the shared compiled statements from interleaving their bind,
 * execute and clear steps.
 */
package com.lorsalix.myreader.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorsalix.myreader.ChapterUrls;
import com.lorsalix.myreader.DatabaseSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Two-level cache: a memory index in front of the SQLite table "cache". Keys go through
 * ChapterUrls.normalize and may then be at most 1024 chars, the column width. Stored values are
 * deflated and then RC4-transformed. Rows are often dropped by renaming their key to a random
 * UUID, and vacuum() later deletes every key in UUID form.
 */
public class TimeBasedCache
{
    public static String   tag          = "TimeBasedCache";
    public static String   exceptionTag = "TimeBasedCache.Exception";

    /**
     * Settings passed to open() and kept by reference in config until close(); trim() reads both
     * limits from it on every call.
     */
    public static class CacheConfig {
        public String path       = "";
        /**
         * 10*1024 = 10240 entries; trim() thins the memory index only when it holds more than
         * this.
         */
        public long   maxMemoryEntries = 10*1024L;
        /**
         * 100*1024*1024 = 104857600 rows; trim() deletes the earliest-expiring rows beyond this
         * count.
         */
        public long   maxRows    = 100*1024*1024L;
    }

    /**
     * One cached value as seen by the memory index; the same object is shared by entriesByKey and
     * entriesByExpiry.
     */
    public static class Entry implements Comparable
    {
        public String key     ;
        public String summary ;
        /**
         * Absolute time in milliseconds since the epoch: put() sets it to now plus the duration,
         * and get() copies it from recycle_time.
         */
        public long   expireTime  ;
        /**
         * Decoded bytes; put() stores its own copy, while get() returns this array itself to
         * callers.
         */
        public byte[] data    ;

        /**
         * Orders by expiry, then key, then summary with null first, so entriesByExpiry iterates
         * soonest-expiring first and entries that expire in the same millisecond stay distinct.
         * Since the order uses expireTime, an entry must leave the set before that field changes,
         * as put() does. A non-Entry argument fails the cast with ClassCastException.
         */
        @Override
        public int compareTo(Object that) {
            Entry a = this;
            Entry b = (Entry)that;
            if( a.expireTime < b.expireTime )
                return -1;
            else if( a.expireTime > b.expireTime )
                return 1;
            else {
                int keyCompareResult = a.key.compareTo(b.key);
                if( keyCompareResult != 0 )
                    return keyCompareResult;
                else if( a.summary != null && b.summary == null )
                    return 1;
                else if( a.summary == null && b.summary != null )
                    return -1;
                else if( a.summary == null && b.summary == null )
                    return 0;
                else
                    return a.summary.compareTo(b.summary);
            }
        }
    }

    /**
     * Two views of the same Entry objects; each insertion and removal in this class updates both
     * maps while holding the write lock, so a key found in one is also in the other.
     */
    public static class MemoryIndex
    {
        public TreeMap<String, Entry>    entriesByKey;
        public TreeSet<Entry>            entriesByExpiry;
        public ReadWriteLock             lock;

        public MemoryIndex()
        {
            entriesByKey    = new TreeMap<String, Entry>();
            entriesByExpiry = new TreeSet<Entry>();
            lock            = new ReentrantReadWriteLock();
        }
    }

    /**
     * Holds the SQLite handle; open, close, put, remove, trim, clear and vacuum take this write
     * lock, while get() runs its queries and changes under the index write lock instead.
     */
    public static class Database
    {
        public ReadWriteLock     lock;
        public SQLiteDatabase    sqlite;

        public Database()
        {
            lock            = new ReentrantReadWriteLock();
        }
    }

    /**
     * Counters shared by all threads through atomic updates.
     */
    public static class Stats
    {
        public AtomicLong        openCount      = new AtomicLong(0);
        public AtomicLong        closeCount     = new AtomicLong(0);

        public AtomicLong        hitCount       = new AtomicLong(0);
        public AtomicLong        missCount      = new AtomicLong(0);

        public AtomicLong        getCount       = new AtomicLong(0);
        public AtomicLong        putCount       = new AtomicLong(0);
        public AtomicLong        removeCount    = new AtomicLong(0);
        public AtomicLong        trimCount      = new AtomicLong(0);
        public AtomicLong        clearCount     = new AtomicLong(0);
        public AtomicLong        vacuumCount    = new AtomicLong(0);

        /**
         * Accumulates input length minus compressed length in compress(); it can go down when
         * deflate output is larger than its input.
         */
        public AtomicLong        savedBytes     = new AtomicLong(0);
    }

    /**
     * RC4 keystream generator used by compress() and decompress(); being an inner class, each
     * instance holds a reference to the enclosing cache.
     */
    public class Rc4Cipher
    {
        private final int stateSize;
        private int[] state;
        /**
         * Working copy of the permutation that transform() consumes; state keeps the post-schedule
         * permutation so saveState() can restart the keystream.
         */
        private int[] savedState;
        private boolean keyed;

        public Rc4Cipher()
        {
            stateSize = 256;
            state = new int[stateSize];
            savedState = new int[stateSize];
            keyed = false;
        }

        /**
         * Runs the key schedule and snapshots it; returns false and leaves keyed unchanged on a
         * null or empty key.
         */
        public boolean setKey(byte[] key)
        {
            if (key == null || key.length == 0)
            {
                return false;
            }

            // Fill S[i] with increasing values: S[0] = 0, S[1] = 1, ...
            for (int v = 0; v < stateSize; v++)
                state[v] = v;

            // Initialize the State. This is sometimes called the Key Schedule
            // Algorithm (KSA)
            int j = 0;
            int keyIdx = 0;
            for (int i = 0; i < stateSize; i++)
            {
                // Masking with 0xff turns a signed byte into 0..255 (byte -1 becomes 255), so j
                // stays non-negative before the modulo.
                j = (j + (key[keyIdx] & 0xff) + state[i]) % stateSize;
                int t = state[i];
                state[i] = state[j];
                state[j] = t;

                // The key index wraps, so a key shorter than 256 bytes is reused cyclically across
                // the 256 schedule steps.
                keyIdx++;
                keyIdx %= key.length;
            }
            keyed = true;

            // Copies the fresh permutation into savedState, which transform() then mutates;
            // calling saveState() again later restarts the keystream from its beginning.
            saveState();

            return true;
        }

        /**
         * Returns false before any successful setKey, since there is no schedule to copy yet.
         */
        public boolean saveState()
        {
            if (keyed)
            {
                System.arraycopy(state, 0, savedState, 0, stateSize);
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * XORs length bytes of input with the keystream into output; input and output may be the
         * same array because each index is read before it is written. Returns false and writes
         * nothing when unkeyed. Because savedState is permuted in place, a second call without
         * saveState() does not repeat the first keystream, so compress() and decompress() each use
         * a fresh cipher.
         */
        public boolean transform(byte[] input, byte[] output, int length)
        {
            boolean res = true;
            if (keyed == false)
            {
                res = false;
            }
            else
            {
                int i = 0;
                int j = 0;

                for (int cnt = 0; cnt < length; cnt++)
                {
                    // i is incremented before its first use, so the first swap uses index 1, then
                    // 2, and wraps from 255 back to 0.
                    i++;
                    i %= stateSize;
                    j = (j + savedState[i]) % stateSize;
                    int t = savedState[i];
                    savedState[i] = savedState[j];
                    savedState[j] = t;

                    // Two values below 256 sum to at most 510, and the modulo brings the index
                    // back into 0..255.
                    int idx = (savedState[i] + savedState[j]) % stateSize;
                    output[cnt] = (byte) (input[cnt] ^ savedState[idx]);
                }
            }

            return res;
        }
    }

    private Database         database;
    private MemoryIndex      index;
    /**
     * A compiled statement keeps its bindings between calls, so each lock covers one bind, execute
     * and clearBindings sequence on its statement.
     */
    private Lock             insertLock;
    private Lock             updateLock;
    private Lock             deleteLock;
    private Lock             renameLock;
    private SQLiteStatement  insertStatement;
    private SQLiteStatement  updateStatement;
    private SQLiteStatement  deleteStatement;
    private SQLiteStatement  renameStatement;
    /**
     * Null while closed; isOpen() tests only this field.
     */
    private CacheConfig      config;
    private Stats            stats;

    public TimeBasedCache()
    {
        database   = new Database();
        index      = new MemoryIndex();
        insertLock = new ReentrantLock();
        updateLock = new ReentrantLock();
        deleteLock = new ReentrantLock();
        renameLock = new ReentrantLock();
        stats      = new Stats();
    }

    /**
     * Opens or creates the database file, rebuilds it when its schema version is missing or older
     * than 2, and compiles the four reused statements. Throws IllegalStateException if already
     * open.
     */
    public void open(CacheConfig conf)
    {
        if( this.isOpen() )
            throw new IllegalStateException("TimeBasedCache had been initialized");

        try
        {
            database.lock.writeLock().lock();

            // Existence is checked before openOrCreateDatabase creates the file, so bInitialize is
            // true only for a file that was absent.
            boolean bInitialize = new File(conf.path).exists() == false;
            database.sqlite     = SQLiteDatabase.openOrCreateDatabase(conf.path, null);

            // The version is read once, so when a version-0 file cannot be deleted the next check
            // (0 < 2) closes it and tries the delete again.
            int version = database.sqlite.getVersion();
            if (!bInitialize && version == 0)
            {
                // 已存在的文件没有版本号，删除后重建
                database.sqlite.close();
                if (new File(conf.path).delete())
                {
                    bInitialize = true;
                    database.sqlite = SQLiteDatabase.openOrCreateDatabase(conf.path, null);
                }
            }
            // Old cache contents are discarded rather than migrated; after deletion the file is
            // recreated empty and set up below.
            if( !bInitialize && version < 2 )
            {
                // 旧版本的数据库格式，删除后重建
                database.sqlite.close();
                if (new File(conf.path).delete())
                {
                    bInitialize = true;
                    database.sqlite = SQLiteDatabase.openOrCreateDatabase(conf.path, null);
                }
            }
            // Only a new or recreated file gets version 2 and the table; an existing version-2
            // file is used as it is.
            if( bInitialize )
            {
                database.sqlite.setVersion(2);
                DatabaseSetup.prepare(database.sqlite);
                // k is the primary key holding the normalized key or a retirement UUID,
                // recycle_time holds the expiry in milliseconds, and v holds the encoded blob from
                // compress().
                database.sqlite.execSQL("CREATE TABLE IF NOT EXISTS cache"
                        + "(k VARCHAR(1024) PRIMARY KEY NOT NULL,"
                        + "summary VARCHAR(1024),"
                        + "recycle_time INT64 NOT NULL,"
                        + "v BLOB"
                        + ");");
                database.sqlite.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_k ON cache(k);");
                database.sqlite.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_summary ON cache(summary);");
                database.sqlite.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_recycletime ON cache(recycle_time);");
            }

            // Compiled once per open and bound by position; close() releases them, and the next
            // open() compiles new ones.
            insertStatement     = database.sqlite.compileStatement(
                    "INSERT INTO cache(k, summary, recycle_time, v) VALUES(?, ?, ?, ?);");
            updateStatement     = database.sqlite.compileStatement(
                    "UPDATE cache SET summary = IFNULL(?, summary), recycle_time = ?, v = ? WHERE k = ?;");
            deleteStatement     = database.sqlite.compileStatement(
                    "DELETE FROM cache WHERE k = ?;");
            renameStatement     = database.sqlite.compileStatement(
                    "UPDATE cache SET k = ? WHERE k = ?");

        }
        finally
        {
            database.lock.writeLock().unlock();
        }

        // Set only after the statements compile, so if anything above throws, config stays null
        // and the cache still reports itself closed.
        config = conf;
    }

    /**
     * Clears config first so isOpen() turns false, closes the statements before the database they
     * belong to, then empties the memory index.
     */
    public void close()
    {
        config = null;
        if( insertStatement != null )
            insertStatement.close();
        if( updateStatement != null )
            updateStatement.close();
        if( deleteStatement != null )
            deleteStatement.close();
        if( renameStatement != null )
            renameStatement.close();

        try
        {
            database.lock.writeLock().lock();
            database.sqlite.close();
        }
        finally
        {
            database.lock.writeLock().unlock();
        }

        try
        {
            index.lock.writeLock().lock();
            index.entriesByKey.clear();
            index.entriesByExpiry.clear();
        }
        finally
        {
            index.lock.writeLock().unlock();
        }
    }

    public boolean isOpen()
    {
        return this.config != null;
    }

    public CacheConfig getConfig()
    {
        return this.config;
    }

    /**
     * Returns the cached bytes for key, or null on a miss or a decode failure. A null summary
     * accepts any version; a non-null summary must match exactly, and on a mismatch bSolveConflict
     * decides whether a row with that summary under another key is moved onto this key.
     */
    public byte[] get(String key, String summary, boolean bSolveConflict)
    {
        if (key == null || key.isEmpty())
            throw new InvalidParameterException("TimeBasedCache request parameter " +
                    "strKey is null or empty");

        // Normalization happens before the length check, so the 1024 limit and every lookup apply
        // to the normalized form.
        key = ChapterUrls.normalize(key);

        if( key.length() > 1024 )
            throw new InvalidParameterException("TimeBasedCache request parameter " +
                    "strKey is too long");

        if( this.isOpen() == false )
            throw new IllegalStateException("TimeBasedCache not initialized");

        stats.getCount.incrementAndGet();
        Entry ent = null;

        try
        {
            // The write lock is taken even for a lookup because a hit may set the entry's summary
            // or drop the entry.
            index.lock.writeLock().lock();

            ent = index.entriesByKey.get(key);
            if( ent != null )
            {
                if( summary == null )
                {
                    // 请求者对版本不敏感
                    // 直接返回数据
                    return ent.data;
                }
                else if( ent.summary == null )
                {
                    // 请求者对版本敏感
                    // 但内存中的数据未设置版本
                    // 更新版本
                    ent.summary = summary;
                    return ent.data;
                }
                else
                {
                    // Only an exact string match counts as the same version; any other result
                    // falls through to the database.
                    int res = summary.compareTo(ent.summary);
                    if( res == 0 )
                    {
                        // 请求者的版本和内存中的版本一致
                        // 无需查询数据库
                        return ent.data;
                    }
                    else
                    {
                        // 请求者的版本和内存中的版本不一致
                        // 则从内存中移除该条目
                        index.entriesByExpiry.remove(ent);
                        index.entriesByKey.remove(key);
                    }
                }
            }
        }
        finally
        {
            index.lock.writeLock().unlock();
            // On a memory hit the returned array was already evaluated before this finally runs,
            // so clearing ent only resets it for the database step.
            ent = null;
        }

        // The index lock is released and retaken between the two steps, so another thread can
        // change the index for this key in between.
        try
        {
            index.lock.writeLock().lock();
            // The renames and deletes done here and in loadBySummary share this transaction; if an
            // exception escapes, endTransaction runs without setTransactionSuccessful and they are
            // rolled back.
            database.sqlite.beginTransaction();
            String queryStatement = "SELECT summary, recycle_time, v FROM cache WHERE k = ?;";

            Cursor cursor = database.sqlite.rawQuery(queryStatement, new String[]{key});


            try
            {
                if( cursor.moveToNext() )
                {
                    // 取出了数据
                    String sqlVersion = cursor.getString(0);

                    if( summary != null )
                    {
                        // A row whose summary is NULL or differs is retired by renaming its key to
                        // a random UUID, leaving the key free. For example, with row K tagged "v1"
                        // and a request for "v2", K is renamed, and if exactly one row with "v2"
                        // exists under key X and bSolveConflict is set, X is renamed to K and
                        // returned.
                        if( sqlVersion == null || sqlVersion.compareTo(summary) != 0 )
                        {
                            try
                            {
                                // 设置了版本，且版本不一致
                                renameLock.lock();
                                renameStatement.bindString(1, UUID.randomUUID().toString());
                                renameStatement.bindString(2, key);
                                renameStatement.executeUpdateDelete();
                                renameStatement.clearBindings();
                            }
                            finally
                            {
                                renameLock.unlock();
                            }

                            // 该SQL条目是旧版本的，搜索同summary的数据
                            ent = this.loadBySummary(key, summary, bSolveConflict);
                        }
                        else
                        {
                            // 设置了版本，且版本一致
                            ent = new Entry();
                            ent.key = key;
                            ent.summary = summary;
                            ent.expireTime = cursor.getLong(1);
                            // decompress returns null on failure, so a damaged blob produces an
                            // entry whose data is null, and that entry is still cached below.
                            ent.data = decompress(cursor.getBlob(2));
                        }
                    }
                    else
                    {
                        // 没有设置版本
                        ent = new Entry();
                        ent.key = key;
                        // summary is null in this branch, so the entry does not pick up the
                        // summary stored in the row.
                        ent.summary = summary;
                        ent.expireTime = cursor.getLong(1);
                        ent.data = decompress(cursor.getBlob(2));
                    }
                }
                else
                {
                    // With no row under the key, only a versioned request can still be satisfied,
                    // from a row with the same summary under another key; an unversioned request
                    // ends as a miss.
                    if( summary != null )
                    {
                        // 需要搜索同summary的数据
                        ent = loadBySummary(key, summary, bSolveConflict);
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    try
                    {
                        cursor.close();
                    }
                    catch (Exception e)
                    {
                        // A failure while closing the cursor is ignored so that it does not
                        // replace the result.
                        ;
                    }
                    cursor = null;
                }
            }

            // A loaded entry is added to both views so the next get for this key is answered from
            // memory.
            if( ent != null )
            {
                index.entriesByKey.put(ent.key, ent);
                index.entriesByExpiry.add(ent);
            }

            database.sqlite.setTransactionSuccessful();

            return ent==null ? null : ent.data;
        }
        finally
        {
            database.sqlite.endTransaction();
            index.lock.writeLock().unlock();
        }
    }

    /**
     * Expects the index write lock and the transaction opened by get(). Collects every key whose
     * row has the given summary; when exactly one exists and bSolveConflict is set, that row is
     * moved onto key and its decoded entry is returned, otherwise the matches are deleted or
     * retired and null is returned.
     */
    private Entry loadBySummary(String key, String summary, boolean bSolveConflict)
    {
        Cursor cursorSummary = null;
        try
        {
            // 查找同summary的条目
            String queryStatementByVer = "SELECT k, recycle_time, v"
                    + " FROM cache"
                    + " WHERE summary = ?"
                    + ";";
            cursorSummary = database.sqlite.rawQuery(queryStatementByVer,
                    new String[]{summary});

            int totCnt = 0;
            ArrayList<String> oldKeys = new ArrayList<>();
            while (cursorSummary.moveToNext())
            {
                oldKeys.add(cursorSummary.getString(0));
                totCnt++;
            }


            // totCnt equals oldKeys.size(); zero matches skip the loop and return null, and any
            // count other than one, or a false bSolveConflict, takes this branch.
            if( totCnt != 1 || !bSolveConflict )
            {
                // 同summary的条目不唯一，或不解决冲突
                // 删除多余的条目，其余条目改为随机键
                for( int i=oldKeys.size()-1; i>=0; --i )
                {
                    if( i > 0 )
                    {
                        try
                        {
                            deleteLock.lock();
                            deleteStatement.bindString(1, oldKeys.get(i));
                            deleteStatement.executeUpdateDelete();
                            deleteStatement.clearBindings();
                        }
                        finally
                        {
                            deleteLock.unlock();
                        }

                    }
                    else
                    {
                        // 将条目改为随机键
                        try
                        {
                            renameLock.lock();
                            for( String k : oldKeys )
                            {
                                renameStatement.bindString(1, UUID.randomUUID().toString());
                                renameStatement.bindString(2, k);
                                renameStatement.executeUpdateDelete();
                                renameStatement.clearBindings();
                            }
                        }
                        finally
                        {
                            renameLock.unlock();
                        }
                    }
                }
            }
            else if( totCnt > 0 )
            {
                // 数据库中有该版本的条目
                // 且只有一个该版本的条目
                // 删除原始条目
                try
                {
                    renameLock.lock();
                    // Clears any row already under key so that renaming the found row onto the
                    // primary key cannot collide.
                    deleteStatement.bindString(1, key);
                    deleteStatement.executeUpdateDelete();
                    deleteStatement.clearBindings();

                    // 更新条目的键值
                    renameStatement.bindString(1, key);
                    renameStatement.bindString(2, oldKeys.get(0));
                    renameStatement.executeUpdateDelete();
                    renameStatement.clearBindings();
                }
                finally
                {
                    renameLock.unlock();
                }

                // 重新搜索
                if( cursorSummary.moveToFirst() )
                {
                    Entry ent = new Entry();
                    ent.key = key;
                    ent.summary = summary;
                    ent.expireTime = cursorSummary.getLong(1);
                    ent.data = decompress(cursorSummary.getBlob(2));
                    return ent;
                }
                else
                {
                    return null;
                }
            }
        }
        finally
        {
            if(cursorSummary != null)
                cursorSummary.close();
            cursorSummary = null;
        }

        // Reached after the conflict branch, so get() caches nothing in that case.
        return null;
    }

    /**
     * Stores a copy of value under key with an optional summary, expiring mSecexpire milliseconds
     * from now; value must be non-null since its length is read. The memory index is updated
     * first, then the row is inserted or updated.
     */
    public void put(String key, String summary, byte[] value, long mSecexpire)
    {
        if (key == null || key.isEmpty())
            throw new InvalidParameterException("TimeBasedCache update parameter " +
                    "strKey is null or empty");

        key = ChapterUrls.normalize(key);

        if( key.length() > 1024 )
            throw new InvalidParameterException("TimeBasedCache update parameter " +
                    "strKey is too long");

        if( this.isOpen() == false )
            throw new IllegalStateException("TimeBasedCache not initialized");


        stats.putCount.incrementAndGet();

        long expire = mSecexpire;
        // Zero or negative durations fall back to 3153600000 ms, that is 36.5 days.
        if( expire <= 0 )
            expire = 3153600000L; // 默认过期时间

        // 获取当前的毫秒数
        long nowMSec= System.currentTimeMillis();

        try
        {
            index.lock.writeLock().lock();


            Entry ent = index.entriesByKey.get(key);
            if( ent != null )
            {
                // A null summary leaves an existing entry's summary unchanged, matching the IFNULL
                // in the update statement.
                if( summary != null )
                    ent.summary = summary;
                // Copying keeps later changes to the caller's array out of the cache.
                ent.data = new byte[value.length];
                System.arraycopy(value,0,ent.data,0,value.length);
                // The entry leaves the expiry set before expireTime changes, because the set's
                // ordering depends on it and an entry changed in place could not be found or
                // removed.
                index.entriesByExpiry.remove(ent);
                ent.expireTime = nowMSec + expire;
                index.entriesByExpiry.add(ent);
            }
            else
            {
                ent = new Entry();
                ent.key = key;
                ent.summary = summary;
                ent.expireTime = nowMSec + expire;
                ent.data = new byte[value.length];
                System.arraycopy(value,0,ent.data,0,value.length);
                index.entriesByKey.put(ent.key, ent);
                index.entriesByExpiry.add(ent);

            }
        }
        finally
        {
            index.lock.writeLock().unlock();
        }

        // Memory was already updated, so if the database write throws, memory holds the new value
        // while the row keeps the old one.
        try
        {
            database.lock.writeLock().lock();
            database.sqlite.beginTransaction();
            String queryStatement = "SELECT k, recycle_time, v FROM cache WHERE k = ?;";

            Cursor cursor = null;
            try
            {
                cursor = database.sqlite.rawQuery(queryStatement, new String[]{key});

                // Select-then-update-or-insert in one transaction acts as an upsert, since
                // inserting a second row with the same primary key k would fail.
                if( cursor.moveToNext() )
                {
                    // 已存在，更新
                    try
                    {
                        updateLock.lock();
                        // With a null summary, parameter 1 stays unbound after the last
                        // clearBindings. SQLite binds NULL, and IFNULL keeps the stored summary.
                        if (summary != null)
                            updateStatement.bindString(1, summary);
                        updateStatement.bindLong(2, nowMSec + expire);
                        updateStatement.bindBlob(3, compress(value));
                        updateStatement.bindString(4, key);
                        updateStatement.executeUpdateDelete();
                        updateStatement.clearBindings();
                    }
                    finally
                    {
                        updateLock.unlock();
                    }
                }
                else
                {
                    // 未存在，插入
                    try
                    {
                        insertLock.lock();
                        insertStatement.bindString(1, key);
                        // With a null summary, parameter 2 is left unbound and SQLite stores NULL.
                        if (summary != null)
                            insertStatement.bindString(2, summary);
                        insertStatement.bindLong(3, nowMSec + expire);
                        insertStatement.bindBlob(4, compress(value));
                        insertStatement.executeInsert();
                        insertStatement.clearBindings();
                    }
                    finally
                    {
                        insertLock.unlock();
                    }
                }
            }
            finally
            {
                if( cursor != null )
                    cursor.close();
                cursor = null;
            }


            database.sqlite.setTransactionSuccessful();
        }
        finally
        {
            database.sqlite.endTransaction();
            database.lock.writeLock().unlock();
        }
    }

    /**
     * Drops the key from memory and retires its row by renaming it to a random UUID; a later
     * vacuum(), or trim() once recycle_time passes, deletes the row. A key with no row renames
     * nothing.
     */
    public void remove(String key)
    {
        if (key == null || key.isEmpty())
            throw new InvalidParameterException("TimeBasedCache drop parameter" +
                    " strKey is null or empty");

        key = ChapterUrls.normalize(key);


        if( key.length() > 1024 )
            throw new InvalidParameterException("TimeBasedCache drop parameter " +
                    "strKey is too long");

        if( this.isOpen() == false )
            throw new IllegalStateException("TimeBasedCache not initialized");

        try
        {
            index.lock.writeLock().lock();

            Entry ent = index.entriesByKey.remove(key);
            if( ent != null )
            {
                index.entriesByExpiry.remove(ent);
            }
        }
        finally
        {
            index.lock.writeLock().unlock();
        }

        try
        {
            database.lock.writeLock().lock();

            try
            {
                renameLock.lock();
                renameStatement.bindString(1, UUID.randomUUID().toString());
                renameStatement.bindString(2, key);
                renameStatement.executeUpdateDelete();
                renameStatement.clearBindings();
            }
            finally
            {
                renameLock.unlock();
            }
        }
        finally
        {
            database.lock.writeLock().unlock();
        }
    }

    /**
     * Evicts expired entries from memory and the table, then thins both levels when they exceed
     * the configured limits.
     */
    public void trim()
    {
        if( this.isOpen() == false )
            throw new IllegalStateException("TimeBasedCache not initialized");

        stats.trimCount.incrementAndGet();

        long nowMSec = System.currentTimeMillis();

        try
        {
            index.lock.writeLock().lock();

            // Checked once before the loop, so the thinning rule stays fixed while entries are
            // removed.
            boolean bOverSizeRequirement = index.entriesByExpiry.size() > config.maxMemoryEntries;

            // 移除过期条目；超出内存条目上限时，另外每4个条目移除一个
            Iterator<Entry> i = index.entriesByExpiry.iterator();
            int rmIdx = 0;
            // Iterates soonest-expiring first. When under the limit it stops at the first
            // unexpired entry, since every later one expires no sooner. When over, it scans all
            // entries and also removes positions 0, 4, 8 and so on; with 10241 unexpired entries
            // that removes 2561 and leaves 7680.
            while( i.hasNext() )
            {
                Entry ent = i.next();
                if( ent.expireTime < nowMSec ||  (bOverSizeRequirement && (rmIdx%4==0)) )
                {
                    index.entriesByKey.remove(ent.key);
                    // Removing through the iterator keeps the iteration valid, while the key map
                    // is updated directly.
                    i.remove();
                }
                else if( !bOverSizeRequirement )
                {
                    break;
                }
                // rmIdx counts every visited entry, removed or kept, so the every-fourth pattern
                // is over positions in expiry order.
                rmIdx++;
            }
        }
        finally
        {
            index.lock.writeLock().unlock();
        }

        try
        {
            database.lock.writeLock().lock();
            // Renamed rows keep their recycle_time, so retired UUID rows are also deleted here
            // once they expire.
            database.sqlite.execSQL("DELETE FROM cache WHERE recycle_time < " + nowMSec + ";");

            Cursor cursor = database.sqlite.rawQuery("SELECT COUNT(*) FROM cache;",null);
            try
            {
                if (cursor.moveToNext())
                {
                    long rowCount = cursor.getLong(0);
                    if (rowCount > this.config.maxRows) {
                        // Deletes exactly the excess, earliest expiry first; for example,
                        // 104900000 rows against the 104857600 limit deletes 42400.
                        database.sqlite.execSQL( "DELETE FROM cache" + " ORDER BY recycle_time ASC" + " LIMIT " + (rowCount - this.config.maxRows) + ";");
                    }
                }
            }
            finally
            {
                cursor.close();
                cursor = null;
            }
        }
        finally
        {
            database.lock.writeLock().unlock();
        }
    }

    /**
     * Empties the memory index and the table, then calls vacuum(), which takes its own lock and
     * reclaims the file space.
     */
    public void clear()
    {
        if( this.isOpen() == false )
            throw new IllegalStateException("TimeBasedCache not initialized");

        stats.clearCount.incrementAndGet();

        try
        {
            index.lock.writeLock().lock();

            index.entriesByKey.clear();
            index.entriesByExpiry.clear();
        }
        finally
        {
            index.lock.writeLock().unlock();
        }

        try
        {
            database.lock.writeLock().lock();
            database.sqlite.execSQL("DELETE FROM cache;");
        }
        finally
        {
            database.lock.writeLock().unlock();
        }

        vacuum();
    }

    /**
     * Rebuilds the database file with VACUUM, then deletes every row whose key has the UUID form
     * produced by the rename steps. Stops early, without counting the run, if the thread is
     * interrupted; isInterrupted() does not clear the flag.
     */
    public void vacuum()
    {
        if( this.isOpen() == false )
            throw new IllegalStateException("TimeBasedCache not initialized");


        try
        {
            Thread thisThread = Thread.currentThread();

            database.lock.writeLock().lock();
            database.sqlite.execSQL("VACUUM;");

            Cursor c = null;
            try
            {

                // UUID形式的键是被改为随机UUID的废弃条目
                ArrayList<String> oldKeys = new ArrayList<>();

                c = database.sqlite.rawQuery("SELECT k FROM cache;", null);
                while (c.moveToNext())
                {
                    String k = c.getString(0);
                    // The form UUID.toString() gives, which the rename steps use.
                    if( k.length() == 36 && k.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") )
                        oldKeys.add(k);

                    if (thisThread.isInterrupted())
                        return;
                }

                for( String k : oldKeys )
                {
                    // The key is passed as a bound argument, so it needs no quoting in the SQL
                    // text.
                    database.sqlite.execSQL("DELETE FROM cache WHERE k = ?;", new Object[]{k});

                    if (thisThread.isInterrupted())
                        return;
                }
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                    c = null;
                }
            }
        }
        finally
        {
            database.lock.writeLock().unlock();
        }

        // Counted only when the run finishes without interruption or exception.
        stats.vacuumCount.incrementAndGet();
    }

    /**
     * Returns the live object, so a caller using its handle should hold its lock as this class
     * does.
     */
    public Database getDatabase()
    {
        return this.database;
    }

    /**
     * Returns the live index; changes made through it must keep both views in step under its write
     * lock.
     */
    public MemoryIndex getIndex()
    {
        return this.index;
    }

    /**
     * Deflates at best compression, then applies the RC4 keystream in place to the deflated bytes;
     * any exception, including a null input, yields null.
     */
    private byte[] compress(byte[] input)
    {
        try
        {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

            OutputStream deflaterOut = new DeflaterOutputStream(bytesOut, new Deflater(Deflater.BEST_COMPRESSION));
            deflaterOut.write(input);
            deflaterOut.flush();
            // Closing finishes the deflate stream, so bytesOut holds the complete compressed data
            // only after this call.
            deflaterOut.close();

            byte[] output = bytesOut.toByteArray();

            stats.savedBytes.addAndGet(input.length - output.length);

            Rc4Cipher rc4Cipher = new Rc4Cipher();
            // A fresh cipher keyed the same way in decompress() produces the same keystream, so
            // XORing again restores the deflated bytes.
            rc4Cipher.setKey("64B5D5C11627C9952E215A129FCF6BC1".getBytes());
            rc4Cipher.transform(output, output, output.length);

            bytesOut.close();
            return output;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Reverses compress(): undoes the keystream on a copy, then inflates it. Returns null on any
     * exception, such as damaged data or a null input.
     */
    private byte[] decompress(byte[] input)
    {
        try
        {
            // The copy leaves the caller's array, such as a blob read from a cursor, unchanged by
            // the in-place transform.
            byte[] tmp = new byte[input.length];
            System.arraycopy(input, 0, tmp, 0, input.length);

            Rc4Cipher rc4Cipher = new Rc4Cipher();
            rc4Cipher.setKey("64B5D5C11627C9952E215A129FCF6BC1".getBytes());
            rc4Cipher.transform(tmp, tmp, tmp.length);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(tmp);
            InputStream inflaterIn = new InflaterInputStream(bytesIn, new Inflater());

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

            byte[] buffer = new byte[64 * 1024];
            int nRead = 0;
            // Reads in 64 KiB chunks until read returns -1 at the end of the inflated stream.
            while (true)
            {
                nRead = inflaterIn.read(buffer);
                if (nRead > 0)
                {
                    bytesOut.write(buffer, 0, nRead);
                }
                else
                {
                    break;
                }
            }

            bytesOut.flush();
            inflaterIn.close();
            bytesIn.close();

            byte[] output = bytesOut.toByteArray();
            bytesOut.close();
            return output;
        }
        catch (Exception e)
        {
            return null;
        }
    }

}
