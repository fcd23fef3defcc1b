package com.dalretec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Reads back a value stored through TdsValueWriter (readFrom).
 */
public interface TdsValueReader
{
    /**
     * Calls must follow the order of the TdsValueWriter calls that stored the value.
     */
    boolean readBoolean() throws SQLException;

    byte readByte() throws SQLException;

    void readFully(byte[] bytes, int offset, int length) throws SQLException;

    int readInt() throws SQLException;
}
