package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.oracleutil.NetException;

/**
 * Rows packed for sending as one stream of bytes (a direct path load stream); PacketWriter.writeFrom
 * copies ranges of it into its packets.
 */
public abstract class RowBuffer {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Copies len bytes from offset of the packed rows into dst at dstOff. */
    public abstract void copyOut(int offset, byte[] dst, int dstOff, int len);

    /** Number of rows packed. */
    public abstract int getCount();

    /** Writes the packed rows to the request being built. */
    public abstract void write(PacketWriter writer) throws NetException;
}
