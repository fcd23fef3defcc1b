package com.dalretec.jdbc.oracle.net8;

/**
 * Source of the bytes of a value that is handed on: a value reads its bytes from it.
 */
public interface Net8DataOutput {
    /** Reads len bytes into b at offset. */
    void readFully(byte[] b, int offset, int len);
}
