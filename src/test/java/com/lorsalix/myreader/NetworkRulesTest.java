/*
 * Tests the network layer beneath the search screens: the result screen's retries, the cap on
 * recent keywords, cached answers that do not parse, and NetworkPolicy's result codes, priority
 * queue, cancelling and Wi-Fi-only gate. Recorder implements ResponseCallback. It appends its name
 * to a shared list when a request begins, keeps the result code and HTTP code, and counts down
 * ended in onEnd. send wraps one request into submit's parallel arrays and returns its tag, and
 * answer waits until that request ends. BookServer.failBookApi changes how the server answers, so
 * every test that sets it resets it to 0 in finally, keeping later tests unaffected.
 */
package com.lorsalix.myreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsalix.myreader.Act.ActBookSearch;
import com.lorsalix.myreader.Act.ActBookSearchResult;
import com.lorsalix.myreader.cache.CachedHttpDispatcher;
import com.lorsalix.myreader.cache.CachedHttpDispatcher.FetchItem;
import com.lorsalix.myreader.cache.NetworkPolicy;
import com.lorsalix.myreader.cache.NetworkPolicy.Priority;
import com.lorsalix.myreader.cache.NetworkPolicy.ResultCode;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader2.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.BookServer;

/** The rules the find-a-book jobs rest on: search retries, recent keywords, bad answers, NetworkPolicy. */
public class NetworkRulesTest extends AppTestBase
{
    /** Records what NetworkPolicy reports for one request; hold keeps its worker in onBegin. */
    static class Recorder implements NetworkPolicy.ResponseCallback
    {
        /**
         * began is shared by several recorders, so its order is the order in which their requests
         * started.
         */
        final List<String>      began;
        final String            name;
        final CountDownLatch    ended   = new CountDownLatch(1);
        CountDownLatch          hold;
        /**
         * result and code are volatile because a worker thread writes them and the test thread
         * reads them; code stays -1 until a callback runs.
         */
        volatile ResultCode     result;
        volatile int            code    = -1;

        Recorder(List<String> began, String name)
        {
            this.began = began;
            this.name = name;
        }

        /**
         * When hold is set, the worker blocks here for up to 5 s after recording the start, so
         * requests submitted meanwhile have to queue; the result of await is ignored.
         */
        @Override
        public void onBegin()
        {
            began.add(name);
            try
            {
                if (hold != null)
                    hold.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // An interrupt becomes an AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        }

        @Override
        public void onSuccess(int httpCode, NetworkPolicy.HttpHeader[] headers, byte[] body)
        {
            code = httpCode;
            result = ResultCode.SUCCESS;
        }

        @Override
        public void onFailure(int httpCode, NetworkPolicy.HttpHeader[] headers, byte[] body, ResultCode result)
        {
            code = httpCode;
            this.result = result;
        }

        @Override
        public void onEnd(boolean succeeded)
        {
            ended.countDown();
        }
    }

    /**
     * Only the port and the path vary; an impossible port such as -5 is used to make the request
     * throw.
     */
    static NetworkPolicy.HttpRequest get(int port, String path)
    {
        NetworkPolicy.HttpRequest request = new NetworkPolicy.HttpRequest();
        request.host = "api.zhuishushenqi.com";
        request.port = port;
        request.path = path;
        return request;
    }

    static int send(NetworkPolicy policy, NetworkPolicy.HttpRequest request, Recorder recorder, Priority priority)
    {
        // submit takes parallel arrays and returns one tag per request; the tag at [0] is what
        // cancel accepts.
        return policy.submit(new NetworkPolicy.HttpRequest[]{request}, new NetworkPolicy.ResponseCallback[]{recorder}, new Priority[]{priority})[0];
    }

    static Recorder answer(NetworkPolicy policy, NetworkPolicy.HttpRequest request) throws Exception
    {
        // A throwaway list, since no order is checked; the assertion fails if onEnd does not come
        // within 5 s.
        Recorder recorder = new Recorder(new ArrayList<>(), "");
        send(policy, request, recorder, Priority.NORMAL);
        assertTrue(recorder.ended.await(5, TimeUnit.SECONDS));
        return recorder;
    }

    static NetworkPolicy policy()
    {
        // Built with a default NetworkConfig; every test releases it in finally.
        NetworkPolicy policy = new NetworkPolicy();
        policy.initialize(new NetworkPolicy.NetworkConfig());
        return policy;
    }

    static ListView results(ActBookSearchResult screen)
    {
        return screen.findViewById(R.id.gvSearchResultList);
    }
    @Test
    public void failingSearchIsTriedThreeTimesThenOffersRetry() throws Exception
    {
        try
        {
            // With the server set to 2, the search still ends with its one row; with 3, the screen
            // gives up, showing layoutEmpty, the fail tip and a toast.
            BookServer.failBookApi(2);
            ActBookSearchResult third = launch(ActBookSearchResult.class, new Intent().putExtra("SearchText", "剑起江南"));
            assertTrue(waitFor(() -> results(third).getAdapter().getCount() == 1, 8000));

            BookServer.failBookApi(3);
            ActBookSearchResult failed = launch(ActBookSearchResult.class, new Intent().putExtra("SearchText", "沈听雨"));
            View empty = failed.findViewById(R.id.layoutEmpty);
            assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE, 8000));
            assertEquals(failed.getString(R.string.toast_search_fail), FindBookTest.text(failed, R.id.tvTips));
            assertEquals(failed.getString(R.string.toast_search_fail), ShadowToast.getTextOfLatestToast());

            BookServer.failBookApi(0);
            // Once the server is reset, a click on the empty area searches again.
            empty.performClick();
            assertTrue(waitFor(() -> results(failed).getAdapter().getCount() == 1, 5000));
        }
        finally
        {
            BookServer.failBookApi(0);
        }
    }

