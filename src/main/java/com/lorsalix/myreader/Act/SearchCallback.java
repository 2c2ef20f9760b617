/*
 * Handles the reply to one fuzzy-search request made by ActBookSearchResult. onData parses the
 * JSON books array into SearchItems and posts a task that fills the list or shows the empty or
 * failure message. startTime and endTime are set in onStart and onFinish and feed the timing
 * stats, so those calls must come before onData to be counted. On a failure that may be retried,
 * onData only sets shouldRetry, and onComplete then waits a second and posts a fetch with a fresh
 * callback, which needs onData to run first.
 */
package com.lorsalix.myreader.Act;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.myreader.AppCommon;
import com.lorsalix.myreader.AppMain;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.Callback;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.FetchItem;
import com.lorsalix.myreader.cache.NetworkPolicy.Priority;
import com.lorsalix.myreader.cache.NetworkPolicy.ResultCode;
import com.lorsalix.myreader.codec.UrlEncoder;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.PriorityThread;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader2.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchCallback extends Callback
{
    /**
     * Set in ActBookSearchResult.search before its thread starts and copied into every retry
     * callback, so the RTime stat measures from the first attempt.
     */
    final long                          startMillis;
    final ActBookSearchResult           activity;
    /**
     * Stays zero until onStart or onFinish runs, and the matching timing stat is skipped while it
     * is still zero.
     */
    private long                        startTime = 0;
    private long                        endTime = 0;
    boolean                             shouldRetry;
    /**
     * Zero for the first request. A retry is allowed only while it is below 2, so one search makes
     * at most three requests, with counts 0, 1 and 2.
     */
    int                                 retryCount;
    /**
     * Set by the creator before fetch. onComplete copies its url into the retry's new FetchItem.
     */
    FetchItem                           request;

    SearchCallback( ActBookSearchResult activity, long startMillis )
    {
        this.activity     = activity;
        this.startMillis  = startMillis;
    }

    @Override
    public void onStart( FetchItem[] reqs, int index )
    {
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onFinish( FetchItem[] reqs, int index )
    {
        endTime = System.currentTimeMillis();
    }

    @Override
    public boolean onData( FetchItem[] reqs, int index, ResultCode resultCode, byte[] data, boolean fromCache )
    {
        final ArrayList<ActBookSearchResult.SearchItem> result = new ArrayList<>();

        if( resultCode == ResultCode.SUCCESS )
        {
            long endRecordMillis = System.currentTimeMillis();

            Stat.getInstance().addKey(String.format("fuzzy-search ip %s RTime %s", PrefsStore.getInstance().getString("Helper.getNetIp()", "127.0.0.1"), endRecordMillis-startMillis));

            // A cache hit is timed from onStart and a network reply from onFinish. Math.max keeps
            // a backward clock step from giving a negative value.
            if( fromCache )
            {
                if( startTime != 0 )
                    Stat.getInstance().addRanger("Engine.SearchBook", Math.max(0,System.currentTimeMillis()-startTime));
            }
            else
            {
                if( endTime != 0 )
                    Stat.getInstance().addRanger("Engine.SearchBook", Math.max(0,System.currentTimeMillis()-endTime));

            }

            try
            {
                // Bad JSON or any missing field turns the whole reply into FAIL_EXCEPTION. Items
                // parsed so far are not shown, and this path never retries.
                String strResult = new String(data, "utf-8");
                JSONObject objResult = new JSONObject(strResult);
                JSONArray arrBooks = objResult.getJSONArray("books");
                int bookCount = arrBooks.length();
                for( int i=0; i<bookCount; i++ )
                {
                    JSONObject objBook = arrBooks.getJSONObject(i);
                    ActBookSearchResult.SearchItem item = new ActBookSearchResult.SearchItem();
                    item.book = new AppCommon.BookInfo();
                    item.book.name           = objBook.getString("title");
                    item.book.author         = objBook.getString("author");
                    item.book.brief          = objBook.getString("shortIntro");
                    item.book.retentionRatio = objBook.getString("retentionRatio");
                    item.bookId             = objBook.getString("_id");

                    // 对 "http:" 之后的部分做 URL 编码
                    item.coverUrl = objBook.getString("cover");
                    // Example: for "/agent/http:x/y.jpg", httpIndex is 7, so the first 12
                    // characters "/agent/http:" are kept and "x/y.jpg" goes through
                    // UrlEncoder.encode. Covers without http: are left as they are.
                    int  httpIndex = item.coverUrl.indexOf("http:");
                    if( httpIndex != -1 )
                        item.coverUrl = item.coverUrl.substring(0, httpIndex+5)
                                +UrlEncoder.encode(item.coverUrl.substring(httpIndex+5),false);

                    result.add(item);
                }
            }
            catch( Exception e)
            {
                resultCode = ResultCode.FAIL_EXCEPTION;
            }
        }
        else
        {
            Stat.getInstance().addKey("Engine.SearchBookFailed");

            // A retry needs a count below 2, a mobile or wifi connection, and any failure code
            // except FAIL_LOGIC_ERROR. It returns before any UI change, so the loading view stays
            // up.
            if(    retryCount < 2
                    && (AppCommon.isMobileConnected() || AppCommon.isWifiConnected())
                    && resultCode != ResultCode.FAIL_LOGIC_ERROR )
            {
                shouldRetry = true;
                return true;
            }
        }

        // Every code other than SUCCESS and NEED_HIGHLEVEL_VERSION, FAIL_EXCEPTION included, maps
        // to the generic failure text.
        final int messageId = resultCode== ResultCode.SUCCESS      ? R.string.toast_search_success
                      : resultCode== ResultCode.NEED_HIGHLEVEL_VERSION ? R.string.toast_need_highlevel
                      : R.string.toast_search_fail;

        if( messageId != R.string.toast_search_success )
        {
            activity.postTask(new AppCommon.CompletionListener() {
                @Override public void onComplete() {
                    // On failure the loading view is hidden, and tvTips shows the same string id
                    // that is passed to showToastRes.
                    activity.findViewById(R.id.loading).setVisibility(View.GONE);
                    AppCommon.showToastRes(messageId);

                    View layoutEmpty = activity.findViewById(R.id.layoutEmpty);
                    TextView tv = (TextView)layoutEmpty.findViewById(R.id.tvTips);
                    tv.setText(messageId);
                    layoutEmpty.setVisibility(View.VISIBLE);
                }});
        }
        else
        {
            // An empty result still counts as success. The list is cleared through updateResults,
            // the empty view shows the no-results label, and the success toast still appears.
            activity.postTask(new AppCommon.CompletionListener() {
                @Override public void onComplete() {
                    activity.findViewById(R.id.loading).setVisibility(View.GONE);
                    ListView gvSearchResultList = (ListView)activity.findViewById( R.id.gvSearchResultList );
                    ActBookSearchResult.ResultAdapter adapter = (ActBookSearchResult.ResultAdapter)gvSearchResultList.getAdapter();
                    adapter.updateResults(result);

                    if( result.isEmpty() )
                    {
                        View layoutEmpty = activity.findViewById(R.id.layoutEmpty);
                        TextView tvTip = (TextView)layoutEmpty.findViewById(R.id.tvTips);
                        tvTip.setText(R.string.label_search_result_empty);
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }

                    AppCommon.showToastRes(R.string.toast_search_success);
                }});
        }


        return true;
    }

    @Override
    public void onComplete( FetchItem[] reqs )
    {
        // The one-second sleep runs on whichever thread calls onComplete, before the retry is
        // posted.
        if( shouldRetry )
        {
            try
            {
                PriorityThread.sleep(1000);
            }
            catch( Exception e )
            {
            }

            // RetryTask holds its callback in a field, so the posted task can show the retry toast
            // and issue the fetch.
            class RetryTask extends AppCommon.CompletionListener
            {
                SearchCallback   callback;
                @Override
                public void onComplete()
                {
                    AppCommon.showToastRes(R.string.toast_search_retry);
                    AppMain.getInstance().getCacheManager().fetch( callback.request, callback, false, false, false, 0, Priority.HIGH );
                }
            }
            RetryTask task = new RetryTask();
            // A new SearchCallback and FetchItem are used, so the retry starts with zero timing
            // fields, shouldRetry false and a count one higher.
            task.callback           = new SearchCallback( activity, startMillis );
            task.callback.retryCount= retryCount+1;
            task.callback.request   = new FetchItem( request.url );
            activity.postTask(task);
        }
    }
}
