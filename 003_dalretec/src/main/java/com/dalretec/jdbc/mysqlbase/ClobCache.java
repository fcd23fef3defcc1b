/*
 * Caches a clob's characters in memory in front of another clob. A read widens one contiguous
 * cached range [cacheStart, cacheEnd] to cover the request, then copies from the array. A write
 * discards the cache and passes through, so the next read sizes a new array from the current
 * length. Positions double as array indexes, which is why the array has one slot beyond the
 * length.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.PrintWriterHolder;

import java.sql.SQLException;

public class ClobCache extends ClobWrapper
{

    public ClobCache(ClobBase clobbase, MessageHolder messageholder)
    {
        super(clobbase, messageholder);
        cacheStart = -1;
        cacheEnd = -1;
        cache = null;
    }

    public int readChars(char ac[], int i, long l, int j)
        throws SQLException
    {
        // Afterwards, cache[l] through cache[l + j - 1] hold the requested characters.
        fillCache(l, j);
        int k = (new Long(l)).intValue();
        System.arraycopy(cache, k, ac, i, j);
        return j;
    }

    public int writeChars(long l, char ac[], int i, int j)
        throws SQLException
    {
        cacheStart = -1;
        cacheEnd = -1;
        cache = null;
        return super.wrapped.writeChars(l, ac, i, j);
    }

    protected char[] getCache()
    {
        return cache;
    }

    protected void fillCache(long l, int i)
        throws SQLException
    {
        PrintWriterHolder.logMessage("clobOffset must be positive", l > 0L);
        PrintWriterHolder.logMessage("numCharsToRead must be non-negative", i >= 0);
        allocateBuffer();
        // An offset plus count above 0x3fffffff is rejected with error 6066 before any characters
        // are read.
        if(l + (long)i > 0x3fffffffL)
            throw exceptionGenerator.createException(6066);
        int k = (new Long(l)).intValue();
        int i1 = (new Long(l + (long)i)).intValue();
        int j = k;
        int j1 = i1;
        // Each side is widened only by its missing part, so the range stays contiguous. For
        // example, with 10..19 cached, a request at l=25 for 5 characters reads positions 20..29
        // and sets cacheEnd to 29.
        if(cacheStart != -1 && cacheEnd != -1)
        {
            if(j < cacheStart)
            {
                int k1 = cacheStart - j;
                if(k1 > 0)
                {
                    super.wrapped.readChars(cache, j, k, k1);
                    cacheStart = j;
                }
            }
            if(j1 > cacheEnd)
            {
                int l1 = cacheEnd + 1;
                int i3 = l1;
                int l2 = j1 - l1;
                if(l2 > 0)
                {
                    super.wrapped.readChars(cache, l1, i3, l2);
                    cacheEnd = j1 - 1;
                }
            }
        } else
        {
            // With no range yet, only the requested span is read, each character placed at the
            // index equal to its position.
            PrintWriterHolder.logMessage("Invalid Cache State", cacheStart == -1 && cacheEnd == -1);
            int j2 = i1 - k;
            if(j2 > 0)
            {
                super.wrapped.readChars(cache, j, k, j2);
                cacheStart = j;
                cacheEnd = j1 - 1;
            }
        }
    }

    /**
     * Sized from length() whenever no cache is held. Any failure reading the length surfaces as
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
                i = (new Long(length())).intValue();
            }
            catch(Exception exception)
            {
                throw exceptionGenerator.createException(6066);
            }
            cache = new char[i + 1];
        }
    }

    private static String footprint = "$Revision:   3.3.4.0  $";
    private int cacheStart;
    private int cacheEnd;
    private char cache[];

}
