package com.dalretec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Where a value writes itself to be stored (writeValue); TdsValueReader reads it back in the same
 * order.
 */
public interface TdsValueWriter
{
    /**
     * The order of calls is the layout: TdsValueReader reads the same types back in the same
     * order.
     */
    void writeBoolean(boolean value) throws SQLException;

    void writeByte(int value) throws SQLException;

    void writeBytes(byte[] bytes, int offset, int length) throws SQLException;

    void writeInt(int value) throws SQLException;
}
