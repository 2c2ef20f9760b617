// Stand-in of the UDP time server that account/TimeSync queries, for tests on this machine. It
// answers each request with the current time (moved by a settable offset). Packets are in network
// byte order: request byte 1, byte 1, int seconds, int fraction; reply int, int, long send, long
// sendFac (the request's two values echoed), long receive (seconds), long receiveFac (microseconds).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class TimeServer
{
    // The server takes the first free port below 32768, from here up
    private static final int FIRST_PORT = 12351;

    private static DatagramSocket   socket;
    private static Thread           thread;
    private static volatile long    offsetMillis = 0;

    public static synchronized void start() throws IOException
    {
        if (socket != null)
            return;

        InetAddress local = InetAddress.getByName("127.0.0.1");
        for (int port = FIRST_PORT; socket == null; port++)
        {
            try
            {
                socket = new DatagramSocket(port, local);
            }
            catch (SocketException e)
            {
                if (port >= Short.MAX_VALUE)
                    throw e;
            }
        }

        final DatagramSocket sock = socket;
        thread = new Thread("standin.TimeServer")
        {
            @Override
            public void run()
            {
                byte[] buf = new byte[200];
                while (!sock.isClosed())
                {
                    try
                    {
                        DatagramPacket request = new DatagramPacket(buf, buf.length);
                        sock.receive(request);

                        ByteBuffer in = ByteBuffer.wrap(request.getData(), 0, request.getLength());
                        byte kind = in.get();
                        byte version = in.get();
                        int sendSeconds = in.getInt();
                        int sendFraction = in.getInt();

                        long now = System.currentTimeMillis() + offsetMillis;
                        ByteBuffer out = ByteBuffer.allocate(40);
                        out.putInt((kind << 8) | version);
                        out.putInt(32);   // bytes that follow
                        out.putLong(sendSeconds);
                        out.putLong(sendFraction);
                        out.putLong(now / 1000);
                        out.putLong(now % 1000 * 1000);
                        sock.send(new DatagramPacket(out.array(), out.position(), request.getSocketAddress()));
                    }
                    catch (IOException e)
                    {
                        if (!sock.isClosed())
                            e.printStackTrace();
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop()
    {
        if (socket == null)
            return;

        socket.close();
        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        socket = null;
        thread = null;
    }

    public static synchronized int port()
    {
        return socket.getLocalPort();
    }

    /** Moves the time the server gives by this many milliseconds (0: the real time). */
    public static void setOffsetMillis(long millis)
    {
        offsetMillis = millis;
    }
}
