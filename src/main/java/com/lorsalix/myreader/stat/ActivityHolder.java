/*
 * Both public methods start a named background thread. That thread reads the version file through
 * readVersionInfo and compares its versionCode with the installed one. checkUpdate only records a
 * preference flag. startUpdate downloads the package into the data folder and then posts to the
 * main thread, where install hands the file to the system installer through an ACTION_VIEW intent.
 * The provider is asked for an activity only at that last step, so a screen closed during the
 * download falls back to the application context; toasts appear only when the user asked.
 */
package com.lorsalix.myreader.stat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader2.R;

import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The app's self update. The vendor's version file
 *   GET http://public.vendor.example/product/reader/version.json
 *   -> {"versionCode":<int>,"versionName":"<text>","url":"<package url>"}
 * offers a newer version when its versionCode is above the installed one. The network work runs
 * on its own thread; what the user sees is posted to the main thread.
 */
public class ActivityHolder
{
    public interface ActivityProvider
    {
        /**
         * May return null; startUpdate then installs through the application context.
         */
        Activity getActivity();
    }

    /**
     * Fetched again on every check and every update; no copy is kept between calls.
     */
    private static final String versionUrl = "http://public.vendor.example/product/reader/version.json";

    /**
     * Holds only what an update needs; versionName in the file is not read.
     */
    private static class VersionInfo
    {
        int    versionCode;
        String url;
    }

    /**
     * Sets UI.SelfUpdate.ExistNewVersion when a newer version is offered; the screens show their
     * badge from it when they are shown, so the provider's screen is not touched. When userRequest
     * is set, an up-to-date app or an unreadable version file is reported.
     */
    public void checkUpdate(final ActivityProvider provider, final boolean userRequest)
    {
        new PriorityThread("CheckUpdateThread")
        {
            @Override
            public void run()
            {
                VersionInfo info = readVersionInfo();
                // Null covers both a failed fetch and a malformed or incomplete JSON document.
                if( info==null )
                {
                    if( userRequest )
                        AppCommon.showToastRes(R.string.toast_update_failed);
                }
                else if( info.versionCode>installedVersionCode() )
                    PrefsStore.getInstance().setBoolean("UI.SelfUpdate.ExistNewVersion", true);
                else if( userRequest )
                    AppCommon.showToastRes(R.string.toast_update_latest);
            }
        }.start();
    }

    /**
     * Downloads the offered package (AppCommon.updateFileFromUrl checks it against "<url>.md5")
     * to <data folder>/update/reader_<versionCode>.apk and hands it to the installer on the
     * provider's activity. When userRequest is set, an up-to-date app or a failure is reported.
     */
    public void startUpdate(final ActivityProvider provider, final boolean userRequest)
    {
        new PriorityThread("UpdateThread")
        {
            @Override
            public void run()
            {
                VersionInfo info = readVersionInfo();
                File        file = null;
                if( info!=null )
                {
                    // An equal versionCode counts as up to date, so only a strictly higher one is
                    // downloaded.
                    if( info.versionCode<=installedVersionCode() )
                    {
                        if( userRequest )
                            AppCommon.showToastRes(R.string.toast_update_latest);
                        return;
                    }

                    // The file is swapped in only after its md5 matched, so a package of this
                    // version that exists after the call is a whole one, downloaded now or before.
                    file = new File(AppCommon.dataDir + "update/reader_" + info.versionCode + ".apk");
                    AppCommon.createDirectoryFor(file.getAbsolutePath());
                    // Its result is not used; success is judged just below by whether the file now
                    // exists.
                    AppCommon.updateFileFromUrl(file.getAbsolutePath(), info.url, null);
                }
                // file is null when the version file was unreadable, and missing when the download
                // or its md5 check failed.
                if( file==null || !file.exists() )
                {
                    if( userRequest )
                        AppCommon.showToastRes(R.string.toast_update_failed);
                    return;
                }

                // A final copy so the anonymous listener can capture it.
                final File apk = file;
                AppMain.getInstance().postToUiThread(new AppCommon.CompletionListener()
                {
                    @Override
                    public void onComplete()
                    {
                        // Asked on the main thread when installation starts, not when the download
                        // began.
                        Activity activity = provider.getActivity();
                        install(activity!=null ? activity : AppMain.getInstance(), apk);
                    }
                });
            }
        }.start();
    }

    private static void install(Context context, File apk)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may be the application, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.N )
        {
            // From Android 7 a file:// uri may not leave the app; the package goes through the
            // app's FileProvider.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk),
                    "application/vnd.android.package-archive");
            // Lets the installer read the content uri that the FileProvider hands out.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");

        try
        {
            // Throws when no activity handles the package type, which is reported below instead of
            // crashing the UI thread.
            context.startActivity(intent);
        }
        catch(Exception e)
        {
            Log.e("MyReader.Exception", "ActivityHolder.install: no installer");
            AppCommon.showToastRes(R.string.toast_update_failed);
        }
    }

    /**
     * The parsed version file, or null when it cannot be fetched or read.
     */
    private static VersionInfo readVersionInfo()
    {
        try
        {
            ByteBuffer  bb   = OssClient.downloadUrlToByteBuffer("", "", "", "", versionUrl, false, null);
            // Decodes only the bytes up to limit, so any unused space in the backing array is
            // ignored.
            JSONObject  json = new JSONObject(new String(bb.array(), 0, bb.limit(), "UTF-8"));
            VersionInfo info = new VersionInfo();
            // getInt and getString throw when a field is missing, which ends in the catch and
            // returns null.
            info.versionCode = json.getInt("versionCode");
            info.url         = json.getString("url");
            return info;
        }
        catch(Exception e)
        {
            Log.e("MyReader.Exception", "ActivityHolder: version file not read");
            return null;
        }
    }

    private static int installedVersionCode()
    {
        try
        {
            Context context = AppMain.getInstance();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch(Exception e)
        {
            // With 0 on failure, any offered versionCode above 0 compares as newer.
            return 0;
        }
    }
}
