package com.dalretec.mysqlutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * TwoByteReaderInputStream is an InputStream that wraps a character Reader and outputs
 * the characters as a pair of bytes for each chars, high byte first.
 */
public class TwoByteReaderInputStream extends InputStream
{
    private static String footprint = "$Revision:   1.0.11.0  $";
    private Reader reader;
    boolean highByteNext = true;
    boolean markedHighByteNext = false;
    int currentChar;
    int markedChar;

    public TwoByteReaderInputStream(Reader in)
    {
        reader = in;
    }


    public int available() throws IOException
    {
        // Only the pending low byte of the current char can be counted without touching the
        // reader.
        return highByteNext ? 0 : 1;
    }


    public synchronized void close() throws IOException
    {
        reader.close();
    }


    public synchronized void mark(int readAheadLimit)
    {
        markedHighByteNext = highByteNext;
        markedChar = currentChar;
        try
        {
            // The reader marks in chars; rounding up covers a trailing half char, so 5 bytes marks
            // 3 chars.
            reader.mark((readAheadLimit + 1) / 2);
        }
        catch (IOException e) {}
    }


    public boolean markSupported()
    {
        return reader.markSupported();
    }


    public synchronized int read() throws IOException
    {
        int nextByte;

        if (highByteNext)
        {
            currentChar = reader.read();
            if (currentChar == -1)
                return -1;
            // Char 0x1234 yields 0x12, then 0x34.
            nextByte = (0xFF & (currentChar >> 8));
            highByteNext = false;
        }
        else
        {
            nextByte = (0xFF & currentChar);
            highByteNext = true;
        }
        return nextByte;
    }


    public synchronized void reset() throws IOException
    {
        reader.reset();
        // A mark between the two bytes of a char falls after that char in the reader, so the
        // char is kept and its low byte is read next.
        highByteNext = markedHighByteNext;
        currentChar = markedChar;
    }
}
