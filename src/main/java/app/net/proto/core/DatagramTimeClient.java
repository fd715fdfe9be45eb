/*
 * Manages one UDP socket for subclass requests: setDefaultTimeout only stores a value, open
 * creates the socket and applies that value, and close releases it and clears the field, so calls
 * go setDefaultTimeout, open, requests, close.
 */
package app.net.proto.core;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Base of the UDP time clients: owns the datagram socket the subclasses send on and receive from.
 * Call {@link #open()} before a request and {@link #close()} after.
 */
public abstract class DatagramTimeClient
{
    /** The socket opened by {@link #open()}; null before that. */
    protected DatagramSocket socket;
    /** Receive timeout in milliseconds applied when the socket is opened; 0 waits forever. */
    private int timeout;

    /**
     * Sets the receive timeout, in milliseconds, that {@link #open()} gives the socket, so a server
     * that never answers ends a request with a SocketTimeoutException.
     */
    public void setDefaultTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Opens the socket on any free local port with the default timeout.
     */
    public void open() throws SocketException
    {
        socket = new DatagramSocket();
        // A timeout set after this call does not reach the already open socket.
        socket.setSoTimeout(timeout);
    }

    /**
     * Closes the socket opened by {@link #open()}.
     */
    public void close()
    {
        socket.close();
        // Cleared so subclasses see null again until the next open.
        socket = null;
    }
}
