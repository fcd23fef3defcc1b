package com.dalretec.jdbc.oraclebase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * A CLOB value held in memory: its chars in a CharStorage.
 */
public abstract class BaseClobValue extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public CharStorage ca;
    /** A conversion of the value kept for the next getter, dropped when the value changes. */
    protected boolean hasConvertedValue;
    protected Object convertedValue;

    protected BaseClobValue(OracleContext context, int typeCode) {
        super(context, typeCode);
    }

    /** True when the value streams from the server instead of being held here. */
    public boolean isDirect() {
        return false;
    }

    @Override
    public Reader getCharacterStream(int maxLength, BaseConnection conn, Binder binder, boolean unicode) throws SQLException {
        if (isNull) {
            return null;
        }
        // Only the unlimited stream reads from the storage. A limit goes through the superclass,
        // which calls this value's getString(maxLength).
        return maxLength == -1 ? ca.getCharacterStream() : super.getCharacterStream(maxLength, conn, binder, unicode);
    }
}
