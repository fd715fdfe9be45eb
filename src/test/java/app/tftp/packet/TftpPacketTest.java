/*
 * Tests TFTP request packets built from raw datagrams: each request is opcode, file name and mode,
 * the last two ending in a NUL. Requests turned into datagrams and parsed back must keep their
 * type, file name, mode, address and port; mode names match in any case; and short, unterminated,
 * wrongly typed or unknown-mode payloads raise TftpException.
 */
package app.tftp.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TftpPacketTest
{
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void requestsRoundTripThroughDatagram() throws Exception
    {
        // newDatagram then newTftpPacket is a full round trip; the factory must choose the
        // subclass from the opcode.
        TftpPacket read = TftpPacket.newTftpPacket(
                new ReadRequest(LOOPBACK, 6969, "a.txt", TftpPacket.OCTET_MODE).newDatagram());
        assertTrue(read instanceof ReadRequest);
        assertRequest(read, "a.txt", TftpPacket.OCTET_MODE);

        TftpPacket write = TftpPacket.newTftpPacket(
                new WriteRequest(LOOPBACK, 6969, "b.txt", TftpPacket.NETASCII_MODE).newDatagram());
        assertTrue(write instanceof WriteRequest);
        assertRequest(write, "b.txt", TftpPacket.NETASCII_MODE);
    }

    @Test
    public void modeNameIsCaseInsensitive() throws Exception
    {
        // Opcode 1 with file a and mode OcTeT; the mixed case must still give octet mode.
        assertEquals(TftpPacket.OCTET_MODE, TftpPacket.newTftpPacket(datagram("\0\1a\0OcTeT\0")).getMode());
    }

    @Test
    public void malformedRequestsThrow() throws Exception
    {
        assertRejected("\0");                    // too short for an opcode
        assertRejected("\0\3a\0octet\0");        // not a request opcode
        assertRejected("\0\1a");                 // file name without NUL
        assertRejected("\0\1a\0octet");          // mode without NUL
        assertRejected("\0\1a\0mail\0");         // unknown mode
        try {
            // The subclass constructor checks the opcode itself: opcode 2 marks a write, so a read
            // request refuses it.
            new ReadRequest(datagram("\0\2a\0octet\0"));
            fail("write opcode accepted as read request");
        } catch (TftpException expected) {
        }
    }

    private static void assertRequest(TftpPacket packet, String filename, int mode)
    {
        assertEquals(filename, packet.getFilename());
        assertEquals(mode, packet.getMode());
        // Address and port must survive the trip through the datagram unchanged.
        assertEquals(LOOPBACK, packet.getAddress());
        assertEquals(6969, packet.getPort());
    }

    private static void assertRejected(String data)
    {
        try {
            TftpPacket.newTftpPacket(datagram(data));
            fail("accepted " + data);
        } catch (TftpException expected) {
        }
    }

    private static DatagramPacket datagram(String data)
    {
        // US-ASCII gives one byte per character, so each NUL escape in the test strings becomes a
        // single zero byte.
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        return new DatagramPacket(bytes, bytes.length, LOOPBACK, 6969);
    }
}
