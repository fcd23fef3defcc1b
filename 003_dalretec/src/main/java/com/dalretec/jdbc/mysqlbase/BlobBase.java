/*
 * Defines the contract for a byte blob addressed by long positions. Subclasses must supply read,
 * write, length, truncate and free, while search, stream backing, chunk size and closed state get
 * defaults. Each instance keeps the message holder that turns error codes into SQLException
 * objects.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.PrintWriterHolder;

import java.sql.SQLException;

public abstract class BlobBase
{

    public BlobBase(MessageHolder messageholder)
    {
        PrintWriterHolder.logMessage("Must supply an exception generator", messageholder != null);
        exceptionGenerator = messageholder;
    }

    public boolean isStreamBacked()
    {
        return false;
    }

    public long findBytes(byte abyte0[], long l)
        throws SQLException
    {
        // A blob without its own search fails here with error code 6003.
        throw exceptionGenerator.createException(6003);
    }

    public long getChunkSize()
    {
        return 0L;
    }

    public abstract int readBytes(byte abyte0[], int i, long l, int j)
        throws SQLException;

    public abstract int writeBytes(long l, byte abyte0[], int i, int j)
        throws SQLException;

    public abstract long length()
        throws SQLException;

    public abstract void truncate(long l)
        throws SQLException;

    public abstract void free()
        throws SQLException;

    public boolean isClosed()
    {
        return false;
    }

    private static String footprint = "$Revision:   3.2.4.0  $";
    protected MessageHolder exceptionGenerator;

}
