package com.lorsalix.myreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.myreader.account.TimeSync;
import com.lorsalix.myreader.stat.BinaryStream;
import com.lorsalix.myreader.stat.OssClient;
import com.lorsalix.myreader.stat.PrefsStore;
import com.lorsalix.myreader.stat.Stat;
import com.lorsalix.myreader.util.TextFormatter;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import standin.TimeServer;

/** The rules the background jobs rest on: TimeSync's cache, BinaryStream's byte order, updateFileFromUrl's md5 check, Stat's timings. */
@Config(application = BackgroundTest.DeviceApp.class)
public class BackgroundRulesTest extends AppTestBase
{
    private static final long HOUR = BackgroundTest.HOUR;

    @After
    public void resetTimeServer()
    {
        TimeServer.setOffsetMillis(0);
    }

    @Test
    public void timeSyncKeepsItsCacheUntilHostChangesOrClocksDrift() throws Exception
    {
        // LogicThread's own sync comes first, then it syncs no more
        assertTrue(waitFor(() -> TimeSync.syncHost != null, 5000));

        TimeServer.setOffsetMillis(2 * HOUR);
        // Cached: the server is not asked again
        assertNear(HOUR, TimeSync.getNetworkTime());

        // Another host is asked
        PrefsStore.getInstance().setString("timeserver", "127.1:" + TimeServer.port());
        assertNear(2 * HOUR, TimeSync.getNetworkTime());

        // The elapsed clock runs 15 s ahead of the wall clock: the cache is dropped
        TimeServer.setOffsetMillis(3 * HOUR);
        // After 9 s of elapsed-only drift the cache still holds; after 6 s more (15 s in all) it
        // is dropped and the three-hour offset is read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        assertNear(2 * HOUR, TimeSync.getNetworkTime());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertNear(3 * HOUR, TimeSync.getNetworkTime());
    }

    @Test
    public void binaryStreamUsesNetworkByteOrder()
    {
        BinaryStream out = BinaryStream.allocate(200);
        out.writeByte((byte) 1);
        out.writeInt(0x01020304);
        // Big-endian: the byte 1, then 0x01020304 as 1, 2, 3, 4.
        assertArrayEquals(new byte[]{1, 1, 2, 3, 4}, out.getBytes(0, out.size()));

        BinaryStream in = BinaryStream.wrap(new byte[]{9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 1, 2});
        in.skipInt();
        // After skipping four bytes, the eight bytes 0,0,0,0,0,0,1,2 read as 0x0102 = 258.
        assertEquals(0x0102, in.readLong());
    }

