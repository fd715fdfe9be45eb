package app.ntp;

import app.net.proto.core.DatagramTimeClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;

/**
 * The NtpTimeClient class implements the Time protocol specified by RFC 868
 * over UDP. It uses a 1-byte buffer for the request and a 4-byte buffer for
 * the response.
 */
public final class NtpTimeClient extends DatagramTimeClient
{
    public static final int PORT             = 37;
    public static final long NTP_EPOCH_OFFSET = 2208988800L;
    private final byte[] requestBuffer  = new byte[1];
    /**
     * Both buffers are reused by every call, so one instance must not serve concurrent requests.
     */
    private final byte[] responseBuffer = new byte[4];


    /**
     * Retrieves the time value from the specified server and returns it as the
     * Java Date object, using the default time port.
     */
    public Date getDate(InetAddress host) throws IOException
    {
        long seconds = requestSeconds(host, PORT);
        // For example, a server reply of 2208988800 seconds maps to 0 ms, the Java epoch.
        return new Date((seconds-NTP_EPOCH_OFFSET) * 1000);
    }

    /**
     * Retrieves the time value from the specified server and port and returns
     * it as the Java Date object.
     */
    public Date getDateAtPort(InetAddress host, int port) throws IOException
    {
        long seconds = requestSeconds(host, port);
        return new Date((seconds-NTP_EPOCH_OFFSET) * 1000);
    }

    /**
     * Retrieves the time value from the specified server as the seconds
     * since 1900 returned by the server.
     */
    public long getSeconds(InetAddress host) throws IOException {
        return requestSeconds(host, PORT);
    }

    /**
     * Sends a 1-byte datagram, then waits in receive for the reply. The first four reply bytes are
     * read as a big-endian count of seconds since 1900.
     */
    public long requestSeconds(InetAddress host, int port) throws IOException
    {
        DatagramPacket request  = new DatagramPacket(requestBuffer, requestBuffer.length, host, port);
        DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length);
        socket.send(request);
        socket.receive(response);
        long value = 0L;
        // Each byte is masked to 0..255 before shifting, so the result lies in 0..2^32-1.
        value |= ((long) (responseBuffer[0] & 0xff))<<24&0xFFFFFFFF;
        value |= ((long) (responseBuffer[1] & 0xff))<<16&0xFFFFFFFF;
        value |= ((long) (responseBuffer[2] & 0xff))<<8&0xFFFFFFFF;
        value |= ((long)  (responseBuffer[3] & 0xff)) &0xFFFFFFFF;
        return value;
    }
}
