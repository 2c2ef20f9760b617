/*
 * Constructing a CrashReporter installs DumpHandler as the process-wide default handler. On a
 * crash, writeDump formats a text report into the dump folder, and the exception is then passed to
 * the earlier handler, so the platform's normal crash handling still happens. uploadCrashDumps is
 * the later, separate half: it sends each file in that folder and deletes it only after a send
 * that raised no exception. The two halves share only the folder path.
 */
package com.lorsalix.myreader.stat;

import android.os.Build;
import android.util.Log;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception to a dump file under <data folder>/crash/ and then hands it to
 * the handler that was there before. The dumps are sent to the vendor host on the next start.
 */
public class CrashReporter
{
    /**
     * Fixed when the class is loaded, from AppCommon.dataDir as it is at that moment.
     */
    private static final String dumpDir = AppCommon.dataDir + "crash/";

    private static class DumpHandler implements Thread.UncaughtExceptionHandler
    {
        private Thread.UncaughtExceptionHandler previous;

        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            writeDump(thread, ex);
            // previous is null when no default handler existed; the dump is then the only
            // handling.
            if( previous!=null )
                previous.uncaughtException(thread, ex);
        }
    }

    public CrashReporter()
    {
        DumpHandler handler = new DumpHandler();
        // Read before the new handler is installed; otherwise the handler would chain to itself.
        handler.previous = Thread.getDefaultUncaughtExceptionHandler();
        // A reporter made again in the same process replaces the earlier one instead of chaining
        // it, so one crash gives one dump.
        if( handler.previous instanceof DumpHandler )
            handler.previous = ((DumpHandler)handler.previous).previous;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * A text dump: time, app version, device, thread, the last clicks and the stack trace.
     */
    private static void writeDump(Thread thread, Throwable ex)
    {
        // Throwable is caught so a failure while writing the dump cannot replace the original
        // crash; the handler still forwards the exception afterwards.
        try
        {
            AppMain app = AppMain.getInstance();
            // Uses the app's server time when the app object exists, otherwise the device clock.
            Date   now  = new Date(app!=null ? app.getServerTime() : System.currentTimeMillis());

            StringWriter text = new StringWriter();
            PrintWriter  out  = new PrintWriter(text);
            out.println("time: "    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            out.println("version: " + (app!=null ? AppCommon.getAppVersionName(app) : ""));
            out.println("device: "  + (app!=null ? app.getDeviceUuid() : null));
            out.println("model: "   + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            out.println("thread: "  + thread.getName());
            Stat stat = Stat.getInstance();
            // Reads the package-visible ClickTracker that Stat holds.
            if( stat!=null && stat.listener!=null )
                out.print("clicks:\n" + stat.listener.recentClicks());
            // A blank line separates the header lines from the stack trace.
            out.println();
            ex.printStackTrace(out);
            out.flush();

            AppCommon.createDirectoryFor(dumpDir);
            // The milliseconds are appended unpadded (7 ms gives "_7"), so two crashes within the
            // same second usually get different names.
            String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now)
                    + "_" + now.getTime()%1000 + ".txt";
            FileOutputStream fout = new FileOutputStream(dumpDir + name);
            fout.write(text.toString().getBytes("UTF-8"));
            fout.close();
        }
        catch(Throwable t)
        {
            Log.e("MyReader.Exception", "CrashReporter.writeDump failed");
        }
    }

    /**
     * PUTs each dump to http://public.vendor.example/product/reader/crash/upload?file=<name> and
     * deletes it once the host has taken it. OssClient.uploadStreamToUrl is used, not
     * uploadFileToUrl, because the latter drops upload errors and a dump the host never got
     * would be deleted.
     */
    public static void uploadCrashDumps()
    {
        File[] dumps = new File(dumpDir).listFiles();
        // Null when the folder does not exist yet or cannot be listed.
        if( dumps==null )
            return;

        for(File dump : dumps)
        {
            try
            {
                FileInputStream fin = new FileInputStream(dump);
                try
                {
                    OssClient.uploadStreamToUrl("", "", "", "",
                            "http://public.vendor.example/product/reader/crash/upload?file=" + dump.getName(), false,
                            fin, null);
                }
                finally
                {
                    fin.close();
                }
                // Reached only when the upload returned without an exception.
                dump.delete();
            }
            catch(Exception e)
            {
                // A dump that was not sent stays in the folder and is tried again on the next
                // call.
                Log.e("MyReader.Exception", "CrashReporter.uploadCrashDumps: " + dump.getName() + " not sent");
            }
        }
    }
}
