/*
 * Represents a TFTP write request, opcode 2. The package-private constructor parses a received
 * datagram, and the public one builds an outgoing request for a destination, port, file name and
 * transfer mode.
 */
package app.tftp.packet;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * <p>
 * A class corresponding to a TFTP write request datagram.
 * </p>
 */
public final class WriteRequest extends TftpPacket
{

    WriteRequest(DatagramPacket datagram) throws TftpException
    {
        super(2, datagram);
    }

    public WriteRequest(InetAddress destination, int port, String filename, int mode)
    {
        super(destination, port, 2, filename, mode);
    }
    
    @Override
    public String toString() {
    	// The mode is an int code that PacketFormat turns into text.
    	return super.toString() + " WRQ " + getFilename() + " " + PacketFormat.format(getMode());
    }
}
