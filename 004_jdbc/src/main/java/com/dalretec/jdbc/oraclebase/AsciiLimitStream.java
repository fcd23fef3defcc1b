package com.dalretec.jdbc.oraclebase;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A value's stream cut to the statement's maximum field size: it ends after limit bytes; a
 * limit of -1 leaves the stream whole.
 */
public class AsciiLimitStream extends FilterInputStream {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int limit;
    /**
     * A long, so that the running count cannot overflow on long streams.
     */
    private long read;

    public AsciiLimitStream(InputStream in, int limit, BaseConnection connection, Binder binder) {
        super(in);
        this.limit = limit;
    }

    private int room(int len) {
        // This is the number of bytes still allowed. For example, with limit 100, 98 bytes read
        // and len 10, it is 2.
        return limit < 0 ? len : (int) Math.min(len, limit - read);
    }

    public int read() throws IOException {
        if (room(1) <= 0) {
            return -1;
        }
        int b = super.read();
        // End of stream (-1) is not counted as a byte.
        if (b >= 0) {
            read++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = room(len);
        if (n <= 0) {
            // A zero-length read returns 0 even at the limit, as InputStream requires.
            return len == 0 ? 0 : -1;
        }
        n = super.read(b, off, n);
        if (n > 0) {
            read += n;
        }
        return n;
    }
}
