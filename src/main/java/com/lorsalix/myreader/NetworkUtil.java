/*
 * Gathers network and navigation helpers: a connectivity check that honours the Wi-Fi only
 * setting, the local IPv4 address, a clock string, and the chapter directory fetch. The fetch
 * builds a FetchItem, parses the mixToc JSON in the cache manager's callback and reports to a
 * BookSyncCallback. The URL helpers share ChapterUrls.normalize with the cache keys, so a URL is
 * judged the same with or without its scheme. The activity helpers start the reader with the
 * extras ActBookRead reads, or return to the shelf.
 */
package com.lorsalix.myreader;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Pair;

import com.lorsalix.myreader.Act.ActBookRead;
import com.lorsalix.myreader.Act.ActBookShelf;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.FetchItem;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.cache.NetworkPolicy.ResultCode;
import com.lorsalix.myreader2.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class NetworkUtil
{
    /**
     * Host of the chapter directory; it is also the FetchItem tag that sourceOf reads.
     */
    private static final String DIRECTORY_HOST   = "api.zhuishushenqi.com";
    /**
     * A cached directory is reused for one hour (ms).
     */
    private static final long   DIRECTORY_EXPIRE = DateUtils.HOUR_IN_MILLIS;

    /**
     * Empty defaults, so callers override only what they need. They are called on the thread
     * that delivers the data: a fetch worker, or the caller's own thread for a cached directory.
     */
    public static class BookSyncCallback
    {
        /**
         * The dispatcher request id, -1 when the directory came from the cache.
         */
        public void onRequest(long requestId) {}
        /**
         * chapters holds (title, link) pairs in directory order.
         */
        public void onChapterList(FetchItem item, ArrayList<Pair<String, String>> chapters, boolean fromCache) {}
        /**
         * Called when no parsable directory arrived, whether the request failed or every answer
         * was rejected.
         */
        public void onFail() {}
        /**
         * Called once per fetchChapterList, after onChapterList or onFail.
         */
        public void onFinish() {}
    }

    /**
     * True when a network is connected and the Wi-Fi only setting allows it. Otherwise shows
     * toast_network_bad when showToast is set, and returns false.
     */
    public static boolean checkNetwork(boolean showToast)
    {
        // With Wi-Fi only on and only mobile data connected this is false; with the setting off,
        // any connection is enough.
        boolean allowed = AppCommon.isNetworkConnected()
                && (!NetworkPolicy.isWifiOnly() || AppCommon.isWifiConnected());

        if( !allowed && showToast )
            AppCommon.showToastRes(R.string.toast_network_bad);

        return allowed;
    }

    /**
     * The first IPv4 address of an active interface other than loopback, or "127.0.0.1" when
     * there is none.
     */
    public static String getNetIp()
    {
        try
        {
            // Any exception while listing interfaces ends the search with the fallback below.
            for( NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()) )
            {
                if( !nif.isUp() || nif.isLoopback() )
                    continue;

                for( InetAddress address : Collections.list(nif.getInetAddresses()) )
                {
                    // IPv6 addresses are skipped, and the first interface with an IPv4 address
                    // wins, in the order the system lists them.
                    if( address instanceof Inet4Address )
                        return address.getHostAddress();
                }
            }
        }
        catch( Exception e )
        {
        }

        return "127.0.0.1";
    }

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTimeString()
    {
        // Locale.US keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Fetches the chapter directory of bookId through the cache manager. The request id goes to
     * cb.onRequest; then cb.onChapterList gets the parsed directory, or cb.onFail is called;
     * then cb.onFinish. bookName and author are not part of the request.
     */
    public static void fetchChapterList(String bookId, String bookName, String author,
                                        final BookSyncCallback cb, boolean readCache, boolean writeCache,
                                        NetworkPolicy.Priority priority)
    {
        final FetchItem item = new FetchItem(DIRECTORY_HOST + "/mix-atoc/" + bookId + "?view=chapters");
        // The host doubles as the tag, which sourceOf later turns into the read_info source.
        item.tag = DIRECTORY_HOST;

        long requestId = AppMain.getInstance().getCacheManager().fetch(item, new CachedHttpDispatcher.Callback()
        {
            private boolean delivered;

            @Override
            public boolean onData(FetchItem[] items, int index, ResultCode result, byte[] body, boolean fromCache)
            {
                // A failed result is not parsed; with delivered still false, onComplete reports
                // onFail.
                if( result != ResultCode.SUCCESS )
                    return true;

                ArrayList<Pair<String, String>> chapters = new ArrayList<>();
                try
                {
                    JSONArray list = new JSONObject(new String(body, "UTF-8"))
                            .getJSONObject("mixToc").getJSONArray("chapters");
                    // Every entry needs both title and link; one without either throws, and the
                    // whole directory is rejected.
                    for( int i = 0; i < list.length(); ++i )
                    {
                        JSONObject chapter = list.getJSONObject(i);
                        chapters.add(new Pair<>(chapter.getString("title"), chapter.getString("link")));
                    }
                }
                catch( Exception e )
                {
                    // A cached directory that does not parse is dropped and fetched again; a bad
                    // answer from the server ends in onFail.
                    return false;
                }

                // delivered is set before the list is handed over, so onComplete never adds an
                // onFail after a delivered directory.
                delivered = true;
                cb.onChapterList(item, chapters, fromCache);
                return true;
            }

            @Override
            public void onComplete(FetchItem[] items)
            {
                if( !delivered )
                    cb.onFail();
                cb.onFinish();
            }
        }, readCache, writeCache, true, DIRECTORY_EXPIRE, priority);

        // onRequest runs only after fetch returns. When a cached directory is delivered on this
        // thread, onChapterList and onFinish have therefore already run, and the id is -1.
        cb.onRequest(requestId);
    }

    /**
     * The value stored in read_info.source for a directory FetchItem tag: "Z887" for the book
     * API (the name ActBookSearchResult passes for it), otherwise "OSS", AppMain's default.
     */
    public static String sourceOf(String tag)
    {
        // Only the suffix is compared, so "api.zhuishushenqi.com" gives "Z887" and any other host
        // gives "OSS". A null tag throws.
        return tag.endsWith(".zhuishushenqi.com") ? "Z887" : "OSS";
    }

    /**
     * True for a URL that is not chapter content, i.e. not under chapter2.zhuishushenqi.com/chapter/.
     */
    public static boolean isExemptUrl(String url)
    {
        return !ChapterUrls.normalize(url).startsWith("chapter2.zhuishushenqi.com/chapter/");
    }

    /**
     * Opens the reader on the book at the chapter stored in its read_info (0 without one).
     */
    public static void openBook(Activity activity, String name, String author)
    {
        AppMain              app    = AppMain.getInstance();
        AppCommon.BookInfo   book   = app.queryBook(name, author, false);
        AppCommon.BookDetail detail = app.queryReadInfo(name, author);

        Intent intent = new Intent(activity, ActBookRead.class);
        intent.putExtra("BookName", name);
        intent.putExtra("BookAuthor", author);
        // ActBookRead's loadChapterList compares this index with lastReadChapterIndex, so the book
        // reopens at its stored percent as well as its chapter.
        intent.putExtra("ChapterIndex", detail == null ? 0 : detail.lastReadChapterIndex);
        intent.putExtra("ChapterCount", book == null ? 0 : book.chapterCount);
        activity.startActivity(intent);
    }

    /**
     * Returns to the bookshelf, which sits under every other screen: the screens above it close,
     * and it reloads its books when it resumes.
     */
    public static void openBookshelf(Activity activity)
    {
        Intent intent = new Intent(activity, ActBookShelf.class);
        // CLEAR_TOP closes the screens above an existing shelf, and SINGLE_TOP hands it the intent
        // instead of creating a second shelf.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Rebuilds the activity, so a newly chosen theme applies at once.
     */
    public static void restartActivity(Activity activity)
    {
        // recreate saves instance state, so a reader rebuilt this way keeps its chapter through
        // onSaveInstanceState.
        activity.recreate();
    }

    /**
     * Finishes the current activity and ends the process.
     */
    public static void exitApp()
    {
        AppMain.getInstance().getCurrentActivity().finish();

        // The process ends right after the finish is requested, taking any other activities in the
        // stack with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
