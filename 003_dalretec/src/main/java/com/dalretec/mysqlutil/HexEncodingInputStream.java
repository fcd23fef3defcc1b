/*
 * Wraps a byte stream and yields each byte as two uppercase hex digit characters, high nibble
 * first, so a byte 0x3F reads as '3' then 'F'.
 */
package com.dalretec.mysqlutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encoding InputStream that wraps a binary InputStream and outputs hex converted chars.
 **/
public class HexEncodingInputStream extends InputStream
{
    private static String footprint = "$Revision:   3.0.12.0  $";
    InputStream source;
    private int currentByte;
    /**
     * 0 means the next call starts a new byte; 1 means the low nibble of currentByte is still
     * owed.
     */
    private int highNibbleNext;
    private final String hexDigits = "0123456789ABCDEF";



    public HexEncodingInputStream(InputStream toWrap)
    {
        source = toWrap;
        currentByte = 0;
        highNibbleNext = 0;
    }


    public int read() throws IOException
    {
        int nextChar = -1;
        int nextNibble;
        // Once the source returns -1 the value sticks, so later calls return -1 without reading
        // the source again.
        if (highNibbleNext == 0 && currentByte != -1)
            currentByte = source.read();
        if (currentByte != -1)
        {
            if (highNibbleNext == 0)
            {
                nextNibble = (currentByte >> 4);
                highNibbleNext = 1;
            }
            else
            {
                nextNibble = currentByte & 0x0F;
                highNibbleNext = 0;
            }
            nextChar = hexDigits.charAt(nextNibble);
        }
        return nextChar;
    }


}
