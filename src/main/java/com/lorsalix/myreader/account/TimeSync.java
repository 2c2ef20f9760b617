/*
 * Provides a server-based current time in milliseconds from a UDP time service whose host:port
 * comes from PrefsStore. getNetworkTime parses the address; getTimeOrQuery then returns a cached
 * value, or starts a QueryThread and polls its volatile fields until a reply arrives or 15 s pass.
 * A successful reply is stored together with the local wall clock and elapsed realtime. Later
 * calls add the wall clock delta to the stored server time, as long as both clocks have advanced
 * by nearly the same amount. The cache fields are plain statics with no locking.
 */
package com.lorsalix.myreader.account;

import android.accounts.NetworkErrorException;
import android.os.SystemClock;

import com.lorsalix.myreader.stat.BinaryStream;
import com.lorsalix.myreader.stat.PrefsStore;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 *	时间同步服务
 **/

public class  TimeSync {

	/**
	 * Total time queryServerTime waits for a reply, in milliseconds.
	 */
	private static int queryTimeout;
	/**
	 * Largest accepted gap between the echoed send time and now; compared in whole seconds, so 10.
	 */
	private static long maxDelayMs;
	/**
	 * Largest allowed difference between the elapsed realtime advance and the wall clock advance
	 * before the cache is dropped.
	 */
	private static long maxDriftMs;

	static {
		queryTimeout	= 15*1000;
		maxDelayMs		= 10*1000;
		maxDriftMs		= 10*1000;
	}

	/**
	 *	服务器地址：包含host和port
	 **/
	public static class ServerAddress {
		public String	host;
		public int	port;
		/**
		 * Expects "host:port". The text after the first colon must parse as an int.
		 */
		public void parse(String opt) {
			// A missing colon throws ArrayIndexOutOfBoundsException and a non-numeric port throws
			// NumberFormatException.
			String[]	part	= opt.split(":");
			host	= part[0];
			port	= Integer.valueOf(part[1]);
		}
	}

	public static ServerAddress getServerAddress() {
		PrefsStore	ps	= PrefsStore.getInstance();
		String	address	= ps.getString("timeserver","203.0.113.10:12351");

		if( address == null )
			return null;

		ServerAddress	sa	= new ServerAddress();
		sa.parse(address);

		return sa;
	}

	/**
	 *	从云端获取时间 
	 **/
	public static long getNetworkTime() throws NetworkErrorException {

		ServerAddress	sinfo	= getServerAddress();

		String 	addr;
		int 	nport;

		// Also throws when the stored port is explicitly -1.
		if( sinfo == null
			|| sinfo.host == null
			|| sinfo.port == -1 ) {
			throw new NetworkErrorException("addr or nport is null");
		}
		else {
			addr	= sinfo.host;
			nport	= sinfo.port;
		}

		return resolveTime(addr,nport);
	}

	private static long resolveTime(String host,int port) throws NetworkErrorException {
		return getTimeOrQuery(host,port);
	}

	public static long baseElapsed		= 0;
	public static long	baseWallClock	= 0;
	public static long baseServerTime	= 0;
	public static String syncHost	= null;

	private static long getTimeOrQuery(String host,int port) throws NetworkErrorException {

		long lTime = getCachedTime(host);

		if( lTime == -1 ) {
			lTime= queryServerTime(host,port);

			if( lTime != -1 ){
				// The base values are kept together; hasCache treats a zero in any of them as no
				// cache.
				baseServerTime	= lTime;
				baseWallClock	= System.currentTimeMillis();
				baseElapsed		= elapsedRealtime();

				syncHost		= host;
			}
		}

		if( lTime == -1 ) {
			throw new NetworkErrorException("time get error");
		}

		return lTime;
	}

	private static long getCachedTime(String host) {
		if( !hasCache() ) {
			clearCache();
			return -1;
		}
		if( !stringsEqual(syncHost,host) ){
			clearCache();
			return -1;
		}

		long curElapsed		= elapsedRealtime();
		long curWallClock	= System.currentTimeMillis();

		// A wall clock or elapsed counter that went backwards invalidates the cache.
		if( curWallClock < baseWallClock ) {
			clearCache();
			return -1;
		}
		
		if( curElapsed < baseElapsed ) {
			clearCache();
			return -1;
		}

		long deltaElapsed	= curElapsed - baseElapsed;
		long deltaWallClock	= curWallClock - baseWallClock;

		// Example: 60 s after a sync both deltas are 60,000, so the result is baseServerTime +
		// 60,000. If the clock was moved 5 minutes ahead meanwhile, the wall delta is 360,000; the
		// 300,000 difference exceeds 10,000, so the cache is cleared and the server is queried
		// again.
		if( Math.abs((deltaElapsed-deltaWallClock)) < maxDriftMs )
			return baseServerTime + deltaWallClock;
		else {
			clearCache();
			return -1;
		}
	}

