package app.ntp;

import app.net.proto.core.NtpPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Message for the Time protocol of RFC 868. The server is expected to send
 * the big-endian 32 bit count of seconds since 0h 1-jan-1900.
 */
public final class NtpTimeMessage extends NtpPacket {
	public static final int PORT            = 37;
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

    public NtpTimeMessage() {
		setPort(PORT);
    }

    public Date getDate() throws IOException {
        // 2208988800 is the number of seconds from 1900 to the Java epoch in 1970, so that many
        // seconds maps to 0 ms.
        return new Date ((readSeconds()-NTP_EPOCH_OFFSET) * 1000);
    }
    public long readSeconds() throws IOException {
        DataInputStream  data  = new DataInputStream(buffer);
        int time = data.readInt();
    	// Masking keeps the 32-bit count unsigned, so counts above 2^31 stay positive.
    	return ((long) time)&0xFFFFFFFFL;
    }
}
