/*
 * Each layer passes the low-level calls on to the next BlobBase in wrapped. The java.sql.Blob
 * methods are built on this object's own readBytes, writeBytes and findBytes. That way an override
 * in a subclass, such as the cache, also serves getBytes, the streams and position.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.PrintWriterHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Forwards every call to the wrapped blob. Subclasses override only the calls they change, such as
 * caching, chunking or searching. It is also the java.sql.Blob handed to the application, with
 * positions 1-based as in JDBC.
 */
public class BlobWrapper extends BlobBase
    implements Blob
{

    public BlobWrapper(BlobSource source)
    {
        // Takes the error generator from the source instead of needing one passed in.
        this(source, source.exceptionGenerator);
    }

    /**
     * Rebinds this wrapper to another source and that source's error generator; nothing else is
     * reset.
     */
    public void init(BlobSource source)
    {
        wrapped = source;
        exceptionGenerator = source.exceptionGenerator;
    }

    public BlobWrapper(BlobBase blobbase, MessageHolder messageholder)
    {
        super(messageholder);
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

    /**
     * Stops at the end of the blob: fewer bytes than asked for come back when it is shorter.
     */
    public byte[] getBytes(long pos, int len)
        throws SQLException
    {
        // The size is the smaller of len and the bytes left from pos, floored at zero. With length
        // 10, pos 8 and len 5 it is 3; with pos 12 it is 0.
        byte abyte0[] = new byte[(int)Math.max(0L, Math.min((long)len, (length() - pos) + 1L))];
        // An empty result makes no read call at all.
        if(abyte0.length > 0)
            readBytes(abyte0, 0, pos, abyte0.length);
        return abyte0;
    }

    public InputStream getBinaryStream()
        throws SQLException
    {
        // Passes the full length, which the two-argument form narrows to int before reading it all
        // into memory.
        return getBinaryStream(1L, length());
    }

    public InputStream getBinaryStream(long pos, long len)
        throws SQLException
    {
        // The stream reads from a fresh array that getBytes fills once, so later writes to the
        // blob do not show up in it.
        return new ByteArrayInputStream(getBytes(pos, (int)len));
    }

    public long position(byte pattern[], long start)
        throws SQLException
    {
        return findBytes(pattern, start);
    }

    public long position(Blob pattern, long start)
        throws SQLException
    {
        // The pattern blob is read whole from position 1 and then searched as plain bytes.
        return findBytes(pattern.getBytes(1L, (int)pattern.length()), start);
    }

    public int setBytes(long pos, byte abyte0[])
        throws SQLException
    {
        return writeBytes(pos, abyte0, 0, abyte0.length);
    }

    public int setBytes(long pos, byte abyte0[], int offset, int len)
        throws SQLException
    {
        return writeBytes(pos, abyte0, offset, len);
    }

    /**
     * Each byte written goes into the blob at once, from pos on.
     */
    public OutputStream setBinaryStream(final long pos)
        throws SQLException
    {
        return new OutputStream() {
            // Starts at pos and advances by the count writeBytes reports, so consecutive writes
            // land back to back.
            private long next = pos;

            public void write(int b)
                throws java.io.IOException
            {
                // Only the low 8 bits of b are kept, as OutputStream requires.
                write(new byte[] {(byte)b}, 0, 1);
            }

            public void write(byte abyte0[], int offset, int len)
                throws java.io.IOException
            {
                try
                {
                    next += writeBytes(next, abyte0, offset, len);
                }
                catch(SQLException sqlexception)
                {
                    // The SQLException stays attached as the cause.
                    throw new java.io.IOException(sqlexception.getMessage(), sqlexception);
                }
            }
        };
    }

    private static String footprint = "$Revision:   3.2.4.0  $";
    protected BlobBase wrapped;

}
