/*
 * Represents a TFTP read request, opcode 1. The package-private constructor parses a received
 * datagram, and the public one builds an outgoing request for a destination, port, file name and
 * transfer mode.
 */
package app.tftp.packet;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * <p>
 * A class corresponding to a TFTP read request datagram.
 * </p>
 */
public final class ReadRequest extends TftpPacket
{
    ReadRequest(DatagramPacket datagram) throws TftpException
    {
        super(1, datagram);
    }

    public ReadRequest(InetAddress destination, int port, String filename, int mode)
    {
        super(destination, port, 1, filename, mode);
    }
    
    @Override
    public String toString() {
    	// The mode is an int code that PacketFormat turns into text.
    	return super.toString() + " RRQ " + getFilename() + " " + PacketFormat.format(getMode());
    }
}