    @Test
    public void recentKeywordsNewestFirstAtMostTen() throws Exception
    {
        ActBookSearch search = launch(ActBookSearch.class, null);
        EditText edit = search.findViewById(R.id.editSearch);
        List<String> expected = new ArrayList<>();
        // Eleven searches, k0 to k10, each put first in the expected list; dropping index 10
        // removes k0, leaving the ten newest keywords, k10 to k1.
        for (int i = 0; i <= 10; i++)
        {
            edit.setText("k" + i);
            search.findViewById(R.id.btnSearch).performClick();
            expected.add(0, "k" + i);
        }
        expected.remove(10);
        assertEquals(String.join("\n", expected), PrefsStore.getInstance().getString("UI.Search.RecentlyKeyWord", ""));

        // A keyword already listed keeps its place
        edit.setText("k5");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(String.join("\n", expected), PrefsStore.getInstance().getString("UI.Search.RecentlyKeyWord", ""));
    }

    @Test
    public void badJsonAnswers() throws Exception
    {
        // An unparsable body is placed in the disk cache under the search's path key, so the
        // screen reads it and shows the failure tip.
        app().getCacheManager().getDiskCache().put("/book/fuzzy-search?query=badjson", null, "{oops".getBytes("UTF-8"), 60000);
        ActBookSearchResult screen = launch(ActBookSearchResult.class, new Intent().putExtra("SearchText", "badjson"));
        assertTrue(waitFor(() -> screen.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE, 5000));
        assertEquals(screen.getString(R.string.toast_search_fail), FindBookTest.text(screen, R.id.tvTips));

        // A cached directory that does not parse is fetched again; a failed fetch reports onFail
        String key = "api.zhuishushenqi.com/mix-atoc/" + FindBookTest.ID1 + "?view=chapters";
        app().getCacheManager().getDiskCache().put(key, null, "{oops".getBytes("UTF-8"), 60000);
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        NetworkUtil.BookSyncCallback callback = new NetworkUtil.BookSyncCallback()
        {
            @Override
            public void onChapterList(FetchItem item, ArrayList<Pair<String, String>> chapters, boolean fromCache)
            {
                calls.add(chapters.size() + " " + fromCache + " " + NetworkUtil.sourceOf(item.tag));
            }

            @Override
            public void onFail()
            {
                calls.add("fail");
            }

            @Override
            public void onFinish()
            {
                calls.add("finish");
            }
        };
        // The bad cached copy is not used: the one callback reports five chapters with fromCache
        // false and source Z887, and the cache now holds the new body, which contains mixToc.
        NetworkUtil.fetchChapterList(FindBookTest.ID1, "青石镇的灯", "林晚舟", callback, true, true, Priority.NORMAL);
        assertTrue(waitFor(() -> calls.contains("finish"), 5000));
        assertEquals(List.of("5 false Z887", "finish"), calls);
        assertTrue(new String(app().getCacheManager().getDiskCache().get(key, null, false), "UTF-8").contains("mixToc"));

        calls.clear();
        // With the fetch failing, the callback gets onFail and then onFinish, and never
        // onChapterList.
        BookServer.failBookApi(1);
        NetworkUtil.fetchChapterList(FindBookTest.ID1, "青石镇的灯", "林晚舟", callback, false, false, Priority.NORMAL);
        assertTrue(waitFor(() -> calls.contains("finish"), 5000));
        assertEquals(List.of("fail", "finish"), calls);
    }

