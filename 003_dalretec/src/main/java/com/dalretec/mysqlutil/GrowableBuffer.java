package com.dalretec.mysqlutil;

/**
 * Bytes held in memory that grow as they are written. Offsets are 0-based; a write past the end
 * fills the gap with zeros.
 */
public class GrowableBuffer
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private byte[] data;
    private long count;

    public GrowableBuffer(int initialSize)
    {
        data = new byte[initialSize > 0 ? initialSize : 16];
    }


    /**
     * Copies up to len bytes from offset into dest and returns how many were copied.
     */
    public int readBytes(long offset, byte[] dest, int destOffset, int len) throws LocalizedException
    {
        checkOffset(offset);
        // Never reads past count: 10 bytes asked at offset 95 of a 100-byte buffer copies 5, and
        // at offset count it copies 0.
        int n = (int) Math.min((long) len, count - offset);
        System.arraycopy(data, (int) offset, dest, destOffset, n);
        return n;
    }


    public int writeBytes(long offset, byte[] src, int srcOffset, int len) throws LocalizedException
    {
        if (offset < 0 || offset + len > Integer.MAX_VALUE)
            throw outOfRange(offset);
        // The check above keeps offset + len within int range, so neither cast nor sum can
        // overflow.
        int end = (int) offset + len;
        if (end > data.length)
            data = ByteArrayUtils.resize(data, Math.max(end, data.length * 2));
        System.arraycopy(src, srcOffset, data, (int) offset, len);
        // A write inside the current length leaves the length as it was.
        count = Math.max(count, end);
        return len;
    }


    public byte getByte(long offset) throws LocalizedException
    {
        if (offset < 0 || offset >= count)
            throw outOfRange(offset);
        return data[(int) offset];
    }


    public long length()
    {
        return count;
    }


    /**
     * Keeps the first newLength bytes.
     */
    public void truncate(long newLength) throws LocalizedException
    {
        // Only lengths from 0 to the current length are taken, so the buffer never grows here.
        checkOffset(newLength);
        count = newLength;
    }


    /**
     * Empties the buffer; releaseMemory also gives up the space it held.
     */
    public void free(boolean releaseMemory) throws LocalizedException
    {
        count = 0;
        if (releaseMemory)
            data = new byte[16];
    }


    private void checkOffset(long offset) throws LocalizedException
    {
        if (offset < 0 || offset > count)
            throw outOfRange(offset);
    }


    private LocalizedException outOfRange(long offset)
    {
        return new LocalizedException(1047, new String[] {Long.toString(offset), Long.toString(count)});
    }
}
