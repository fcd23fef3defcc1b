package com.dalretec.db2util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Turns the bytes of one character set into chars piece by piece, as they arrive from the data
 * stream. Every byte offered is taken: the bytes of a character cut at the end of a piece are
 * kept and finished with the next one (or replaced when a flush ends the text).
 */
public class CharConverter
{
    private static String footprint = "$Revision: #1 $";

    private final CharsetDecoder decoder;
    private final byte[] carry = new byte[8];
    private int carried;
    private int bytesConsumed;
    private int charsConsumed;

    public CharConverter(Charset charset)
    {
        decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Decodes up to inLen bytes into at most outLen chars and returns the chars written. Input
     * that would give more chars than fit stays unread (bytesConsumed tells how much was read).
     * A null input with flush set only ends the text and starts the next one afresh.
     */
    public int convert(byte[] in, int inOff, int inLen, char[] out, int outOff, int outLen, boolean flush)
    {
        // The counts describe this call only.
        bytesConsumed = 0;
        charsConsumed = 0;
        CharBuffer target = CharBuffer.wrap(out != null ? out : new char[0], outOff, outLen);
        if (in != null && inLen > 0) {
            byte[] all = in;
            int off = inOff;
            int len = inLen;
            // Carried bytes go first. For example, 2 carried and 5 new bytes decode from a 7-byte
            // array at offset 0.
            if (carried > 0) {
                all = new byte[carried + inLen];
                System.arraycopy(carry, 0, all, 0, carried);
                System.arraycopy(in, inOff, all, carried, inLen);
                off = 0;
                len = all.length;
            }
            ByteBuffer source = ByteBuffer.wrap(all, off, len);
            // With endOfInput false, the decoder leaves a cut last character unread instead of
            // replacing it.
            boolean full = decoder.decode(source, target, false).isOverflow();
            int left = source.remaining();
            if (full) {
                // output full: the unread bytes stay with the caller, or in carry if they came
                // from there
                int unreadNew = Math.min(left, inLen);
                int unreadCarry = left - unreadNew;
                // Moves the unread tail of carry to its front.
                System.arraycopy(carry, carried - unreadCarry, carry, 0, unreadCarry);
                carried = unreadCarry;
                bytesConsumed = inLen - unreadNew;
            }
            else {
                // the bytes of an unfinished character wait for the next piece
                source.get(carry, 0, left);
                carried = left;
                // Every new byte counts as taken, even the ones now held in carry.
                bytesConsumed = inLen;
            }
        }
        if (flush) {
            if (carried > 0 && target.hasRemaining()) {
                // A cut character at the end becomes one replacement char, and only if there is
                // room; otherwise it is dropped.
                target.put(decoder.replacement().charAt(0));
            }
            carried = 0;
            // Ends the input and flushes, then resets so the next text starts clean.
            decoder.decode(ByteBuffer.allocate(0), target, true);
            decoder.flush(target);
            decoder.reset();
        }
        // Despite the name, this is the count of chars written.
        charsConsumed = target.position() - outOff;
        return charsConsumed;
    }

    /** Bytes taken by the last convert call. */
    public int bytesConsumed()
    {
        return bytesConsumed;
    }

    /** Chars written by the last convert call. */
    public int charsConsumed()
    {
        return charsConsumed;
    }

    /** Forgets any unfinished character. */
    public void reset()
    {
        carried = 0;
        decoder.reset();
    }
}
