package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A decimal or numeric value kept as its wire bytes in buffer, converted on each read. cacheValid
 * and cachedValue are cleared by the setters.
 */
public abstract class DecimalBase extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The tens and ones digit of each number 0 to 99. */
    protected static final char[] tensDigits = new char[100];
    protected static final char[] onesDigits = new char[100];
    static {
        // Index 47 gives tensDigits '4' and onesDigits '7'; index 5 gives '0' and '5'.
        for (int i = 0; i < 100; i++) {
            tensDigits[i] = (char) ('0' + i / 10);
            onesDigits[i] = (char) ('0' + i % 10);
        }
    }

    public byte[] buffer;
    public int length;
    protected boolean cacheValid;
    protected BigDecimal cachedValue;

    protected DecimalBase(BaseConnection connection, int type, int maxLength, int precision, int scale)
    {
        super(connection, type);
        // precision and scale are not kept here, and length starts at 0.
        buffer = new byte[maxLength];
    }

    /** Converts the bytes in buffer. */
    protected abstract BigDecimal getBigDecimal() throws SQLException;

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        // A null value returns null without calling the converter, so the converter is only
        // reached for a non-null value.
        return isNull() ? null : getBigDecimal();
    }

    public Object getValue() throws SQLException
    {
        return getBigDecimal((MessageHolder) null);
    }
}
