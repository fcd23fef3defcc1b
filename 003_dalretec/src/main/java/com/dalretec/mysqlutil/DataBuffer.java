package com.dalretec.mysqlutil;

/**
 * A GrowableBuffer of a default starting size, for the bytes of one name or value.
 */
public class DataBuffer extends GrowableBuffer
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DataBuffer()
    {
        // The buffer starts with room for 256 bytes.
        super(256);
    }
}
