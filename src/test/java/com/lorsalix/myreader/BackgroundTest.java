/*
 * Runs the app's background jobs under Robolectric on a DeviceApp whose storage is nearly full and
 * whose TimeServer runs an hour ahead. It then checks what those jobs leave behind: the
 * server-time offset, the low-disk and bad-network toasts, the stat upload document and its
 * stat.db row, crash dump files and their upload, the self-update flow through the settings
 * screen, and the daily prompt counters. The work runs on other threads, so tests poll with
 * waitFor. Helpers read BookServer's recorded uploads, files in the crash folder, started intents
 * and PrefsStore values. An @After puts both servers back, because their settings are static and
 * outlive each test.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.myreader.Act.ActAbout;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.Act.ActSetting;
import com.lorsalix.myreader.account.TimeSync;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.cache.NetworkPolicy.NetworkEvent;
import com.lorsalix.myreader.stat.CrashReporter;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.BookServer;
import standin.TimeServer;

/** The jobs without a screen: LogicThread's time sync, notices and update check, StatThread's uploads, crash dumps, prompts. */
@Config(application = BackgroundTest.DeviceApp.class)
public class BackgroundTest extends AppTestBase
{
    /**
     * One hour in milliseconds: the TimeServer offset, and the gap expected between the app's
     * server time and the local clock.
     */
    static final long HOUR = 3600 * 1000L;

    /**
     * AppMain on a device whose external storage (the data folder's) is mounted and nearly full, and
     * whose time server runs an hour ahead. TimeSync's cache from an earlier app in this JVM is dropped.
     */
    public static class DeviceApp extends HostedAppMain
    {
        @Override
        public void onCreate()
        {
            // The data folder lives under sdcardRoot, so that storage must read as mounted before
            // the app starts.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Reports 10 free and available blocks out of 100000 for the storage root, which is
            // what raises the lack-of-disk-space toast in lowStorageAndNetworkDropRaiseNotices.
            ShadowStatFs.registerStats(AppCommon.sdcardRoot, 100000, 10, 10);
            // Set before super.onCreate so that the first sync the app starts already sees the
            // hour's offset.
            TimeServer.setOffsetMillis(HOUR);
            TimeSync.clearCache();
            super.onCreate();
        }
    }

    /**
     * TimeServer and BookServer keep static settings across tests;
     * newVersionShowsDotAndSettingsRowInstallsIt lowers the version code to 100, and the next test
     * needs 1000 again.
     */
    @After
    public void resetServers()
    {
        TimeServer.setOffsetMillis(0);
        BookServer.setVersionCode(1000);
    }

    @Test
    public void timeSyncMovesElapsedTimeToServerTime() throws Exception
    {
        // Polls for up to 5 s; for example, a measured offset of 3601200 ms is 1200 ms from HOUR
        // and passes.
        assertTrue(waitFor(() -> Math.abs(app().getServerTime() - System.currentTimeMillis() - HOUR) < 5000, 5000));
    }

    @Test
    public void lowStorageAndNetworkDropRaiseNotices() throws Exception
    {
        // Nothing in the test prompts this toast; it comes only from the nearly full storage
        // registered in DeviceApp.
        assertTrue(waitFor(() -> ShadowToast.showedToast(app().getString(R.string.toast_lack_disk_space)), 3000));

        // Records a connected event first, so that the check which follows starts from a connected
        // state.
        NetworkPolicy.onNetworkEvent(NetworkEvent.OTHER_CONNECTED);
        // The shadowed ConnectivityManager now reports a disconnected mobile network, and the
        // app's periodic check must notice it on its own.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // The network is checked every 10 s
        assertTrue(waitFor(() -> ShadowToast.showedToast(app().getString(R.string.toast_network_bad)), 12000));
        // lastEvent is a private static field, so reflection with get(null) reads the event the
        // policy last recorded.
        Field lastEvent = NetworkPolicy.class.getDeclaredField("lastEvent");
        lastEvent.setAccessible(true);
        assertEquals(NetworkEvent.DISCONNECT, lastEvent.get(null));
    }

