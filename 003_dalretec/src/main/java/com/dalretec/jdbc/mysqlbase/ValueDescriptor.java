package com.dalretec.jdbc.mysqlbase;

/**
 * A value as raw bytes, with the type code it had in its holder.
 */
public class ValueDescriptor
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    public int type;
    public byte[] bytes;

    public ValueDescriptor(int type, byte[] bytes)
    {
        this.type = type;
        // The array is kept as given, not copied.
        this.bytes = bytes;
    }
}
