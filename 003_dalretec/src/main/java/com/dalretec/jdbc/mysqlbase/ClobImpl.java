/*
 * Maps the Clob calls onto the chain's primitives: reads copy a range into a fresh char array with
 * readChars, searches call findString, and writes go through writeChars, each reaching the wrapped
 * clob through ClobWrapper. Readers and the ASCII input stream are built over getSubString, so
 * they hold a copy taken when they are made, while the writers put each write into the clob as it
 * comes.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.ReaderInputStream;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The java.sql.Clob handed to the application, over a chain of clob classes. Positions are
 * 1-based as in JDBC; the ASCII forms keep the low byte of each char.
 */
public class ClobImpl extends ClobWrapper
    implements Clob
{

    public ClobImpl(ClobBase base, BaseConnection connection, MessageHolder holder)
        throws SQLException
    {
        super(base, holder);
    }

    /**
     * Stops at the end of the clob: fewer chars than asked for come back when it is shorter.
     */
    public String getSubString(long pos, int len)
        throws SQLException
    {
        // For a clob of length 10, pos 8 and len 5 give min(5, 10 - 8 + 1) = 3 chars; a pos past
        // the end makes the count negative, and max turns it into 0.
        char ac[] = new char[(int)Math.max(0L, Math.min((long)len, (length() - pos) + 1L))];
        // An empty array skips readChars, so an empty or out-of-range request gives an empty
        // string.
        if(ac.length > 0)
            readChars(ac, 0, pos, ac.length);
        return new String(ac);
    }

    public Reader getCharacterStream()
        throws SQLException
    {
        return getCharacterStream(1L, length());
    }

    public Reader getCharacterStream(long pos, long len)
        throws SQLException
    {
        // The whole range is read into memory first, and len is cut to an int.
        return new CharArrayReader(getSubString(pos, (int)len).toCharArray());
    }

    public InputStream getAsciiStream()
        throws SQLException
    {
        return new ReaderInputStream(getCharacterStream());
    }

    public long position(String pattern, long start)
        throws SQLException
    {
        return findString(pattern, start);
    }

    public long position(Clob pattern, long start)
        throws SQLException
    {
        return findString(pattern.getSubString(1L, (int)pattern.length()), start);
    }

    public int setString(long pos, String s)
        throws SQLException
    {
        return setString(pos, s, 0, s.length());
    }

    public int setString(long pos, String s, int offset, int len)
        throws SQLException
    {
        return writeChars(pos, s.toCharArray(), offset, len);
    }

    public OutputStream setAsciiStream(final long pos)
        throws SQLException
    {
        final Writer writer = setCharacterStream(pos);
        return new OutputStream() {
            public void write(int b)
                throws java.io.IOException
            {
                // Masking keeps 0 to 255, so the byte -1 becomes the char 255; Writer.write(int)
                // hands it to the three-argument write below as a one-char write.
                writer.write(b & 0xff);
            }
        };
    }

    /**
     * Each char written goes into the clob at once, from pos on.
     */
    public Writer setCharacterStream(final long pos)
        throws SQLException
    {
        return new Writer() {
            // next moves on by the count writeChars reports, so from pos 5 a write of 3 chars and
            // then one of 2 puts the second write at 8.
            private long next = pos;

            public void write(char ac[], int offset, int len)
                throws java.io.IOException
            {
                try
                {
                    next += writeChars(next, ac, offset, len);
                }
                catch(SQLException sqlexception)
                {
                    // Writer methods can throw only IOException, so the SQLException goes along as
                    // its cause.
                    throw new java.io.IOException(sqlexception.getMessage(), sqlexception);
                }
            }

            public void flush() {}

            public void close() {}
        };
    }

    private static String footprint = "$Revision:   1.0.0.0  $";

}
