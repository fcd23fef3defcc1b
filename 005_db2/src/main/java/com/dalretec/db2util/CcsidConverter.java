package com.dalretec.db2util;

import com.dalretec.mysqlutil.CharsetConverter;
import com.dalretec.sqlserverutil.Collation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Converts text to and from the bytes of one DB2 CCSID (EBCDIC 500 for the protocol's own
 * strings, 1208 UTF-8, 1200 UTF-16, the server's single-byte, double-byte and mixed CCSIDs)
 * through its java.nio character set. ConverterRegistry hands them out by CCSID.
 */
public class CcsidConverter extends CharsetConverter
{
    private static String footprint = "$Revision: #1 $";

    /**
     * This is -1 when ConverterRegistry builds the converter from a character set name rather than
     * a number.
     */
    private final int ccsid;
    /** The character set's widths and readers, as the SQL Server family has them. */
    private final Collation codec;
    private CharConverter idle;

    public CcsidConverter(int ccsid, Charset charset)
    {
        super(charset);
        this.ccsid = ccsid;
        codec = new Collation(charset.name());
    }

    /**
     * The converter for a Java character set name, keeping the CCSID it stands for; a name this
     * Java does not serve is error 1048.
     */
    public static CcsidConverter getInstance(String charsetName, int ccsid) throws DRDAProtocolException
    {
        try {
            return new CcsidConverter(ccsid, Charset.forName(charsetName));
        }
        catch (IllegalArgumentException e) {
            // Charset.forName reports both an illegal name and an unsupported one as
            // IllegalArgumentException subclasses.
            throw new DRDAProtocolException(1048, charsetName);
        }
    }

    public Charset getCharset()
    {
        return charset;
    }

    /** The bytes of value; their count is also put in length[0]. */
    public byte[] encode(String value, int[] length)
    {
        byte[] bytes = encode(value);
        // length must have at least one element.
        length[0] = bytes.length;
        return bytes;
    }

    public byte[] encode(char[] chars, int offset, int count)
    {
        // Charset.encode replaces chars it cannot map instead of failing.
        ByteBuffer bytes = charset.encode(CharBuffer.wrap(chars, offset, count));
        byte[] result = new byte[bytes.remaining()];
        bytes.get(result);
        return result;
    }

    /**
     * Encodes count chars into target from targetOffset on and returns how many bytes were
     * written; target must have room for them.
     */
    public int encode(char[] chars, int offset, int count, byte[] target, int targetOffset)
    {
        byte[] bytes = encode(chars, offset, count);
        // Without enough room the copy throws and nothing is written.
        System.arraycopy(bytes, 0, target, targetOffset, bytes.length);
        return bytes.length;
    }

    /**
     * Decodes count bytes into chars from charOffset on and returns how many chars were
     * written; chars must have room for them.
     */
    public int decodeChars(byte[] bytes, int offset, int count, char[] chars, int charOffset)
    {
        // A fresh converter flushed at the end, so a cut last character becomes a replacement char
        // and no state is shared between calls.
        CharConverter converter = new CharConverter(charset);
        return converter.convert(bytes, offset, count, chars, charOffset, chars.length - charOffset, true);
    }

    /** A reader of the text in the stream's bytes. */
    public Reader decodeStream(InputStream in)
    {
        return codec.createReader(in);
    }

    /** Whether every char takes bytesPerChar() bytes. */
    public boolean isFixedWidth()
    {
        return codec.a();
    }

    /** The most bytes one char takes. */
    public int bytesPerChar()
    {
        return codec.b();
    }

    /**
     * Reads up to charLength chars from reader (fewer if it ends first) and writes their bytes
     * to out; returns the number of bytes written. An I/O failure is error 1018.
     */
    public int convert(Reader reader, int charLength, OutputStream out) throws DRDAProtocolException
    {
        ByteConverter converter = getByteConverter();
        // Reads at most 4096 chars at a time; a charLength of 0 still gets a one-char buffer.
        char[] chars = new char[Math.min(Math.max(charLength, 1), 4096)];
        // Sized from the chunk and codec.b(), plus 8 spare bytes for the flush. For example, 4096
        // chars and 2 give 8200.
        byte[] bytes = new byte[chars.length * codec.b() + 8];
        int written = 0;
        int left = charLength;
        int start = 0;
        try {
            while (left > 0) {
                int n = reader.read(chars, start, Math.min(left, chars.length - start));
                // The reader ended early, so fewer than charLength chars are encoded.
                if (n < 0)
                    break;
                left -= n;
                n += start;
                start = 0;
                // A high surrogate at the end is held back so the pair is not split between two
                // encode calls. It moves to chars[0] and the next read fills from 1. If the reader
                // ends right after it, the final flushing convert encodes it alone.
                if (left > 0 && n > 0 && Character.isHighSurrogate(chars[n - 1])) {
                    n--;
                    start = 1;
                }
                int count = converter.convert(chars, 0, n, bytes, 0, bytes.length, false);
                out.write(bytes, 0, count);
                written += count;
                if (start == 1)
                    chars[0] = chars[n];
            }
            // the bytes that end the text (a shift back to single-byte, for one)
            int count = converter.convert(chars, 0, start, bytes, 0, bytes.length, true);
            out.write(bytes, 0, count);
            written += count;
        }
        catch (IOException ioe) {
            // I/O failures of both the reader and out become error 1018.
            throw new DRDAProtocolException(1018, ioe.getMessage());
        }
        return written;
    }

    /** A converter from bytes of this CCSID to chars, for text that arrives in pieces. */
    public synchronized CharConverter acquireCharConverter()
    {
        // At most one idle converter is kept, so a second concurrent caller gets a new one.
        CharConverter converter = idle;
        idle = null;
        return converter != null ? converter : new CharConverter(charset);
    }

    /** Takes back a converter from acquireCharConverter for the next caller. */
    public synchronized void releaseCharConverter(CharConverter converter)
    {
        if (converter != null) {
            // Reset so the next user does not inherit carried bytes; the released converter
            // replaces any idle one.
            converter.reset();
            idle = converter;
        }
    }

    /** A converter from chars to bytes of this CCSID. */
    public ByteConverter getByteConverter()
    {
        // A new converter each time, since each one keeps its own encoder state.
        return new ByteConverter(charset);
    }

    public String toString()
    {
        return "CCSID " + ccsid + " (" + charset.name() + ")";
    }
}
