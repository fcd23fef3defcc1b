/*
 * Splits reads and writes into calls of at most chunkSize characters on the wrapped clob. After
 * each call it advances the array offset and the clob position by the count that call reports.
 * With chunkSize 4, writing 10 characters takes calls of 4, 4 and 2. Both methods return the count
 * asked for.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

public class ClobChunker extends ClobWrapper
{

    public ClobChunker(int i, ClobBase clobbase, MessageHolder messageholder)
    {
        super(clobbase, messageholder);
        chunkSize = i;
    }

    public int readChars(char ac[], int i, long l, int j)
        throws SQLException
    {
        for(int k = j; k > 0;)
        {
            int i1 = chunkSize;
            if(k < chunkSize)
                i1 = k;
            int j1 = super.wrapped.readChars(ac, i, l, i1);
            k -= j1;
            i += j1;
            l += j1;
        }

        return j;
    }

    public int writeChars(long l, char ac[], int i, int j)
        throws SQLException
    {
        int k = j;
        int i1 = chunkSize;
        while(k > 0) 
        {
            int j1 = i1;
            if(k < i1)
                j1 = k;
            int k1 = super.wrapped.writeChars(l, ac, i, j1);
            k -= k1;
            i += k1;
            l += k1;
        }
        return j;
    }

    public long getChunkSize()
    {
        return 0L;
    }

    private static String footprint = "$Revision:   3.1.5.0  $";
    private int chunkSize;

}
