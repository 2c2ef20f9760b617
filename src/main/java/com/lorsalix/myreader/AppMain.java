/*
 * Holds process-wide state for the reader app and sets it up at startup. The constructor publishes
 * the instance and prepares the data folders. onCreate binds a helper service, opens preferences,
 * stats, the HTTP cache and the book database, and then starts two polling threads. Book and
 * reading-progress rows live in SQL tables keyed by book_name plus author. cacheBook registers a
 * DownloadTask in a map guarded by lock and fetches the chapter list; downloadChapters then
 * submits one batch of chapter fetches, whose callbacks update counters, retry failures for up to
 * three rounds and finally drop the task. TaskListeners hear of each of these steps.
 */
package com.lorsalix.myreader;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lorsalix.myreader.AppCommon.BookDetail;
import com.lorsalix.myreader.AppCommon.BookInfo;
import com.lorsalix.myreader.AppCommon.CompletionListener;
import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.Act.ActWelcome;
import com.lorsalix.myreader.Act.BaseAct;
import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.text.StringCollator;
import com.lorsalix.myreader.account.AccountManager;
import com.lorsalix.myreader.account.PromptManager;
import com.lorsalix.myreader.account.TimeSync;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.FetchItem;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.cache.NetworkPolicy.NetworkEvent;
import com.lorsalix.myreader.cache.NetworkPolicy.ResultCode;
import com.lorsalix.myreader.cache.TimeBasedCache;
import com.lorsalix.myreader.stat.ActivityHolder;
import com.lorsalix.myreader.stat.CrashReporter;
import com.lorsalix.myreader.stat.DeviceInfo;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * getInstance returns the object stored by the constructor, so it is non-null from the moment the
 * platform builds the application, even before onCreate has opened the databases and modules.
 */
public class AppMain extends Application
{
    /**
     * The bodies are empty so a subclass overrides only the events it needs. onTaskAdded and
     * onTaskUpdated run while the read lock is held, and onTaskRemoved runs while the write lock
     * is held. A listener that calls addListener or removeListener from onTaskAdded or
     * onTaskUpdated would wait on the write lock while its own thread holds the read lock, which
     * never completes.
     */
    public  static class TaskListener
    {
        public void onTaskAdded(DownloadTask task) {};
        public void onTaskRemoved(DownloadTask task) {};
        public void onTaskUpdated(DownloadTask task) {};
    }

    /**
     * There is one instance per book key in downloadTasks. It lives from cacheBook's registration
     * until a failure path, removeTask or the final onComplete removes it. The UI reads it through
     * getTask and listener callbacks while the fetch callbacks change its counters.
     */
    public  static class DownloadTask
    {
        public String book_name = "";
        public String author    = "";

        /**
         * processedCount counts chapters whose outcome is final: a success, or a failure that will
         * not be retried. successCount counts every SUCCESS result, retry rounds included. Both
         * are atomic because the dispatcher callbacks update them while other code reads them.
         */
        public AtomicInteger processedCount = new AtomicInteger(0);
        public AtomicInteger successCount   = new AtomicInteger(0);
        /**
         * This is 0 until downloadChapters sets it to the size of the range it submits. The
         * completion toast divides successCount by this value and shows 0% when it is 0.
         */
        public int totalCount = 0; // Total count of chapters to be cached
        /**
         * removeTask cancels every id here other than -1. Retry rounds append their own ids, so
         * one task can collect several.
         */
        public  ArrayList<Long> requestIds = new ArrayList<Long>(); // Request ids of pending fetches for this book
    }

    /**
     * Receives the helper service from the binding that onCreate starts. LogicThread schedules
     * update checks only while commonService is non-null.
     */
    private class ServiceConn implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast assumes the service returns its LocalBinder, which holds only for a binding
            // inside the same process.
            commonService = ((CommonService.LocalBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference pauses the periodic update check until the service connects
            // again.
            commonService = null;
        }   
    }
    /**
     * Runs one polling loop until stopped. Each duty keeps its own last-run time, so the intervals
     * are independent: the cache trim runs after more than 1 s, the time sync after more than 3 s
     * until it succeeds, the storage check hourly, the network check after more than 10 s, and the
     * update check after 8 h. The reader activity gets a tick on every pass.
     */
    private class LogicThread extends PriorityThread
    {      
        /**
         * requestStop sets this flag, and the loop reads it only at the top of each pass. A stop
         * therefore waits for the current pass and its sleep to finish.
         */
        private boolean stopped;
        
        public LogicThread()
        {
            super("LogicThread");
        }
        
        @Override
        public void run()
        {
            // The account sync runs once before the loop starts, so the first cache trim and
            // network check wait until it returns.
            AccountManager.getInstance().sync();
            
            // This thread do:
            // * Trim cache
            // * Sync server time
            // * Check disk and network status
            // * Check for app update
            ConnectivityManager cm = (ConnectivityManager)AppMain.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            // This first reading is the baseline for networkFlag. The first network check can then
            // toast only when the state goes from connected to disconnected.
            NetworkInfo        ni = cm.getActiveNetworkInfo();
            PrefsStore         ps = PrefsStore.getInstance();
            
            // Trim and network checks start their timers now and first run after their interval.
            // The server time sync and storage timers start at 0, so those two run on the first
            // pass.
            long lastTrimTime = System.currentTimeMillis();
            long lastServerTimeSyncTime = 0;
            long lastStorageCheck = 0;
            long lastNetworkCheck = lastTrimTime;
            // The update timer is stored in preferences, so the 8-hour spacing holds across
            // restarts of the app.
            long lastUpdateTime   = ps.getLong("Logic.LastAutoCheckUpdateTime", 0);
            
            // storageFlag records whether the last low-space toast was shown. It starts true, so a
            // check that finds enough space advances the hourly timer.
            boolean storageFlag = true;
            boolean networkFlag = (ni!=null && ni.isConnected());
            
            while( !stopped )
            {
                // Trim
                long curTime = System.currentTimeMillis();
                // The disk cache is trimmed at most about once a second.
                if( curTime-lastTrimTime>1000 )
                {
                    cacheManager.getDiskCache().trim();
                    lastTrimTime = curTime;
                }
                // Sync server time
                if( curTime-lastServerTimeSyncTime>3000 && serverTimeSynced==false )
                {
                    // A sync is tried only while a network is connected. lastServerTimeSyncTime
                    // advances either way, so the next attempt waits another 3 s.
                    if( AppCommon.isNetworkConnected() )
                    {
                        try
                        {
                            // Wall time and elapsed realtime are captured together; getServerTime
                            // extrapolates from this pair.
                            syncWallTime = TimeSync.getNetworkTime();
                            syncElapsedTime      = SystemClock.elapsedRealtime();

                            // The flag is set only after both timestamps are assigned. If
                            // getNetworkTime throws, the flag stays false and the sync is retried
                            // later. A successful sync is never repeated.
                            serverTimeSynced = true;
                        }
                        catch(Exception e)
                        {
                        }
                    }
                    // This line also runs when no network is connected, which holds the retry to
                    // the 3-second spacing.
                    lastServerTimeSyncTime = curTime;
                }                
                // Check storage
                if( curTime-lastStorageCheck>60*60000 )
                {
                    // Only external storage is measured, and only while it is mounted. When it is
                    // not mounted, storageFlag keeps its value.
                    if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) 
                    {
                        File file = Environment.getExternalStorageDirectory();
                        StatFs stat = new StatFs(file.getPath());
                        // Before API 18 only the int getters exist. The block size is cast to long
                        // before the multiply, because 4096 bytes times 1,000,000 blocks is
                        // 4,096,000,000, which overflows an int.
                        long availableCapacity = (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2)
                                ? ((long)stat.getBlockSize() * stat.getAvailableBlocks())
                                : (stat.getBlockSizeLong() * stat.getAvailableBlocksLong());

                        // The threshold is 100 MiB, which is 104,857,600 bytes. storageFlag takes
                        // the toast's result, so a toast that reports false leaves storageFlag
                        // false.
                        if( availableCapacity<100*1048576 )
                            storageFlag = AppCommon.showToastRes(R.string.toast_lack_disk_space);
                    }
                    // When storageFlag is false, lastStorageCheck is not advanced, and the check
                    // runs again on the next pass instead of an hour later.
                    if( storageFlag )
                        lastStorageCheck = curTime;
                }
                // Check network
                if( curTime-lastNetworkCheck>10*1000 )
                {
                    // The previous state is kept so the toast appears only on a
                    // connected-to-disconnected change, not on every check while offline.
                    boolean lastNetworkFlag = networkFlag;
                    ni = cm.getActiveNetworkInfo();
                    boolean connected = (ni!=null && ni.isConnected());
                    networkFlag = connected;

                    // If the toast returns false, networkFlag is forced back to true. The next
                    // check then still sees a transition from connected and tries the toast again.
                    // Example: connected, then offline with a failed toast, then offline again ten
                    // seconds later, which toasts once more.
                    if( connected==false && lastNetworkFlag==true )
                        if( AppCommon.showToastRes(R.string.toast_network_bad)==false )
                            networkFlag = true;

                    // The network engine gets an event on every check, about every 10 s, even when
                    // nothing changed.
                    if( connected==true )
                    {
                        // Only Wi-Fi is reported as WIFI_CONNECT; any other connected type is
                        // reported as OTHER_CONNECTED.
                        if( ni.getType()==ConnectivityManager.TYPE_WIFI )
                            NetworkPolicy.onNetworkEvent(NetworkEvent.WIFI_CONNECT);
                        else
                            NetworkPolicy.onNetworkEvent(NetworkEvent.OTHER_CONNECTED);
                    }
                    else
                    {
                        NetworkPolicy.onNetworkEvent(NetworkEvent.DISCONNECT);
                    }
                    lastNetworkCheck = curTime;
                }

                // The reader activity gets a tick on each pass, about once a second, from this
                // background thread. The instanceof check is false for null.
                if( currentActivity instanceof ActBookRead )
                {
                    ((ActBookRead)currentActivity).onLogicTick();
                }
                
               // Detect and update app
                if( curTime-lastUpdateTime>8*60*60*1000 
                        && commonService!=null )
                {
                    // The check is skipped when no activity is current or the welcome screen is
                    // showing. The timestamp is not advanced in that case, so the check is tried
                    // again on the next pass.
                    BaseAct actScreen = getCurrentActivity();
                    if( actScreen!=null && (actScreen instanceof ActWelcome)==false  )
                    {
                        // checkUpdate runs on the UI thread. The provider reads getCurrentActivity
                        // each time it is asked, so it sees whichever activity is current when it
                        // runs, not the one found here.
                        postToUiThread(new CompletionListener(){
                            @Override
                            public void onComplete()
                            {
                                new ActivityHolder().checkUpdate(
                                        new ActivityHolder.ActivityProvider(){

                                            @Override
                                            public Activity getActivity()
                                            {
                                                return getCurrentActivity();
                                            }

                                        }, false);
                            }
                        });
                    
                        // The timestamp is saved when the check is posted, not when it finishes. A
                        // check that fails therefore still waits 8 hours before the next one.
                        ps.setLong("Logic.LastAutoCheckUpdateTime", curTime);
                        lastUpdateTime = curTime;
                    }
                }
                
                try
                {
                    // The pass aims for a 1-second period but never sleeps less than 500 ms.
                    // Example: work that took 300 ms gives a 700 ms sleep; work that took 900 ms
                    // gives max(100, 500) = 500 ms.
                    long passTime = System.currentTimeMillis()-curTime;
                    sleep( Math.max(1000-passTime,500) );
                }
                catch(Exception e)
                {
                }
                // After each sleep the network IP is stored under the key "Helper.getNetIp()".
                // Successful chapter fetches read that key for their stats.
                PrefsStore.getInstance().setString("Helper.getNetIp()", NetworkUtil.getNetIp());
            }
        }
        
