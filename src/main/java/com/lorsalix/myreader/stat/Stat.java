package com.lorsalix.myreader.stat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's own usage counters. Every add only touches the nodes held in memory, so it is cheap
 * and may be called from any thread; flushNodes moves them into the table of the SQLite file.
 * A row is one counter, keyed by name and sub key:
 *   addKey / addCount  count grows by the amount (addKey adds 1),
 *   addOnce            the row is written once and never changes,
 *   addRanger          a timing: count, sum, min and max of the values.
 */
public class Stat
{
    /**
     * Hears every addKey and keeps the last clicks ("UI.Click." keys), which CrashReporter writes
     * into a crash dump.
     */
    public static class ClickTracker
    {
        private final LinkedList<String> clicks = new LinkedList<String>();

        public synchronized void onKey(String key)
        {
            if( key.startsWith("UI.Click.") )
            {
                clicks.addLast(key);
                if( clicks.size()>20 )
                    clicks.removeFirst();
            }
        }

        synchronized String recentClicks()
        {
            StringBuilder sb = new StringBuilder();
            for(String click : clicks)
                sb.append(click).append('\n');
            return sb.toString();
        }
    }

    private static final int TYPE_COUNT  = 0;
    private static final int TYPE_ONCE   = 1;
    private static final int TYPE_RANGER = 2;

    private static class Node
    {
        String key;
        String sub;
        int    type;
        long   count;
        long   sum;
        long   min = Long.MAX_VALUE;
        long   max = Long.MIN_VALUE;
    }

    private static Stat instance;

    public static Stat getInstance()
    {
        return instance;
    }

    private final String         path;
    private SQLiteDatabase       database;
    private HashMap<String,Node> nodes = new HashMap<String,Node>();
    ClickTracker                 listener;

    public Stat(String path)
    {
        this.path = path;
        instance  = this;
    }

    public synchronized void open()
    {
        database = SQLiteDatabase.openOrCreateDatabase(path, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS stat(key TEXT NOT NULL, sub TEXT NOT NULL, type INT, " +
                "count INT64, sum INT64, min INT64, max INT64, PRIMARY KEY(key, sub));");
    }

    public synchronized void close()
    {
        flushNodes();
        database.close();
        database = null;
    }

    public void setListener(ClickTracker listener)
    {
        this.listener = listener;
    }

    public void addKey(String key)
    {
        addCount(key, "", 1);

        ClickTracker tracker = listener;
        if( tracker!=null )
            tracker.onKey(key);
    }

    public synchronized void addCount(String key, String sub, long amount)
    {
        getNode(key, sub, TYPE_COUNT).count += amount;
    }

    /**
     * Records value under key the first time only; a later call with the same pair changes nothing.
     */
    public synchronized void addOnce(String key, String value)
    {
        getNode(key, value, TYPE_ONCE).count = 1;
    }

    public synchronized void addRanger(String key, long value)
    {
        Node node = getNode(key, "", TYPE_RANGER);
        node.count += 1;
        node.sum   += value;
        node.min    = Math.min(node.min, value);
        node.max    = Math.max(node.max, value);
    }

    private Node getNode(String key, String sub, int type)
    {
        String id   = key + '\u0000' + sub;
        Node   node = nodes.get(id);
        if( node==null )
        {
            node      = new Node();
            node.key  = key;
            node.sub  = sub;
            node.type = type;
            nodes.put(id, node);
        }
        return node;
    }

    /**
     * Adds the nodes held in memory to their rows and empties them. Before open the nodes wait.
     */
    public synchronized void flushNodes()
    {
        if( database==null || nodes.isEmpty() )
            return;

        database.beginTransaction();
        try
        {
            for(Node node : nodes.values())
            {
                if( node.type==TYPE_ONCE )
                {
                    database.execSQL("INSERT OR IGNORE INTO stat(key, sub, type, count, sum, min, max) VALUES(?,?,?,1,0,0,0)",
                            new Object[]{ node.key, node.sub, node.type });
                    continue;
                }

                Cursor cursor = database.rawQuery("SELECT count, sum, min, max FROM stat WHERE key=? AND sub=?",
                        new String[]{ node.key, node.sub });
                try
                {
                    if( cursor.moveToFirst() )
                    {
                        long min = node.type==TYPE_RANGER ? Math.min(cursor.getLong(2), node.min) : 0;
                        long max = node.type==TYPE_RANGER ? Math.max(cursor.getLong(3), node.max) : 0;
                        database.execSQL("UPDATE stat SET count=?, sum=?, min=?, max=? WHERE key=? AND sub=?",
                                new Object[]{ cursor.getLong(0)+node.count, cursor.getLong(1)+node.sum, min, max, node.key, node.sub });
                    }
                    else
                    {
                        long min = node.type==TYPE_RANGER ? node.min : 0;
                        long max = node.type==TYPE_RANGER ? node.max : 0;
                        database.execSQL("INSERT INTO stat(key, sub, type, count, sum, min, max) VALUES(?,?,?,?,?,?,?)",
                                new Object[]{ node.key, node.sub, node.type, node.count, node.sum, min, max });
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
            database.setTransactionSuccessful();
            nodes.clear();
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Sends every row to the vendor host as one JSON document:
     *   {"device":"<uuid>","time":<ms>,"counters":[{"key","sub","type","count","sum","min","max"}]}
     * (type 0 count, 1 once, 2 timing). The rows stay: each upload is the device's whole total so
     * far, and the host keeps the latest one per device.
     */
    public synchronized void uploadStat()
    {
        flushNodes();
        if( database==null || !NetworkUtil.checkNetwork(false) )
            return;

        File file = new File(path + ".upload");
        try
        {
            JSONArray counters = new JSONArray();
            Cursor cursor = database.rawQuery("SELECT key, sub, type, count, sum, min, max FROM stat", null);
            try
            {
                while( cursor.moveToNext() )
                {
                    JSONObject row = new JSONObject();
                    row.put("key",   cursor.getString(0));
                    row.put("sub",   cursor.getString(1));
                    row.put("type",  cursor.getInt(2));
                    row.put("count", cursor.getLong(3));
                    row.put("sum",   cursor.getLong(4));
                    row.put("min",   cursor.getLong(5));
                    row.put("max",   cursor.getLong(6));
                    counters.put(row);
                }
            }
            finally
            {
                cursor.close();
            }

            String device = String.valueOf(AppMain.getInstance().getDeviceUuid());
            JSONObject doc = new JSONObject();
            doc.put("device",   device);
            doc.put("time",     AppMain.getInstance().getServerTime());
            doc.put("counters", counters);

            FileOutputStream fout = new FileOutputStream(file);
            fout.write(doc.toString().getBytes("UTF-8"));
            fout.close();

            OssClient.uploadFileToUrl("", "", "", "",
                    "http://public.vendor.example/product/reader/stat/upload?device=" + device, false,
                    file.getAbsolutePath(), null);
        }
        catch(Exception e)
        {
            Log.e("MyReader.Exception", "Stat.uploadStat failed");
        }
        finally
        {
            file.delete();
        }
    }
}
