/*
 * Character counterpart of the blob base. Subclasses must supply read, write, truncate, length and
 * free for text addressed by long positions, while search, stream backing and chunk size have
 * defaults. The message holder kept here turns error codes into SQLException objects.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.PrintWriterHolder;

import java.sql.SQLException;

public abstract class ClobBase
{

    public ClobBase(MessageHolder messageholder)
    {
        PrintWriterHolder.logMessage("Must supply an exception generator", messageholder != null);
        exceptionGenerator = messageholder;
    }

    public boolean isStreamBacked()
    {
        return false;
    }

    public long findString(String s, long l)
        throws SQLException
    {
        // A clob without its own search fails with error code 6003.
        throw exceptionGenerator.createException(6003);
    }

    public long getChunkSize()
    {
        return 0L;
    }

    public abstract int readChars(char ac[], int i, long l, int j)
        throws SQLException;

    public abstract int writeChars(long l, char ac[], int i, int j)
        throws SQLException;

    public abstract void truncate(long l)
        throws SQLException;

    public abstract long length()
        throws SQLException;

    public abstract void free()
        throws SQLException;

    private static String footprint = "$Revision:   3.2.4.0  $";
    protected MessageHolder exceptionGenerator;

}
