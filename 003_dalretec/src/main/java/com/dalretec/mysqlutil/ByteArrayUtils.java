package com.dalretec.mysqlutil;

/**
 * ByteArrayUtils is a utility class for helping with byte array operations.
 */
public class ByteArrayUtils
{
    private static String footprint = "$Revision:   3.1.8.0  $";

    /**
     * Resize a given byte array to a new length
     * @param buffer        original byte array
     * @param newLength     new byte array size
     * @return              resized byte array
     */
    public static byte[] resize(byte[] buffer, int newLength)
    {
        // A null buffer or negative length returns the input unchanged rather than throwing.
        if (buffer == null || newLength < 0)
            return buffer;

        byte[] newBuffer = new byte[newLength];
        // Shrinking truncates; growing leaves the extra bytes zero.
        System.arraycopy(buffer, 0, newBuffer, 0, Math.min(buffer.length, newLength));
        return newBuffer;
    }
}
