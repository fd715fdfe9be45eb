/*
 * Converts TFTP transfer modes between their int constants and the names written in requests,
 * using one array whose index is the mode.
 */
package app.tftp.packet;

/**
 * Names of the TFTP transfer modes, indexed by the mode constants of {@link TftpPacket}.
 */
final class PacketFormat
{
    private static final String[] MODE_NAMES = { "netascii", "octet" };

    /**
     * Returns the name of a mode as it is written in a request.
     */
    static String format(int mode)
    {
        // mode must be 0 or 1; other values go past the array.
        return MODE_NAMES[mode];
    }

    /**
     * Returns the mode of a name read from a request; names match regardless of case.
     */
    static int parse(String name) throws TftpException
    {
        for (int mode = 0; mode < MODE_NAMES.length; mode++) {
            // For example "OCTET" matches index 1.
            if (MODE_NAMES[mode].equalsIgnoreCase(name)) {
                return mode;
            }
        }
        throw new TftpException("Unknown TFTP mode: " + name);
    }
}
