/*
 * All state is in static fields: the instance method init writes them, release resets them, and
 * static getters read them, so the values are process-wide and a getter called before init returns
 * the defaults. Inside init, readCpuInfo must run before readCpuFrequency, which loops over
 * cpuCores. init also needs AppMain.getInstance() to exist for the display metrics.
 */
package com.lorsalix.myreader.stat;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.lorsalix.myreader.AppMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device facts the app reports with its counters. init reads them once (CPU from /proc and
 * /sys, storage from StatFs, screen from the display metrics); the static getters return what it
 * read, and release puts the defaults back.
 */
public class DeviceInfo
{
    /**
     * Never an empty array: one "" before init and at least one name after it.
     */
    private static String[] cpuNames     = new String[]{ "" };
    private static int      cpuCores     = 0;
    private static int      cpuFrequency = 0;      // MHz, the fastest core
    /**
     * One element before init and two after it.
     */
    private static long[]   storageSizes = new long[]{ 0 };
    private static int      screenWidth  = 0;
    private static int      screenHeight = 0;

    public void init()
    {
        readCpuInfo();
        // Depends on cpuCores, which readCpuInfo has just set.
        cpuFrequency = readCpuFrequency();

        // The data partition and the external storage, largest first.
        long[] sizes = new long[]{ totalBytes(Environment.getDataDirectory()), totalBytes(Environment.getExternalStorageDirectory()) };
        // Sorting ascending and then reversing puts the largest first: data 32 GB and external 64
        // GB give {64 GB, 32 GB}, and a storage that could not be read is 0 and goes last.
        Arrays.sort(sizes);
        storageSizes = new long[]{ sizes[1], sizes[0] };

        // Pixel sizes as the display metrics report them at the time init runs.
        DisplayMetrics dm = AppMain.getInstance().getResources().getDisplayMetrics();
        screenWidth  = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public void release()
    {
        cpuNames     = new String[]{ "" };
        cpuCores     = 0;
        cpuFrequency = 0;
        storageSizes = new long[]{ 0 };
        screenWidth  = 0;
        screenHeight = 0;
    }

    /**
     * Counts the "processor" entries of /proc/cpuinfo and collects the chip names: the "Hardware"
     * line first, then the distinct "model name" / "Processor" lines. Build.HARDWARE stands in when
     * the file names none.
     */
    private static void readCpuInfo()
    {
        ArrayList<String> names = new ArrayList<String>();
        int cores = 0;
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try
            {
                String line;
                while( (line = reader.readLine())!=null )
                {
                    // Lines without a colon, such as the blank lines between processor blocks, are
                    // skipped.
                    int colon = line.indexOf(':');
                    if( colon<0 )
                        continue;
                    // Trimming is needed because cpuinfo pads keys with tabs, as in "processor\t:
                    // 0".
                    String key   = line.substring(0, colon).trim();
                    String value = line.substring(colon+1).trim();
                    // One "processor" entry per core, so 8 entries give 8 cores; a "Hardware"
                    // value goes to the front wherever it appears in the file.
                    if( key.equals("processor") )
                        cores += 1;
                    else if( key.equals("Hardware") && !value.isEmpty() )
                        names.add(0, value);
                    else if( (key.equals("model name") || key.equals("Processor")) && !value.isEmpty() && !names.contains(value) )
                        names.add(value);
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch(Exception e)
        {
        }

        // Reached with no names when the file was unreadable or listed no chip names.
        if( names.isEmpty() )
            names.add(Build.HARDWARE);
        cpuNames = names.toArray(new String[names.size()]);
        // Falls back to the JVM's processor count when no "processor" lines were counted.
        cpuCores = cores>0 ? cores : Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest cpuinfo_max_freq (kHz) of all cores, in MHz; 0 when none can be read.
     */
    private static int readCpuFrequency()
    {
        int maxKHz = 0;
        // Cores are numbered 0 to cpuCores-1; a core whose file cannot be read is skipped by the
        // catch and does not affect the result.
        for(int i=0; i<cpuCores; i++)
        {
            try
            {
                BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu"+i+"/cpufreq/cpuinfo_max_freq"));
                try
                {
                    // For example, 1804800 kHz beats a core at 1401600 kHz and becomes 1804 MHz
                    // below.
                    maxKHz = Math.max(maxKHz, Integer.parseInt(reader.readLine().trim()));
                }
                finally
                {
                    reader.close();
                }
            }
            catch(Exception e)
            {
            }
        }
        // Integer division drops the remainder rather than rounding.
        return maxKHz/1000;
    }

    private static long totalBytes(File dir)
    {
        try
        {
            StatFs stat = new StatFs(dir.getPath());
            // Before API 18 only the int getters exist; casting the block size to long first keeps
            // the product from overflowing int.
            return (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2)
                    ? ((long)stat.getBlockSize() * stat.getBlockCount())
                    : (stat.getBlockSizeLong() * stat.getBlockCountLong());
        }
        catch(Exception e)
        {
            // 0 when the path is missing or not mounted, so that storage sorts last in init.
            return 0;
        }
    }

    public static String[] getCpuNames()
    {
        return cpuNames;
    }

    public static int getCpuCores()
    {
        return cpuCores;
    }

    public static int getCpuFrequency()
    {
        return cpuFrequency;
    }

    /**
     * Total bytes of each storage, the largest first.
     */
    public static long[] getStorageSizes()
    {
        // Returns the internal array itself, so a caller that writes into it changes it for
        // everyone.
        return storageSizes;
    }

    /**
     * Bytes to whole gigabytes (2^30), rounded to the nearest.
     */
    public static long toGigabytes(long bytes)
    {
        // Example: 32,000,000,000 bytes is 29.8 GiB, which rounds to 30.
        return Math.round(bytes / 1073741824.0);
    }

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getDeviceName()
    {
        return Build.MODEL;
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }
}
