package com.dalretec.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Turns chars into the bytes of one character set piece by piece; the counterpart of
 * CharConverter.
 */
public class ByteConverter
{
    private static String footprint = "$Revision: #1 $";

    private final CharsetEncoder encoder;
    private int charsConsumed;

    public ByteConverter(Charset charset)
    {
        // Bad or unmappable chars become the replacement bytes, so convert never fails on content.
        encoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Encodes up to inLen chars into at most outLen bytes and returns the bytes written; chars
     * whose bytes do not fit stay unread (charsConsumed tells how many were read).
     */
    public int convert(char[] in, int inOff, int inLen, byte[] out, int outOff, int outLen, boolean flush)
    {
        ByteBuffer target = ByteBuffer.wrap(out, outOff, outLen);
        CharBuffer source = CharBuffer.wrap(in, inOff, inLen);
        encoder.encode(source, target, flush);
        // After flushing, the reset lets the next convert begin a new text.
        if (flush) {
            encoder.flush(target);
            encoder.reset();
        }
        // The caller must offer the unread chars again. For example, with inLen 10 and 7 consumed,
        // it resumes at inOff + 7.
        charsConsumed = source.position() - inOff;
        return target.position() - outOff;
    }

    /** Chars read by the last convert call. */
    public int charsConsumed()
    {
        return charsConsumed;
    }
}
