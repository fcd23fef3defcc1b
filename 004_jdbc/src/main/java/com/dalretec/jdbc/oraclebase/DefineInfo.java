/*
 * Reads fields back from a stream in the layout OracleDataOutput writes, through a
 * DataInputStream. The stream carries no field tags, so a caller must read the same kinds of field
 * in the same order they were written, or it will misread later fields. Each IOException,
 * including EOFException at a short stream, becomes an SQLException with SQLSTATE HY000 that keeps
 * the IOException as its cause. The precision is only held for the caller and plays no part in
 * reading.
 */
package com.dalretec.jdbc.oraclebase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads back what OracleDataOutput wrote of values and column descriptions; the precision is
 * that of the column being read.
 */
public class DefineInfo {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private DataInputStream in;
    private int precision;

    public DefineInfo(InputStream in, int precision) {
        this.in = new DataInputStream(in);
        this.precision = precision;
    }

    public int getPrecision() {
        return precision;
    }

    public int readInt() throws SQLException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public long readLong() throws SQLException {
        try {
            return in.readLong();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public boolean readBoolean() throws SQLException {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /** The bytes OracleDataOutput.writeStream wrote, as a stream. */
    public java.io.InputStream readStream() throws SQLException {
        // The int count comes first and sizes the array, then exactly that many bytes follow; a
        // stream holding fewer bytes fails in readFully.
        byte[] all = new byte[readInt()];
        readFully(all, 0, all.length);
        return new java.io.ByteArrayInputStream(all);
    }

    /** The chars OracleDataOutput.writeCharacterStream wrote, as a reader. */
    public java.io.Reader readCharacterStream() throws SQLException {
        try {
            // writeCharacterStream writes each char as two bytes after the count, so one readChar
            // per counted char consumes exactly what it wrote.
            char[] c = new char[in.readInt()];
            for (int i = 0; i < c.length; i++) {
                c[i] = in.readChar();
            }
            return new java.io.CharArrayReader(c);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /** The string OracleDataOutput.writeString wrote; null when it wrote null. */
    public String readString() throws SQLException {
        try {
            // The presence flag comes first; false means writeString wrote null and no UTF text
            // follows, so nothing more is read.
            return readBoolean() ? in.readUTF() : null;
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public void readFully(byte[] b, int off, int len) throws SQLException {
        try {
            // Blocks until len bytes have arrived, or throws EOFException if the stream ends
            // first.
            in.readFully(b, off, len);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }
}
