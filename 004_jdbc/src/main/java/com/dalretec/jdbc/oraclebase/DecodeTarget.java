package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.ConversionContext;

/**
 * Receives the characters of a long character value as its bytes are read: decode converts len
 * bytes at off through the context, stores the chars at charOffset, puts the number of bytes
 * used in bytesProcessed[0] and returns the number of chars stored.
 */
public interface DecodeTarget {
    /**
     * Declared to throw Exception, so conversion failures reach the caller unwrapped.
     */
    long decode(long charOffset, byte[] b, int off, int len, ConversionContext context, int[] bytesProcessed) throws Exception;
}
