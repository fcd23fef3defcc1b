package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A fixed-point value kept as its raw bytes (money, smallmoney); the subclass turns the first length
 * bytes of data into a BigDecimal of the given scale.
 */
public abstract class BaseScaledNumericValue extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public byte[] data;
    public int length;
    public final int precision;
    public final int scale;

    protected BaseScaledNumericValue(BaseConnection connection, int type, int size, int precision, int scale)
    {
        super(connection, type);
        this.data = new byte[size];
        // length starts at size, the whole buffer; only the first length bytes are converted.
        this.length = size;
        this.precision = precision;
        this.scale = scale;
    }

    protected abstract BigDecimal toBigDecimal() throws SQLException;

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : toBigDecimal();
    }

    public Object getValue() throws SQLException
    {
        return isNull() ? null : toBigDecimal();
    }

    public String getString() throws SQLException
    {
        // toPlainString never uses exponent notation. 1E+3 prints as 1000, and 12.5 at scale 4
        // prints as 12.5000.
        return isNull() ? null : toBigDecimal().toPlainString();
    }
}
