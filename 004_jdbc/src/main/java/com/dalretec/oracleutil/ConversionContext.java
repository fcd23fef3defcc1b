package com.dalretec.oracleutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;

/**
 * Decoding state of one CharConverter user: bytes of a character split between two calls are
 * kept until the next call.
 */
public class ConversionContext {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private CharsetDecoder decoder;
    private byte[] pending = new byte[0];

    /**
     * Reset so that no state from an earlier use of the decoder carries into this context.
     */
    ConversionContext(CharsetDecoder decoder) {
        this.decoder = decoder;
        decoder.reset();
    }

    /**
     * Decodes len bytes of src into dst; returns the number of chars written. Bytes of an
     * incomplete last character are kept for the next call. With end set, decoding is finished
     * and kept bytes are dropped; src and dst may then be null.
     */
    public int convert(byte[] src, int off, int len, char[] dst, int doff, int dlen, boolean end) {
        // Without src or dst nothing is decoded; with end set the kept bytes are dropped and the
        // decoder starts afresh.
        if (src == null || dst == null) {
            if (end) {
                pending = new byte[0];
                decoder.reset();
            }
            return 0;
        }
        // Kept bytes go in front of the new ones. For example, 1 kept byte and 3 new bytes decode
        // as one 4-byte input.
        byte[] in = new byte[pending.length + len];
        System.arraycopy(pending, 0, in, 0, pending.length);
        System.arraycopy(src, off, in, pending.length, len);
        ByteBuffer bb = ByteBuffer.wrap(in);
        CharBuffer cb = CharBuffer.wrap(dst, doff, dlen);
        decoder.decode(bb, cb, end);
        if (end) {
            decoder.flush(cb);
            decoder.reset();
        }
        // Whatever the decoder left unread, whether a cut character or bytes with no room in dst,
        // waits for the next call.
        pending = new byte[bb.remaining()];
        bb.get(pending);
        return cb.position() - doff;
    }
}