    @Test
    public void networkPolicyFailuresOrderAndCancel() throws Exception
    {
        NetworkPolicy policy = policy();
        try
        {
            // A 404 reports FAIL_LOGIC_ERROR together with its code, a server failure reports
            // FAIL_SERVER_ERROR, and a request that throws reports FAIL_EXCEPTION.
            Recorder missing = answer(policy, get(80, "/no/such/path"));
            assertEquals(ResultCode.FAIL_LOGIC_ERROR, missing.result);
            assertEquals(404, missing.code);
            BookServer.failBookApi(1);
            assertEquals(ResultCode.FAIL_SERVER_ERROR, answer(policy, get(80, "/book/hot-word")).result);
            assertEquals(ResultCode.FAIL_EXCEPTION, answer(policy, get(-5, "/book/hot-word")).result);

            // One worker, held busy: the queued HIGH request goes before the LOW one, cancelled ones report nothing
            List<String> began = Collections.synchronizedList(new ArrayList<>());
            Recorder busy = new Recorder(began, "busy");
            busy.hold = new CountDownLatch(1);
            // busy starts and stays blocked in onBegin; low, dropped and high then queue in that
            // order, and dropped and busy are cancelled before the hold is released.
            int busyTag = send(policy, get(80, "/book/hot-word"), busy, Priority.LOW);
            assertTrue(waitFor(() -> began.contains("busy"), 5000));
            Recorder low = new Recorder(began, "low");
            Recorder high = new Recorder(began, "high");
            Recorder dropped = new Recorder(began, "dropped");
            send(policy, get(80, "/book/hot-word"), low, Priority.LOW);
            int droppedTag = send(policy, get(80, "/book/hot-word"), dropped, Priority.HIGH);
            send(policy, get(80, "/book/hot-word"), high, Priority.HIGH);
            policy.cancel(new int[]{droppedTag, busyTag});
            busy.hold.countDown();

            // low is last in the queue, so once it ends the others have run; began shows high
            // ahead of low, and dropped never started.
            assertTrue(low.ended.await(5, TimeUnit.SECONDS));
            assertEquals(List.of("busy", "high", "low"), began);
            assertEquals(ResultCode.SUCCESS, high.result);
            // busy was cancelled while it ran, so it gets neither a result nor onEnd, and its
            // latch is still at 1.
            assertNull(busy.result);
            assertEquals(1, busy.ended.getCount());
        }
        finally
        {
            BookServer.failBookApi(0);
            policy.release();
        }
    }

    @Test
    public void dispatcherSendsUrlsWithSchemeAndPort() throws Exception
    {
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        // The item carries a full URL with a scheme and port 8080; the one onData call must report
        // SUCCESS with a body containing hotWords.
        app().getCacheManager().fetch(new FetchItem("http://api.zhuishushenqi.com:8080/book/hot-word"), new CachedHttpDispatcher.Callback()
        {
            @Override
            public boolean onData(FetchItem[] items, int index, ResultCode code, byte[] body, boolean fromCache)
            {
                answers.add(code + " " + (body != null && new String(body).contains("hotWords")));
                return true;
            }
        }, false, false, false, 0, Priority.NORMAL);
        assertTrue(waitFor(() -> !answers.isEmpty(), 5000));
        assertEquals(List.of("SUCCESS true"), answers);
    }

    /** A new process with Wi-Fi only on, started on Wi-Fi: no network event is heard yet. */
    public static class WifiStartApp extends HostedAppMain
    {
        @Override
        public void onCreate()
        {
            // Set before super.onCreate, so the Wi-Fi-only pref and the active Wi-Fi network are
            // in place when AppMain starts; commit writes the pref synchronously.
            NetworkPolicy.onNetworkEvent(null);
            getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("UI.AcceNetworkOnlyWifi", true).commit();
            shadowOf(getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            super.onCreate();
        }
    }

    /**
     * The app class is replaced for this test only.
     */
    @Test
    @Config(application = WifiStartApp.class)
    public void wifiOnlyOnWifiSendsTheFirstRequestAfterStart() throws Exception
    {
        NetworkPolicy policy = policy();
        try
        {
            // Wi-Fi-only comes from the pref read at start, and the first request succeeds even
            // though no WIFI_CONNECT event has been delivered.
            assertTrue(NetworkPolicy.isWifiOnly());
            assertEquals(ResultCode.SUCCESS, answer(policy, get(80, "/book/hot-word")).result);
        }
        finally
        {
            // Wi-Fi-only is static state, so it is cleared for later tests.
            NetworkPolicy.setWifiOnly(false);
            policy.release();
        }
    }

    @Test
    public void wifiOnlyKeepsOtherNetworksOut() throws Exception
    {
        NetworkPolicy policy = policy();
        // Wi-Fi-only is turned on for the default app, whose active network is not Wi-Fi.
        NetworkPolicy.setWifiOnly(true);
        try
        {
            // The app started on the host's mobile network and reported it
            assertFalse(NetworkUtil.checkNetwork(true));
            assertEquals(app().getString(R.string.toast_network_bad), ShadowToast.getTextOfLatestToast());
            Recorder refused = answer(policy, get(80, "/book/hot-word"));
            assertEquals(ResultCode.FAIL_NETWORK_NOT_ALLOWED, refused.result);
            // The request is refused before any HTTP exchange, so the code is 0.
            assertEquals(0, refused.code);

            ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Once the active network is Wi-Fi and WIFI_CONNECT has been delivered, the same
            // policy lets requests through.
            NetworkPolicy.onNetworkEvent(NetworkPolicy.NetworkEvent.WIFI_CONNECT);
            assertTrue(NetworkUtil.checkNetwork(false));
            assertEquals(ResultCode.SUCCESS, answer(policy, get(80, "/book/hot-word")).result);
        }
        finally
        {
            NetworkPolicy.setWifiOnly(false);
            policy.release();
        }
    }
}
