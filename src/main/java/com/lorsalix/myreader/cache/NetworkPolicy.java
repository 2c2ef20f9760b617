/*
 * Runs GET requests on a pool of daemon worker threads fed by a priority queue. submit wraps each
 * request in a Task with a rising tag, records it in the tasks map for cancel, and queues it.
 * Workers take tasks, skip cancelled ones, run execute, and always drop the tag from the map
 * afterwards. The Wi-Fi-only setting and the last network event are static and shared by every
 * instance, while the config, queue and tag counter belong to one instance. initialize must run
 * before submit, because it starts the workers and sets the config that execute reads.
 */
package com.lorsalix.myreader.cache;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP engine behind CachedHttpDispatcher. Requests are plain GETs over HttpURLConnection, so
 * the JVM proxy settings apply. threadCount workers take the highest priority first, and requests
 * of one priority in the order they were submitted. Each request that goes out reports onBegin,
 * then onSuccess or onFailure, then onEnd, all on the worker thread.
 */
public class NetworkPolicy
{
    public static class NetworkConfig
    {
        public int threadCount    = 1;
        /**
         * The keep-alive pool size of HttpURLConnection (the http.maxConnections property).
         */
        public int maxConnections = 100;
        /**
         * Used for both the connect and the read timeout.
         */
        public int timeoutMillis  = 15000;
    }

    public static class HttpHeader
    {
        public String name;
        public String value;

        public HttpHeader(String name, String value)
        {
            this.name  = name;
            this.value = value;
        }
    }

    /**
     * Sent as GET "http://" + host + ":" + port + path.
     */
    public static class HttpRequest
    {
        /**
         * host and port are joined into the URL as given, with no escaping.
         */
        public String host;
        public int    port;
        public String path;
        /**
         * Headers keep their order and any duplicates; each is added to the connection with
         * addRequestProperty, so repeated names are all sent.
         */
        private ArrayList<HttpHeader> headers = new ArrayList<>();

        public void addHeader(String name, String value)
        {
            headers.add(new HttpHeader(name, value));
        }
    }

    /**
     * httpCode is 0 and headers are empty when no answer arrived.
     */
    public interface ResponseCallback
    {
        void onBegin();
        void onSuccess(int httpCode, HttpHeader[] headers, byte[] body);
        void onFailure(int httpCode, HttpHeader[] headers, byte[] body, ResultCode result);
        void onEnd(boolean succeeded);
    }

    public enum Priority
    {
        LOW,
        NORMAL,
        HIGH
    }

    public enum ResultCode
    {
        SUCCESS,
        /**
         * The server refused the request itself (HTTP 4xx), so sending it again will not help.
         */
        FAIL_LOGIC_ERROR,
        /**
         * The request could not be sent or its answer not read (no route, refused, reset, bad
         * address), or the caller could not use the answer.
         */
        FAIL_EXCEPTION,
        /**
         * No connection or no answer within timeoutMillis.
         */
        FAIL_TIMEOUT,
        /**
         * The server answered with a code other than 200 that is not a 4xx.
         */
        FAIL_SERVER_ERROR,
        /**
         * Wi-Fi only is set and the last network event was not WIFI_CONNECT; nothing was sent.
         */
        FAIL_NETWORK_NOT_ALLOWED,
        /**
         * The server asks for a newer client (HTTP 426 Upgrade Required).
         */
        NEED_HIGHLEVEL_VERSION
    }

    public enum NetworkEvent
    {
        WIFI_CONNECT,
        OTHER_CONNECTED,
        DISCONNECT
    }

    private static class Task implements Comparable<Task>
    {
        /**
         * Comes from nextTag, starting at 1, so a lower tag means an earlier submit.
         */
        int              tag;
        Priority         priority;
        HttpRequest      request;
        ResponseCallback callback;
        /**
         * Volatile because cancel sets it on the caller's thread while a worker reads it.
         */
        volatile boolean cancelled;

