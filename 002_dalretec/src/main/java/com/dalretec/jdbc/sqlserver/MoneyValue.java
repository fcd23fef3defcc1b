/*
 * Reads an 8-byte SQL Server money value from the inherited data buffer as a BigDecimal with four
 * decimal places. When length is 4, it reads one little-endian int instead. The 8-byte form is two
 * little-endian 32-bit words with the high word first.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class MoneyValue extends com.dalretec.jdbc.sqlserverbase.BaseScaledNumericValue
{
    public MoneyValue(BaseConnection connection, int type)
    {
        super(connection, type, 8,19,4);
    }

    @Override
    protected BigDecimal toBigDecimal() throws SQLException
    {
        if (length == 4) {
            // The top byte is shifted without a mask, so it carries the sign. For example, bytes
            // 10 27 00 00 give 10000 unscaled, which is 1.0000.
            return BigDecimal.valueOf((data[0]&0xFF) | ((data[1] << 8)&0xFF00) | ((data[2] << 16)&0xFF0000) | (data[3] << 24), 4);
        }
        else {
            // high 32 bits come first, then the low 32 bits
            long w1 = (((long)(data[0]&0xFF) |
                        (((long)(data[1]&0xFF)) << 8) |
                        (((long)(data[2]&0xFF)) << 16) |
                        (((long)data[3]) << 24))) << 32L;
            long w2 = ((data[4]&0xFF) |
                       ((data[5]&0xFF) << 8) |
                       ((data[6]&0xFF) << 16) |
                       (((int)data[7]) << 24));
            // w2 is masked to 32 bits so that its sign extension cannot overwrite the high word in
            // w1.
            return BigDecimal.valueOf((w1 | (w2 & 0xFFFFFFFFL)), 4);
        }
    }
}
