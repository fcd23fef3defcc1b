/*
 * Decodes a 4-byte SQL Server smallmoney value from the inherited data buffer as a little-endian
 * signed int, returned as a BigDecimal with four decimal places.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class SmallMoneyValue extends com.dalretec.jdbc.sqlserverbase.BaseScaledNumericValue
{
    public SmallMoneyValue(BaseConnection connection, int type)
    {
        super(connection, type, 4,10,4);
    }

    @Override
    protected BigDecimal toBigDecimal() throws SQLException
    {
        // The unmasked top byte keeps the sign. For example, bytes FF FF FF FF give -1 unscaled,
        // which is -0.0001, and bytes 10 27 00 00 give 1.0000.
        return BigDecimal.valueOf((data[0]&0xFF) | ((data[1] << 8)&0xFF00) | ((data[2] << 16)&0xFF0000) | (data[3] << 24), 4);
    }
}