        /**
         * Example: HIGH (ordinal 2) against LOW (0) gives 0 - 2 = -2, so the HIGH task leaves the
         * queue first; two NORMAL tasks with tags 5 and 7 leave with 5 first.
         */
        @Override
        public int compareTo(Task that)
        {
            // Higher priority first, then the earlier tag
            if( priority != that.priority )
                return that.priority.ordinal() - priority.ordinal();
            return Integer.compare(tag, that.tag);
        }
    }

    /**
     * Static, so one setting covers every NetworkPolicy instance.
     */
    private static volatile boolean      wifiOnly;
    // AppMain reports the network at start; null before that counts as "not on Wi-Fi"
    private static volatile NetworkEvent lastEvent;

    private NetworkConfig                               config;
    private Thread[]                                    workers;
    private volatile boolean                            running;
    private final PriorityBlockingQueue<Task>           queue   = new PriorityBlockingQueue<>();
    private final ConcurrentHashMap<Integer, Task>      tasks   = new ConcurrentHashMap<>();
    private final AtomicInteger                         nextTag = new AtomicInteger(0);

    public static void setWifiOnly(boolean value)
    {
        wifiOnly = value;
    }

    public static boolean isWifiOnly()
    {
        return wifiOnly;
    }

    public static void onNetworkEvent(NetworkEvent event)
    {
        lastEvent = event;
    }

    public void initialize(NetworkConfig config)
    {
        // A JVM-wide system property, read by HttpURLConnection for its keep-alive pool, so it
        // affects every connection in the process.
        System.setProperty("http.maxConnections", String.valueOf(config.maxConnections));
        this.config = config;
        running     = true;
        workers     = new Thread[config.threadCount];
        // A threadCount of 0 creates no workers, and queued requests then never run.
        for( int i = 0; i < workers.length; ++i )
        {
            workers[i] = new Thread("NetworkPolicy.Worker" + i)
            {
                @Override
                public void run()
                {
                    work();
                }
            };
            // Daemon threads do not keep the JVM running.
            workers[i].setDaemon(true);
            workers[i].start();
        }
    }

    /**
     * Stops the workers without waiting for them. Queued requests are dropped without callbacks;
     * a request already out still reports when it ends.
     */
    public void release()
    {
        running = false;
        for( Thread worker : workers )
            worker.interrupt();
        // Clearing tasks turns later cancel calls for the dropped tags into no-ops.
        queue.clear();
        tasks.clear();
    }

    /**
     * Returns one tag per request, for cancel().
     */
    public int[] submit(HttpRequest[] requests, ResponseCallback[] callbacks, Priority[] priorities)
    {
        // The three arrays are matched by index; requests.length sets the count, so the other two
        // must be at least that long.
        int[] tags = new int[requests.length];
        for( int i = 0; i < requests.length; ++i )
        {
            Task task     = new Task();
            task.tag      = nextTag.incrementAndGet();
            task.priority = priorities[i];
            task.request  = requests[i];
            task.callback = callbacks[i];
            tags[i]       = task.tag;
            // Put into the map before queuing, so a worker that takes the task at once removes a
            // tag that is already there and leaves no stale entry.
            tasks.put(task.tag, task);
            queue.add(task);
        }
        return tags;
    }

    /**
     * Cancelled requests report nothing more: queued ones are dropped, and one already out has
     * its result discarded. Unknown or finished tags are ignored.
     */
    public void cancel(int[] tags)
    {
        for( int tag : tags )
        {
            Task task = tasks.remove(tag);
            if( task != null )
            {
                // The flag is set as well as the queue removal, because a worker may already hold
                // the task; it then sees the flag either in work or after execute.
                task.cancelled = true;
                queue.remove(task);
            }
        }
    }

    private void work()
    {
        while( running )
        {
            Task task;
            try
            {
                // Blocks until a task is queued.
                task = queue.take();
            }
            catch( InterruptedException e )
            {
                // An interrupt comes from release, and it ends this worker.
                break;
            }

            try
            {
                if( !task.cancelled )
                    execute(task);
            }
            catch( RuntimeException e )
            {
                // A failing callback must not stop the worker
                Log.e("NetworkPolicy.Exception", "callback failed", e);
            }
            finally
            {
                // In finally, so the tag leaves the map whether the task ran, was skipped or
                // threw.
                tasks.remove(task.tag);
            }
        }
    }

