package com.dalretec.mysqlutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * ReaderInputStream is an InputStream that wraps a character Reader and strips off
 * the high byte of the Reader's chars, outputting the low bytes in each char as bytes.
 */
public class ReaderInputStream extends InputStream
{
    private static String footprint = "$Revision:   3.0.12.0  $";
    Reader reader;

    public ReaderInputStream(Reader in)
    {
        reader = in;
    }


    /**
     * Read the next byte from the reader.
     */
    public int read() throws IOException
    {
        int nextChar = reader.read();
        if (nextChar != -1)
            nextChar = nextChar & 0xFF;
        return nextChar;
    }


    public void close() throws IOException {
        reader.close();
    }
}
