package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.PrintWriterHolder;

import java.sql.SQLException;

/**
 * Forwards every call to the wrapped blob. Subclasses override only the calls they change, such as
 * caching, chunking or searching.
 */
public class BlobWrapper extends BlobBase
{

    public BlobWrapper(BlobBase blobbase, MessageHolder messageholder)
    {
        super(messageholder);
        // The chained blob must be non-null, because every method dereferences it.
        PrintWriterHolder.logMessage("Must supply the Blob to chain to", blobbase != null);
        wrapped = blobbase;
    }

    public long length()
        throws SQLException
    {
        return wrapped.length();
    }

    public int readBytes(byte abyte0[], int i, long l, int j)
        throws SQLException
    {
        return wrapped.readBytes(abyte0, i, l, j);
    }

    public int writeBytes(long l, byte abyte0[], int i, int j)
        throws SQLException
    {
        return wrapped.writeBytes(l, abyte0, i, j);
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

    public long findBytes(byte abyte0[], long l)
        throws SQLException
    {
        return wrapped.findBytes(abyte0, l);
    }

    public long getChunkSize()
    {
        return wrapped.getChunkSize();
    }

    final BlobBase getWrapped()
    {
        return wrapped;
    }

    public boolean isClosed()
    {
        return wrapped.isClosed();
    }

    private static String footprint = "$Revision:   3.2.4.0  $";
    protected BlobBase wrapped;

}
