package com.dalretec.db2util;

import com.dalretec.sqlserverutil.UtilTempBuffer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes held in memory that grow as they are written: the data of a BLOB, a spooled stream
 * parameter, a converted text whose length must be known before it is sent. Positions are
 * 0-based; a write past the end fills the gap with zeros. It is the temporary buffer of the
 * SQL Server family (UtilTempBuffer) with the positional reads and writes the DB2 classes use.
 */
public class ByteBuffer extends UtilTempBuffer
{
    private static String footprint = "$Revision: #1 $";

    public ByteBuffer()
    {
        super();
    }

    public ByteBuffer(int initialSize)
    {
        super(initialSize);
    }

    public long length()
    {
        // size counts the valid bytes; data may be longer.
        return size;
    }

    /** The array holding the bytes; the first length() of them are valid. */
    public byte[] array()
    {
        // Not a copy: changes made through the array and through this buffer show in each other.
        return data;
    }

    public byte byteAt(long position) throws DRDAProtocolException
    {
        if (position < 0 || position >= size)
            throw outOfRange(position);
        return data[(int) position];
    }

    public void setByteAt(long position, byte value) throws DRDAProtocolException
    {
        makeRoom(position, 1);
        data[(int) position] = value;
    }

    /** Copies up to count bytes from position into target and returns how many were copied. */
    public int readAt(long position, byte[] target, int offset, int count) throws DRDAProtocolException
    {
        // position equal to size is allowed and reads nothing. For example, with size 10, position
        // 8 and count 5 copy 2 bytes.
        if (position < 0 || position > size)
            throw outOfRange(position);
        int n = (int) Math.min((long) count, size - position);
        System.arraycopy(data, (int) position, target, offset, n);
        return n;
    }

    /** Writes count bytes at position and returns count. */
    public int writeAt(long position, byte[] source, int offset, int count) throws DRDAProtocolException
    {
        makeRoom(position, count);
        System.arraycopy(source, offset, data, (int) position, count);
        return count;
    }

    /** Keeps the first length bytes. */
    public void truncate(long length) throws DRDAProtocolException
    {
        // Only shortens; the storage is kept.
        if (length < 0 || length > size)
            throw outOfRange(length);
        size = (int) length;
    }

    /** Empties the buffer; with memory also gives up the space it grew to. */
    public void release(boolean memory) throws DRDAProtocolException
    {
        size = 0;
        // Only arrays above 1024 bytes are given up; smaller ones are kept as they are.
        if (memory && data.length > 1024)
            data = new byte[1024];
    }

    /** Empties the buffer, keeping its memory. */
    public void reset() throws DRDAProtocolException
    {
        size = 0;
    }

    /**
     * Makes the bytes ready to be read again from the start. They are held in memory, so they
     * are all still there.
     */
    public void reload() throws DRDAProtocolException
    {
    }

    /** A stream of the bytes held now. */
    public InputStream getInputStream()
    {
        return a();
    }

    /** A stream appending to the bytes. */
    public OutputStream getOutputStream()
    {
        return b();
    }

    private void makeRoom(long position, int count) throws DRDAProtocolException
    {
        // The sum is taken as a long, so a large count cannot wrap past the limit.
        if (position < 0 || position + count > Integer.MAX_VALUE - 8)
            throw outOfRange(position);
        int end = (int) position + count;
        ensureCapacity(end);
        // The gap is zeroed because the array may still hold bytes from before a truncate or
        // reset. For example, with size 4, a write at 10 zeroes bytes 4 to 9.
        if (position > size)
            java.util.Arrays.fill(data, size, (int) position, (byte) 0);
        if (end > size)
            size = end;
    }

    private DRDAProtocolException outOfRange(long position)
    {
        return new DRDAProtocolException(1047, new String[] { Long.toString(position), Long.toString(size) });
    }
}
