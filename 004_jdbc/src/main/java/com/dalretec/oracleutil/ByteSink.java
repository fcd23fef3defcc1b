package com.dalretec.oracleutil;

/**
 * Receives the pieces of a long value as they are read, each at its offset in the value.
 */
public interface ByteSink {
    /**
     * offset is a long, so a piece can lie beyond 2^31 bytes into the value.
     */
    void write(long offset, byte[] b, int off, int len);
}
