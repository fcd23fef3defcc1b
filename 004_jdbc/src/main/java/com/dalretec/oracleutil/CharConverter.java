package com.dalretec.oracleutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts between Java chars and the bytes of one database character set.
 */
public class CharConverter {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private Charset charset;

    public CharConverter(String charsetName) {
        // An unknown name throws UnsupportedCharsetException and a malformed one
        // IllegalCharsetNameException.
        this.charset = Charset.forName(charsetName);
    }

    /** The most bytes one char can take in this character set. */
    public int maxCharBytes() {
        // maxBytesPerChar is a float; rounding up keeps a fractional maximum from being
        // underestimated, and UTF-8's 3.0 gives 3.
        return (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
    }

    /** Encodes len chars into dst from doff, which must have room; returns the byte count. */
    public int convert(char[] chars, int off, int len, byte[] dst, int doff) {
        // A new encoder per call, so no state carries from one call to the next; bad or unmappable
        // chars become the charset's replacement bytes.
        CharsetEncoder encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Only dst from doff onward is written.
        ByteBuffer bb = ByteBuffer.wrap(dst, doff, dst.length - doff);
        encoder.encode(CharBuffer.wrap(chars, off, len), bb, true);
        // Flush after encoding with endOfInput true lets a stateful charset write its closing
        // bytes.
        encoder.flush(bb);
        // The count is how far the buffer advanced past doff.
        return bb.position() - doff;
    }

    /** A decoding state for one reader of this character set. */
    public ConversionContext acquireContext() {
        // Each context has its own decoder, since a decoder keeps state between calls and must not
        // be shared between threads.
        return new ConversionContext(charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE));
    }

    /** Hands back a state from acquireContext. */
    public void releaseContext(ConversionContext context) {
    }

    /** The bytes of the string in this character set. */
    public byte[] encode(String text) {
        // getBytes always replaces chars the charset cannot map with its replacement bytes.
        return text.getBytes(charset);
    }

    /** The bytes of len chars from off in this character set. */
    public byte[] encode(char[] chars, int off, int len) throws NetException {
        return charsToBytes(chars, off, len);
    }

    /** Decodes len bytes at off into dst from doff, which must have room; returns the char count. */
    public int decode(byte[] bytes, int off, int len, char[] dst, int doff) throws NetException {
        String s = decode(bytes, off, len);
        // dst must have room for every decoded char from doff, or getChars throws
        // IndexOutOfBoundsException.
        s.getChars(0, s.length(), dst, doff);
        return s.length();
    }

    public byte[] stringToBytes(String text) {
        return encode(text);
    }

    public byte[] charsToBytes(char[] chars, int off, int len) {
        return encode(new String(chars, off, len));
    }

    /** The string of len bytes at off in this character set; bytes it cannot map are replaced. */
    public String decode(byte[] bytes, int off, int len) throws NetException {
        return new String(bytes, off, len, charset);
    }

    public String bytesToString(byte[] bytes, int off, int len) throws NetException {
        return decode(bytes, off, len);
    }

    public String getName() {
        return charset.name();
    }

    /** A reader of the text the stream's bytes hold in this character set. */
    public java.io.Reader decodeReader(java.io.InputStream in) throws NetException {
        // The reader decodes as it is read, replacing bytes it cannot map.
        return new java.io.InputStreamReader(in, charset);
    }

    /** A stream of the text the stream's bytes hold, re-encoded as UTF-8. */
    public java.io.InputStream decodeStream(java.io.InputStream in) throws NetException {
        try {
            // The whole stream is read into memory before re-encoding; a read error becomes
            // NetException 1030.
            byte[] all = in.readAllBytes();
            // The result is UTF-8 whatever this converter's character set is.
            return new java.io.ByteArrayInputStream(new String(all, charset).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new NetException(1030);
        }
    }
}
