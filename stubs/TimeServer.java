/*
 * Stand-in for an RFC 868 time server (the UDP Time protocol, normally port 37), for the tests and
 * the README example. It listens on 127.0.0.1 only and answers any datagram with the current time
 * as 4 big-endian bytes of seconds since 0h 1-jan-1900.
 *
 * Run:   java stubs/TimeServer.java [port]    (default 3737; 0 binds any free port, printed)
 * Tests: int port = new stubs.TimeServer(0).start(); ... close();
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class TimeServer
{
    /** Seconds from 1900 to the Java epoch in 1970. */
    private static final long EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;

    public TimeServer(int port) throws SocketException, UnknownHostException
    {
        // RFC 868 also defines the same service over TCP, but this stub opens only a UDP socket,
        // so a TCP client gets no answer.
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Serves on a daemon thread until {@link #close()}; returns the bound port.
     */
    public int start()
    {
        Thread thread = new Thread(this::serve, "TimeServer");
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    public void close()
    {
        socket.close();
    }

    private void serve()
    {
        byte[] in = new byte[512];
        while (true) {
            DatagramPacket request = new DatagramPacket(in, in.length);
            try {
                socket.receive(request);
                long seconds = System.currentTimeMillis() / 1000 + EPOCH_OFFSET;
                byte[] out = { (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds };
                socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
            } catch (IOException e) {
                // Closed by close(), or the run ends on a network error.
                return;
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        TimeServer server = new TimeServer(args.length > 0 ? Integer.parseInt(args[0]) : 3737);
        System.out.println("TimeServer listening on 127.0.0.1:" + server.socket.getLocalPort());
        server.serve();
    }
}
