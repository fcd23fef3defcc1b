package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.CcsidConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Small conversions of the reply data: the message tokens of an SQLCA, code points and bytes as
 * hex text, the byte order of numbers from servers that send them the other way round.
 */
public class CodepageConverter
{
    private static String footprint = "$Revision: #1 $";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    final DrdaContext context;

    public CodepageConverter(DrdaContext context)
    {
        this.context = context;
    }

    /** A code point or code of a reply as text, for messages: 0x2204 gives "0x2204". */
    public String getCodepageName(int code)
    {
        return "0x" + Integer.toHexString(code & 0xFFFF).toUpperCase();
    }

    /** Two hex digits: 10 gives "0A". */
    public String toHex(byte value)
    {
        return new String(new char[] { HEX[(value >> 4) & 0xF], HEX[value & 0xF] });
    }

    /**
     * The message tokens of an SQLCA: the bytes split at each separator byte (0xFF), at most
     * maxTokens of them, each decoded through encoding. No bytes give no tokens (null).
     */
    public String[] decodeStrings(byte[] bytes, int maxTokens, short separator, CcsidConverter encoding)
    {
        if (bytes == null)
            return null;
        List<String> tokens = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= bytes.length && tokens.size() < maxTokens; i++) {
            if (i == bytes.length || (bytes[i] & 0xFF) == (separator & 0xFF)) {
                tokens.add(encoding.decode(bytes, start, i - start));
                start = i + 1;
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /** The int with its bytes in the other order. */
    public static int swapInt(int value)
    {
        return Integer.reverseBytes(value);
    }

    /** Same as swapInt(value). */
    public static int convertInt(int value)
    {
        return Integer.reverseBytes(value);
    }

    /** The long with its bytes in the other order. */
    public static long swapLong(long value)
    {
        return Long.reverseBytes(value);
    }

    /** Same as swapLong(value). */
    public static long convertLong(long value)
    {
        return Long.reverseBytes(value);
    }

    /** The decimal's digits without an exponent: 1E+3 gives "1000". */
    public static String decimalToString(BigDecimal value)
    {
        return value.toPlainString();
    }

    /** The bytes written as hex digits, two a byte ("0A1B" gives 0x0A, 0x1B). */
    public static byte[] hexToBytes(CharSequence hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        return bytes;
    }
}
