/*
 * Starts BookServer, points external storage and the setting prefs at this machine, and registers
 * a CommonService binder before AppMain.onCreate runs; onTerminate deletes the data folder tree.
 */
package com.lorsalix.myreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lorsalix.myreader.Service.CommonService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import standin.BookServer;
import standin.TimeServer;

/**
 * AppMain as Android creates it: the host binds CommonService before AppMain.onCreate runs, so the
 * app's ServiceConn gets the real binder. The server stand-ins run on this machine: the JVM proxy
 * sends the app's hosts to them, the pref timeserver points TimeSync at the time stand-in and
 * Feedback.GateUrl the feedback screen at the gate stand-in.
 * Each test starts on a fresh install: Robolectric resets the prefs, and the data folder (fixed
 * once per JVM in AppCommon.dataDir) is removed when the app ends.
 */
public class HostedAppMain extends AppMain
{
    @Override
    public void onCreate()
    {
        try
        {
            // A failed start becomes an IllegalStateException, so the test fails when the app is
            // created rather than at its first request.
            BookServer.start();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        // AppCommon.dataDir keeps the first test's external folder; the FileProvider must see it.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppCommon.sdcardRoot).toPath());
        // commit writes the prefs synchronously, so they are in place before super.onCreate reads
        // them.
        getSharedPreferences("setting", MODE_PRIVATE).edit().putString("timeserver", "127.0.0.1:" + TimeServer.port())
                .putString("Feedback.GateUrl", "http://127.0.0.1:" + BookServer.port()).commit();
        // The binder is registered for the CommonService component, so when AppMain binds that
        // component it receives this service's binder.
        CommonService svc = Robolectric.setupService(CommonService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, CommonService.class), svc.onBind(null));
        // Called last, so that everything set up above is ready when AppMain starts.
        super.onCreate();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        deleteTree(new File(AppCommon.dataDir));
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries;
     * listFiles returns null for a plain file, which ends the recursion, and the result of delete
     * is ignored.
     */
    private static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
