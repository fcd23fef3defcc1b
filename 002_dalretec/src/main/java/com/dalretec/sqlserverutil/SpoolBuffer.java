package com.dalretec.sqlserverutil;

/**
 * In-memory spool of bytes read ahead from the server: written at the end, read from the front.
 * A growable spool takes every byte; a fixed one takes at most its initial size and write returns
 * how many it accepted.
 */
public class SpoolBuffer
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private byte[] data;
    private int readPos;
    private int writePos;
    private final boolean growable;

    public SpoolBuffer(int initialSize, boolean growable)
    {
        // A size of 0 or less gets 4096.
        this.data = new byte[initialSize > 0 ? initialSize : 4096];
        this.growable = growable;
    }

    public int write(byte[] b, int off, int len)
    {
        if (len <= 0) return 0;
        // Unread bytes are moved to the front only when the new bytes would not fit after them.
        if (readPos > 0 && writePos + len > data.length) {
            System.arraycopy(data, readPos, data, 0, writePos - readPos);
            writePos -= readPos;
            readPos = 0;
        }
        if (writePos + len > data.length) {
            if (growable) {
                // Doubles, or grows to exactly what is needed if that is more: 4096 bytes needing
                // 9000 become 9000.
                byte[] bigger = new byte[Math.max(data.length << 1, writePos + len)];
                System.arraycopy(data, 0, bigger, 0, writePos);
                data = bigger;
            } else {
                // A fixed spool takes only what fits and returns 0 when it is full.
                len = data.length - writePos;
            }
        }
        System.arraycopy(b, off, data, writePos, len);
        writePos += len;
        return len;
    }

    public int available()
    {
        return writePos - readPos;
    }

    public int read(byte[] b, int off, int len)
    {
        int n = Math.min(len, available());
        System.arraycopy(data, readPos, b, off, n);
        readPos += n;
        // Once drained, both positions go back to 0, so the next write needs no compaction.
        if (readPos == writePos) readPos = writePos = 0;
        return n;
    }

    public long skip(long n)
    {
        int k = (int) Math.min(n, available());
        readPos += k;
        if (readPos == writePos) readPos = writePos = 0;
        return k;
    }

    public void clear()
    {
        readPos = writePos = 0;
    }

    public void close()
    {
        clear();
    }
}
