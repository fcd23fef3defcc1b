package com.dalretec.jdbc.db2base;

import java.io.IOException;
import java.io.Reader;

/**
 * A character stream parameter with its count of chars known before it is sent.
 */
public class DrdaLengthedReader extends Reader
{
    private static String footprint = "$Revision: #1 $";

    private final Reader in;
    private final long length;

    /**
     * length is taken as given and never checked against what in yields.
     */
    public DrdaLengthedReader(Reader in, long length)
    {
        this.in = in;
        this.length = length;
    }

    /** The number of chars, however many have been read. */
    public long getLength()
    {
        return length;
    }

    public int read(char[] buffer, int offset, int count) throws IOException
    {
        // Reads go straight to in, so the end of in, not length, ends the stream.
        return in.read(buffer, offset, count);
    }

    public void close() throws IOException
    {
        in.close();
    }
}
