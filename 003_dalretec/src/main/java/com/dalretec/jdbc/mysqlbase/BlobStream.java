/*
 * Keeps a blob's bytes in a growable in-memory buffer, either one passed in or one filled by
 * reading an input stream to its end. Callers use 1-based positions, and readBytes and writeBytes
 * shift them down by one before touching the 0-based buffer. Buffer failures come back as
 * SQLException through the message holder.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.GrowableBuffer;

import java.io.InputStream;
import java.sql.SQLException;

public class BlobStream extends BlobSource
{

    public BlobStream(MessageHolder messageholder, GrowableBuffer growablebuffer)
        throws SQLException
    {
        super(messageholder);
        // The given buffer is stored as is, not filled or copied here.
        buffer = growablebuffer;
    }

    public BlobStream(MessageHolder messageholder, InputStream inputstream)
        throws SQLException
    {
        super(messageholder);
        try
        {
            buffer = new GrowableBuffer(2048);
            byte abyte0[] = new byte[1024];
            int i = inputstream.read(abyte0);
            // Each chunk of up to 1024 bytes is appended at the running offset l, so the buffer
            // holds the stream in order; a read result of -1 ends the loop.
            for(long l = 0L; i != -1; i = inputstream.read(abyte0))
            {
                buffer.writeBytes(l, abyte0, 0, i);
                l += i;
            }

        }
        catch(Exception exception)
        {
            // Any failure, including an IOException from the stream, becomes an SQLException.
            throw messageholder.createException(exception);
        }
    }

    public boolean isStreamBacked()
    {
        return true;
    }

    public long findBytes(byte abyte0[], long l)
        throws SQLException
    {
        long dataLength = length();
        // scanIndex is the 0-based scan index, and candidateStart is the 0-based start of the current
        // candidate.
        long scanIndex = l - 1L;
        int i = abyte0.length;
        int j = 0;
        long candidateStart = scanIndex;
        try
        {
            // This is a plain scan: on a mismatch, the search restarts one byte past the last
            // candidate start and looks for the pattern's first byte. For pattern "ab" in "aab"
            // from position 1, "a" matches at index 0 and "b" fails at index 1. The restart then
            // finds "a" at index 1 and "b" at index 2, and the method returns 1 + 1 = 2.
            while(j < i)
            {
                // Reaching the end of the data before the whole pattern matched means there is no
                // match.
                if(scanIndex == dataLength)
                    return -1L;
                byte byte0 = abyte0[j++];
                if(byte0 != buffer.getByte(scanIndex++))
                {
                    // mismatch: look for the first pattern byte after the last candidate start
                    j = 0;
                    byte byte1 = abyte0[j++];
                    scanIndex = candidateStart + 1L;
                    do
                    {
                        if(scanIndex == dataLength)
                            return -1L;
                    } while(byte1 != buffer.getByte(scanIndex++));
                    candidateStart = scanIndex - 1L;
                }
            }
        }
        catch(Exception exception)
        {
            throw super.exceptionGenerator.createException(exception);
        }
        // An empty pattern skips the loop and returns the start position l itself.
        return candidateStart + 1L;
    }

    public int readBytes(byte abyte0[], int i, long l, int j)
        throws SQLException
    {
        try
        {
            return buffer.readBytes(l - 1L, abyte0, i, j);
        }
        catch(com.dalretec.mysqlutil.LocalizedException localizedexception)
        {
            throw super.exceptionGenerator.createException(localizedexception);
        }
    }

    public int writeBytes(long l, byte abyte0[], int i, int j)
        throws SQLException
    {
        try
        {
            return buffer.writeBytes(l - 1L, abyte0, i, j);
        }
        catch(com.dalretec.mysqlutil.LocalizedException localizedexception)
        {
            throw super.exceptionGenerator.createException(localizedexception);
        }
    }

    public void truncate(long l)
        throws SQLException
    {
        try
        {
            // The length goes to the buffer without the one-down shift used for reads and writes.
            buffer.truncate(l);
        }
        catch(com.dalretec.mysqlutil.LocalizedException localizedexception)
        {
            throw super.exceptionGenerator.createException(localizedexception);
        }
    }

    public long length()
        throws SQLException
    {
        return buffer.length();
    }

    public void free()
        throws SQLException
    {
        try
        {
            buffer.free(true);
        }
        catch(com.dalretec.mysqlutil.LocalizedException localizedexception)
        {
            throw super.exceptionGenerator.createException(localizedexception);
        }
    }

    private static String footprint = "$Revision:   1.3.7.0  $";
    private GrowableBuffer buffer;

}
