/*
 * Encodes and decodes TFTP read and write requests. newTftpPacket reads the opcode and hands the
 * datagram to the matching subclass, whose constructor checks the opcode again and pulls out the
 * NUL-ended file name and mode. The other constructor holds values for newDatagram to encode back
 * into the same layout.
 */
package app.tftp.packet;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Base of the TFTP request datagrams: a 2-byte big-endian opcode, the file name and the mode name,
 * each name ended by a NUL byte.
 * </p>
 */
public abstract class TftpPacket
{
    /** The netascii transfer mode. */
    public static final int NETASCII_MODE = 0;
    /** The octet (binary) transfer mode. */
    public static final int OCTET_MODE = 1;

    private final int opcode;
    private final InetAddress address;
    private final int port;
    private final String filename;
    private final int mode;

    /**
     * Parses a received request whose opcode must be the given one; address and port are the
     * datagram's.
     */
    TftpPacket(int opcode, DatagramPacket datagram) throws TftpException
    {
        // Guards the subclass constructors when they are given a datagram of another request type.
        if (readOpcode(datagram) != opcode) {
            throw new TftpException("TFTP opcode does not match the request type.");
        }
        byte[] data = datagram.getData();
        // Exclusive end of the received bytes; anything in the buffer past it is ignored.
        int end = datagram.getOffset() + datagram.getLength();
        int start = datagram.getOffset() + 2;
        // For bytes 00 01 'a' 00 'octet' 00, start is 2, nul is 3 and the name is "a".
        int nul = indexOfNul(data, start, end);
        this.filename = new String(data, start, nul - start, StandardCharsets.US_ASCII);
        start = nul + 1;
        nul = indexOfNul(data, start, end);
        // An unknown mode name throws, so a parsed request always has mode 0 or 1.
        this.mode = PacketFormat.parse(new String(data, start, nul - start, StandardCharsets.US_ASCII));
        this.opcode = opcode;
        this.address = datagram.getAddress();
        this.port = datagram.getPort();
    }

    TftpPacket(InetAddress address, int port, int opcode, String filename, int mode)
    {
        this.opcode = opcode;
        this.address = address;
        this.port = port;
        this.filename = filename;
        this.mode = mode;
    }

    /**
     * Makes the request a received datagram holds: a ReadRequest for opcode 1, a WriteRequest for
     * opcode 2.
     */
    public static TftpPacket newTftpPacket(DatagramPacket datagram) throws TftpException
    {
        switch (readOpcode(datagram)) {
            case 1:
                return new ReadRequest(datagram);
            case 2:
                return new WriteRequest(datagram);
            default:
                throw new TftpException("Unsupported TFTP opcode.");
        }
    }

    private static int readOpcode(DatagramPacket datagram) throws TftpException
    {
        // Checked first so both opcode bytes lie within the received data.
        if (datagram.getLength() < 2) {
            throw new TftpException("TFTP datagram too short.");
        }
        byte[] data = datagram.getData();
        int offset = datagram.getOffset();
        // Masking with 0xff stops sign extension; bytes 0x00 0x02 give opcode 2.
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    private static int indexOfNul(byte[] data, int start, int end) throws TftpException
    {
        for (int i = start; i < end; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        throw new TftpException("TFTP request string not terminated.");
    }

    /**
     * Builds the datagram of this request, addressed to its address and port.
     */
    public DatagramPacket newDatagram()
    {
        byte[] name = filename.getBytes(StandardCharsets.US_ASCII);
        byte[] modeName = PacketFormat.format(mode).getBytes(StandardCharsets.US_ASCII);
        // For "hello.txt" in octet mode: 2 + 9 + 1 + 5 + 1 = 18 bytes.
        byte[] data = new byte[2 + name.length + 1 + modeName.length + 1];
        data[0] = (byte) (opcode >> 8);
        // The cast keeps the low eight bits, giving the second big-endian byte.
        data[1] = (byte) opcode;
        System.arraycopy(name, 0, data, 2, name.length);
        // The mode starts after the name's NUL at 2 + name.length; both terminators stay zero from
        // the array's allocation.
        System.arraycopy(modeName, 0, data, 3 + name.length, modeName.length);
        return new DatagramPacket(data, data.length, address, port);
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getMode()
    {
        return mode;
    }

    @Override
    public String toString()
    {
        // Shows only the address and port, not the file name or mode.
        return address + " " + port;
    }
}
