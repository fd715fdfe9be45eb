/*
 * Holds what the time protocol messages share: the server port a request targets and a stream over
 * a received reply's bytes for the subclass to decode.
 */
package app.net.proto.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;

/**
 * Base of the time protocol messages: the server port a message goes to, and the bytes of the
 * reply it decodes.
 */
public abstract class NtpPacket
{
    /** The data of the reply handed to {@link #setReply(DatagramPacket)}. */
    protected InputStream buffer;
    private int port;

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * Hands over a received reply; its data (from its offset, for its length) is what the subclass
     * reads from {@link #buffer}.
     */
    public void setReply(DatagramPacket reply)
    {
        // The stream wraps the datagram's own array, so that array must not receive again while it
        // is read.
        buffer = new ByteArrayInputStream(reply.getData(), reply.getOffset(), reply.getLength());
    }
}