	public static void clearCache() {
		baseElapsed		= 0;
		baseWallClock	= 0;
		baseServerTime	= 0;
		syncHost		= null;
	}
		
	private static boolean hasCache() {
		if( baseElapsed == 0
			|| baseWallClock == 0
			|| baseServerTime == 0
			|| syncHost == null )
			return false;
			
		return true;
	}

	private static long queryServerTime(String host,int port) {

		long ret = -1;

		// The timeout uses elapsed realtime, so wall clock changes do not affect it.
		long startTime = elapsedRealtime();

		long time = -1;
		boolean once = true;

		// 未收到回复且未超时则重新查询
		while (elapsedRealtime() - startTime < queryTimeout && once) {

			QueryThread myThread = new QueryThread(host,port);

			myThread.start();

			while (true) {
				// Polls the thread's flag every millisecond. The inner loop exits only on a reply
				// or on the timeout, and either one also ends the outer loop, so it makes a single
				// pass.
				if (elapsedRealtime() - startTime < queryTimeout) {
					if (!myThread.received) {
						try {
							Thread.sleep(1);
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
							// On interrupt the thread is told to stop, the interrupt flag is
							// restored and -1 is returned.
							myThread.stopped = true;
							Thread.currentThread().interrupt();
							return ret;
						}
					} else {
						time = myThread.serverTime;
						once = false;
						break;
					}
				} else {
					break;
				}
			}
			
			long curr = TimeSync.elapsedRealtime();
			// stopped is only checked between replies, so join may wait while the thread blocks in
			// receive, for up to its 10 s socket timeout.
			myThread.stopped = true;
			try {
				myThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return ret;
			}

			// The time spent joining is added so the result matches the moment this method
			// returns.
			if (time != -1)
				time += TimeSync.elapsedRealtime() - curr;
		}
		ret = time;

		return ret;
	}
	/**
	 *	开机后的系统运行时间
	 **/
	
	public static long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public static boolean stringsEqual(String left, String right) {

		if( left == null && right == null )
			return true;

		if( left == null || right == null )
			return false;

		return left.equals(right);
	}

	/**
	 *	 Background thread that queries the time server over UDP.
	 **/
	static class QueryThread extends Thread {

		String host;
		int port;

		/**
		 * Written by the query thread and polled by queryServerTime, hence volatile; serverTime is
		 * meaningful only once received is true.
		 */
		public volatile long serverTime = -1;

		volatile boolean received = false;

		public volatile boolean stopped = false;



		public QueryThread(String host,int port) {
			super("RecvThread");
			this.host = host;
			this.port = port;
		}

		@Override
		public void run() {
			super.run();
			DatagramSocket sock = null;

			try {
				sock = new DatagramSocket();
				InetAddress ipAddress = InetAddress.getByName(this.host);

				// Send 5 requests
				for (int i = 0; i < 5; ++i) {
					long now = System.currentTimeMillis();
					BinaryStream tempStream = BinaryStream.allocate(200);
					tempStream.writeByte((byte) 1);
					tempStream.writeByte((byte) 1);
					// Each request is two bytes of 1, then the send time as seconds and
					// microseconds: now = 1,234,567 ms gives 1234 and 567000.
					tempStream.writeInt((int) (now / 1000));
					tempStream.writeInt((int) (now % 1000 * 1000));

					byte[] tempout = tempStream.getBytes(0, tempStream.size());
					DatagramPacket request = new DatagramPacket(tempout, tempout.length, ipAddress, port);
					sock.send(request);
				}

				// Set after sending; a receive that waits 10 s throws, which ends the thread
				// through the catch.
				sock.setSoTimeout(10000);

				for (int i = 0; i < 5 && !stopped && !received; ++i) {

					byte[] inbuf = new byte[200];
					DatagramPacket response = new DatagramPacket(inbuf, inbuf.length);

					sock.receive(response);

					BinaryStream resStream = BinaryStream.wrap(inbuf);

					// Skip the reply header
					resStream.skipInt();
					resStream.skipInt();

					// After the skipped header come the echoed send seconds and fraction, then the
					// server seconds and fraction.
					long send = resStream.readLong();
					long sendFac = resStream.readLong();

					long receive = resStream.readLong();
					long receiveFac = resStream.readLong();

					// Only the first reply whose echoed send second is within 10 s of now is
					// accepted. No reply is read after it.
					if (Math.abs(System.currentTimeMillis() / 1000 - send) < maxDelayMs/1000
							&& !received) {
						// Seconds times 1000 plus the fraction divided by 1000: 1234 and 567000
						// give 1,234,567 ms.
						this.serverTime = receive * 1000 + receiveFac/1000;
						received = true;
					}
					sleep(1);
				}



			} catch (Exception e) {
				e.printStackTrace();

				// Any failure, such as a receive timeout or an unknown host, ends the thread with
				// received still false, so queryServerTime waits out its full timeout.
				stopped = true;
			} finally {
				if (sock != null) {
					sock.close();
				}
			}
		}
	}
}
