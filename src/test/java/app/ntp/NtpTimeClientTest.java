/*
 * Runs the NTP client against local sockets: a stub time server whose answer must be close to this
 * machine's clock, and a bound socket that never answers, which must end the request with a
 * timeout. Client and sockets are closed in finally blocks so a failure leaves no port open.
 */
package app.ntp;

import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

import stubs.TimeServer;

public class NtpTimeClientTest
{
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void getDateAtPortReturnsServerTime() throws Exception
    {
        TimeServer server = new TimeServer(0);
        NtpTimeClient client = new NtpTimeClient();
        client.setDefaultTimeout(5000);
        client.open();
        try {
            // server.start() supplies the port asked for; five seconds absorb delivery delay and
            // any gap between the stub's clock and this JVM's.
            long date = client.getDateAtPort(LOOPBACK, server.start()).getTime();
            assertTrue(Math.abs(date - System.currentTimeMillis()) < 5000);
        } finally {
            client.close();
            server.close();
        }
    }

    @Test(expected = SocketTimeoutException.class)
    public void silentServerEndsWithTimeout() throws Exception
    {
        // Bound on loopback but never read or answered, so the client's 200 ms timeout has to
        // fire.
        DatagramSocket silent = new DatagramSocket(0, LOOPBACK);
        NtpTimeClient client = new NtpTimeClient();
        client.setDefaultTimeout(200);
        client.open();
        try {
            client.getDateAtPort(LOOPBACK, silent.getLocalPort());
        } finally {
            client.close();
            silent.close();
        }
    }
}