    @Test
    public void firstLaunchUploadsCountersAfterThreeRounds() throws Exception
    {
        // Uploads from earlier tests stay in BookServer's list; counting them lets upload() search
        // only the ones made after this point.
        int before = BookServer.uploads().size();
        assertTrue(waitFor(() -> upload(before, "/product/reader/stat/upload") != null, 8000));

        // The upload body is UTF-8 JSON with device, time and a counters array.
        JSONObject doc = new JSONObject(new String(upload(before, "/product/reader/stat/upload").body, StandardCharsets.UTF_8));
        assertEquals(app().getDeviceUuid().toString(), doc.getString("device"));
        // Stamped with the server time, an hour ahead
        assertTrue(Math.abs(doc.getLong("time") - System.currentTimeMillis() - HOUR) < 10000);
        JSONArray counters = doc.getJSONArray("counters");
        // counter() returns [type, count, sum, min, max], so this means one startup counted with
        // type 0.
        assertEquals("[0, 1, 0, 0, 0]", counter(counters, "App.Startup", ""));
        // Rounds 0 to 3 each add a second (in ms) of usage before the upload at round 3
        assertEquals("[0, 4000, 0, 0, 0]", counter(counters, "App.UsageTime", ""));
        // Only the type (2) and count (1) are checked, because the measured startup time varies
        // from run to run.
        assertTrue(counter(counters, "App.Startup.Time", "").startsWith("[2, 1, "));
        // A device id kept from an earlier install (on the storage root) joins instead of being new
        String once = counter(counters, "Device.New", app().getDeviceUuid().toString()) != null ? "Device.New" : "Device.Join";
        assertEquals("[1, 1, 0, 0, 0]", counter(counters, once, app().getDeviceUuid().toString()));

        // Opened read-only after the upload, to confirm that the usage row stays in the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppCommon.dataDir + "stat.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT type, count FROM stat WHERE key='App.UsageTime'", null);
        assertTrue(cursor.moveToFirst());
        // The check is >= rather than equality, because usage rounds can keep adding time after
        // the upload.
        assertTrue(cursor.getLong(1) >= 4000);
        cursor.close();
        db.close();
    }

