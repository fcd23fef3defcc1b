package com.dalretec.mysqlutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * ByteConverter is a utility class for converting byte arrays to other formats for printing and such.
 */
public class ByteConverter {
    private static String footprint = "$Revision:   3.1.5.1  $";


    /**
     * Convert the given byte array to a Latin1 String
     * @param bytes  byte array to convert to Latin1 String
     * @param len    length of bytes to convert
     * @return       String representation of given byte array
     */
    public static String toLatin1String(byte[] bytes, int len) {
        char[] requiredChars = new char[len];
        char aChar;

        for (int i = 0; i < len; i++) {
            // Masking maps bytes to 0..255; without it negative bytes would sign-extend to
            // 0xFF80..0xFFFF.
            aChar = (char) (bytes[i] & 0xFF);
            requiredChars[i] = aChar;
        }
        return new String(requiredChars);
    }


    /**
     * Convert the given byte array to a Unicode String.
     * @param bytes  byte array to convert to Unicode String
     * @param len    length of bytes to convert
     * @return       String representation of given byte array
     */
    public static String toUnicodeString(byte[] bytes, int len) {
        // len must be even; each char takes two bytes, high byte first.
        char[] requiredChars = new char[len/2];
        char aChar;
        int j = 0;
        int i;

        for (i = 0; i < len; i += 2) {
            // & binds tighter than |, so the mask applies only to the shifted high byte; 0x00,
            // 0x41 gives 'A'.
            aChar = (char) (0x0000FF00 & ((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF));
            requiredChars[j] = aChar;
            j++;
        }
        return new String(requiredChars);
    }


    private static final char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Convert the given byte array into a Hex String
     * @param bytes    byte array to convert to Hex String
     * @param len      length of bytes to convert
     * @return         Hex String representation of given byte array
     */
    public static String toHexString(byte[] bytes, int len)
    {
        // Two hex chars per byte.
        StringBuffer hexBuffer = new StringBuffer(len << 1);

        for (int i = 0; i < len; i++)
        {
            // Masking before the shift avoids sign extension; (byte) 0xA7 gives "A7".
            hexBuffer.append(hexChars[(0xF0 & bytes[i]) >> 4]);
            hexBuffer.append(hexChars[0x0F & bytes[i]]);
        }
        return hexBuffer.toString();
    }


    /**
     * Create a byte array InputStream around a given String.
     * @param aString    String to read into InputStream.
     * @return InputStream of bytes forming String.
     */
    public final static InputStream toInputStream(String aString)
    {
        InputStream inputStream = null;
        // A null String gives a null stream.
        if (aString != null)
        {
            char[] charArray = aString.toCharArray();
            byte[] byteArray = new byte[charArray.length];

            for (int i = 0; i < charArray.length; i++)
                byteArray[i] = (byte) charArray[i];
            inputStream = new ByteArrayInputStream(byteArray);
        }
        return inputStream;
    }


    /**
     * Convert a byte array to a character array (casting bytes to chars).
     * @param byteSrc          byte array to convert.
     * @param srcPos           start position within byte array.
     * @param length           number of bytes to convert.
     * @return  char array made from byte array.
     */
    public static char[] toCharArray(byte[] byteSrc, int srcPos, int length)
    {
        char[] charResult = new char[length];
        for (int i = 0; i < length; i++)
            charResult[i] = (char) (byteSrc[srcPos++] & 0xFF);
        return charResult;
    }


    /**
     * Convert a char array to a byte array in Unicode format (two bytes per char, high byte first).
     * Result length will be two times specified length.
     * @param charSrc     char array containing characters to convert.
     * @param srcPos      char array start position.
     * @param length      number of characters to convert(length of result is 2 times this number).
     * @return Byte array containing bytes in Unicode format.
     */
    public static byte[] toByteArray(char[] charSrc, int srcPos, int length)
    {
        byte[] byteResult = new byte[length << 1];
        for (int i = 0; length-- > 0; srcPos++)
        {
            // High byte first: 'A' (0x0041) becomes 0x00, 0x41.
            byteResult[i++] = (byte) (charSrc[srcPos] >> 8);
            byteResult[i++] = (byte) (charSrc[srcPos]);
        }
        return byteResult;
    }


    /**
     * Cast each char to a byte and write to destination array.
     * @param charSrc             char array in.
     * @param srcPos              Start position within char array
     * @param byteDest            destination array
     * @param destPos             start position within destination array.
     * @param length              number of byes to write.
     */
    public static void copyCharsToBytes(char[] charSrc, int srcPos, byte[] byteDest, int destPos, int length)
    {
        while (length-- > 0)
            byteDest[destPos++] = (byte) charSrc[srcPos++];
    }


    /**
     * Copy each two bytes from the byte src to a place in a char dest, as a Unicode char
     * @param byteSrc          byte array to convert
     * @param srcPos           start position within byte array.
     * @param charDest         destination char array.
     * @param destPos          start position within destination char array
     * @param byteLength       Number of bytes (not chars).  Must be an even number.
     */
    public static void copyBytesToChars(byte[] byteSrc, int srcPos, char[] charDest, int destPos, int byteLength)
    {
        // Integer division, so an odd byteLength leaves the last byte unread.
        int byteCount = byteLength / 2;
        while (byteCount-- > 0)
            charDest[destPos++] = (char) (0x0000FF00 & ((byteSrc[srcPos++] & 0xFF) << 8) | (byteSrc[srcPos++] & 0xFF));
    }
}