        /**
         * Sets the flag and waits for the loop to finish its current pass, up to about one work
         * cycle plus its sleep. The flag is cleared after the join, so the thread object is left
         * ready to run again.
         */
        public void requestStop()
        {
            stopped = true;
            try
            {
                join();
            }
            catch(Exception e)
            {
            }
            stopped = false;
        }
       
    } 
    /**
     * Each pass adds 1000 to usage time, flushes the stat nodes and then sleeps in ten 100 ms
     * slices, so a stop request is seen within about 100 ms. minCount counts completed passes of
     * about one second each. During the first three startups it triggers uploads at passes 3, 10,
     * 30 and 60.
     */
    private class StatThread extends PriorityThread
    {
        /**
         * requestStop only sets this flag and does not wait, so the thread may still be finishing
         * its pass after requestStop returns.
         */
        private boolean stopRequested = false;
        
        public StatThread()
        {
            super("StatThread");
        }
        
        public void requestStop()
        {
            this.stopRequested = true;
        }
        
        @Override
        public void run()
        {
            // onCreate increments App.Startup.Times before this thread starts, so the value is 1
            // on the very first launch. Only later launches upload the stats that earlier runs
            // kept.
            if( preferences.getInt("App.Startup.Times", 1)!=1 )
                analytics.uploadStat();
            
            int minCount = 0;
            while( !stopRequested )
            {
                // This adds 1000 per pass of roughly one second, so the value grows by about 1000
                // for each second the process runs.
                analytics.addCount("App.UsageTime","", 1000);
                analytics.flushNodes();
                
                // Uploads at fixed pass counts happen only while the app has started three times
                // or fewer.
                if( preferences.getInt("App.Startup.Times", 1)<=3 )
                {
                    int[] timeSpots = new int[]{3,10,30,60};
                    for(int i=0; i<timeSpots.length; i++)
                    {
                        if( timeSpots[i]==minCount )
                            analytics.uploadStat();
                    }
                }
                
                // Ten 100 ms sleeps replace one 1-second sleep so that stopRequested is checked
                // between them.
                boolean interrupted = false;
                for(int i=0; i<10; i++)
                {
                    try
                    {
                        sleep(100);
                    }
                    catch(java.lang.InterruptedException e)
                    {
                        interrupted = true;
                        Log.d("MyReader.Exception","AppMain:$StatThread::run() thread interrupted");
                        break;
                    }
                    catch(Exception e)
                    {
                        interrupted = true;
                        Log.e("MyReader.Exception","AppMain:$StatThread::run() exception");
                        break;
                    }
                
                    // A stop request ends the slice loop early. The while condition then exits the
                    // outer loop.
                    if( stopRequested )
                        break;
                }
                // An interrupted minute is not counted
                if( !interrupted )
                    minCount += 1;
            }
        }
    }
    /**
     * The handler is created during AppMain construction, so it binds to the Looper of the thread
     * that builds the application. Overriding dispatchMessage skips handleMessage and Runnable
     * callbacks, so only a CompletionListener stored in obj is run.
     */
    private static class UiHandler extends Handler
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            // Messages whose obj is not a CompletionListener are ignored.
            if( msg.obj!=null && msg.obj instanceof CompletionListener )
                ((CompletionListener)msg.obj).onComplete();
        }       
    }

    /**
     * Empty interface whose instances addHook accepts.
     */
    public  static interface Listener
    {
    }
    
    /**
     * Assigned in the constructor. Code that runs before the application is built sees null.
     */
    private static  AppMain   instance;
    public  static  AppMain   getInstance() { return instance; }
    
    /**
     * Written by setCurrentActivity and read by LogicThread on every pass for the reader tick and
     * the update check.
     */
    private BaseAct currentActivity;
    
    /**
     * The MineBook.db connection with the book and read_info tables. It is opened in onCreate, and
     * queryBooks returns an empty list while it is still null.
     */
    private SQLiteDatabase database;
    
    private ServiceConn    serviceConnection;
    private CommonService  commonService;
    
    /**
     * Only LogicThread sets this, once, after a successful network time fetch. It is never cleared
     * afterwards.
     */
    private boolean serverTimeSynced;
    private long    syncWallTime;       // Wall time at the last sync
    private long    syncElapsedTime;    // Elapsed realtime at the last sync
    
    private CrashReporter      crashReporter = new CrashReporter();
    /**
     * True until setWelcomePending(false) is called.
     */
    private boolean            welcomePending = true;
    /**
     * True when the data folder was absent at construction. onCreate then writes a marker file
     * when a saved device id still loads.
     */
    private boolean            dataDirMissing;
    
    /**
     * These modules are built here but become usable only in onCreate: openPrefs, open and
     * initialize are called there.
     */
    private PrefsStore         preferences = new PrefsStore();
    /**
     * The stats database path is AppCommon.dataDir plus "stat.db", read when the field is
     * initialized during construction.
     */
    private Stat               analytics   = new Stat(AppCommon.dataDir+"stat.db");
    private DeviceInfo         deviceInfo  = new DeviceInfo();
    private CachedHttpDispatcher cacheManager = new CachedHttpDispatcher();
    private DbHolder             dbHolder     = new DbHolder();
    /**
     * Loaded from storage in onCreate, or generated and saved when loading fails or finds nothing.
     */
    private UUID               deviceId;
    
    /**
     * Both threads are built here and started at the end of onCreate, after the cache and
     * databases they use are open.
     */
    private LogicThread        logicThread = new LogicThread();
    private StatThread         statThread  = new StatThread();
    
    private Handler            uiHandler   = new UiHandler();
    
    /**
     * The constructor's wall time. onCreate subtracts it to report how long startup took.
     */
    private long               launchTime;
    /**
     * Guards downloadTasks and listeners. Changes to either take the write lock; reads and
     * notifications take the read lock.
     */
    private ReadWriteLock      lock             = new ReentrantReadWriteLock();
    /**
     * Keyed by taskKey. A TreeMap makes replayTasksTo visit the tasks in key order.
     */
    private TreeMap<String, DownloadTask> downloadTasks = new TreeMap<String, DownloadTask>();
    
    private ArrayList<TaskListener>       listeners = new ArrayList<TaskListener>();
    /**
     * Guarded by its own monitor rather than lock. markPending keeps one entry per name and author
     * pair.
     */
    private final ArrayList<Pair<String,String>> pendingBooks = new ArrayList<Pair<String,String>>();
    
    /**
     * Stays false until setNeedsDataUpdate is called, and is read through needsDataUpdate.
     */
    private AtomicBoolean      dataUpdateNeeded = new AtomicBoolean();
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    public AppMain()
    {
        // Runs before onCreate. The sync pair starts from local time, so getServerTime works
        // before the server sync.
        instance         = this;

        // Local time is later corrected with the server time, see getServerTime()
        launchTime  = System.currentTimeMillis();
        // getServerTime extrapolates from this pair. Example: launchTime 50,000 at elapsed 2,000;
        // at elapsed 5,000 it returns 53,000.
        syncWallTime = launchTime;
        syncElapsedTime = SystemClock.elapsedRealtime();
        
        // If the data folder cannot be created, a toast asks for a restart and construction still
        // goes on.
        if( !(new File(AppCommon.dataDir)).exists() )
        {
            dataDirMissing = true;
            
            if( !AppCommon.createDirectoryFor( AppCommon.dataDir ) )
                AppCommon.showToast( "Can not create folder, try again after RESTART phone." );
        }
        
        // The AD/ subfolder is created quietly and its result is ignored.
        if( !(new File(AppCommon.dataDir+"AD/")).exists() )
            AppCommon.createDirectoryFor(AppCommon.dataDir+"AD/");
       
        // Start thread to upload crash dump (If have).
        PriorityThread crashUploadThread = new PriorityThread("CrashDumpUploadThread")
        {
            @Override
            public void run()
            {
                CrashReporter.uploadCrashDumps();
            }
        };
        // Crash dumps upload on their own thread, concurrently with the rest of construction and
        // with onCreate.
        crashUploadThread.start();
        
        // The debug and perf flags are turned on only in test builds, and only when the matching
        // marker files exist in the data folder.
        if( AppCommon.testBuild ==true )
        {
            if( (new File(AppCommon.dataDir+"debug")).exists() )
            {
                AppCommon.debugMode = true;
            }
            if( (new File(AppCommon.dataDir+"perf")).exists() )
            {
                AppCommon.perfMode = true;
            }       
        }
    }
    
    /**
     * The order of the steps matters. Preferences are opened before the startup counter and the
     * stats thread read them. Stats are opened before any keys are added. The cache is initialized
     * and both databases are opened before the threads start, because LogicThread trims the disk
     * cache. super.onCreate runs last.
     */
    @Override
    public void onCreate()
    {
        ///////////////////////////////////////////////////////////
        // Bind device helper service 
        ///////////////////////////////////////////////////////////
        
        serviceConnection = new ServiceConn();
        // Binding is asynchronous, so commonService stays null until ServiceConn receives the
        // service.
        Intent i = new Intent(this, CommonService.class);
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
        
        deviceInfo.init();

        // The share image, also shown by the QR code dialog, goes next to AD/ when it is missing.
        // The constructor prepares the data folder, but resources are there only from onCreate.
        File qrCode = new File(AppCommon.dataDir+"LZReaderQRCode.png");
        // The image is written only when the file is missing, so a later launch does not copy it
        // again.
        if( !qrCode.exists() )
        {
            try
            {
                InputStream      in     = getResources().openRawResource(R.raw.lzreader_qrcode);
                FileOutputStream out    = new FileOutputStream(qrCode);
                byte[]           buffer = new byte[4096];
                int              n;
                // The image is copied in 4096-byte chunks until read returns -1 at the end of the
                // resource.
                while( (n = in.read(buffer)) != -1 )
                    out.write(buffer, 0, n);
                out.close();
                in.close();
            }
            catch(Exception e)
            {
                Log.e("MyReader.Exception", "AppMain: QR code image not written");
            }
        }

        preferences.openPrefs();
        // The counter is incremented before StatThread starts. StatThread therefore reads 1 on the
        // first launch.
        preferences.setInt("App.Startup.Times", preferences.getInt("App.Startup.Times", 0)+1);
        
        try
        {
            // The channel is cached in preferences. On the first launch it comes from the manifest
            // meta-data, then it is saved so later launches skip the PackageManager.
            AppCommon.distributeChannel = preferences.getInt("App.DistributeChannel", -1);
            if( AppCommon.distributeChannel == -1 )
            {
                // Bundle.getInt gives 0 for a missing key. A null metaData throws and the catch
                // leaves the channel at -1 unsaved, so the lookup is tried again next launch.
                AppCommon.distributeChannel = getPackageManager().getApplicationInfo(getApplicationInfo().packageName, PackageManager.GET_META_DATA).metaData.getInt("DISTRIBUTE_CHANNEL");
                // An explicit -1 in the manifest is stored as 0, so the saved value is never the
                // -1 that means "not yet read".
                if( AppCommon.distributeChannel == -1 )
                    AppCommon.distributeChannel = 0;
                preferences.setInt("App.DistributeChannel", AppCommon.distributeChannel);
            }
        }
        catch(Exception e)
        {
        }
        
        
        analytics.open();
        analytics.setListener(new Stat.ClickTracker());
        // Each launch records an App.Startup key once analytics is open and has its listener set.
        analytics.addKey("App.Startup");
        
        try
        {
            UUID loadedId = AppCommon.loadDeviceId();
            if( loadedId!=null )
            {
                // The id is rebuilt from its string form. In debug mode the next check logs when
                // that round trip does not give back an equal UUID.
                deviceId = UUID.fromString(loadedId.toString());
                
                if( AppCommon.debugMode==true && deviceId.compareTo(loadedId)!=0 )
                    Log.e("MyReader.Exception", "UUID fromString and toString not match!");
            }
        }
        catch(Exception e)
        {
            Log.e("MyReader.Exception", "");
            
            // Any failure while loading resets the id, and the next block treats the device as
            // new.
            deviceId = null;
        }
        
        PromptManager.showPromptsIfDue();
        
        // A new device gets a random UUID that is saved right away. The Device.New keys each hold
        // a hardware value inside the key name, so every distinct value is its own key.
        if( deviceId==null )
        {
            // If fail to load UUID from saved file, report new device message
            
            deviceId = UUID.randomUUID();
            AppCommon.saveDeviceId(deviceId);
            
            analytics.addOnce("Device.New",deviceId.toString());
            
            analytics.addKey("Device.New.CPU.Name."    +DeviceInfo.getCpuNames()[0]);
            analytics.addKey("Device.New.CPU.Cores."   +DeviceInfo.getCpuCores())      ;
            analytics.addKey("Device.New.CPU.CoreFreq."+DeviceInfo.getCpuFrequency());
            analytics.addKey("Device.New.MaxStorageSizeGB."+DeviceInfo.toGigabytes(DeviceInfo.getStorageSizes()[0]));
            analytics.addKey("Device.New.Manufactor."  +DeviceInfo.getManufacturer());
            analytics.addKey("Device.New.DeviceName."  +DeviceInfo.getDeviceName());
            analytics.addKey("Device.New.OSVersion."   +DeviceInfo.getOsVersion());
            analytics.addKey("Device.New.Resolution."  +DeviceInfo.getScreenWidth()+"x"+DeviceInfo.getScreenHeight());
            analytics.addKey("App.New.Version."        +String.valueOf(AppCommon.versionCode));
        }
        else
        {
            // A saved id whose data folder was missing means the folder vanished. A marker file
            // named from the time, with colons turned into underscores ("12:30:05" becomes
            // "12_30_05"), goes into LZErrorInfo on the sdcard.
            if( dataDirMissing == true )
            {
                String folder = AppCommon.sdcardRoot + "/LZErrorInfo";
                File file = new File(folder);
                if(file.exists()||file.mkdirs())
                {                   
                    // Touch an empty file to record that the data folder disappeared
                    try
                    {
                        String fileName = NetworkUtil.getTimeString().replaceAll(":","_");
                        new File(folder+"/"+"RootFolderDisappear_"+fileName).createNewFile();
                    } 
                    catch (Exception e)
                    {
                       e.printStackTrace();
                    }
                }
            }
            
            // Each launch that finds a saved id reports the device's join stats.
            reportDeviceJoin();
        }

        // Initializing underline modules
        NetworkPolicy.setWifiOnly(preferences.getBoolean("UI.AcceNetworkOnlyWifi", false));
        // The engine knows the current network from the start, not only from LogicThread's first check
        NetworkPolicy.onNetworkEvent(AppCommon.isWifiConnected() ? NetworkEvent.WIFI_CONNECT : NetworkEvent.OTHER_CONNECTED);
        
        {
            // The cache keeps its data in cache.db in the data folder and holds up to 4096 entries
            // in memory.
            CachedHttpDispatcher.Config cacheCfg = new CachedHttpDispatcher.Config();
            cacheCfg.path             = AppCommon.dataDir+"cache.db";
            cacheCfg.maxMemoryEntries = 4*1024;
        
            cacheManager.initialize(cacheCfg);
        }
        
        // dbUpgrading records whether the file existed before openOrCreateDatabase created it.
        boolean dbUpgrading = false;
        int oldDbVersion = 0;
        String fileName = AppCommon.dataDir+"MineBook.db";
        if (new File(fileName).exists())
            dbUpgrading = true;
        
        database = SQLiteDatabase.openOrCreateDatabase(fileName, null);
        oldDbVersion = database.getVersion();
        
        // An existing database of another version is dropped and recreated
        if (dbUpgrading
                && (oldDbVersion<1 || oldDbVersion>1))
        {
            // An existing file whose version is anything but 1 is closed, deleted and reopened
            // empty. Example: version 0 is recreated and version 1 is kept. dbUpgrading then
            // becomes false, so the tables are created below.
            database.close();
            new File(fileName).delete();
            database = SQLiteDatabase.openOrCreateDatabase(fileName, null);
            dbUpgrading = false;
        }
        // The tables are created on a fresh or recreated file. An existing version-1 file skips
        // this branch and keeps its rows.
        if (!dbUpgrading && new File(fileName).exists())
        {
            // create tables
            DatabaseSetup.prepare(database);
            // The primary key (book_name, author) makes a second insert of the same pair fail, and
            // insertBook then returns false.
            database.execSQL("CREATE TABLE IF NOT EXISTS book(id VARCHAR(1024),book_name VARCHAR(1024) NOT NULL,author " +
            		"VARCHAR(1024),brief TEXT, chapter_count INTEGER,update_chapter_count INTEGER,coverURL VARCHAR(1024)," +
            		"chapterlist_refresh_time INT64, chapterlist_update_time VARCHAR(1024), end_chapter_name VARCHAR(1024)," +
            		"cover BLOB, PRIMARY KEY(book_name, author));");
            database.execSQL("CREATE TABLE IF NOT EXISTS read_info(id VARCHAR(1024)," +
            		"book_name VARCHAR(1024) NOT NULL,author VARCHAR(1024),last_read_time INT64, last_read_chapter_index INT," +
            		" last_read_chapter_name VARCHAR(1024),last_read_chapter_percent INT, source VARCHAR(1024), " +
            		"PRIMARY KEY(book_name, author));");
            // Version 1 marks the schema. A later launch keeps this file instead of recreating it.
            database.setVersion(1);
        }
        else if(dbUpgrading && oldDbVersion<1)
        {
            setNeedsDataUpdate(true);
        }
        
        // The client database is kept in dbHolder with its own lock. onTerminate closes it.
        dbHolder.database = SQLiteDatabase.openOrCreateDatabase(AppCommon.clientDbPath, null);

        {
            logicThread.start();
            statThread.start();
        }

        // Init active time
        BaseAct.resetActiveTime();
        
        // Calculate the time cost on this app init
        {
            // Startup time counts from the constructor's launchTime to this point in onCreate.
            analytics.addRanger("App.Startup.Time", System.currentTimeMillis()-launchTime);
        }
      
        // Track how many activities are started
        if( android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
            // startedCount counts activities that are started but not yet stopped. Going from 0 to
            // 1 shows prompts that are due. Going from 1 to 0 pauses prompts and schedules an
            // account sync 100 ms later.
            registerActivityLifecycleCallbacks(
                new ActivityLifecycleCallbacks()
                {
                    @Override
                    public void onActivityStopped(Activity activity)
                    {
                        startedCount -= 1;
                        if( startedCount==0 )
                        {
                            PromptManager.onPause();
                            // Delay the account sync for 100 millis
                            CommonService.postDelayed(new CompletionListener() {
                                
                                @Override
                                public void onComplete()
                                {
                                    // The count is read again after the delay. Example: activity A
                                    // stops and B starts within 100 ms, so the count is back to 1
                                    // and no sync starts.
                                    if( startedCount==0 )
                                        AccountManager.startSyncThread();
                                }
                            }, 100);
                        }
                    }
                    // The field is declared after the methods that use it. The callbacks read and
                    // change it without synchronizing.
                    private int startedCount = 0;

                    @Override
                    public void onActivityStarted(Activity activity)
                    {
                        if( startedCount==0)
                        {
                            PromptManager.showPromptsIfDue();
                        }
                        startedCount += 1;
                    }
                    
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState)  {}
                    @Override public void onActivityResumed(Activity activity)  {}
                    @Override public void onActivityPaused(Activity activity)   {}
                    @Override public void onActivityDestroyed(Activity activity) {}
                    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState){}
                }
            );
        }
        
        // The platform's onCreate runs after all of the app's setup is done.
        super.onCreate();
    }

    /**
     * LogicThread is joined before the databases close and the cache is released, so its loop does
     * not use them afterwards. StatThread is only flagged and is not waited for.
     */
    @Override
    public void onTerminate()
    {
        // Stop worker threads
        logicThread.requestStop();
        statThread.requestStop();
         
        // Close databases
        database.close();
        dbHolder.database.close();
        
        // Release modules
        cacheManager.release();
        deviceInfo.release();
        preferences.releasePrefs();
        
        analytics.addKey("App.Shutdown");
        analytics.close();
        
        super.onTerminate();
    }
    
    /**
     * The listener rides in a pooled Message, and UiHandler runs it on the thread that built the
     * handler. Callbacks run in the order they were sent.
     */
    public void postToUiThread(CompletionListener callback)
    {
        Message msg = Message.obtain();
        msg.obj = callback;
        uiHandler.sendMessage(msg);
    }
    
                                                                                
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    
    public boolean isWelcomePending()
    {
        return welcomePending ;
    }

    public void setWelcomePending(boolean pending)
    {
        welcomePending = pending;
    }
    
    public CachedHttpDispatcher getCacheManager()
    {
        return cacheManager;
    }
    
    public DbHolder getDbHolder()
    {
        return dbHolder;
    }
    
    // queryBooks
    public List<BookInfo> queryBooks(boolean queryDetailInfo, Comparator<BookInfo> userComparator)
    {
        // Reads every book row, sorts the rows by infoCompare, then attaches read_info rows by
        // binary search. userComparator, when given, sets the final order. If the book query
        // throws, the cursor is closed and the exception reaches the caller.
        Cursor cursor = null;
        List<BookInfo> retValue = new ArrayList<BookInfo>();
        
        if( database == null)
            return retValue;
        
        // Nulls sort first, by name and then by author. A null name comes before any name; with
        // names equal or both null, a null author comes first. Example: ("A", null) before ("A",
        // "X"). The same comparator must serve both the sort and the binary search below.
        final Comparator<BookInfo> infoCompare = new Comparator<BookInfo>()
        {
            @Override
            public int compare(BookInfo lhs, BookInfo rhs)
            {
                int result = -1;

                if (lhs.name != null || rhs.name == null)
                {
                    if (lhs.name != null && rhs.name == null)
                        result = 1;
                    else if (lhs.author != null || rhs.author == null)
                    {
                        if (lhs.author != null && rhs.author == null)
                            result = 1;
                        else
                        {
                            result = 0;
                            
                            if (lhs.name != null && rhs.name != null)
                                result = lhs.name.compareTo(rhs.name);

                            if (result == 0 && lhs.author != null && rhs.author != null)
                                result = lhs.author.compareTo(rhs.author);
                        }
                    }
                }

                return result;
            }
        };
        
        try
        {
            // Column to field mapping: id fills bookId, book_name fills name, author fills
            // author, brief fills brief, chapter_count fills chapterCount,
            // update_chapter_count fills updateChapterCount, coverURL fills coverUrl,
            // chapterlist_refresh_time fills chapterListRefreshTime, chapterlist_update_time fills
            // chapterListUpdateTime, end_chapter_name fills lastChapter.
            cursor = database.rawQuery("SELECT id, book_name, author, brief, chapter_count, update_chapter_count, coverURL,"
                    + "chapterlist_refresh_time, chapterlist_update_time, end_chapter_name FROM book", null);
            while (cursor.moveToNext())
            {
                BookInfo newBook = new BookInfo();
                newBook.bookId                 = cursor.getString(0);
                newBook.name                   = cursor.getString(1);
                newBook.author                 = cursor.getString(2);
                newBook.brief                  = cursor.getString(3);
                newBook.chapterCount           = cursor.getInt(4);
                newBook.updateChapterCount     = cursor.getInt(5);
                newBook.coverUrl               = cursor.getString(6);
                newBook.chapterListRefreshTime = cursor.getLong(7);
                newBook.chapterListUpdateTime  = cursor.getString(8);
                newBook.lastChapter            = cursor.getString(9);
                
                        
                retValue.add(newBook);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            // The sort runs in finally, so the list is ordered even when the loop stops early. The
            // binary search needs that order.
            Collections.sort(retValue, infoCompare);
        }

        // When asked, each read_info row is matched to its book by name and author. Rows with no
        // matching book are skipped. Errors here are logged and the list is returned without the
        // missing details.
        if (queryDetailInfo)
        {
            cursor = null;
            try
            {
                // One search key is reused for every row; only its name and author matter to
                // infoCompare.
                BookInfo findKey = new BookInfo();
                cursor = database.rawQuery("SELECT id,book_name, author, last_read_time, last_read_chapter_index, last_read_chapter_name, " +
                        "last_read_chapter_percent, source FROM read_info", null);
                while (cursor.moveToNext())
                {                  
                    findKey.name = cursor.getString(1);
                    findKey.author   = cursor.getString(2);

                    // A non-negative result is the index of the matching book in the sorted list.
                    // With duplicate keys it may be either one of them.
                    int result = Collections.binarySearch(retValue, findKey,infoCompare);
                    if (result >= 0)
                    {
                        BookDetail newDetail = new BookDetail();

                        newDetail.bookId                 = cursor.getString(0);
                        newDetail.name                   = cursor.getString(1);
                        newDetail.author                 = cursor.getString(2);
                        newDetail.lastReadTime           = cursor.getLong(3);
                        newDetail.lastReadChapterIndex   = cursor.getInt(4);
                        newDetail.lastReadChapterName    = cursor.getString(5);
                        newDetail.lastReadChapterPercent = cursor.getInt(6);
                        newDetail.source                 = cursor.getString(7);
                        
                        retValue.get(result).detail = newDetail;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        // The user's order replaces infoCompare's. This runs after the binary searches because
        // those need the original order.
        if (userComparator != null)
            Collections.sort(retValue, userComparator);
        

        return retValue;
    }

    // boolean insertBook(BookInfo newBook)
    public boolean insertBook(BookInfo newBook)
    {
        // The book row and its read info are written in one transaction. An early return or an
        // exception skips setTransactionSuccessful, so endTransaction rolls back the book row as
        // well. Android's bindString throws on null, so any null string field makes the method
        // return false.
        boolean retValue = true;

        try
        {
            SQLiteStatement stat = database.compileStatement("INSERT INTO book(id,book_name, author, brief, chapter_count, update_chapter_count," +
            		"coverURL, chapterlist_refresh_time, chapterlist_update_time, end_chapter_name) " +
            		"VALUES(?,?, ?, ?, ?, ?, ?, ?, ?,?);");
            database.beginTransaction();

            try
            {
                stat.bindString(1, newBook.bookId);
                stat.bindString(2, newBook.name);
                stat.bindString(3, newBook.author);
                stat.bindString(4, newBook.brief);
                stat.bindLong(5, newBook.chapterCount);
                stat.bindLong(6, newBook.updateChapterCount);
                stat.bindString(7, newBook.coverUrl);
                stat.bindLong(8, newBook.chapterListRefreshTime);
                stat.bindString(9, newBook.chapterListUpdateTime);
                stat.bindString(10,newBook.lastChapter);
                
                // executeInsert returns -1 when the row was not inserted. The method returns false
                // and the transaction rolls back.
                long rowID = stat.executeInsert();
                stat.close();

                if (rowID == -1)
                    return false;
                
                if( newBook.detail !=null )
                {
                    // The read info takes the book's id. It is inserted when no row exists for
                    // this name and author, and updated otherwise, inside the same transaction.
                    BookDetail oldDetail = queryReadInfo(newBook.name, newBook.author);
                    if (oldDetail == null)
                    {
                        newBook.detail.bookId = newBook.bookId;
                        if (insertReadInfo(newBook.detail)==false)
                            return false;
                    }
                    else
                    {
                        newBook.detail.bookId = newBook.bookId;
                        if (updateReadInfo(newBook.detail)==false)
                            return false;
                    }
                }
                
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }
        }
        catch (Exception e)
        {
            retValue = false;
        }

        return retValue;
    }

    // boolean deleteBook(BookInfo newBook)
    public boolean deleteBook(BookInfo newBook)
    {
        // With an empty author, every row with this name is deleted whatever its author. Example:
        // name "Foo" removes both ("Foo","A") and ("Foo","B") from both tables. Errors return
        // false.
        boolean retValue = true;

        try
        {
            if (!TextUtils.isEmpty(newBook.author))
            {
                String bind[] = {newBook.name, newBook.author};
                database.execSQL("DELETE FROM book WHERE book_name = ? AND author = ?;", bind);
                database.execSQL("DELETE FROM read_info WHERE book_name = ? AND author = ?;", bind);
            }
            else
            {
                String bind[] = {newBook.name};
                database.execSQL("DELETE FROM book WHERE book_name = ?;", bind);
                database.execSQL("DELETE FROM read_info WHERE book_name = ?;", bind);
            }
        }
        catch(Exception e)
        {
            retValue = false;
        }

        return retValue;
    }
  
    /**
     * Under the write lock, the task is removed, listeners are told in reverse order of
     * registration, and every recorded request id other than -1 is cancelled. Nothing happens when
     * no task has this key.
     */
    public void removeTask(String book_name, String author)
    {
        try
        {
            String key = taskKey(book_name, author);
        
            lock.writeLock().lock();
            if( downloadTasks.containsKey(key)==true )
            {
                DownloadTask task = downloadTasks.remove(key);
                
                if( task!=null )
                {
                    for(int i=listeners.size()-1; i>=0; i--)
                        listeners.get(i).onTaskRemoved(task);
                    
                    for(Long requestId : task.requestIds)
                        if( requestId!=-1 )
                            cacheManager.cancel(requestId);
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
        
    }
    
    // Clears the cached entries of the book from the disk cache database and its memory index
    public void clearBookCache(BookInfo newBook)
    {
        // The task is removed first so its pending fetches are cancelled. Then matching cache rows
        // are deleted under the database lock, and matching entries leave the memory index under
        // its lock.
        removeTask(newBook.name, newBook.author);

        {
            // Delete entry in Database used for disk cache
            TimeBasedCache.Database db = cacheManager.getDiskCache().getDatabase();
    
            try
            {
                db.lock.writeLock().lock();
                
                {
                    SQLiteStatement stmt = db.sqlite.compileStatement("DELETE FROM cache WHERE k LIKE ?;");
                    try
                    {
                        // Two key patterns are tried. With name "Foo" and author "Bar" they are
                        // "%?book=Foo&author=Bar%" and "%Foo_Bar%". In LIKE, "_" matches any
                        // single character, so "Foo-Bar" matches as well. An empty author gives
                        // "%?book=Foo%" and "%Foo_%".
                        if( !TextUtils.isEmpty(newBook.author) )
                            stmt.bindString(1, "%?book="+newBook.name+"&author="+newBook.author+"%");
                        else
                            stmt.bindString(1, "%?book="+newBook.name+"%");
                        stmt.executeUpdateDelete();
                        stmt.clearBindings();
                        stmt.bindString(1, "%"+String.format("%s_%s", newBook.name, (TextUtils.isEmpty(newBook.author) ? "" : newBook.author) )+"%");
                        stmt.executeUpdateDelete();
                        stmt.clearBindings();
                    }
                    finally
                    {
                        stmt.close();
                    }
                }
                
                {
                    // A third pass deletes rows whose summary column matches a pattern built with
                    // joinWithOptional from the name, the author or an empty string, and "%".
                    SQLiteStatement stmt = db.sqlite.compileStatement("DELETE FROM cache WHERE summary LIKE ?;");
                    try
                    {
                        stmt.bindString(1, "%"+AppCommon.joinWithOptional(newBook.name, (TextUtils.isEmpty(newBook.author) ? "" : newBook.author), "%"));
                        stmt.executeUpdateDelete();
                        stmt.clearBindings();
                    }
                    finally
                    {
                        stmt.close();
                    }
                }
            }
            finally
            {
                db.lock.writeLock().unlock();
            }
        }
        
        TimeBasedCache.MemoryIndex memoIndex = cacheManager.getDiskCache().getIndex();
        try
        {
            memoIndex.lock.writeLock().lock();
            
            // The memory match uses name and author joined with no separator: "Foo" and "Bar" give
            // "FooBar", found anywhere in an entry's summary.
            String txt = newBook.name + (TextUtils.isEmpty(newBook.author) ? "" : newBook.author);
            Iterator<Map.Entry<String,TimeBasedCache.Entry>> it = memoIndex.entriesByKey.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry<String,TimeBasedCache.Entry> ent = it.next();
                String keyword = ent.getValue().summary;
                if( !TextUtils.isEmpty(keyword) && keyword.contains(txt) )
                {
                    // The entry also leaves the expiry index so the two indexes stay in step. It
                    // is removed through the iterator so the loop can go on without a
                    // ConcurrentModificationException.
                    memoIndex.entriesByExpiry.remove(ent.getValue());
                    it.remove();
                }
            }
        }
        finally
        {
            memoIndex.lock.writeLock().unlock();
        }      
    }
    
    // boolean updateBook(BookInfo newBook)
    public boolean updateBook(BookInfo newBook)
    {
        // The SET list holds only fields that carry a value: a non-empty string, or a number other
        // than -1. The binds must follow the same checks in the same order, or the values shift
        // onto the wrong columns. A null name or author throws in bindString and the method
        // returns false.
        boolean retValue = true;

        try
        {
            String setValue = "";
            if (!TextUtils.isEmpty(newBook.brief))
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " brief = ?";
            }
            if (newBook.chapterCount!=-1)
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " chapter_count = ?";
            }
            if (newBook.updateChapterCount!=-1)
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " update_chapter_count = ?";
            }
            if (!TextUtils.isEmpty(newBook.coverUrl))
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " coverURL =?";
            }
            if(newBook.chapterListRefreshTime!=-1)
            {
                if(!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " chapterlist_refresh_time = ?";
            }
            if(!TextUtils.isEmpty(newBook.chapterListUpdateTime))
            {
                if(!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " chapterlist_update_time = ?";
            }
            if(!TextUtils.isEmpty(newBook.lastChapter))
            {
                if(!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " end_chapter_name = ?";
            }
            // Example: brief set, chapterCount -1 and updateChapterCount 5 give "UPDATE book SET brief =
            // ?, update_chapter_count = ? WHERE book_name = ? AND author = ?;". The binds are 1
            // brief, 2 count, 3 name, 4 author. If no field is set the statement does not compile
            // and the method returns false.
            String updateSql = "UPDATE book SET" + setValue + " WHERE book_name = ? AND author = ?;";
            // The statement is compiled per call because the SET list changes with the fields that
            // were provided.
            SQLiteStatement stat = database.compileStatement(updateSql);
            
            int pos = 1;
            if( !TextUtils.isEmpty(newBook.brief) )
                stat.bindString(pos++, newBook.brief);
            if( newBook.chapterCount!=-1 )
                stat.bindLong(pos++, newBook.chapterCount);
            if ( newBook.updateChapterCount!=-1 )
                stat.bindLong(pos++, newBook.updateChapterCount);
            if( !TextUtils.isEmpty(newBook.coverUrl) )
                stat.bindString(pos++, newBook.coverUrl);
            if ( newBook.chapterListRefreshTime!=-1)
                stat.bindLong (pos++, newBook.chapterListRefreshTime);
            if( !TextUtils.isEmpty(newBook.chapterListUpdateTime))
                stat.bindString(pos++,newBook.chapterListUpdateTime);
            if( !TextUtils.isEmpty(newBook.lastChapter))
                stat.bindString(pos++,newBook.lastChapter);
            // Name and author always fill the last two placeholders, for the WHERE clause.
            stat.bindString(pos++, newBook.name);
            stat.bindString(pos++, newBook.author);           
            stat.executeUpdateDelete();
            stat.clearBindings();
            stat.close();
        }
        catch(Exception e)
        {
            retValue = false;
        }

        return retValue;
    }
    
    // boolean insertReadInfo(BookDetail)
    public boolean insertReadInfo(BookDetail newDetail)
    {
        // id is always in the column list; the other columns are added only when they hold a
        // value. Example: with name, author and source set and the rest null or -1, the SQL is
        // "INSERT INTO read_info(id, book_name, author, source) VALUES(?, ?, ?, ?);". Exceptions
        // are not caught here and reach the caller.
        String keyword = "id";
        String value   = "?" ;

        if (newDetail.name != null)
        {
            keyword  = keyword + ", book_name";
            value    = value + ", ?";
        }
        if (newDetail.author != null)
        {
            keyword = keyword + ", author";
            value   = value + ", ?";
        }
        if (newDetail.lastReadTime != -1)
        {
            keyword  = keyword + ", last_read_time";
            value    = value + ", ?";
        }
        if (newDetail.lastReadChapterIndex != -1)
        {
            keyword  = keyword + ", last_read_chapter_index";
            value    = value + ", ?";
        }
        if (newDetail.lastReadChapterName != null)
        {
            keyword  = keyword + ", last_read_chapter_name";
            value    = value + ", ?";
        }
        if (newDetail.lastReadChapterPercent != -1)
        {
            keyword  = keyword + ", last_read_chapter_percent";
            value    = value + ", ?";
        }
        if (newDetail.source != null)
        {
            keyword  = keyword + ", source";
            value    = value + ", ?";
        }       

        // keyword and value are built in step, so the column count always equals the count of
        // placeholders.
        String insertSql = String.format("INSERT INTO read_info(%s) VALUES(%s);", keyword, value);
        
        SQLiteStatement stat = database.compileStatement(insertSql);
        
        int pos = 1;
        stat.bindString (pos++, newDetail.bookId);
        stat.bindString (pos++, newDetail.name);
        if (newDetail.author != null)
            stat.bindString (pos++, newDetail.author);
        if (newDetail.lastReadTime != -1)
            stat.bindLong  (pos++, newDetail.lastReadTime);
        if (newDetail.lastReadChapterIndex != -1)
            stat.bindLong  (pos++, newDetail.lastReadChapterIndex);
        if (newDetail.lastReadChapterName != null)
            stat.bindString (pos++, newDetail.lastReadChapterName);
        if (newDetail.lastReadChapterPercent != -1)
            stat.bindLong  (pos++, newDetail.lastReadChapterPercent);
        if (newDetail.source != null)
            stat.bindString (pos++, newDetail.source);

        long rowId = stat.executeInsert();
        stat.close();

        // executeInsert returns -1 when no row was inserted, and that becomes false.
        return ((rowId != -1) ? true : false);
    }

    // BookDetail queryReadInfo(String book_name, String author)
    public BookDetail queryReadInfo(String book_name, String author)
    {
        // author must not be null. An empty author matches on book_name alone and takes the
        // first row. book_name and author in the result are the arguments, not column values.
        // Returns null when no row matches.
        Cursor cursor = null;
        BookDetail retValue = null;
        
        try
        {
            if (!author.isEmpty())
            {
                String bind[] = {book_name, author};
                
                cursor = database.rawQuery("SELECT id,last_read_time, last_read_chapter_index, last_read_chapter_name, " +
                        "last_read_chapter_percent, source FROM read_info WHERE book_name = ? AND author = ?;", bind);
            }
            else
            {
                String bind[] = {book_name};
                
                cursor = database.rawQuery("SELECT id,last_read_time, last_read_chapter_index, last_read_chapter_name, " +
                        "last_read_chapter_percent, source FROM read_info WHERE book_name = ?;", bind);
            }
    
            // if cursor doesn't have result
            if (!cursor.moveToNext())
                return retValue;

            retValue = new BookDetail();
            
            retValue.bookId                 = cursor.getString(0);
            retValue.name                   = book_name;
            retValue.author                 = author;
            retValue.lastReadTime           = cursor.getLong(1);
            retValue.lastReadChapterIndex   = cursor.getInt(2);
            retValue.lastReadChapterName    = cursor.getString(3);
            retValue.lastReadChapterPercent = cursor.getInt(4);
            retValue.source                 = cursor.getString(5);

        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return retValue;
    }

    // boolean updateReadInfo(BookDetail newDetail)
    public boolean updateReadInfo(BookDetail newDetail)
    {
        // Null name or author returns false before any SQL runs. When no field has a value, no
        // statement runs and the method returns true. Unlike insertReadInfo, an empty chapter name
        // or source is skipped here, not written.
        boolean retValue = true;

        if (newDetail.name == null || newDetail.author == null)
            return false;

        try
        {
            String setValue = "";
            // An empty bookId leaves the row's id unchanged.
            if (!TextUtils.isEmpty(newDetail.bookId))
                setValue = setValue + " id = ?";

            if (newDetail.lastReadTime != -1)
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " last_read_time = ?";
            }
            if (newDetail.lastReadChapterIndex != -1)
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " last_read_chapter_index = ?";
            }
            if (!TextUtils.isEmpty(newDetail.lastReadChapterName))
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " last_read_chapter_name = ?";
            }
            if (newDetail.lastReadChapterPercent != -1)
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " last_read_chapter_percent = ?";
            }
            if (!TextUtils.isEmpty(newDetail.source))
            {
                if (!setValue.isEmpty())
                    setValue = setValue + ",";
                setValue = setValue + " source = ?";
            }
            if (!setValue.isEmpty())
            {
                String updateSql = "UPDATE read_info SET" + setValue + " WHERE book_name = ? AND author = ?;";
                SQLiteStatement stat = database.compileStatement(updateSql);
                
                int bindPos = 1;
                if (!TextUtils.isEmpty(newDetail.bookId) )
                    stat.bindString(bindPos++, newDetail.bookId);
                if (newDetail.lastReadTime!=-1)
                    stat.bindLong  (bindPos++, newDetail.lastReadTime);
                if (newDetail.lastReadChapterIndex!= -1)
                    stat.bindLong  (bindPos++, newDetail.lastReadChapterIndex);
                if (!TextUtils.isEmpty(newDetail.lastReadChapterName))
                    stat.bindString(bindPos++, newDetail.lastReadChapterName);
                if (newDetail.lastReadChapterPercent!=-1)
                    stat.bindLong  (bindPos++, newDetail.lastReadChapterPercent);
                if (!TextUtils.isEmpty(newDetail.source))
                    stat.bindString(bindPos++, newDetail.source);
                stat.bindString(bindPos++, newDetail.name);
                stat.bindString(bindPos++, newDetail.author);
                
                stat.executeUpdateDelete();
                stat.clearBindings();
                stat.close();
            }
        }
        catch(Exception e)
        {
            retValue = false;
        }

        return retValue;
    }

    /**
     * Reads one book row. An empty author matches on the name alone and takes the first row. Any
     * failure, a null author included, returns null. name and author in the result are the
     * arguments; andReadInfo also attaches read info through queryReadInfo.
     */
    public BookInfo queryBook(String book_name, String author, boolean andReadInfo)
    {
        Cursor cursor = null;
        BookInfo retValue = null;

        try
        {
            if (!author.isEmpty())
            {
                String bind[] = {book_name, author};
                cursor = database.rawQuery("SELECT id,brief, chapter_count, update_chapter_count, coverURL," +
                		"chapterlist_refresh_time, chapterlist_update_time, end_chapter_name FROM book " +
                		"WHERE book_name = ? AND author = ?;", bind);
            }
            else
            {
                String bind[] = {book_name};
                cursor = database.rawQuery("SELECT id,brief, chapter_count, update_chapter_count, coverURL," +
                		" chapterlist_refresh_time, chapterlist_update_time, end_chapter_name FROM book " +
                		"WHERE book_name = ?;", bind);
            }
    
            if (cursor.moveToNext())
            {
                retValue = new BookInfo ();

                retValue.bookId                 = cursor.getString(0);
                retValue.name                   = book_name;
                retValue.author                 = author;
                retValue.brief                  = cursor.getString(1);
                retValue.chapterCount           = cursor.getInt(2);
                retValue.updateChapterCount     = cursor.getInt(3);
                retValue.coverUrl               = cursor.getString(4);
                retValue.chapterListRefreshTime = cursor.getLong(5);
                retValue.chapterListUpdateTime  = cursor.getString(6);
                retValue.lastChapter            = cursor.getString(7);
            }
        }
        catch (Exception e)
        {
            retValue = null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        
        // if andReadInfo is true && cursor has reusult
        if (andReadInfo && retValue != null)
            retValue.detail = queryReadInfo(book_name, author);

        return retValue;
    }

    /**
     * book_name and author are the book's keys. startIndex -1 downloads
     * from chapter 0; any other value downloads from startIndex. endIndex -1 means up to the last
     * chapter, a positive value is clamped to the last chapter, and any other value downloads
     * nothing. Returns false when a task for this key is already running.
     */
    public boolean cacheBook(String book_name, String author, final int startIndex, final int endIndex)
    {
        // "OSS" is the source used when the book has no read_info row or its row has an empty
        // source.
        String bookSource = "OSS";
        BookDetail detail = AppMain.getInstance().queryReadInfo(book_name, author);
        final String key = taskKey(book_name, author);
        if( detail!=null && !TextUtils.isEmpty(detail.source) )
            bookSource = detail.source;
        // Without a read_info row the book's API id comes from its book row, which shares it.
        BookInfo book = detail==null ? queryBook(book_name, author, false) : null;
        // The id comes from the read_info row, else from the book row, else it is an empty string.
        final String bookId = detail!=null ? detail.bookId : (book!=null ? book.bookId : "");
        
        final DownloadTask curTask = new DownloadTask();
        
        curTask.book_name = book_name;
        curTask.author     = author;
        
        // 1. Register download task
        try
        {
            // The check and the put happen under one write lock, so two concurrent calls for the
            // same book cannot both register a task.
            lock.writeLock().lock();
            
            if( downloadTasks.containsKey(key) )
                return false;
            
            downloadTasks.put(key, curTask);
        }
        finally
        {
            lock.writeLock().unlock();
        }
        
        // 2. Notify UI the start of chapter download 
        try
        {
            // Listeners hear of the new task under the read lock, after registration has released
            // the write lock.
            lock.readLock().lock();
            
            for(TaskListener listener : listeners )
                listener.onTaskAdded(curTask);
        }
        finally
        {
            lock.readLock().unlock();
        }
               
        // 3. Download book directory, and then download chapters if range specified
        final String bookSourceFinal = bookSource;
        // Every path through this callback ends with the task removed or handed to
        // downloadChapters. The only exception is the range with startIndex -1 whose endIndex is 0
        // or below -1, which removes it here.
        NetworkUtil.BookSyncCallback callback = new NetworkUtil.BookSyncCallback()
        {
            @Override
            public void onRequest(long requestIndex)
            {
                // Request ids are recorded so removeTask can cancel them. The task is looked up
                // again by key, so an id that arrives after the task was removed is dropped.
                if( requestIndex!=-1 )
                {
                    try
                    {
                        lock.readLock().lock();
                        DownloadTask curTask = downloadTasks.get(key);
                        if( curTask!=null )
                            curTask.requestIds.add(requestIndex);
                    }
                    finally
                    {
                        lock.readLock().unlock();
                    }
                }
            }

            @Override
            public void onChapterList(final FetchItem item, ArrayList<Pair<String, String>> chapterList, final boolean fromCache)
            {
                // Save the book source into read info
                AppMain mainInst = AppMain.getInstance();
                {
                    // The book's source is saved on first fetch. A missing read_info row is
                    // created with the book's id and the source taken from the item's tag; a row
                    // with an empty source gets the source filled in.
                    BookDetail detail = mainInst.queryReadInfo(book_name, author);
                    if( detail==null )
                    {                       
                        detail = new BookDetail();
                        detail.name      = book_name;
                        detail.author         = author;
                        detail.bookId     = bookId;
                        detail.source         = NetworkUtil.sourceOf(item.tag);
                
                        mainInst.insertReadInfo(detail);
                    }
                    else if( TextUtils.isEmpty(detail.source) )
                    {
                        detail.source = NetworkUtil.sourceOf(item.tag);
                        
                        mainInst.updateReadInfo(detail);
                    }
                }
                
                // Start downloading each chapter
                try
                {
                    ArrayList<String> chapterNames = new ArrayList<String>();
                    ArrayList<String> chapterLinks = new ArrayList<String>();
                    
                    for(Pair<String,String> pair : chapterList)
                    {
                        chapterNames.add(pair.first);
                        chapterLinks.add(pair.second);
                    }
                
                    // For startIndex -1: endIndex -1 downloads every chapter, and endIndex above 0
                    // downloads up to min(endIndex, last). Example with 120 chapters: endIndex 50
                    // gives 0..50, and 500 gives 0..119. Other endIndex values download nothing,
                    // and the task is removed.
                    boolean anyenabled = false;
                    if (startIndex == -1)
                    {
                        if( endIndex>= startIndex )
                        {
                            if( endIndex==-1 )
                            {
                                downloadChapters(book_name, author, bookSourceFinal, chapterNames, chapterLinks, 0, chapterNames.size()-1);
                                anyenabled = true;
                            }
                            else if( endIndex>0 )
                            {
                                downloadChapters(book_name, author, bookSourceFinal, chapterNames, chapterLinks, 0, Math.min(endIndex, chapterNames.size()-1));
                                anyenabled = true;
                            }
                        }
                        
                        if( !anyenabled )
                        {
                            try
                            {
                                lock.writeLock().lock();
                                
                                for(int i=listeners.size()-1; i>=0; i--)
                                    listeners.get(i).onTaskRemoved(curTask);
                                
                                if( downloadTasks.containsKey(key)==true )
                                    downloadTasks.remove(key);
                            }
                            finally
                            {
                                lock.writeLock().unlock();
                            }
                        }
                        
                        // Check whether the chapter list changed against the database
                        BookInfo dbBookInfo = queryBook(book_name, author, false);
                        // An empty list gives an empty last title for the comparison.
                        String chapterFinal = chapterNames.isEmpty() ? "" : chapterNames.get( chapterNames.size()-1 );
                        
                        if( dbBookInfo!=null )
                        {
                            // The book row's chapter_count and end_chapter_name hold the chapter
                            // total and the last title from the previous fetch. A difference in
                            // either one marks the book as updated and pending.
                            if( dbBookInfo.chapterCount!=chapterNames.size() ||
                                dbBookInfo.lastChapter.compareTo(chapterFinal)!=0 )
                            {
                                onBookUpdated(book_name, author);
                                markPending(book_name, author);
                            }
                        }
                            
                        // The book row is refreshed only when the list came from the network. The
                        // "cacheBookComplete" broadcast is sent either way, but only on this
                        // startIndex -1 path.
                        postToUiThread(new CompletionListener()
                        {
                            @Override
                            public void onComplete()
                            {
                                // When fromCache is false the book row is refreshed on the UI thread:
                                // chapter_count gets the new total, the refresh time gets now, and
                                // end_chapter_name gets the last title. update_chapter_count is
                                // passed as -1, so it stays unchanged.
                                if( !fromCache )
                                {
                                    BookInfo curBook = new BookInfo();

                                    curBook.name = book_name;
                                    curBook.author = author;
                                    curBook.chapterCount = chapterNames.size();                   
                                    curBook.updateChapterCount = -1;
                                    curBook.chapterListRefreshTime = System.currentTimeMillis();
                                    curBook.lastChapter = chapterNames.isEmpty() ? "" : chapterNames.get( chapterNames.size()-1 );

                                    updateBook(curBook);                        
                                }
                                // Notify that the book caching finished
                                Intent intent = new Intent("cacheBookComplete");
                                sendBroadcast(intent);
                            }
                        });

                    }
                    else
                    {
                        // With an explicit start, an endIndex below startIndex gives a negative
                        // array size in downloadChapters. That exception reaches the catch below,
                        // which removes the task.
                        if( endIndex==-1 )
                        {
                            downloadChapters(book_name, author, bookSourceFinal, chapterNames, chapterLinks, startIndex, chapterNames.size()-1);
                        }
                        else if( endIndex>0 )
                        {
                            downloadChapters(book_name, author, bookSourceFinal, chapterNames, chapterLinks, startIndex, Math.min(endIndex, chapterNames.size()-1));
                        }
                        else
                        {
                            // Nothing is downloaded here either, so the task is dropped the way
                            // onFail drops it.
                            onFail();
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any failure while handling the list, including a failure inside
                    // downloadChapters, drops the task and tells every listener.
                    try
                    {                        
                        lock.writeLock().lock();
                        
                        for(int i=listeners.size()-1; i>=0; i--)
                            listeners.get(i).onTaskRemoved(curTask);
                        
                        if( downloadTasks.containsKey(key)==true )
                            downloadTasks.remove(key);
                    }
                    finally
                    {
                        lock.writeLock().unlock();
                    }
                }
            }

            // Listeners hear of the removal even when the task is already gone from the map.
            @Override
            public void onFail()
            {
                try
                {
                    lock.writeLock().lock();
                    
                    for(int i=listeners.size()-1; i>=0; i--)
                        listeners.get(i).onTaskRemoved(curTask);
                    
                    if( downloadTasks.containsKey(key)==true )
                        downloadTasks.remove(key);
                }
                finally
                {
                    lock.writeLock().unlock();
                }
            }         
        };
        // The list is fetched at low priority. The method returns true once the fetch is
        // submitted, and the callbacks above report the result later.
        NetworkUtil.fetchChapterList(bookId, book_name, author, callback, false, true, NetworkPolicy.Priority.LOW);
        
        return true;
    }
    
    /**
     * Hook called from cacheBook's chapter-list callback when the stored count or last title
     * differs from the fetched list.
     */
    public  void onBookUpdated(String book_name, String author)
    {
    }
    
    /**
     * True from cacheBook's registration until a failure path, removeTask or the final completion
     * removes the task.
     */
    public boolean isCaching(String book_name, String author)
    {
        boolean result;
        String key = taskKey(book_name, author);
        
        try
        {
            lock.readLock().lock();
            result = downloadTasks.containsKey(key);
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return result;
    }
    
    /**
     * Returns the task object itself, so its counters keep changing after this returns. The result
     * is null when no task is running for the key.
     */
    public DownloadTask getTask(String book_name, String author)
    {
        String key = taskKey(book_name, author);
        try
        {           
            lock.readLock().lock();
            return downloadTasks.get(key);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Listeners are compared by identity, so adding the same object twice leaves one entry. This
     * takes the write lock; see TaskListener for the callbacks that run under the read lock.
     */
    public void addListener(TaskListener listener)
    {
        try
        {
            lock.writeLock().lock();
            for(TaskListener l : listeners)
                if(l==listener)
                    return;
            listeners.add(listener);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Only the first entry that is the same object is removed.
     */
    public void removeListener(TaskListener listener)
    {
        try
        {
            lock.writeLock().lock();
            for(int i=0; i<listeners.size(); i++)
            {
                if( listeners.get(i)==listener )
                {
                    listeners.remove(i);
                    break;
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Lets a new listener catch up. Each running task is sent as onTaskUpdated, in key order,
     * under the read lock.
     */
    public void replayTasksTo(TaskListener listener)
    {
        try
        {
            lock.readLock().lock();
            for(Map.Entry<String,DownloadTask> ent : downloadTasks.entrySet())
            {
                DownloadTask curTask = ent.getValue();
                listener.onTaskUpdated(curTask);
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }
    
    /**
     * A pair is added only once. Both strings are compared with compareTo, so a null name or
     * author in the list or the arguments throws.
     */
    public void markPending(String book_name, String author)
    {
        synchronized(pendingBooks)
        {
            for(Pair<String,String> pair : pendingBooks)
                if( pair.first.compareTo(book_name)==0 &&
                    pair.second.compareTo(author)==0 )
                    return;
            pendingBooks.add(new Pair(book_name, author));
        }
    }
    
    /**
     * Example: "Foo" and "Bar" give "Foo@#:Bar". A null author becomes "Foo@#:null".
     */
    private String taskKey(String book_name, String author)
    {
        return book_name+"@#:"+author;
    }
    
    /**
     * Submits chapters start through end, inclusive, as one batch fetch for the book's running
     * task. It returns at once if the task is gone. Each chapter gets a tag, a duplicate-title
     * flag and a ChapterState for timing. ChapterCallback counts results, queues failures for up
     * to three retry rounds and removes the task when the last round completes.
     */
    private void downloadChapters(final String book_name, final String author, String bookSource,
            final ArrayList<String> chapterNames, final  ArrayList<String> chapterLinks, int start, int end)
    {
        final String key = taskKey(book_name, author);
        final DownloadTask curTask;
        
        try
        {
            lock.readLock().lock();
            curTask = downloadTasks.get(key);
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        if( curTask==null )
            return;
        {
            // sortMe is a sorted copy used only to flag titles that occur more than once. The order
            // of chapterNames itself is not touched.
            final ArrayList<String> sortMe = new ArrayList<String>(chapterNames.size());
            // The binary search in containsAdjacent needs this list sorted with the same
            // comparator it is given.
            sortMe.addAll(chapterNames);
            final Comparator comparator = new Comparator()
            {
                @Override
                public int compare(Object lhs, Object rhs)
                {
                    return compareStrings((String)lhs, (String)rhs);
                }
    
                public int compareStrings(String lhs, String rhs)
                {
                    return StringCollator.compare(lhs,rhs);
                }
            };
            Collections.sort(sortMe, comparator);
            
            // The batch has end - start + 1 items. Example: start 0 and end 119 give 120.
            FetchItem[] fetchItem = new FetchItem[end - start + 1];
            
            String[] tags = new String[end-start+1];
            boolean[] flags = new boolean[end-start+1];
            
            
            final ArrayList<ChapterState> chapterStates = new ArrayList<ChapterState>(fetchItem.length);
            
            for(int i=start; i<=end; i++)
            {
                int pos = i-start;
                // Each URL is the fixed chapter endpoint prefix followed by the encoded chapter
                // link.
                fetchItem[pos] = new FetchItem("chapter2.zhuishushenqi.com/chapter/"+ChapterUrls.encode(chapterLinks.get(i)));

                // The tag joins the book name, author and chapter title through
                // AppCommon.joinWithOptional.
                tags[pos] = AppCommon.joinWithOptional(book_name, author, chapterNames.get(i));
                // True when the same title occurs more than once in the directory.
                flags[pos] = containsAdjacent(sortMe, chapterNames.get(i), comparator);
                
                // Each state keeps the FetchItem object; lookups compare only its url.
                ChapterState cs= new ChapterState();
                cs.link = fetchItem[pos];
                
                chapterStates.add(cs);
            }
            
            // processedCount is reset for the new range, but successCount is not reset here.
            curTask.processedCount.set(0);
            curTask.totalCount = fetchItem.length;
              
            final Comparator stateComparator = new Comparator()
            {
                @Override
                public int compare(Object lhs, Object rhs)
                {
                    return compareStates((ChapterState)lhs, (ChapterState)rhs);
                }
    
                public int compareStates(ChapterState lhs, ChapterState rhs)
                {
                    return StringCollator.compare(lhs.link.url, rhs.link.url);
                }
            };
            // States are sorted by URL so the callbacks can find one by binary search. When two
            // chapters share a URL, the search finds one of them.
            Collections.sort(chapterStates, stateComparator);
            
            // Submit to download engine and start listenning when fetched
            class ChapterCallback extends CachedHttpDispatcher.Callback
            { 
                /**
                 * tags[i] belongs to items[i] of the batch this callback serves.
                 */
                String[] tags;
                /**
                 * The retry round: 0 for the first batch, then 1, 2 and 3 for the retry batches.
                 */
                AtomicInteger retryCount = new AtomicInteger(0);
                /**
                 * URL and tag pairs that failed in this round and are fetched again when the round
                 * completes.
                 */
                ArrayList<Pair<String,String>> retryUrls = new ArrayList<Pair<String,String>>();
                
                /**
                 * One reusable search key per callback, filled with the current item before each
                 * binary search.
                 */
                private ChapterState searchKey = new ChapterState();
                
                /**
                 * Records when a chapter's fetch started; a disk hit's load time is measured from
                 * here.
                 */
                @Override
                public void onStart(FetchItem[] items, int index)
                {
                    searchKey.link     = items[index];
                
                    int pos = Collections.binarySearch(chapterStates,searchKey,stateComparator);
                    if( pos>=0 )
                        chapterStates.get(pos).startedAt = System.currentTimeMillis();
                }
                
                /**
                 * Records when the network fetch finished; a network result's delivery time is
                 * measured from here.
                 */
                @Override
                public void onFinish(FetchItem[] items, int index)
                {
                    searchKey.link     = items[index];
                    
                    int pos = Collections.binarySearch(chapterStates,searchKey,stateComparator);
                    if( pos>=0 )
                        chapterStates.get(pos).finishedAt = System.currentTimeMillis();
                }
                
                /**
                 * Returns false only when a successful disk result has an empty or unreadable
                 * body; such a result is neither counted nor retried. A network failure is queued
                 * for retry while the round is below 3, the network is up and the code is not
                 * FAIL_LOGIC_ERROR. Every other result counts as processed, and listeners are
                 * told.
                 */
                @Override
                public boolean onData(FetchItem[] items, int index, ResultCode code, byte[] data, boolean fromDisk)
                {
                    if( code==ResultCode.SUCCESS )
                    {
                        Stat.getInstance().addKey(String.format("chapter_content ip %s", PrefsStore.getInstance().getString("Helper.getNetIp()","127.0.0.1")));
                        searchKey.link     = items[index];
                        
                        int pos = Collections.binarySearch(chapterStates,searchKey,stateComparator);
                        if( pos>=0 )
                        {
                            long curTime = System.currentTimeMillis();
                            // A disk result's time runs from its start, and a network result's
                            // from its finish. Negative spans are clamped to 0.
                            if( fromDisk )
                            {
                                if( chapterStates.get(pos).startedAt!=0 )
                                    Stat.getInstance().addRanger("Engine.GetChapterFromLocal", Math.max(0L, curTime-chapterStates.get(pos).startedAt));
                            }
                            else
                            {
                                 if( chapterStates.get(pos).finishedAt!=0 )
                                     Stat.getInstance().addRanger("Engine.GetChapterFromServer", Math.max(0L, curTime-chapterStates.get(pos).finishedAt));
                            }
                        }
                    }
                    else
                    {
                        Stat.getInstance().addKey("Engine.GetChapterFailed");
                    }                
                    
                    // Chapter content read from disk must have a non-empty body
                    boolean emptyContentRetrive = false;
                    if( fromDisk==true && code==ResultCode.SUCCESS )
                    {
                        // Only tagged items whose URL isNetworkUtil's exempt list does not cover
                        // are checked, so retry batches whose tags are all set are checked as
                        // well.
                        if( tags[index]!=null && NetworkUtil.isExemptUrl(items[index].url)==false )
                        {
                            try
                            {
                                String json     = new String(data, "utf-8");
                                // The body is expected at chapter.body in UTF-8 JSON. A missing
                                // key or bad JSON throws, which also marks the content empty.
                                String chapter = new JSONObject(json).getJSONObject("chapter").getString("body");
                                if( TextUtils.isEmpty(chapter) )
                                    emptyContentRetrive = true; 
                            }
                            catch(Exception e)
                            {
                                emptyContentRetrive = true;
                            }
                        }
                    }
                    
                    if( emptyContentRetrive==true )
                    {
                        return false;
                    }
                    else if( fromDisk==false && 
                             retryCount.get()<3 &&
                             AppCommon.isNetworkConnected()==true &&
                             code!=ResultCode.SUCCESS && code!=ResultCode.FAIL_LOGIC_ERROR )
                    {
                        // A queued failure is not counted as processed, so the listeners' progress
                        // advances only when the retry settles it.
                        retryUrls.add(new Pair(items[index].url, tags[index]));                      
                    }
                    else
                    {
                        curTask.processedCount.incrementAndGet();
                        
                        try
                        {
                            lock.readLock().lock();
                            
                            for(Iterator<TaskListener> it = listeners.iterator(); it.hasNext();)
                            {
                                TaskListener listener = it.next();
                                listener.onTaskUpdated(curTask);
                            }
                        }
                        finally
                        {
                            lock.readLock().unlock();
                        }
                    }
                    
                    // successCount grows on every SUCCESS, from any round.
                    if( code==ResultCode.SUCCESS )
                        curTask.successCount.incrementAndGet();
                                       
                    return  true;
                }
                
                @Override
                public void onComplete(FetchItem[] items)
                {
                    // Example: the first round leaves 5 failures, so a batch of 5 goes out as
                    // round 1, and so on up to round 3. In round 3 onData queues nothing, so its
                    // onComplete takes the final branch.
                    int failCount = retryUrls.size();
                    int maxRetryCount = 3;
                   
                    if( retryCount.get()<maxRetryCount && failCount>0 )
                    {
                        try
                        {
                            // The thread that runs onComplete waits 1 s before resubmitting.
                            PriorityThread.sleep(1000);
                        }
                        catch(Exception e)
                        {
     
                        }
                        
                        // Each retry batch gets a new callback with its own retry list and the
                        // next round number. Duplicate flags are not passed for retries.
                        ChapterCallback callback = new ChapterCallback();
                        callback.tags = new String[failCount];
                        FetchItem[] fetchItem = new FetchItem[failCount];
                        callback.retryCount = new AtomicInteger(retryCount.incrementAndGet());
                        for(int i=0; i<failCount; i++)
                        {
                            Pair<String,String> pair = retryUrls.get(i);
                            fetchItem[i] = new FetchItem(pair.first);
                            callback.tags[i] = pair.second;
                        }
                        long requestIndex = getInstance().getCacheManager().fetch(fetchItem, callback.tags, null, callback, false,true, true, -1, NetworkPolicy.Priority.LOW);
                        // The retry's request id goes on the task so removeTask can cancel it as
                        // well.
                        if( requestIndex!=-1 )
                        {
                            try
                            {
                                lock.readLock().lock();
                                DownloadTask curTask = downloadTasks.get(key);
                                if( curTask!=null )
                                    curTask.requestIds.add(requestIndex);
                            }
                            finally
                            {
                                lock.readLock().unlock();
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            lock.writeLock().lock();
                           
                            // This is the final round: the task is removed, listeners are told,
                            // and the book's cached percentage is shown while the write lock is
                            // still held.
                            for(int i=listeners.size()-1; i>=0; i--)
                                listeners.get(i).onTaskRemoved(curTask);
                            
                            if( downloadTasks.containsKey(key)==true )
                                downloadTasks.remove(key);
                            
                            // Find the book in the book list and report the cached percentage
                            final Iterator<BookInfo> iterator = queryBooks(false, null).iterator();
                            BookInfo infoBook = null;
                            while(iterator.hasNext())
                            {
                                infoBook = iterator.next();
                                if((infoBook.name.compareTo(book_name)==0)
                                        && ((author==null&& infoBook.author==null)||((author!=null) &&(infoBook.author.compareTo(author)==0))))
                                
                                {
                                    // Example: 90 successes out of 120 give 0.75, shown as 75
                                    // through the resource format. A totalCount of 0 shows 0.
                                    float percent = curTask.totalCount==0? 0 : curTask.successCount.get() / (float)curTask.totalCount;
                                    // A non-empty author is added in parentheses, as "Name(Author)
                                    // ", and otherwise only "Name " is used.
                                    String bookNameInfo = ((author!=null && !author.isEmpty()) ? book_name + "(" + author + ")" : book_name) + " ";
                                    AppCommon.showToast(bookNameInfo + String.format(getResources().getString(R.string.toast_book_end_cache), percent*100));
                                    break;
                                }
                            }
                            
                        }
                        finally
                        {
                            lock.writeLock().unlock();
                        }
                    }
                }
            }
            
            // The first batch carries the duplicate-title flags. Its request id is recorded for
            // cancellation, unless fetch returned -1.
            ChapterCallback callback = new ChapterCallback();
            callback.tags = tags;
            long reqIdx = getInstance().getCacheManager().fetch(fetchItem, callback.tags,flags, callback, true, true, true, -1, NetworkPolicy.Priority.LOW);
            if( reqIdx!=-1 )
            {
                try
                {
                    lock.readLock().lock();
                    DownloadTask task = downloadTasks.get(key);
                    if( task!=null )
                        task.requestIds.add(reqIdx);
                }
                finally
                {
                    lock.readLock().unlock();
                }
            }
        }       
    }
    /**
     * The binary search finds one copy of the title; in a sorted list any other copy sits next to
     * it. Example: in ["Ch1","Ch2","Ch2","Ch3"], "Ch2" gives true and "Ch1" gives false. A title
     * that is not found gives false.
     */
    private boolean containsAdjacent(ArrayList<String> list, String content, Comparator comparator)
    {
        boolean containAdjacent = false;
        int pos = Collections.binarySearch(list, content, comparator);
        if (pos >= 0)
        {
            if (pos + 1 < list.size() && list.get(pos + 1).compareTo(content) == 0)
                containAdjacent = true;
            else if (pos - 1 >= 0 && list.get(pos - 1).compareTo(content) == 0)
                containAdjacent = true;
        }

        return containAdjacent;
    }
    
    /**
     * Null until onCreate loads or creates the id.
     */
    public UUID getDeviceUuid()
    {
        return deviceId;
    }

    /**
     * Device.Join is recorded once per id, and each hardware value is put into a key name.
     * Example: a device with 8 cores adds the key "Device.Join.CPU.Cores.8". deviceId must be set
     * before this is called.
     */
    public void reportDeviceJoin()
    {
        analytics.addOnce("Device.Join",deviceId.toString());

        analytics.addKey("Device.Join.CPU.Name."    +DeviceInfo.getCpuNames()[0]);
        analytics.addKey("Device.Join.CPU.Cores."   +DeviceInfo.getCpuCores())      ;
        analytics.addKey("Device.Join.CPU.CoreFreq."+DeviceInfo.getCpuFrequency());
        analytics.addKey("Device.Join.MaxStorageSizeGB."+DeviceInfo.toGigabytes(DeviceInfo.getStorageSizes()[0]));
        analytics.addKey("Device.Join.Manufactor."  +DeviceInfo.getManufacturer());
        analytics.addKey("Device.Join.DeviceName."  +DeviceInfo.getDeviceName());
        analytics.addKey("Device.Join.OSVersion."   +DeviceInfo.getOsVersion());
        analytics.addKey("Device.Join.Resolution."  +DeviceInfo.getScreenWidth()+"x"+DeviceInfo.getScreenHeight());
        analytics.addKey("App.Join.Version."        +String.valueOf(AppCommon.versionCode));
    }
    
    public boolean  needsDataUpdate()
    {
        return dataUpdateNeeded.get();
    }
    
    public void     setNeedsDataUpdate(boolean needed)
    {
        dataUpdateNeeded.set(needed);
    }
    
    public void  addHook(Listener hook)
    {
    }
    
    /**
     * LogicThread reads this on each pass to tick the reader and to pick an activity for update
     * checks.
     */
    public void setCurrentActivity(BaseAct activity) 
    {
        currentActivity=activity;
    }
    
    public BaseAct getCurrentActivity() 
    {
        return currentActivity;
    }
    
    /**
     * Adds the elapsed time since the last sync to that sync's wall time, so a later change of the
     * device clock does not shift the result. Example: sync wall 50,000 at elapsed 2,000; at
     * elapsed 7,500 it returns 55,500.
     */
    public long getServerTime()
    {
        return syncWallTime + (SystemClock.elapsedRealtime()-syncElapsedTime);
    }
    
    /**
     * Pairs the client database with a lock for callers that share it. Nothing in AppMain takes
     * this lock. The database is opened in onCreate and closed in onTerminate.
     */
    public static class DbHolder
    {    
        public SQLiteDatabase database;
        public Lock   lock =  new ReentrantLock();
    }
    
}
