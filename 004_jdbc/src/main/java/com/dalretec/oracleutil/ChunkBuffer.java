package com.dalretec.oracleutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A growable byte buffer for long values, written at any offset up to a maximum size; it also
 * receives the pieces of a long value as the reader hands them on.
 */
public class ChunkBuffer implements ByteSink {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private byte[] bytes = new byte[256];
    private int length;
    private long maxSize;

    public ChunkBuffer() {
        this(Integer.MAX_VALUE);
    }

    public ChunkBuffer(long maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Fails with error 1030 when end passes maxSize or what an int index can hold. Otherwise it
     * grows to at least double, so repeated small writes do not copy the array each time.
     */
    private void ensure(long end) throws NetException {
        if (end > maxSize || end > Integer.MAX_VALUE) {
            throw new NetException(1030);
        }
        if (end > bytes.length) {
            // For example, with 256 bytes and end 300 the array grows to 512, and with end 1000 it
            // grows to 1000. After close(false) the length is 0, so it grows to exactly end.
            byte[] grown = new byte[(int) Math.min(Integer.MAX_VALUE, Math.max(end, 2L * bytes.length))];
            System.arraycopy(bytes, 0, grown, 0, length);
            bytes = grown;
        }
    }

    public void writeByte(long pos, byte b) throws NetException {
        ensure(pos + 1);
        bytes[(int) pos] = b;
        length = (int) Math.max(length, pos + 1);
    }

    public void writeBytes(long pos, byte[] b) throws NetException {
        write(pos, b, 0, b.length);
    }

    /**
     * This form declares no checked exception, so an end past the limit surfaces as an
     * IllegalStateException carrying the 1030 message.
     */
    public void write(long pos, byte[] b, int off, int len) {
        try {
            ensure(pos + len);
        } catch (NetException e) {
            throw new IllegalStateException(e.getMessage());
        }
        System.arraycopy(b, off, bytes, (int) pos, len);
        length = (int) Math.max(length, pos + len);
    }

    /** len bytes of b from off, at pos. */
    public void writeBytes(long pos, byte[] b, int off, int len) throws NetException {
        // Checks first, so a bad end is reported as a NetException rather than the
        // IllegalStateException write would throw.
        ensure(pos + len);
        write(pos, b, off, len);
    }

    /** The int at pos, high byte first. */
    public void writeInt(long pos, int v) throws NetException {
        // For example, 0x01020304 is written as 01 02 03 04 from pos on.
        writeBytes(pos, new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    /** Copies the stream's bytes in from pos to the end of the stream. */
    public void writeStream(long pos, InputStream in) throws NetException {
        byte[] chunk = new byte[4096];
        try {
            // Stops at the end of the stream, and also on a read of 0 bytes. A read failure
            // becomes error 1030.
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                write(pos, chunk, 0, n);
                pos += n;
            }
        } catch (IOException e) {
            throw new NetException(1030);
        }
    }

    /** Copies len bytes from pos into dst at off. */
    public void read(int pos, byte[] dst, int off, int len) throws NetException {
        // Only the first length bytes can be read; bytes beyond a truncate or clear are out of
        // range.
        if (pos < 0 || pos + len > length) {
            throw new NetException(1030);
        }
        System.arraycopy(bytes, pos, dst, off, len);
    }

    public long length() {
        return length;
    }

    public void truncate(long newLength) throws NetException {
        // Only shortens; a larger newLength is ignored.
        if (newLength < length) {
            length = (int) newLength;
        }
    }

    public void clear() {
        length = 0;
    }

    /** A copy of the bytes written. */
    public byte[] getBytes() {
        byte[] b = new byte[length];
        System.arraycopy(bytes, 0, b, 0, length);
        return b;
    }

    public InputStream openStream() {
        // The stream reads the current array, not a copy, up to the current length.
        return new ByteArrayInputStream(bytes, 0, length);
    }

    /** Drops the content; with keep the storage stays for reuse. */
    public void close(boolean keep) {
        length = 0;
        if (!keep) {
            bytes = new byte[0];
        }
    }
}
