/*
 * Checks that an NTP seconds value above the signed 32-bit range converts to the Java epoch, by
 * handing a four-byte packet straight to the message without any network.
 */
package app.ntp;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.util.Date;

import org.junit.Test;

public class NtpTimeMessageTest
{
    @Test
    public void epochOffsetAboveTwoToThe31DecodesToJavaEpoch() throws Exception
    {
        // 2208988800 = 0x83AA7E80 is above 2^31, so it only maps to 0 ms when read unsigned.
        byte[] reply = { (byte) 0x83, (byte) 0xAA, (byte) 0x7E, (byte) 0x80 };
        NtpTimeMessage message = new NtpTimeMessage();
        message.setReply(new DatagramPacket(reply, reply.length));
        assertEquals(new Date(0), message.getDate());
    }
}
