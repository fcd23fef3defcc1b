/*
 * Each call passes its arguments unchanged to the wrapped clob and returns that clob's result, so
 * a chain of wrappers ends at a clob that holds the chars, such as ClobStream. Positions, counts
 * and the -1 of a failed search keep whatever meaning the clob at the end of the chain gives them.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.PrintWriterHolder;

import java.sql.SQLException;

/**
 * Forwards every call to the wrapped clob. Subclasses override only the calls they change, such as
 * caching or chunking.
 */
public class ClobWrapper extends ClobBase
{

    public ClobWrapper(ClobBase clobbase, MessageHolder messageholder)
    {
        super(messageholder);
        PrintWriterHolder.logMessage("Must supply the Clob to chain to", clobbase != null);
        wrapped = clobbase;
    }

    public long length()
        throws SQLException
    {
        return wrapped.length();
    }

    public int readChars(char ac[], int i, long l, int j)
        throws SQLException
    {
        return wrapped.readChars(ac, i, l, j);
    }

    public int writeChars(long l, char ac[], int i, int j)
        throws SQLException
    {
        return wrapped.writeChars(l, ac, i, j);
    }

    public void truncate(long l)
        throws SQLException
    {
        wrapped.truncate(l);
    }

    public void free()
        throws SQLException
    {
        wrapped.free();
    }

    public boolean isStreamBacked()
    {
        return wrapped.isStreamBacked();
    }

    public long findString(String s, long l)
        throws SQLException
    {
        return wrapped.findString(s, l);
    }

    public long getChunkSize()
    {
        return wrapped.getChunkSize();
    }

    private static String footprint = "$Revision:   1.0.0.0  $";
    /**
     * Protected, so a subclass that overrides a call can still reach the next clob in the chain.
     */
    protected ClobBase wrapped;

}
