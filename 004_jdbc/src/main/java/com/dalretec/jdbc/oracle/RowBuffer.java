package com.dalretec.jdbc.oracle;

/**
 * Rows packed for sending as one stream of bytes; PacketWriter.writeFrom copies ranges of it
 * into its packets.
 */
public abstract class RowBuffer {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Copies len bytes from offset of the packed rows into dst at dstOff. */
    public abstract void copyOut(int offset, byte[] dst, int dstOff, int len);
}
