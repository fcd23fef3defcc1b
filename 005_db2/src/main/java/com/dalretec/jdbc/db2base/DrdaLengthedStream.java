package com.dalretec.jdbc.db2base;

import java.io.ByteArrayInputStream;

/**
 * A stream parameter's bytes, already converted for the server, with their count known before
 * they are sent (a LOB or long string value is sent with its length first).
 */
public class DrdaLengthedStream extends ByteArrayInputStream
{
    private static String footprint = "$Revision: #1 $";

    private final long length;

    /**
     * The first length bytes of data. codepage and statement are those the bytes were made for;
     * the bytes are converted already, so reading them needs neither.
     */
    public DrdaLengthedStream(byte[] data, long length, Object codepage, Object statement)
    {
        // Readers see at most length bytes, fewer if data is shorter; getLength still reports
        // length.
        super(data, 0, (int) length);
        this.length = length;
    }

    /** The number of bytes, however many have been read. */
    public long getLength()
    {
        return length;
    }

    /** Copies count bytes from the given place in the value, however many have been read. */
    public void copyTo(long position, byte[] target, int offset, int count)
    {
        // This reads buf directly, so the stream's position is neither used nor moved; a place
        // past the array throws IndexOutOfBoundsException.
        System.arraycopy(buf, (int) position, target, offset, count);
    }
}
