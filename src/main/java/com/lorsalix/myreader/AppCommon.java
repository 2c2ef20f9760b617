/*
 * Holds app-wide flags, storage paths and static helpers for the reader: theme lookup, device-id
 * persistence, file digests and URL-based file refresh, path and size formatting, toasts, network
 * checks and hex conversion, plus small data holders and enums. Device ids are written to three
 * places (external storage root, data directory, PrefsStore) and read back in that order, stopping
 * at the first that yields a valid UUID. updateFileFromUrl combines getFileMd5 with OssClient
 * downloads, keeps a sidecar .md5 file beside the target, and reports progress through an
 * UpdateCallback. The file helpers catch exceptions, log them under the "MyReader.Exception" tag
 * and return null or give up instead of throwing.
 */
package com.lorsalix.myreader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.myreader.Service.CommonService;
import com.lorsalix.myreader.stat.OssClient;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * 定义应用的属性
 */
public class AppCommon
{
    // 手机还是平板模式
    public static boolean           padMode         = false;
    /**
     * When true, updateFileFromUrl shows a toast naming the file after each successful
     * replacement.
     */
    public static boolean           logDownloads    = true;

    public  static boolean          debugMode       = false;
    public  static boolean          releaseMode     = true;

    public  static boolean          perfMode        = false;
    public  static boolean          testBuild       = false;
    public  static boolean          enableFlag      = true;

    // 定义通用变量和常量
    private static final String[]   zeroPadding             = { "", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000" };
    /**
     * Resolved once at class initialisation and kept with a trailing slash, so file names can be
     * appended directly.
     */
    public  static final String     sdcardRoot              = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
    /**
     * Static fields initialise in textual order and padMode is still false at this point, so
     * dataDir is fixed to the "MyReader2/" directory; later changes to padMode do not move it,
     * although they do change the device-id file names used below.
     */
    public  static final String     dataDir                 = sdcardRoot + (padMode? "MyReaderHD2/" : "MyReader2/");
    public  static final String     clientDbPath            = dataDir + "ClientBookLib.db";

    public static final int[] bookmarkColors = new int[] { Color.parseColor("#7dbbbf"), // green
            Color.parseColor("#87b0d8"), // blue
            Color.parseColor("#e8a29b"), // red RGB(232,162,155)
            Color.parseColor("#d39ef1"), // purple
            Color.parseColor("#f6bd7b"), // orange RGB(246, 189, 123)
    };

    /**
     * Maps a stored theme number to a style resource; 0 and any unlisted number, for example 3,
     * fall through to AppThemeDefault.
     */
    public static int getThemeResId(int theme) {
        int ret = R.style.AppThemeDefault;
        switch (theme) {
            case 0:
                break;
            case 1:
                ret = R.style.AppThemeNight;
                break;
            case 5:
                ret = R.style.AppTheme4;
                break;
            case 6:
                ret = R.style.AppTheme5;
                break;
            case 8:
                ret = R.style.AppTheme7;
                break;
        }

        return ret;
    }

    /**
     * Returns "" rather than null when the package lookup throws or the package has no version
     * name, so callers can concatenate the result directly.
     */
    public static String getAppVersionName(Context context) {

        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
            if (TextUtils.isEmpty(version)) {
                version = "";
            }
        } catch (Exception e) {
        }
        return version;
    }

    // 通用函数
    public static UUID loadDeviceId()
    {
        // Sources are tried in order external root, data directory, preferences; the first that
        // parses as a UUID wins, and null means none held a usable id.
        UUID    ret         = null;
        String  fileName;

        // The pad and phone builds use different file names, so each mode keeps its own device id
        // on shared storage.
        if( padMode ) {
            fileName = "device_sig_pad";
        } else {
            fileName = "device_sig";
        }

        // 扩展存储
        ret             = loadUuidFromFile( sdcardRoot + fileName );
        if( ret != null )
            return ret;

        // 读取数据目录
        ret             = loadUuidFromFile( dataDir + fileName );
        if( ret != null )
            return ret;

        // 读取程序存储
        String uuidStr  = PrefsStore.getInstance().getString("Device.UUID","");
        // An empty or missing preference means no id was ever saved; returning null here lets the
        // caller create and save a new one.
        if( uuidStr == null || uuidStr.isEmpty() )
            return null;

        // 分析uuid，并返回
        try {
            // A malformed stored string makes UUID.fromString throw; the catch leaves ret null.
            ret = UUID.fromString(uuidStr);
        } catch (Exception e) {
            Log.e("MyReader.Exception", "Cmn::loadDeviceID(): Occur exception");
        }
        return ret;
    }

