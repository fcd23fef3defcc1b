package com.dalretec.db2util;

import com.dalretec.sqlserverutil.SpoolBuffer;

/**
 * Bytes read ahead and waiting to be consumed: written at the end, read from the front. It is
 * the SQL Server family's spool (SpoolBuffer), growing as needed; a packet reader built over a
 * buffer of reply bytes starts with those bytes in its spool.
 */
public class ByteSpool extends SpoolBuffer
{
    private static String footprint = "$Revision: #1 $";

    public ByteSpool(int initialSize)
    {
        super(initialSize, true);
    }

    /** A spool holding the bytes of source; size is the room it starts with beyond them. */
    public ByteSpool(ByteBuffer source, int size)
    {
        // For example, a 100-byte source with size 50 starts with room for 150. A negative size
        // counts as 0.
        super((int) source.length() + Math.max(size, 0), true);
        // Only the first length() bytes are valid, so only those are copied.
        write(source.array(), 0, (int) source.length());
    }
}
