package com.dalretec.sqlserverutil;

import com.dalretec.mysqlutil.LocalizedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Character-set codec for one TDS collation: turns server bytes into Java characters and back. A
 * collation is built from a Java charset name or from the five collation bytes the server sends
 * (LCID, flags, version, sort id).
 */
public final class Collation
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The codec of the Unicode types (nchar, nvarchar, ntext): UCS-2, little-endian. */
    public static final Collation UCS2 = new Collation("UTF-16LE");

    private final Charset charset;
    private final int bytesPerChar;     // bytes of one character when fixed, else 0
    private final int maxBytesPerChar;
    private byte[] byteBuffer = new byte[256];

    public Collation(String charsetName)
    {
        // Charset.forName throws for an unknown or unsupported name, so every name codePageName
        // returns must exist in the running JVM.
        charset = Charset.forName(charsetName);
        // The encoder reports a float maximum; ceil turns it into whole bytes.
        maxBytesPerChar = (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
        // Names starting with UTF-16 count as two bytes per char, whatever the encoder reports.
        if (charset.name().startsWith("UTF-16"))
            bytesPerChar = 2;
        else if (maxBytesPerChar == 1)
            bytesPerChar = 1;
        else
            bytesPerChar = 0;
    }

    public Charset getCharset()
    {
        return charset;
    }

    /**
     * The collation of the five bytes of a TDS COLLATION: the low 20 bits of the first four bytes
     * are the Windows LCID, the fifth byte is the SQL sort id (0 for Windows collations).
     */
    public static Collation forTdsCollation(byte[] collation)
    {
        // The bytes are taken little-endian, keeping only the low four bits of the third: bytes 09
        // 04 00 give LCID 0x0409. The array needs at least five bytes.
        int lcid = (collation[0] & 0xFF) | ((collation[1] & 0xFF) << 8) | ((collation[2] & 0x0F) << 16);
        int sortId = collation[4] & 0xFF;
        return new Collation(codePageName(lcid, sortId));
    }

    static String codePageName(int lcid, int sortId)
    {
        // A nonzero sort id alone picks the code page and the LCID is ignored; ids outside the
        // listed ranges get windows-1252.
        if (sortId != 0) {
            if (sortId >= 30 && sortId <= 34) return "IBM437";
            if (sortId >= 40 && sortId <= 49) return "IBM850";
            if (sortId >= 80 && sortId <= 96) return "windows-1250";
            if (sortId >= 104 && sortId <= 108) return "windows-1251";
            if (sortId >= 112 && sortId <= 124) return "windows-1253";
            if (sortId >= 128 && sortId <= 130) return "windows-1254";
            if (sortId >= 136 && sortId <= 138) return "windows-1255";
            if (sortId >= 144 && sortId <= 146) return "windows-1256";
            if (sortId >= 152 && sortId <= 160) return "windows-1257";
            return "windows-1252";
        }
        switch (lcid & 0x3FF) {                 // primary language
            case 0x11: return "MS932";
            case 0x12: return "MS949";
            case 0x1E: return "MS874";
            // Of primary language 0x04, only LCIDs 0x0804 and 0x1004 map to GBK; the rest map to
            // MS950.
            case 0x04: return (lcid == 0x0804 || lcid == 0x1004) ? "GBK" : "MS950";
            case 0x19: case 0x22: case 0x23: case 0x02: case 0x2F: case 0x3F: case 0x44:
                return "windows-1251";
            case 0x05: case 0x15: case 0x0E: case 0x18: case 0x1B: case 0x24: case 0x1C:
                return "windows-1250";
            // Here the full LCID decides: 0x0C1A maps to windows-1251, the other LCIDs of 0x1A to
            // windows-1250.
            case 0x1A: return lcid == 0x0C1A ? "windows-1251" : "windows-1250";
            case 0x08: return "windows-1253";
            case 0x1F: return "windows-1254";
            case 0x0D: return "windows-1255";
            case 0x01: return "windows-1256";
            case 0x25: case 0x26: case 0x27: return "windows-1257";
            case 0x2A: return "windows-1258";
            default: return "windows-1252";
        }
    }

    /**
     * 1 when every byte run decodes on its own (single-byte or UCS-2 text), so chunked values can be
     * decoded chunk by chunk; 2 when a character may span two chunks and the value goes through a
     * reader.
     */
    public int mode()
    {
        return bytesPerChar == 0 ? 2 : 1;
    }

    public String decodeString(byte[] bytes, int offset, int length)
    {
        // Bytes that do not decode become the replacement character rather than an error.
        return new String(bytes, offset, length, charset);
    }

    public int decodeChars(byte[] bytes, int offset, int length, char[] chars, int charOffset)
    {
        CharBuffer out = CharBuffer.wrap(chars, charOffset, chars.length - charOffset);
        charset.newDecoder().decode(ByteBuffer.wrap(bytes, offset, length), out, true);
        // The count is what was written, which is fewer than the bytes hold when chars runs out of
        // room.
        return out.position() - charOffset;
    }

    /** Grows the byte buffer returned by getByteBuffer to at least size bytes. */
    public void ensureCapacity(int size)
    {
        // Grows to exactly size without copying, so earlier contents are lost and callers must
        // fill it again.
        if (byteBuffer.length < size)
            byteBuffer = new byte[size];
    }

    public byte[] getByteBuffer()
    {
        // The array is shared across calls and can be longer than was asked for.
        return byteBuffer;
    }

    public byte[] allocateBytes(int size)
    {
        ensureCapacity(size);
        return byteBuffer;
    }

    public Reader createReader(InputStream in)
    {
        return new InputStreamReader(in, charset);
    }

    /** Encodes value; the returned array holds encodedLength[0] valid bytes. */
    public byte[] a(String value, int[] encodedLength)
    {
        // The array is exact-sized, so encodedLength[0] is its length; encodedLength needs at
        // least one element.
        byte[] bytes = value.getBytes(charset);
        encodedLength[0] = bytes.length;
        return bytes;
    }

    /** True when every character takes exactly b() bytes. */
    public boolean a()
    {
        return bytesPerChar != 0;
    }

    /** Bytes per character; the most one character can take for a variable-width charset. */
    public int b()
    {
        // For example 1 for windows-1252 and 2 for UTF-16LE.
        return bytesPerChar != 0 ? bytesPerChar : maxBytesPerChar;
    }

    /** A work array of at least size bytes. */
    public byte[] d(int size)
    {
        return allocateBytes(size);
    }

    /** Encodes length characters of chars into bytes; returns the byte count. */
    public int a(char[] chars, int offset, int length, byte[] bytes, int byteOffset)
    {
        ByteBuffer out = ByteBuffer.wrap(bytes, byteOffset, bytes.length - byteOffset);
        charset.newEncoder().encode(CharBuffer.wrap(chars, offset, length), out, true);
        return out.position() - byteOffset;
    }

    /** Encodes length one-byte (ASCII) characters read from in onto out. */
    public void a(InputStream in, int length, OutputStream out) throws LocalizedException
    {
        try {
            byte[] ascii = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(ascii, read, length - read);
                // A stream that ends before length bytes throws 1002; an I/O error becomes 1030.
                if (n < 0) throw new LocalizedException(1002);
                read += n;
            }
            // ISO-8859-1 maps each byte to the char of the same value, so the bytes reach this
            // charset's encoder unchanged.
            out.write(new String(ascii, 0, length, "ISO-8859-1").getBytes(charset));
        } catch (IOException e) {
            throw new LocalizedException(1030);
        }
    }

    /** Encodes length characters read from in onto out. */
    public void a(Reader in, int length, OutputStream out) throws LocalizedException
    {
        try {
            char[] chars = new char[length];
            int read = 0;
            while (read < length) {
                int n = in.read(chars, read, length - read);
                if (n < 0) throw new LocalizedException(1002);
                read += n;
            }
            // The loop ends only once all length chars are read, so the String holds the full
            // text.
            out.write(new String(chars).getBytes(charset));
        } catch (IOException e) {
            throw new LocalizedException(1030);
        }
    }
}
