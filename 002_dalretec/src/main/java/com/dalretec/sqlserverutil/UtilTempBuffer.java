package com.dalretec.sqlserverutil;

import com.dalretec.mysqlutil.LocalizedException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Temporary byte store: bytes are written through b(), read back through a(), and d() tells how
 * many are held. c() empties it; b(true) also drops the memory it grew to.
 */
public class UtilTempBuffer
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    protected byte[] data;
    protected int size;

    public UtilTempBuffer()
    {
        this(1024);
    }

    public UtilTempBuffer(int initialSize)
    {
        // A size of 0 or less gets 1024.
        data = new byte[initialSize > 0 ? initialSize : 1024];
    }

    protected final void ensureCapacity(long needed)
    {
        if (needed > data.length) {
            // Doubles, or grows to what is needed if that is larger: 1024 bytes needing 1500
            // become 2048. The length stays at most Integer.MAX_VALUE - 8.
            long grown = Math.max(needed, (long) data.length << 1);
            byte[] bigger = new byte[(int) Math.min(grown, Integer.MAX_VALUE - 8)];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
        }
    }

    public final void append(byte[] b, int off, int len)
    {
        // The sum is taken as long so a large len cannot wrap around in the check.
        ensureCapacity((long) size + len);
        System.arraycopy(b, off, data, size, len);
        size += len;
    }

    /** Output stream appending to this buffer. */
    public OutputStream b()
    {
        return new OutputStream() {
            public void write(int value)
            {
                ensureCapacity(size + 1L);
                data[size++] = (byte) value;
            }

            public void write(byte[] b, int off, int len)
            {
                append(b, off, len);
            }
        };
    }

    /** Input stream over the bytes held. */
    public InputStream a()
    {
        // The stream reads the current array directly; bytes added later are not seen, and growth
        // moves them to a new array.
        return new ByteArrayInputStream(data, 0, size);
    }

    /** Number of bytes held. */
    public long d()
    {
        return size;
    }

    /** Empties the buffer, keeping its memory. */
    public void c()
    {
        size = 0;
    }

    /** Empties the buffer; with release the memory grown beyond the first size is dropped too. */
    public void b(boolean release) throws LocalizedException
    {
        size = 0;
        // An array of 1024 bytes or less is kept; a larger one is replaced by 1024 bytes.
        if (release && data.length > 1024)
            data = new byte[1024];
    }

    public final byte[] toByteArray()
    {
        // The copy is exact-sized and independent of the buffer.
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        return copy;
    }
}
