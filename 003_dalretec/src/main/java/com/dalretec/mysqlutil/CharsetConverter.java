package com.dalretec.mysqlutil;

import java.nio.charset.Charset;

/**
 * Turns text into bytes and back in one Java character set.
 */
public class CharsetConverter
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    protected Charset charset;

    public CharsetConverter(Charset charset)
    {
        this.charset = charset;
    }


    public byte[] encode(String s)
    {
        // Characters the charset cannot map are replaced, not reported.
        return s.getBytes(charset);
    }


    public String decode(byte[] bytes, int offset, int len)
    {
        // Malformed bytes are replaced, not reported. offset and len pick the part of the array to
        // read.
        return new String(bytes, offset, len, charset);
    }
}