    /**
     * Writes the same id to all three locations read by loadDeviceId; a failed file write is only
     * logged, so the preference copy can still carry the id.
     */
    public static void saveDeviceId( UUID uuid )
    {
        // 保存设备id到文件
        String fileName;

        if( padMode )
            fileName        = "device_sig_pad";
        else
            fileName        = "device_sig";

        // 扩展存储
        saveUuidToFile( uuid, sdcardRoot + fileName );

        // 保存到数据目录
        saveUuidToFile( uuid, dataDir + fileName );

        // 保存到程序存储
        PrefsStore.getInstance().setString("Device.UUID", uuid.toString());
    }

    /**
     * Returns null when the file is missing, shorter than announced, or does not contain exactly a
     * UUID string, since UUID.fromString rejects extra text.
     */
    public static UUID loadUuidFromFile( String path )
    {
        UUID        ret     = null;
        File        file    = new File( path );
        FileInputStream     fin      = null;

        try{
            // 加载文件内容
            fin             = new FileInputStream( file );
            // available() on a local file gives its full remaining length, so the whole file is
            // read in one call; a short read is treated as a failure.
            int len         = fin.available();
            byte[] bytes    = new byte[len];
            if( fin.read( bytes ) != len )
                return null;

            // 转化为字符串并分析出uuid（没有uuid字串直接获取字串将会失败）
            String str      = new String( bytes, "UTF-8" );
            ret             = UUID.fromString( str );
        }catch( Exception e ) {
            Log.e("MyReader.Exception", "Cmn::loadDeviceIDFromFile(): Occur exception");
        } finally {
            if( fin != null ) {
                try {
                    fin.close();
                } catch (Exception e) {}
            }
        }

        return ret;
    }

