package com.dalretec.sqlserverutil;

import com.dalretec.mysqlutil.LocalizedException;

/**
 * Byte store of a large value, filled from a data provider a chunk at a time. complete is set once
 * every announced byte is in.
 */
public class ChunkBuffer extends UtilTempBuffer
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public boolean complete;
    private final int chunkSize;
    private int mode = 1;

    public ChunkBuffer()
    {
        this(2048);
    }

    public ChunkBuffer(int chunkSize)
    {
        super(chunkSize);
        this.chunkSize = chunkSize;
    }

    /** 1 appends to what is held; 2 starts the next fill from position 0 again. */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /** Reads length bytes from source into the buffer at position (after the held bytes in mode 1). */
    public void fill(long position, UtilDataProvider source, int length) throws LocalizedException
    {
        // complete stays false if readBytes throws, so an interrupted fill reads as unfinished.
        complete = false;
        if (mode == 2) {
            size = 0;
            mode = 1;
        }
        // A position inside the held bytes cuts size back to it, so the fill overwrites from there
        // on.
        if (position < size)
            size = (int) position;
        ensureCapacity((long) size + length);
        int left = length;
        while (left > 0) {
            // Reads in pieces of at most chunkSize: length 5000 with 2048 gives 2048, 2048 and
            // 904.
            int n = Math.min(left, chunkSize);
            source.readBytes(data, size, n);
            size += n;
            left -= n;
        }
        complete = true;
    }
}
