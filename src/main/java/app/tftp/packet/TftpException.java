package app.tftp.packet;

/**
 * <p>
 * A TFTP specific exception.
 * </p>
 */
public class TftpException extends Exception
{
    /**
     * Fixed serialization id keeps serialized instances readable; change it only when the
     * serialized form must become incompatible.
     */
    private static final long serialVersionUID = -8114699256840851439L;

    /***
     * The default constructor of <code> TftpException </code> initializes
     * exception's message to <code> null </code>
     **/
    public TftpException()
    {
        super();
    }

    /***
     * The constructor of <code> TftpException </code> initializes
     * exception's message to specified string literal.
     * 
     * @param message The message to associate with the exception.
     **/
    public TftpException(String message)
    {
        super(message);
    }
}
