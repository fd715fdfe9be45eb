/*
 * Queries a time server once over UDP, closing the client in a finally block, then encodes a TFTP
 * read request into a datagram and parses it back without ever sending it.
 */
package app;

import app.ntp.NtpTimeClient;
import app.tftp.packet.ReadRequest;
import app.tftp.packet.TftpPacket;

import java.net.InetAddress;

/**
 * The README example: asks an RFC 868 time server for the time, then turns a TFTP read request
 * into a datagram and parses it back. Arguments: [host [port]], default 127.0.0.1 3737.
 */
public final class Example
{
    public static void main(String[] args) throws Exception
    {
        InetAddress host = InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 3737;

        NtpTimeClient client = new NtpTimeClient();
        // Set before open, since open is where the timeout is applied to the socket.
        client.setDefaultTimeout(5000);
        client.open();
        try {
            System.out.println("Time: " + client.getDateAtPort(host, port));
        } finally {
            client.close();
        }

        ReadRequest request = new ReadRequest(host, 69, "hello.txt", TftpPacket.OCTET_MODE);
        // The printout is the parsed request's address and port, which is all its toString shows.
        System.out.println("Parsed: " + TftpPacket.newTftpPacket(request.newDatagram()));
    }
}
