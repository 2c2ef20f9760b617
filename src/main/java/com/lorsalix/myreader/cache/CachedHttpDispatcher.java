/*
 * Fetches batches of URLs, serving each item from a disk-backed TimeBasedCache when possible and
 * sending the rest through a NetworkPolicy dispatcher. initialize must run once before any fetch,
 * and release shuts both layers down; isInitialized depends only on config being set. fetch marks
 * cache hits done, builds one HttpRequest per remaining item, submits them as one batch and stores
 * the returned network tags in pending under a batch id so cancel can abort them. Per-request
 * callbacks update the item, the cache and the shared Stats counters, and the last request to end
 * fires onComplete and drops the batch from pending.
 */
package com.lorsalix.myreader.cache;

import android.util.Log;

import com.lorsalix.myreader.AppCommon;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CachedHttpDispatcher {

    private NetworkPolicy          networkDispatcher;
    private TimeBasedCache         diskCache;
    private Stats                  stats;
    private Config                 config;
    /**
     * Maps batch id to the tags returned by NetworkPolicy.submit; fetch, cancel and the request
     * callbacks all change it, so every access is inside a block synchronized on the map.
     */
    private final TreeMap<Long, int[]> pending;
    /**
     * incrementAndGet makes the first batch id 1, so ids start above the -1 that fetch returns
     * when nothing was submitted.
     */
    private AtomicLong             nextId;

    /**
     * Copied field by field into NetworkPolicy.NetworkConfig and TimeBasedCache.CacheConfig by
     * initialize.
     */
    public static class Config {
        public String       path            = "";
        /**
         * 10*1024 = 10240 index entries in memory, and 10*1024*1024 = 10485760 rows on disk.
         */
        public long         maxMemoryEntries = 10*1024;
        public long         maxRows         = 10*1024*1024;
        public int          threadCount     = 1;
        public int          maxConnections  = 100;
        public int          timeoutMillis   = 15000;
    }

    /**
     * Counters are shared by fetch and the request callbacks; totalRequests grows by the full
     * batch size, including items that were already done.
     */
    public static class Stats {
        public AtomicLong totalRequests = new AtomicLong(0);
        public AtomicLong successCount  = new AtomicLong(0);
        public AtomicLong failures      = new AtomicLong(0);
        public AtomicLong bytesFetched  = new AtomicLong(0);
        public AtomicLong cacheServed   = new AtomicLong(0);
    }

    /**
     * Items with done set are skipped by both the cache pass and the network pass; headers are
     * copied onto the outgoing request.
     */
    public static class FetchItem {
        public String                   url;
        public String                   tag;
        private TreeMap<String, String> headers     = new TreeMap<>();
        private boolean                 done        = false;
        private boolean                 succeeded   = false;
        private byte[]                  body;

        public FetchItem(){}

        public FetchItem(String url) {
            this.url = url;
        }
    }

    /**
     * Default methods do nothing and accept all data; returning false from onData for a cache hit
     * rejects it, while the value returned for network data is ignored.
     */
    public static class Callback {
        public void onStart(FetchItem[] items, int index) {}
        public void onFinish(FetchItem[] items, int index) {}
        public boolean onData(FetchItem[] items, int index, NetworkPolicy.ResultCode result, byte[] body, boolean fromCache) {
            return true;
        }
        public void onComplete(FetchItem[] items) {}
    }

    public CachedHttpDispatcher() {
        networkDispatcher   = new NetworkPolicy();
        diskCache           = new TimeBasedCache();
        stats               = new Stats();
        pending             = new TreeMap<>();
        nextId              = new AtomicLong();
    }

    /**
     * config is assigned last, so if either layer throws while starting, isInitialized stays
     * false.
     */
    public void initialize(Config config) {
        if(isInitialized()) throw new IllegalStateException("CachedHttpDispatcher.initialize had been initialized");

        NetworkPolicy.NetworkConfig networkConfig = new NetworkPolicy.NetworkConfig();
        networkConfig.threadCount = config.threadCount;
        networkConfig.maxConnections = config.maxConnections;
        networkConfig.timeoutMillis = config.timeoutMillis;
        networkDispatcher.initialize(networkConfig);

        TimeBasedCache.CacheConfig cacheConfig = new TimeBasedCache.CacheConfig();
        cacheConfig.path = config.path;
        cacheConfig.maxMemoryEntries = config.maxMemoryEntries;
        cacheConfig.maxRows = config.maxRows;
        diskCache.open(cacheConfig);
        this.config = config;
    }

    /**
     * config is not cleared, so isInitialized stays true after release and a later initialize
     * throws.
     */
    public void release() {
        if(!isInitialized()) throw new IllegalStateException("CachedHttpDispatcher.release had not been initialized");

        networkDispatcher.release();
        diskCache.close();
    }

    public boolean isInitialized() {
        return config != null;
    }

    /**
     * Returns the batch id for cancel(), or -1 when nothing was submitted, either because every
     * item was already done or served from cache, or because the network layer returned no tags.
     * keys and solveConflict may be null, but otherwise must match items in length.
     */
    public long fetch(final FetchItem[] items, final String[] keys, final boolean[] solveConflict,
                      final Callback callback, boolean readCache, boolean writeCache,
                      boolean rawUrl, long expireTime, NetworkPolicy.Priority priority)
    {
        if(keys != null && items.length != keys.length)
            throw new IllegalStateException("CachedHttpDispatcher.invalid param");

        if(solveConflict != null && items.length != solveConflict.length)
            throw new IllegalStateException("CachedHttpDispatcher.invalid param");

        if(!isInitialized())
            throw new IllegalStateException("CachedHttpDispatcher.get had not been initialized");

        // Counted before any work, so items already done or later served from cache are included.
        stats.totalRequests.addAndGet(items.length);

        // Check cache
        if(readCache) {
            for (int i = 0; i < items.length; ++i) {
                FetchItem item = items[i];

                if (item.done)
                    continue;

                String rawkey;

                // onStart is only reported here, so with readCache false no onStart call is made
                // for any item.
                if (callback != null)
                    callback.onStart(items, i);

                // Cache key is the whole URL with rawUrl, otherwise everything from the first '/',
                // e.g. "a.b/c/d" gives "/c/d".
                if (rawUrl) {
                    rawkey = item.url;

                } else {
                    rawkey = getPath(item.url);
                }

                byte[] body = diskCache.get(rawkey,
                        keys == null ? null : keys[i],
                        solveConflict != null && solveConflict[i]);

                if (body != null) {
                    if (callback == null || callback.onData(items, i, NetworkPolicy.ResultCode.SUCCESS, body, true)) {
                        item.succeeded = true;
                        item.done = true;
                        item.body = body;
                        stats.successCount.incrementAndGet();
                        stats.cacheServed.incrementAndGet();

                    } else {
                        // The rejected entry is removed and the item stays not done, so the loop
                        // below sends it to the network.
                        diskCache.remove(rawkey);
                    }
                }
            }
        }

        ArrayList<Integer>      fetchList   = new ArrayList<>();
        int                     fetchCount = 0;

        // Collects the indices of items still not done; these become the network batch in the same
        // order.
        for(int i = 0; i < items.length; ++i){
            FetchItem item = items[i];
            if (item.done)
                continue;

            ++fetchCount;
            fetchList.add(i);
        }

        if(fetchCount > 0) {
            AtomicInteger endedCount = new AtomicInteger(0);
            long          id = nextId.incrementAndGet();

            NetworkPolicy.HttpRequest[]         reqList     = new NetworkPolicy.HttpRequest[fetchCount];
            NetworkPolicy.ResponseCallback[]    respList    = new NetworkPolicy.ResponseCallback[fetchCount];
            NetworkPolicy.Priority[]            priorityList= new NetworkPolicy.Priority[fetchCount];

            for(int i = 0; i < fetchCount; ++i) {
                // localIndex is the position in items, not in reqList, and is what every callback
                // reports.
                final FetchItem item = items[fetchList.get(i)];
                final int localIndex = fetchList.get(i);

                NetworkPolicy.HttpRequest request = new NetworkPolicy.HttpRequest();

                final String url = item.url;
                int colonPos = url.indexOf(':');
                int slashPos = url.indexOf('/');

                // Without any ':' the URL is "host/path" on port 80, e.g. "a.b/c" gives host "a.b"
                // and path "/c".
                if(colonPos == -1) {
                    request.host = url.substring(0, slashPos);
                    request.port = 80;
                    request.path = url.substring(slashPos);

                } else if(url.contains("statics.zhuishushenqi.com") && url.indexOf("statics.zhuishushenqi.com") == 0) {
                    request.host = "statics.zhuishushenqi.com";
                    request.port = 80;
                    request.path = url.substring("statics.zhuishushenqi.com".length());

                } else if(url.contains("chapter2.zhuishushenqi.com") && url.indexOf("chapter2.zhuishushenqi.com") == 0) {
                    request.host = "chapter2.zhuishushenqi.com";
                    request.port = 80;
                    request.path = url.substring("chapter2.zhuishushenqi.com".length());

                } else {
                    // "[scheme://]host[:port]/path", e.g. "http://a.b:8080/c" gives host "a.b",
                    // port 8080 and path "/c". A ':' after the first '/' belongs to the path.
                    int schemeEnd = url.indexOf("://");
                    // The scheme is stripped only when "://" appears before the first '/'.
                    String rest = schemeEnd != -1 && schemeEnd < slashPos ? url.substring(schemeEnd + 3) : url;
                    int pathStart = rest.indexOf('/') == -1 ? rest.length() : rest.indexOf('/');
                    // Searching backward from pathStart ignores colons in the path; "a.b:81" with
                    // no '/' gives pathStart 6, colon 3, host "a.b", port 81 and an empty path.
                    int portColon = rest.lastIndexOf(':', pathStart);
                    request.host = rest.substring(0, portColon == -1 ? pathStart : portColon);
                    request.port = portColon == -1 ? 80 : Integer.parseInt(rest.substring(portColon + 1, pathStart));
                    request.path = rest.substring(pathStart);
                }

                if (AppCommon.debugMode) {
                    Log.e("#DEBUG#", "GetHttp " + url);
                }

                // TreeMap iteration adds the headers in key order.
                for(Map.Entry<String,String> header : item.headers.entrySet()) {
                    request.addHeader(header.getKey(), header.getValue());
                }

                reqList[i] = request;

                // Batch size copied into a final local so the callbacks can compare endedCount
                // against it.
                final int overall = fetchCount;

                // Carries the batch id so the last finished request can drop it from the pending map
                class RequestCallback implements NetworkPolicy.ResponseCallback {
                    /**
                     * Set right after construction, before the callback is handed to submit.
                     */
                    long id;

                    @Override
                    public void onBegin() {
                        // The network layer's onBegin is reported to the caller as onFinish.
                        if(callback != null) callback.onFinish(items, localIndex);
                    }

                    @Override
                    public void onSuccess(int httpcode, NetworkPolicy.HttpHeader[] headers, byte[] body) {
                        if (callback != null) callback.onData(items, localIndex, NetworkPolicy.ResultCode.SUCCESS, body, false);
                        item.done       = true;
                        item.body       = body;
                        if(writeCache) {
                            // Written with the same key rule as the cache lookup, so a later fetch
                            // with the same rawUrl setting finds it.
                            diskCache.put(rawUrl ? item.url : getPath(item.url),
                                    keys == null ? null : keys[localIndex],
                                    item.body, expireTime);
                        }

                        stats.bytesFetched.addAndGet(body.length);
                        stats.successCount.incrementAndGet();
                    }

                    @Override
                    public void onFailure(int httpcode, NetworkPolicy.HttpHeader[] headers, byte[] body, NetworkPolicy.ResultCode result) {
                        if (callback != null)
                            callback.onData(items, localIndex, result, null, false);
                        stats.failures.incrementAndGet();
                    }

                    @Override
                    public void onEnd(boolean hasCache) {
                        // Each request ends once, so only the call that brings the count up to
                        // overall fires onComplete and clears the batch.
                        if (endedCount.incrementAndGet() == overall) {
                            if(callback != null) callback.onComplete(items);

                            synchronized (pending) {
                                pending.remove(id);
                            }
                        }
                    }
                }
                RequestCallback requestCallback = new RequestCallback();
                requestCallback.id = id;
                respList[i] = requestCallback;

                priorityList[i] = priority;
            }

            // One submit call per batch; the three arrays line up index by index.
            int[] tags = networkDispatcher.submit(reqList, respList, priorityList);

            // With no tags nothing is recorded in pending, and -1 is returned even though items
            // were built.
            if(tags == null || tags.length == 0) {
                // Returns early without calling onComplete; it still comes only from onEnd, once
                // every request has ended.
                return -1;

            } else {
                synchronized (pending) {
                    // A batch whose requests all ended already had nothing to remove; it stays out.
                    if (endedCount.get() < fetchCount)
                        pending.put(id, tags);
                }
                return id;
            }

        } else {
            // With every item served from cache or already done, onComplete fires at once on the
            // calling thread.
            if(callback != null)
                callback.onComplete(items);
            return -1;
        }
    }

    public long fetch(final FetchItem item, final String key, final boolean solveConflict,
                      final Callback callback, boolean rawUrl, long expireTime, NetworkPolicy.Priority priority)
    {
        // solveConflict false passes null rather than a false array. This overload always reads and
        // writes the cache.
        return fetch(new FetchItem[]{item}, key != null ? new String[]{key} : null, solveConflict ? new boolean[]{true} : null,
                callback, true, true, rawUrl, expireTime, priority);
    }

    /**
     * Passes null keys and solveConflict, so the cache is looked up by URL or path alone.
     */
    public long fetch(final FetchItem item, final Callback callback, boolean readCache, boolean writeCache,
                      boolean rawUrl, long expireTime, NetworkPolicy.Priority priority)
    {
        return fetch(new FetchItem[]{item}, null, null,
                callback, readCache, writeCache, rawUrl, expireTime, priority);
    }

    /**
     * Reads and writes the cache.
     */
    public long fetch(final FetchItem item, final Callback callback,
                      boolean rawUrl, long expireTime, NetworkPolicy.Priority priority)
    {
        return fetch(item, callback, true, true, rawUrl, expireTime, priority);
    }

    /**
     * The tags are taken out under the lock and cancelled outside it; an unknown, finished or
     * already cancelled id finds no tags and does nothing.
     */
    public void cancel(long id) {
        int[] tags = null;
        synchronized (pending) {
            tags = pending.remove(id);
        }

        if(tags != null && tags.length != 0) {
            networkDispatcher.cancel(tags);
        }
    }

    public TimeBasedCache getDiskCache(){
        return diskCache;
    }

    /**
     * Returns the live Stats object, whose counters keep changing as requests finish.
     */
    public Stats getStats() {
        return stats;
    }

    /**
     * Keeps the URL from its first '/', or the whole URL if there is none, e.g. "a.b/c" gives "/c"
     * and "a.b" stays "a.b".
     */
    public static String getPath(String url) {
        String path;
        int pos = url.indexOf('/');

        if(pos != -1) {
            path = url.substring(pos);

        } else {
            path = url;
        }

        return path;
    }
}
