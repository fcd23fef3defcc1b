/*
 * Splits reads and writes into calls of at most chunkSize bytes on the wrapped blob. After each
 * call it moves the array offset and the blob position forward by the count that call reports.
 * With chunkSize 4, a 10-byte read becomes calls of 4, 4 and 2 bytes. Both methods return the
 * count asked for, not a running total.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

public class BlobChunker extends BlobWrapper
{

    public BlobChunker(int i, BlobBase blobbase, MessageHolder messageholder)
    {
        super(blobbase, messageholder);
        chunkSize = i;
    }

    public int readBytes(byte abyte0[], int i, long l, int j)
        throws SQLException
    {
        for(int k = j; k > 0;)
        {
            int i1 = chunkSize;
            if(k < chunkSize)
                i1 = k;
            int j1 = super.wrapped.readBytes(abyte0, i, l, i1);
            k -= j1;
            i += j1;
            l += j1;
        }

        return j;
    }

    public int writeBytes(long l, byte abyte0[], int i, int j)
        throws SQLException
    {
        for(int k = j; k > 0;)
        {
            int i1 = chunkSize;
            if(k < chunkSize)
                i1 = k;
            int j1 = super.wrapped.writeBytes(l, abyte0, i, i1);
            k -= j1;
            i += j1;
            l += j1;
        }

        return j;
    }

    public long getChunkSize()
    {
        return 0L;
    }

    private static String footprint = "$Revision:   3.0.12.0  $";
    private int chunkSize;

}