    private void execute(Task task)
    {
        HttpRequest      request  = task.request;
        ResponseCallback callback = task.callback;

        // onBegin goes out even when the Wi-Fi check then blocks the request, so each request that
        // reaches execute gets onBegin and, unless cancelled or a callback throws, onEnd.
        callback.onBegin();

        // A null lastEvent, before the first report, also fails this test.
        if( wifiOnly && lastEvent != NetworkEvent.WIFI_CONNECT )
        {
            callback.onFailure(0, new HttpHeader[0], null, ResultCode.FAIL_NETWORK_NOT_ALLOWED);
            callback.onEnd(false);
            return;
        }

        // These defaults are what onFailure receives when the connection throws before any answer:
        // code 0, no headers, a null body.
        int          code    = 0;
        HttpHeader[] headers = new HttpHeader[0];
        byte[]       body    = null;
        ResultCode   result;
        InputStream  in      = null;
        try
        {
            URL url = new URL("http://" + request.host + ":" + request.port + request.path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(config.timeoutMillis);
            conn.setReadTimeout(config.timeoutMillis);
            for( HttpHeader header : request.headers )
                conn.addRequestProperty(header.name, header.value);

            // getResponseCode connects and sends the request; a timeout here goes to the
            // SocketTimeoutException branch.
            code    = conn.getResponseCode();
            headers = readHeaders(conn);
            in      = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream may return null when an error answer has no body, which leaves body
            // null.
            if( in != null )
                body = readAll(in);

            // 426 is tested before the 4xx range because it lies inside it. For example, 404 gives
            // FAIL_LOGIC_ERROR, while 503 gives FAIL_SERVER_ERROR, and so does 204, since only 200
            // counts as success.
            if( code == HttpURLConnection.HTTP_OK )
                result = ResultCode.SUCCESS;
            else if( code == 426 )
                result = ResultCode.NEED_HIGHLEVEL_VERSION;
            else if( code >= 400 && code < 500 )
                result = ResultCode.FAIL_LOGIC_ERROR;
            else
                result = ResultCode.FAIL_SERVER_ERROR;
        }
        catch( SocketTimeoutException e )
        {
            // Caught before Exception, because SocketTimeoutException is an IOException and would
            // otherwise count as FAIL_EXCEPTION.
            result = ResultCode.FAIL_TIMEOUT;
        }
        catch( Exception e )
        {
            // Also covers a malformed URL; code may already be set when the failure comes while
            // the body is read.
            result = ResultCode.FAIL_EXCEPTION;
        }
        finally
        {
            // Closing the fully read stream leaves the connection to the keep-alive pool
            try
            {
                if( in != null )
                    in.close();
            }
            catch( Exception e )
            {
            }
        }

        // onBegin has already gone out, but a cancelled task gets neither a result callback nor
        // onEnd.
        if( task.cancelled )
            return;

        if( result == ResultCode.SUCCESS )
            callback.onSuccess(code, headers, body);
        else
            callback.onFailure(code, headers, body, result);
        callback.onEnd(result == ResultCode.SUCCESS);
    }

    private static HttpHeader[] readHeaders(HttpURLConnection conn)
    {
        ArrayList<HttpHeader> list = new ArrayList<>();
        for( Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet() )
        {
            // The status line comes under a null name
            if( field.getKey() == null )
                continue;
            for( String value : field.getValue() )
                list.add(new HttpHeader(field.getKey(), value));
        }
        // Each value of a repeated header becomes its own entry, in the order the connection lists
        // them.
        return list.toArray(new HttpHeader[0]);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream out    = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until the end of the stream, so the whole body is held in memory.
        byte[]                buffer = new byte[8192];
        int                   n;
        while( (n = in.read(buffer)) != -1 )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
