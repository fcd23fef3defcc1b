/*
 * Writes ints, longs, booleans, byte streams, char streams and nullable strings through a
 * DataOutputStream in the layout DefineInfo reads back. The stream holds no tags, so the reader
 * must ask for the same fields in the same order. Streams and readers are read whole into memory
 * so that their length can be written before their content. Each IOException becomes an
 * SQLException with SQLSTATE HY000 that keeps it as cause.
 */
package com.dalretec.jdbc.oraclebase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes values and column descriptions to a stream, for DefineInfo to read back.
 */
public class OracleDataOutput {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private DataOutputStream out;

    public OracleDataOutput(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeInt(int value) throws SQLException {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public void writeLong(long value) throws SQLException {
        try {
            out.writeLong(value);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public void writeBoolean(boolean value) throws SQLException {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /** The stream's bytes, after their count; with close the stream is closed afterwards. */
    public void writeStream(java.io.InputStream in, boolean close) throws SQLException {
        try {
            // The whole stream is read first because its byte count must precede the bytes for
            // readStream to size its array.
            byte[] all = in.readAllBytes();
            out.writeInt(all.length);
            out.write(all);
            if (close) {
                in.close();
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /** The reader's chars, after their count. */
    public void writeCharacterStream(java.io.Reader in) throws SQLException {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            // The loop ends at the first read giving 0 or -1; the reader itself is left open.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                sb.append(buf, 0, n);
            }
            // The count is in chars and writeChars writes each char as two bytes, high byte first:
            // "ab" becomes 00 00 00 02 00 61 00 62.
            out.writeInt(sb.length());
            out.writeChars(sb.toString());
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /** A string, which may be null: a presence flag, then the text in modified UTF-8. */
    public void writeString(String value) throws SQLException {
        // The flag is written even for null, so the reader knows whether UTF text follows.
        writeBoolean(value != null);
        try {
            if (value != null) {
                // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535
                // bytes, which becomes an SQLException here.
                out.writeUTF(value);
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /**
     * Writes the raw bytes with no count, so the reader must know len itself to call readFully.
     */
    public void write(byte[] b, int off, int len) throws SQLException {
        try {
            out.write(b, off, len);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }
}