    @Test
    public void uncaughtExceptionLeavesDumpThatNextStartUploads() throws Exception
    {
        // Waits for the time sync, so that the dump's time line carries the hour's offset.
        assertTrue(waitFor(() -> Math.abs(app().getServerTime() - System.currentTimeMillis() - HOUR) < 5000, 5000));
        // The thread sets no handler of its own, so its exception reaches the app's default
        // handler. That handler runs on this thread before join returns, so the dump exists when
        // it is checked.
        Thread crashing = new Thread(() ->
        {
            throw new IllegalStateException("stand-in crash");
        }, "CrashingThread");
        crashing.start();
        crashing.join();

        // dumpOf matches the dump by its "thread: CrashingThread" line, so dumps left by other
        // threads are ignored.
        File dump = dumpOf("CrashingThread");
        assertNotNull(dump);
        String text = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("device: " + app().getDeviceUuid()));
        assertTrue(text.contains("java.lang.IllegalStateException: stand-in crash"));
        // The time line is the server time, an hour ahead
        long stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text.substring(6, text.indexOf('\n'))).getTime();
        // The stamp is parsed from the first line after its six-character prefix; it must be
        // within 10 s of the local clock plus HOUR.
        assertTrue(Math.abs(stamped - System.currentTimeMillis() - HOUR) < 10000);

        // What the next start's CrashDumpUploadThread runs
        int before = BookServer.uploads().size();
        // Called directly on the test thread, so the upload has finished when the call returns and
        // no waiting is needed.
        CrashReporter.uploadCrashDumps();
        BookServer.Upload sent = upload(before, "/product/reader/crash/upload");
        assertNotNull(sent);
        assertEquals(text, new String(sent.body, StandardCharsets.UTF_8));
        // A dump that was uploaded is deleted, so the next start does not send it again.
        assertFalse(dump.exists());
    }

    @Test
    public void newVersionShowsDotAndSettingsRowInstallsIt() throws Exception
    {
        // Opening the shelf starts the update check. BookServer offers version 1000, which is
        // above the installed 100, so the check sets the flag polled below.
        launch(ActBookShelf.class, null);
        assertTrue(waitFor(() -> PrefsStore.getInstance().getBoolean("UI.SelfUpdate.ExistNewVersion", false), 5000));

        ActSetting setting = launch(ActSetting.class, null);
        View row = settingRow(setting, R.string.menu_update);
        // The dot follows the PrefsStore flag. The click hides it and starts the download.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivExistNotify).getVisibility());
        row.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.ivExistNotify).getVisibility());

        // A one-element array lets the lambda hand back the intent it found.
        Intent[] install = new Intent[1];
        // nextView drains and skips any other started activities until it reaches the ACTION_VIEW
        // installer request.
        assertTrue(waitFor(() -> (install[0] = nextView()) != null, 5000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package is handed over through a content URI, not a file path.
        assertEquals("content", install[0].getData().getScheme());
        // The download is saved as update/reader_<versionCode>.apk. Beside it, the .md5 file holds
        // the raw 16-byte digest, which is compared byte for byte.
        byte[] apk = Files.readAllBytes(Paths.get(AppCommon.dataDir + "update/reader_1000.apk"));
        assertTrue(new String(apk, StandardCharsets.UTF_8).startsWith("stand-in reader package, version 1000"));
        assertTrue(Arrays.equals(MessageDigest.getInstance("MD5").digest(apk),
                Files.readAllBytes(Paths.get(AppCommon.dataDir + "update/reader_1000.apk.md5"))));

        // The installed version (100) is offered: nothing to install
        BookServer.setVersionCode(100);
        // With the offered version equal to the installed one, the same click must only show the
        // up-to-date toast and start no installer.
        row.performClick();
        assertTrue(waitFor(() -> ShadowToast.showedToast(app().getString(R.string.toast_update_latest)), 5000));
        assertNull(nextView());
    }

    @Test
    public void leavingAndReturningAdvancesPromptCountersAndSyncsAccount() throws Exception
    {
        // onCreate counts one start, the first activity started another
        ActivityController<ActAbout> about = Robolectric.buildActivity(ActAbout.class).setup();
        // todayCounts gives "calls;shown": two calls counted today, none shown.
        assertEquals("2;0", todayCounts("Share.ShowRateDlgInfo"));
        assertEquals("2;0", todayCounts("Share.ShowQQGroupDlgInfo"));

        // Pausing and stopping the only activity counts as leaving the app, which stores the
        // active time.
        about.pause().stop();
        assertTrue(app().getSharedPreferences("setting", Context.MODE_PRIVATE).contains("UI.ActiveTimeAmount"));
        // The account sync starts 100 ms after the app is left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Coming back counts a third call; the prompt still does not show.
        about.start();
        assertEquals("3;0", todayCounts("Share.ShowRateDlgInfo"));
        // Gives the account sync thread time to run. A dump under its name would mean it crashed.
        Thread.sleep(200);
        assertNull(dumpOf("AccountSyncThread"));
    }

    /** The first upload to path after the first before ones. */
    private static BookServer.Upload upload(int before, String path)
    {
        // Searches only the uploads after the first before entries and returns the first one, in
        // order, whose path matches, or null.
        List<BookServer.Upload> all = BookServer.uploads();
        for (BookServer.Upload u : all.subList(before, all.size()))
            if (u.path.equals(path))
                return u;
        return null;
    }

    /** "[type, count, sum, min, max]" of one counter, or null. */
    private static String counter(JSONArray counters, String key, String sub) throws Exception
    {
        // A counter matches only when both key and sub match exactly. Arrays.toString on the
        // long[] gives the "[0, 1, 0, 0, 0]" form the tests compare against.
        for (int i = 0; i < counters.length(); i++)
        {
            JSONObject c = counters.getJSONObject(i);
            if (c.getString("key").equals(key) && c.getString("sub").equals(sub))
                return Arrays.toString(new long[]{c.getLong("type"), c.getLong("count"), c.getLong("sum"), c.getLong("min"), c.getLong("max")});
        }
        return null;
    }

    private static File dumpOf(String thread) throws Exception
    {
        // listFiles returns null when the crash folder does not exist yet, which counts as no
        // dumps. The trailing newline in the match keeps one thread name from matching a longer
        // name that starts with it.
        File[] dumps = new File(AppCommon.dataDir + "crash/").listFiles();
        for (File dump : dumps == null ? new File[0] : dumps)
            if (new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("thread: " + thread + "\n"))
                return dump;
        return null;
    }

    /** The next ACTION_VIEW intent the app started, skipping the screens it opened. */
    private static Intent nextView()
    {
        Intent next;
        // Every started intent it passes is consumed, so a second call sees only intents started
        // after the first.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null)
            if (Intent.ACTION_VIEW.equals(next.getAction()))
                return next;
        return null;
    }

    private static View settingRow(ActSetting setting, int titleRes)
    {
        // Rows are found by their label text, and the SettingLayout child is returned because it
        // takes the click and holds the ivExistNotify dot. A missing row fails with the number of
        // rows searched.
        GridView grid = setting.findViewById(R.id.gvItems);
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            View label = grid.getChildAt(i).findViewById(R.id.labelName);
            if (label instanceof TextView && ((TextView) label).getText().toString().equals(setting.getString(titleRes)))
                return grid.getChildAt(i).findViewById(R.id.SettingLayout);
        }
        throw new AssertionError("no row " + setting.getString(titleRes) + " in " + grid.getChildCount() + " rows");
    }

    /** "callsToday;shownToday" of a prompt's daily counter. */
    private static String todayCounts(String pref)
    {
        // Keeps everything after the first ';'. For example "x;2;0" gives "2;0", and a missing
        // pref ("") gives "" because indexOf returns -1.
        String info = PrefsStore.getInstance().getString(pref, "");
        return info.substring(info.indexOf(';') + 1);
    }
}