    /** A package whose digest differs from the one the host names is kept aside; the old file stays. */
    @Test
    public void updateFileFromUrlKeepsOldFileWhenMd5Mismatches() throws Exception
    {
        File local = new File(AppCommon.dataDir + "update/rules.apk");
        AppCommon.createDirectoryFor(local.getAbsolutePath());
        Files.write(local.toPath(), "old package".getBytes(StandardCharsets.UTF_8));
        // No digest sidecar at the start, so the one checked at 537 must have been written during
        // the update.
        new File(local + ".md5").delete();

        // A host whose digest names another package than the one it serves
        final String[] calls = {""};
        viaHost(ex ->
        {
            // Requests ending in .md5 get the digest of "new package", and every other request
            // gets "broken package", so the two never agree.
            byte[] body = ex.getRequestURI().getPath().endsWith(".md5")
                    ? md5("new package".getBytes(StandardCharsets.UTF_8)) : "broken package".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        }, () -> AppCommon.updateFileFromUrl(local.getAbsolutePath(), "http://public.vendor.example/product/reader/rules.apk", new AppCommon.UpdateCallback()
        {
            @Override public void onBeforeReplace() { calls[0] += "before "; }
            @Override public void onReplaced()      { calls[0] += "replaced "; }
            @Override public void onFailed()        { calls[0] += "failed "; }
        }));

        // Only onFailed ran: the old file keeps its content, its sidecar holds the old digest, and
        // the download is left in ".temp".
        assertEquals("failed ", calls[0]);
        assertEquals("old package", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(md5("old package".getBytes(StandardCharsets.UTF_8)), Files.readAllBytes(new File(local + ".md5").toPath()));
        assertEquals("broken package", new String(Files.readAllBytes(new File(local + ".temp").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void statTimingKeepsCountSumMinMaxAcrossFlushes()
    {
        Stat stat = Stat.getInstance();
        stat.addRanger("Rules.Timing", 30);
        stat.addRanger("Rules.Timing", 10);
        stat.flushNodes();
        stat.addRanger("Rules.Timing", 50);
        stat.addRanger("Rules.Timing", 20);
        stat.flushNodes();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppCommon.dataDir + "stat.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT type, count, sum, min, max FROM stat WHERE key='Rules.Timing' AND sub=''", null);
        assertTrue(cursor.moveToFirst());
        // Type 2 with four samples across two flushes: sum 30+10+50+20 = 110, min 10, max 50.
        assertEquals("2 4 110 10 50", cursor.getInt(0) + " " + cursor.getLong(1) + " " + cursor.getLong(2) + " " + cursor.getLong(3) + " " + cursor.getLong(4));
        cursor.close();
        db.close();
    }

    private static void assertNear(long offset, long serverTime)
    {
        long expected = System.currentTimeMillis() + offset;
        // Allows 3000 ms of difference between the server time and the local clock plus the
        // offset.
        assertTrue("server time off by " + (serverTime - expected) + " ms", Math.abs(serverTime - expected) < 3000);
    }

    /** Runs the call with this JVM's HTTP sent to a one-off host that answers with the handler. */
    private static <T> T viaHost(HttpHandler handler, Callable<T> call) throws Exception
    {
        // Port 0 lets the system pick a free port.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", handler);
        host.start();
        // Saved so the finally block can put the proxy port back after the call.
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
        try
        {
            return call.call();
        }
        finally
        {
            System.setProperty("http.proxyPort", proxyPort);
            host.stop(0);
        }
    }

    private static byte[] md5(byte[] data)
    {
        try
        {
            // The checked exception from getInstance is turned into an AssertionError.
            return MessageDigest.getInstance("MD5").digest(data);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** A signed download from a host that sends no length: the signature goes out, the whole body comes back. */
    @Test
    public void ossClientSignsAndReadsBodyOfUnknownLength() throws Exception
    {
        // 1536 KiB = 1,572,864 bytes, all set to 7.
        byte[] big = new byte[1536 * 1024];
        Arrays.fill(big, (byte) 7);
        String[] auth = new String[1];
        ByteBuffer got = viaHost(ex ->
        {
            auth[0] = ex.getRequestHeaders().getFirst("Authorization");
            // A length of 0 makes HttpServer send the body chunked, so the client gets no
            // Content-Length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(big);
            ex.close();
        }, () -> OssClient.downloadUrlToByteBuffer("http://public.vendor.example", "reader", "key-id", "secret", "/product/reader/big.bin", true, null));
        // The header names the access key id before the signature.
        assertTrue(auth[0].startsWith("OSS key-id:"));
        assertEquals(big.length, got.remaining());
    }

    /** The book API's update stamps are UTC; a device in UTC+8 shows their age, not one 8 hours more. */
    @Test
    public void utcStampAgeOnDeviceInOtherZone() throws Exception
    {
        // The private static format is read by reflection, saved, and put back in finally together
        // with the default zone.
        Field format = TextFormatter.class.getDeclaredField("dateFormat");
        format.setAccessible(true);
        Object made = format.get(null);
        TimeZone zone = TimeZone.getDefault();
        try
        {
            // The shared format is made in the device's zone
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            // A format made while the default zone is Asia/Shanghai carries that zone, as one made
            // on such a device would.
            format.set(null, new SimpleDateFormat());
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stamp lies two hours in the past in UTC; the expected label is the two-hour age,
            // not one shifted by the zone's offset.
            assertEquals("2\u5c0f\u65f6\u524d", TextFormatter.formatTimestamp(utc.format(new Date(System.currentTimeMillis() - 2 * HOUR))));
        }
        finally
        {
            TimeZone.setDefault(zone);
            format.set(null, made);
        }
    }
}
