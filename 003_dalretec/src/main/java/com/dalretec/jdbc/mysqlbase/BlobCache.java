/*
 * Caches a blob's bytes in memory in front of another blob. A read first widens one contiguous
 * cached range [cacheStart, cacheEnd] to cover the request, then copies out of the array. A write
 * drops the whole cache and passes through, so the next read sizes a new array from the current
 * length. Blob positions double as array indexes, which is why the array has one slot more than
 * the length.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.PrintWriterHolder;

import java.sql.SQLException;

public class BlobCache extends BlobWrapper
{

    public BlobCache(BlobBase blobbase, MessageHolder messageholder)
    {
        super(blobbase, messageholder);
        cacheStart = -1;
        cacheEnd = -1;
        cache = null;
    }

    public int readBytes(byte abyte0[], int i, long l, int j)
        throws SQLException
    {
        // After fillCache, cache[l] through cache[l + j - 1] hold the requested bytes, so the copy
        // starts at index l itself.
        fillCache(l, j);
        int k = (new Long(l)).intValue();
        System.arraycopy(cache, k, abyte0, i, j);
        return j;
    }

    public int writeBytes(long l, byte abyte0[], int i, int j)
        throws SQLException
    {
        cacheStart = -1;
        cacheEnd = -1;
        cache = null;
        return super.wrapped.writeBytes(l, abyte0, i, j);
    }

    protected byte[] getCache()
    {
        return cache;
    }

    protected void fillCache(long l, int i)
        throws SQLException
    {
        PrintWriterHolder.logMessage("blobOffset must be positive", l > 0L);
        PrintWriterHolder.logMessage("numBytesToRead must be non-negative", i >= 0);
        allocateBuffer();
        // The end of the range must fit an int array index; otherwise the call fails with error
        // 6066.
        if(l + (long)i > Integer.MAX_VALUE)
            throw exceptionGenerator.createException(6066);
        int j = (new Long(l)).intValue();
        int k = (new Long(l + (long)i)).intValue();
        // When both bounds are set, each side is widened only by its missing part, which keeps the
        // cached range contiguous. For example, with 10..19 cached, a request at l=5 for 3 bytes
        // reads positions 5..9, sets cacheStart to 5 and leaves the upper end alone.
        if(cacheStart != -1 && cacheEnd != -1)
        {
            if(j < cacheStart)
            {
                int i1 = cacheStart - j;
                if(i1 > 0)
                {
                    super.wrapped.readBytes(cache, j, j, i1);
                    cacheStart = j;
                }
            }
            if(k > cacheEnd)
            {
                int j1 = cacheEnd + 1;
                int l1 = j1;
                int k1 = k - j1;
                if(k1 > 0)
                {
                    super.wrapped.readBytes(cache, j1, l1, k1);
                    cacheEnd = k - 1;
                }
            }
        } else
        {
            PrintWriterHolder.logMessage("Invalid Cache State", cacheStart == -1 && cacheEnd == -1);
            // With nothing cached yet, only the requested span is read, each byte landing at the
            // index equal to its position.
            int k2 = k - j;
            if(k2 > 0)
            {
                super.wrapped.readBytes(cache, j, j, k2);
                cacheStart = j;
                cacheEnd = k - 1;
            }
        }
    }

    /**
     * Sized from the wrapped length whenever no cache is held. Any failure reading that length surfaces as
     * exception 6066.
     */
    private final void allocateBuffer()
        throws SQLException
    {
        if(cache == null)
        {
            int i;
            try
            {
                i = (new Long(super.wrapped.length())).intValue();
            }
            catch(Exception exception)
            {
                throw exceptionGenerator.createException(6066);
            }
            cache = new byte[i + 1];
        }
    }

    private static String footprint = "$Revision:   3.2.4.0  $";
    private int cacheStart;
    private int cacheEnd;
    private byte cache[];

}
