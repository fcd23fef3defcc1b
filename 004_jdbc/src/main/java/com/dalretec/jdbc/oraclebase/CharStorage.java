package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.ConversionContext;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A growable store of chars for a CLOB value held in memory, up to a maximum length. The reader
 * decodes a value's bytes straight into it.
 */
public class CharStorage implements DecodeTarget {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private char[] chars = new char[256];
    private int length;
    private long maxLength;
    private Binder errors;

    public CharStorage(long maxLength, Binder errors) {
        this.maxLength = maxLength;
        this.errors = errors;
    }

    private void ensure(long end) throws SQLException {
        // The cap keeps the length a valid array size. Going over either maxLength or the cap
        // raises error 6024.
        if (end > maxLength || end > Integer.MAX_VALUE - 8) {
            throw errors.createException(6024);
        }
        if (end > chars.length) {
            // Growth at least doubles the array. From 256 chars, end 300 gives 512 and end 1000
            // gives 1000.
            char[] grown = new char[(int) Math.min(Integer.MAX_VALUE - 8, Math.max(end, 2L * chars.length))];
            // Only the first length chars are copied; the rest of the new array is zero.
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public long length() {
        return length;
    }

    public void truncate(long newLength) {
        // Only shrinks; a larger newLength is ignored.
        if (newLength < length) {
            length = (int) newLength;
        }
    }

    /** Writes the chars at pos (0-based). */
    public void writeAt(long pos, char[] c) throws SQLException {
        ensure(pos + c.length);
        System.arraycopy(c, 0, chars, (int) pos, c.length);
        length = (int) Math.max(length, pos + c.length);
    }

    /** Appends everything the reader gives. */
    public void load(Reader in) throws SQLException {
        char[] buf = new char[4096];
        try {
            // The loop also stops on a read of 0, not only at end of stream.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                ensure(length + n);
                System.arraycopy(buf, 0, chars, length, n);
                length += n;
            }
        } catch (IOException e) {
            throw errors.toSqlException(e);
        }
    }

    /** Copies count chars from position pos (1-based, as in Clob) into dst at off. */
    public int readInto(char[] dst, int off, long pos, int count) {
        // pos is 1-based, so pos 1 is index 0. With length 10, pos 8 and count 5, 3 chars are
        // copied; past the end, none are.
        int from = (int) (pos - 1);
        int n = Math.max(0, Math.min(count, length - from));
        System.arraycopy(chars, from, dst, off, n);
        return n;
    }

    public Reader getCharacterStream() {
        // CharArrayReader uses the current array without copying it. The length is fixed when this
        // is called.
        return new CharArrayReader(chars, 0, length);
    }

    /** Decodes all len bytes (a char split at the end is finished by the next call) at charOffset. */
    public long decode(long charOffset, byte[] b, int off, int len, ConversionContext context, int[] bytesProcessed) throws Exception {
        char[] out = new char[len + 4];
        int n = context.convert(b, off, len, out, 0, out.length, false);
        ensure(charOffset + n);
        System.arraycopy(out, 0, chars, (int) charOffset, n);
        length = (int) Math.max(length, charOffset + n);
        // All len bytes are reported as used, whether or not every char was finished.
        bytesProcessed[0] = len;
        return n;
    }
}