    /**
     * Overwrites any existing file with the UUID's text form in UTF-8, matching what
     * loadUuidFromFile parses.
     */
    public static void saveUuidToFile( UUID uuid, String path )
    {
        File            file    = new File( path );
        FileOutputStream    fout     = null;

        try {
            // 打开文件
            fout            = new FileOutputStream( file );

            // 写入UUID字符串
            String str      = uuid.toString();
            fout.write( str.getBytes( "UTF-8" ) );

            fout.close();
        } catch (Exception e) {
            Log.e("MyReader.Exception", "Cmn::saveDeviceIDToFile(): Occur exception");
        } finally {
            if( fout != null ) {
                try {
                    fout.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Streams the file through MD5 in 1 MiB chunks and returns the 16-byte digest, or null if the
     * file cannot be opened or read.
     */
    public static byte[] getFileMd5( String fileName ) {
        byte[]                  ret     = null;
        MessageDigest           md      = null;
        FileInputStream         fin     = null;
        try {
            fin             = new FileInputStream( fileName );
            byte[] buffer   = new byte[1048576];
            md              = MessageDigest.getInstance( "MD5" );

            int len;
            // read returns -1 at end of file; the loop also stops on a 0-byte read.
            while( (len=fin.read( buffer )) > 0 )
                md.update( buffer, 0, len );

            fin.close();
            ret             = md.digest();
        } catch ( Exception e ) {
            Log.e( "MyReader.Exception", "Cmn.getFileMD5 failed!" );
        }
        return ret;
    }

    /**
     * Refreshes a local file from remoteUrl when the digest at remoteUrl + ".md5" differs from the
     * local one. New content goes to a ".temp" file and is only moved into place after its own
     * digest matches the remote one. The method returns true on every path, so callers learn the
     * outcome only through the callback.
     */
    public static boolean updateFileFromUrl( String localFilePath, String remoteUrl, UpdateCallback callback )
    {
        File            localFile   = new File( localFilePath );
        File            tempFile    = new File( localFilePath + ".temp" );

        // Sidecar files: ".md5" holds the raw 16-byte digest of the current local file,
        // ".md5.temp" holds the digest of a download in progress until the rename.
        File            md5File     = new File( localFilePath + ".md5" );
        File            md5TempFile = new File( localFilePath + ".md5.temp" );

        // 读取本地归档md5
        byte[]          localMd5    = null;
        if( md5File.exists() ) {
            try {
                FileInputStream fin = new FileInputStream( md5File );
                byte[]          buf = new byte[16];
                int             len = fin.read( buf );

                // Anything other than exactly 16 bytes is treated as a corrupt cache, and the
                // digest is recomputed from the file below.
                if( len != 16 ) {
                    localMd5        = null;
                } else {
                    localMd5        = buf;
                }

                fin.close();
            } catch( Exception e ) {
                Log.e("MyReader.Exception", "Cmn.updateFileFromUrl read md5 from local md5 file cause exception");
                localMd5        = null;
            }
        }

        // Recomputing and caching the digest means the next call can skip hashing the whole file.
        if( localMd5 == null ) {
            try {
                localMd5        = getFileMd5( localFile.getAbsolutePath() );
                // With no local file there is no digest, and no md5 file is written.
                if( localMd5 != null ) {
                    FileOutputStream fout  = new FileOutputStream( md5File );
                    fout.write( localMd5 );
                    fout.close();
                }
            } catch( Exception e ) {
                Log.e("MyReader.Exception", "Cmn.updateFileFromUrl generate md5 cause exception");
            }
        }

        // success drives the finally block: while it is false, onFailed fires on every exit,
        // including the early return when the file is already current.
        boolean         success     = false;
        try {
            // Fetches the remote digest into memory; only this buffer is compared, so the remote
            // ".md5" is expected to contain the same raw 16 bytes stored locally.
            ByteBuffer remoteMd5  = OssClient.downloadUrlToByteBuffer( "", "", "", "", remoteUrl + ".md5", false, null );

            // 比较md5
            boolean              download   = !localFile.exists();
            if( !download && remoteMd5.compareTo( ByteBuffer.wrap(localMd5) ) != 0 )
                download = true;
            if( !download )
                return true;

            // 要更新了，先设置为false
            success         = false;

            // 下载新文件
            OssClient.downloadUrlToFile( "", "", "", "", remoteUrl, false, tempFile.getAbsolutePath(), null, false );

            // 保存MD5文件
            FileOutputStream fout   = new FileOutputStream( md5TempFile );
            // array() writes the buffer's entire backing array, which holds exactly the digest
            // bytes when the buffer wraps just the downloaded data.
            fout.write( remoteMd5.array() );
            fout.close();

            // 比较md5
            byte[]  tempFileMd5 = AppCommon.getFileMd5( tempFile.getAbsolutePath() );
            // A downloaded file whose digest does not match the announced one is left in ".temp"
            // and the old file is kept; success stays false, so onFailed fires.
            if( remoteMd5.compareTo( ByteBuffer.wrap(tempFileMd5) ) != 0 ) {
                return true;
            }

            // 替换文件
            if( callback != null )
                callback.onBeforeReplace();
            // Deletes before renaming because File.renameTo may not overwrite an existing target;
            // onBeforeReplace runs first so holders of the old file can release it.
            localFile.delete();
            md5File.delete();
            tempFile.renameTo( localFile );
            md5TempFile.renameTo( md5File );
            if( callback != null )
                callback.onReplaced();

            success         = true;

            // The toast only follows a completed replacement, since earlier failures jump to the
            // catch.
            if( logDownloads ) {
                showToast("download " + localFile.getName() + " complete!");
            }
        } catch( Exception e ) {
            Log.e("MyReader.Exception", "Cmn.updateFileFromUrl download and update cause exception");
        } finally {
            if( !success && callback != null )
                callback.onFailed();
        }

        return true;
    }

    // 返回值表示目录字串是否以/结尾
    public static boolean endsWithSlash( String dir )
    {
        // Null and "" both give false, so callers treat them as file paths rather than
        // directories.
        return dir != null && !dir.isEmpty() && dir.charAt( dir.length()-1 ) == '/';
    }

    /**
     * 获取路径字串的目录部分
     * @param path 路径
     * @return 如果路径是一个目录，保证目录以/结尾；如果路径是一个文件，返回路径中的目录部分（会以/结尾）
     */
    public static String getParentDirectory( String path )
    {
        // null maps to null and "" to "", letting callers tell a missing path from one without a
        // directory part.
        if( path == null )
            return null;
        else if( path.isEmpty() )
            return "";

        // Scans backwards for the last '/': "a/b/c.txt" gives "a/b/", "a/b/" gives itself, and
        // "name" with no slash gives "".
        int pos = path.length() - 1;
        while( pos >= 0 ) {
            if( path.charAt( pos ) == '/' ) {
                return path.substring( 0, pos + 1 );
            }
            --pos;
        }
        return "";
    }

    /**
     * 创建文件的父文件夹
     * @param path 文件路径
     * @return 如果需要创建且创建成功，返回true；否则返回false
     */
    public static boolean createDirectoryFor(String path) {
        // A trailing slash means the path itself is the directory; otherwise only its parent is
        // created.
        if( endsWithSlash(path) ) {
            File directory = new File(path);
            if( !directory.exists() ) {
                return directory.mkdirs();
            }
        } else {
            String parentDir = getParentDirectory(path);
            if( parentDir != null && !parentDir.isEmpty() ) {
                File directory = new File(parentDir);
                if( !directory.exists() ) {
                    return directory.mkdirs();
                }
            }
        }
        // false covers both an existing directory and a path with no directory part, so it does
        // not by itself mean failure.
        return false;
    }

    // 生成一定位数的小数点表示字符串
    public static String formatFileSize( long size, boolean appendUnit )
    {
        return formatFileSizeTrimmed( size, appendUnit, true );
    }

    /**
     * Chooses a unit by size, formats with 0 decimals for bytes and KB, 1 for MB and 2 for GB,
     * then optionally strips trailing zeros. Example: 1572864 bytes uses "#.0", gives 1.5 and
     * prints "1.5MB".
     */
    public static String formatFileSizeTrimmed( long size, boolean appendUnit, boolean trim ) {
        int floatPlace         = 0;

        // These bounds use <= while the division below uses <, so exactly 1048576 gets 0 decimals
        // yet is divided into MB, printing "1MB".
        if( size <= 1024 )          floatPlace = 0;         // bottom是字节
        else if( size <= 1048576 )  floatPlace = 0;          // bottom是kb
        else if( size <= 1073741824 ) floatPlace = 1;      // bottom是mb
        else                   floatPlace = 2;              // bottom是gb

        String format;
        if( floatPlace > 0 ) {
            format             = "#.";
            if( floatPlace >= zeroPadding.length ) {
                for( int i = 0; i < floatPlace; ++i )
                    format += "0";
            } else {
                format += zeroPadding[floatPlace];
            }
        } else
            format             = "#";

        DecimalFormat res = new DecimalFormat(format);

        String ret;
        if( size < 1024 ) {
            ret = String.valueOf(res.format(size*1.0));
        } else if( size < 1048576 ) {
            ret = String.valueOf(res.format(size * 1.0 / 1024));
        } else if( size < 1073741824 ) {
            ret = String.valueOf(res.format(size * 1.0 / 1024 / 1024));
        } else {
            ret = String.valueOf(res.format(size * 1.0 / 1024 / 1024 / 1024));
        }

        // "0" is skipped because stripping would empty it. Example: 2147483648 formats as "2.00";
        // the scan marks the zeros and then the '.', leaving "2".
        if( trim && ret.compareTo("0") != 0 ) {
            // 删除无用的0
            int lastNullPt  = -1;
            int i           = ret.length() - 1;
            // The scan walks back over '0's until it meets '.' (cut there) or another digit (keep
            // all); "100" therefore hits '1' and stays "100".
            for( ; i >= 0; --i ) {
                char c = ret.charAt( i );
                if( c == '0' ) {
                    lastNullPt = i;
                } else if( c == '.' ) {
                    lastNullPt = i;
                    break;
                } else {
                    lastNullPt = -1;
                    break;
                }
            }

            if( lastNullPt != -1 ) {
                ret = ret.substring(0, lastNullPt);
            }
        }

        // The unit uses the same < bounds as the division above, so number and unit always agree.
        if( appendUnit ) {
            if( size < 1024 )               ret += "Byte";
            else if( size < 1048576 )       ret += "KB";
            else if( size < 1073741824 )    ret += "MB";
            else                            ret += "GB";
        }

        return ret;
    }

    // 获取合适的单位
    public static String getSizeUnit( long size )
    {
        // Uses the same bounds as formatFileSizeTrimmed but labels bytes "B" instead of "Byte".
        if( size == 0 )             return "B";
        else if( size < 1024 )      return "B";
        else if( size < 1048576 )   return "KB";
        else if( size < 1073741824 )return "MB";
        else                        return "GB";
    }

    /**
     * Mutable book record; strings start empty, numbers start at -1 or 0, and the cover bitmap and
     * detail stay null until set.
     */
    public static class BookInfo
    {
        public String       bookId          = "";
        public String       coverUrl        = "";
        public String       name            = "";
        public String       author          = "";
        public String       brief           = "";
        public Bitmap       cover           = null;
        public String       retentionRatio  = null;
        public BookDetail   detail          = null;

        public long         chapterListRefreshTime = -1;

        public String       chapterListUpdateTime = "";
        public String       lastChapter     = "";
        public int          updateChapterCount = 0;
        public int          chapterCount    = 0;
    }

    /**
     * Reading-position record; the -1 and null defaults are what a new instance carries before any
     * value is stored.
     */
    public static class BookDetail
    {
        public String       source          = null;
        public String       bookId          = "";
        public String       name            = "";
        public String       author          = "";
        public long         lastReadTime    = -1;
        public int          lastReadChapterIndex = -1;
        public String       lastReadChapterName = null;
        public int          lastReadChapterPercent = -1;
    }

    // 屏幕滚动模式
    public enum ScrollMode
    {
        /**
         * The numeric codes, not ordinal(), drive toString, so changing a code changes the name it
         * prints.
         */
        INVALID              (0),
        HORIZONTAL_NO_ANI    (1),
        HORIZONTAL           (2),
        HORIZONTAL_SCROLL    (3),
        VERTICAL             (4),
        COUNT                (5);
        private int code;

        private ScrollMode( int code )
        {
            this.code       = code;
        }

        @Override
        public String toString()
        {
            switch( code ) {
            case 1: return "HORIZONTAL_NO_ANI";
            case 2: return "HORIZONTAL";
            case 3: return "HORIZONTAL_SCROLL";
            case 4: return "VERTICAL";
            case 5: return "COUNT";
            default: return "INVALID";
            }
        }

        /**
         * Exact, case-sensitive match on the names printed by toString; "COUNT", "INVALID", null
         * and unknown text all give INVALID, so only the four real modes round-trip.
         */
        public static ScrollMode parse( String str )
        {
            if( TextUtils.isEmpty(str) ) return INVALID;
            if( str.compareTo("HORIZONTAL_NO_ANI") == 0 )return HORIZONTAL_NO_ANI;
            else if( str.compareTo("HORIZONTAL") == 0 )  return HORIZONTAL;
            else if( str.compareTo("HORIZONTAL_SCROLL") == 0 )return HORIZONTAL_SCROLL;
            else if( str.compareTo("VERTICAL") == 0 )    return VERTICAL;
            else return INVALID;
        }
    }

    /**
     * updateFileFromUrl calls onBeforeReplace and then onReplaced around a successful swap;
     * onFailed runs on every exit that does not complete a replacement.
     */
    public static abstract class UpdateCallback
    {
        public abstract void onBeforeReplace();
        public abstract void onReplaced();
        public abstract void onFailed();
    }

    /**
     * Codes map to names through toString as in ScrollMode.
     */
    public enum TouchArea
    {
        INVALID(0),
        RIGHT_HAND(1),
        LEFT_HAND(2),
        ALL_AREA_NEXT(3),
        COUNT(4);
        private int code;

        private TouchArea(int code)
        {
            this.code       = code;

        }
        @Override
        public String toString()
        {
            String ret;
            switch(code){
            case 1:
                ret="RIGHT_HAND";
                break;
            case 2:
                ret="LEFT_HAND";
                break;
            case 3:
                ret="ALL_AREA_NEXT";
                break;
            case 4:
                ret="COUNT";
                break;
            default:
                ret="INVALID";
                break;
            }
            return ret;
        }

        /**
         * As with ScrollMode, "COUNT" does not parse back and yields INVALID like any unknown
         * string.
         */
        public static TouchArea parse(String string) {
            TouchArea ret;
            if (TextUtils.isEmpty(string)) {
                ret = INVALID;
            } else if (string.compareTo("RIGHT_HAND") == 0) {
                ret = RIGHT_HAND;
            } else if (string.compareTo("LEFT_HAND") == 0) {
                ret = LEFT_HAND;
            } else if (string.compareTo("ALL_AREA_NEXT") == 0) {
                ret = ALL_AREA_NEXT;
            } else {
                ret = INVALID;
            }
            return ret;
        }
    }

    public enum  ReaderTheme
    {
        INVALID(0),
        OVER(1),
        WRITING(2),
        NOJJ(3);

        private int code;
        private ReaderTheme(int code)
        {
            this.code=code;
        }

        /**
         * Codes 1 to 3 map to themes; 0 and every other number give INVALID.
         */
        public static ReaderTheme fromCode(int code){
            ReaderTheme ret;
            switch (code){
                case 1:ret=OVER;break;
                case 2:ret=WRITING;break;
                case 3:ret = NOJJ;break;
                default:ret=INVALID;
            }
            return ret;
        }

    }
    public static abstract class CompletionListener
    {
       public abstract void onComplete();
    }

    /**
     * Only the middle part is null-guarded: ("a", null, "b") gives "ab", while a null prefix or
     * postfix is concatenated as "null".
     */
    public static String joinWithOptional(String prefix,String optional,String postfix){
        return prefix+(optional==null?"":optional)+postfix;
    }

    /**
     * Resolves the activity that handles the HOME intent; a result from the "android" package is
     * reported as "unknown" instead of a launcher name.
     */
    public static  String getLauncherPackageName(Context context){
        Intent it=new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(it,0);
        if(info.activityInfo==null)return null;
        if(info.activityInfo.packageName.equals("android"))return "unknown";
        else return info.activityInfo.packageName;


    }

    /**
     * These wrappers delegate to CommonService and pass its boolean result straight through.
     */
    public static boolean showToast(String text){
        return CommonService.showToast(text);
    }
    public static boolean showToastRes(int resId){
        return CommonService.showToastRes(resId);
    }
    public static boolean showToastRes(int resId,boolean longToast){
        return CommonService.showToastRes(resId,longToast);
    }
    public static boolean showFormattedToast(int keyId,int objectId){
        return CommonService.showFormattedToast( keyId, objectId);
    }


    /**
     * Uses the application instance from AppMain, so it works without a Context argument; it is
     * true only when the active network is connected and of Wi-Fi type.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) AppMain.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        ConnectivityManager connManager = (ConnectivityManager) AppMain.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && ConnectivityManager.TYPE_MOBILE == info.getType();
    }

    /**
     * True for any connected active network, whatever its type.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) AppMain.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int tabIndex = 4;
    public static int versionCode = 5;
    public static int distributeChannel = 0;
    /**
     * Prepends each byte's two-digit uppercase hex, so the output runs in reverse byte order:
     * {0x01, 0xAB} gives "AB01". Masking with 0xFF keeps negative bytes positive, so -1 gives
     * "FF".
     */
    public static String bytesToHex(byte[] bytes){
        if(bytes==null||bytes.length==0)return "";
        StringBuilder stringBuilder=new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String insert=Integer.toHexString(bytes[i]&0xFF);
            if(insert.length()==1){
                insert="0"+insert;
            }
            stringBuilder.insert(0,insert.toUpperCase());
        }

        return stringBuilder.toString();
    }
    /**
     * Undoes the order of bytesToHex: pairs are taken from the end of the string to the front, so
     * "01AB" gives {0xAB, 0x01}.
     */
    public static char[] hexToChars(String hex){
        int len=hex.length();
        int size=len/2+(len%2==0?0:1);
        char[] charData=new char[size];
        for (int i = charData.length-1; i>=0; i--) {
            // With odd length the last chunk is one digit: "ABC" gives 0x0C first, then 0xAB.
            String byteHex=hex.substring(i*2,Math.min(i*2+2,len));
            char c=(char)(Integer.parseInt(byteHex,16)&0xff);
            charData[charData.length-1-i]=c;
        }
        return charData;

    }

}
