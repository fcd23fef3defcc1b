package com.dalretec.jdbc.mysqlbase;

/**
 * Whoever asks for values as raw bytes: it names the character set that text becomes bytes in.
 */
public interface RawValueSource
{
    /**
     * Each text value asked for as bytes is encoded in this character set.
     */
    public com.dalretec.mysqlutil.CharsetInfo getCharset();
}
