package com.dalretec.sqlserverutil;

import com.dalretec.mysqlutil.LocalizedException;

/**
 * A source of bytes that a buffer fills itself from; the TDS session is one.
 */
public interface UtilDataProvider
{
    /** Reads exactly length bytes into buf at offset and returns that count. */
    int readBytes(byte[] buf, int offset, int length) throws LocalizedException;
}
