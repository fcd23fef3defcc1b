/*
 * Holds a binary column in a byte array allocated at maxLength, of which only the first length
 * bytes count. getBytes and getValue hand out fresh copies, and getString renders those bytes as
 * uppercase hexadecimal; each returns null when isNull() holds.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.sqlserverutil.Collation;

import java.sql.SQLException;

/**
 * A binary value held as the first length bytes of bytes. As text it is hexadecimal.
 */
public abstract class BaseSizedValue extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public byte[] bytes;
    public int length;

    protected BaseSizedValue(BaseConnection connection, int type, int maxLength)
    {
        super(connection, type);
        bytes = new byte[maxLength];
    }

    public byte[] getBytes(int limit, Collation collation, MessageHolder exceptions) throws SQLException
    {
        if (isNull()) return null;
        // A limit of -1, or one past length, yields all length bytes; with length 10, limit 4
        // gives 4 bytes and limit 20 gives 10.
        int n = (limit == -1 || limit > length) ? length : limit;
        byte[] copy = new byte[n];
        System.arraycopy(bytes, 0, copy, 0, n);
        return copy;
    }

    public Object getValue() throws SQLException
    {
        return getBytes(-1, null, null);
    }

    public String getString() throws SQLException
    {
        if (isNull()) return null;
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // Masking after the shift drops the sign bits, so byte -1 gives "ff", uppercased to
            // "FF".
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }
}
