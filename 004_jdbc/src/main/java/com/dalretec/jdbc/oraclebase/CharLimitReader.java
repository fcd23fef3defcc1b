package com.dalretec.jdbc.oraclebase;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A value's reader cut to the statement's maximum field size: it ends after maxChars chars; a
 * maxChars of -1 leaves the reader whole.
 */
public class CharLimitReader extends FilterReader {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int maxChars;
    private long read;

    public CharLimitReader(Reader in, int maxChars, BaseConnection connection, Binder binder) {
        super(in);
        this.maxChars = maxChars;
    }

    public int read() throws IOException {
        char[] c = new char[1];
        // A single char goes through the array read, so it counts against the limit.
        return read(c, 0, 1) < 0 ? -1 : c[0];
    }

    public int read(char[] b, int off, int len) throws IOException {
        // The limit is never more than len, so the cast to int cannot overflow. For example,
        // maxChars 10, 8 already read and len 100 gives n = 2.
        int n = maxChars < 0 ? len : (int) Math.min(len, maxChars - read);
        if (n <= 0) {
            // At the limit, a zero-length request gives 0 as Reader requires; anything else reads
            // as end of stream.
            return len == 0 ? 0 : -1;
        }
        n = super.read(b, off, n);
        // A -1 from the underlying reader is not counted.
        if (n > 0) {
            read += n;
        }
        return n;
    }
}
