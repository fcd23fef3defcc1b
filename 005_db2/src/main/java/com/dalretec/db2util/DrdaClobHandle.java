package com.dalretec.db2util;

import java.util.Arrays;

/**
 * The chars of a CLOB held in memory, growing as they are written: filled from the data stream
 * through a CharConverter, read back as chars or as bytes of a character set. Positions are
 * 0-based char positions; a write past the end fills the gap with NUL chars.
 */
public class DrdaClobHandle
{
    private static String footprint = "$Revision: #1 $";

    private char[] chars;
    private int count;

    public DrdaClobHandle()
    {
        this(1024);
    }

    public DrdaClobHandle(int capacity)
    {
        // A capacity of 0 or less takes the default of 1024 chars, so the array never has length
        // zero.
        chars = new char[capacity > 0 ? capacity : 1024];
    }

    /** Number of chars held. */
    public long length()
    {
        return count;
    }

    /** Copies up to n chars from position into target and returns how many were copied (-1 past the end). */
    public int readAt(long position, char[] target, int offset, int n)
    {
        // A position equal to the length is past the end too, so reading at the end gives -1, not
        // 0.
        if (position < 0 || position >= count)
            return -1;
        // Example: with 10 chars held, position 7 and n 5 copy 3 chars.
        int k = (int) Math.min((long) n, count - position);
        System.arraycopy(chars, (int) position, target, offset, k);
        return k;
    }

    /** Writes n chars at position and returns n. */
    public int writeAt(long position, char[] source, int offset, int n) throws DRDAProtocolException
    {
        makeRoom(position, n);
        System.arraycopy(source, offset, chars, (int) position, n);
        return n;
    }

    /**
     * Decodes n bytes of data through converter and writes the chars at position; returns the
     * chars written, and the bytes taken in consumed[0] (all n of them: the bytes of a char cut
     * at the end wait in the converter for the next piece).
     */
    public int writeBytes(long position, byte[] data, int offset, int n, CharConverter converter, int[] consumed)
        throws DRDAProtocolException
    {
        char[] decoded = new char[n + 2];
        int made = converter.convert(data, offset, n, decoded, 0, decoded.length, false);
        consumed[0] = converter.bytesConsumed();
        return writeAt(position, decoded, 0, made);
    }

    /**
     * Encodes the chars from position on through converter into at most n bytes of target;
     * returns the bytes written, and the chars read in charsRead[0].
     */
    public int readBytes(long position, byte[] target, int offset, int n, ByteConverter converter, int[] charsRead)
        throws DRDAProtocolException
    {
        // Unlike readAt, a position equal to the length is allowed here; it encodes no chars.
        if (position < 0 || position > count)
            throw outOfRange(position);
        int available = count - (int) position;
        int written = converter.convert(chars, (int) position, available, target, offset, n, false);
        charsRead[0] = converter.charsConsumed();
        return written;
    }

    /** Keeps the first length chars. */
    public void truncate(long length) throws DRDAProtocolException
    {
        // This only shrinks. A length above the current one is error 1047.
        if (length < 0 || length > count)
            throw outOfRange(length);
        count = (int) length;
    }

    /** Empties the handle; with memory also gives up the space it grew to. */
    public void release(boolean memory) throws DRDAProtocolException
    {
        count = 0;
        // Space is given up only when the array grew past the default 1024 chars.
        if (memory && chars.length > 1024)
            chars = new char[1024];
    }

    /** Empties the handle, keeping its memory. */
    public void reset() throws DRDAProtocolException
    {
        count = 0;
    }

    /**
     * Makes the chars ready to be read again from the start. They are held in memory, so they
     * are all still there.
     */
    public void reload() throws DRDAProtocolException
    {
    }

    private void makeRoom(long position, int n) throws DRDAProtocolException
    {
        // The end is checked in long arithmetic before the int casts below. An end past
        // Integer.MAX_VALUE - 8 is error 1047.
        if (position < 0 || position + n > Integer.MAX_VALUE - 8)
            throw outOfRange(position);
        int end = (int) position + n;
        if (end > chars.length)
            chars = Arrays.copyOf(chars, Math.max(end, chars.length << 1));
        // truncate and reset leave old chars in the array. A gap between the held chars and
        // position is therefore cleared to NUL instead of showing them.
        if (position > count)
            Arrays.fill(chars, count, (int) position, '\0');
        // A write that falls inside the held chars leaves the length unchanged.
        if (end > count)
            count = end;
    }

    private DRDAProtocolException outOfRange(long position)
    {
        return new DRDAProtocolException(1047, new String[] { Long.toString(position), Long.toString(count) });
    }
}
