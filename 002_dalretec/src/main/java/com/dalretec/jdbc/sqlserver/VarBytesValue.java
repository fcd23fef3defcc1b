/*
 * Decodes a varbinary column into the byte buffer inherited from FixedBytesValue. onToken reads a
 * two-byte little-endian length and, unless it is 65535, hands it to onTokenAt, which copies that
 * many bytes.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * varbinary(n), internal code 164: a two-byte length (65535 for NULL) and that many bytes, kept at
 * their own length where binary(n) pads them.
 */
public class VarBytesValue extends FixedBytesValue
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public VarBytesValue(BaseConnection connection, int maxLength)
    {
        super(connection, maxLength);
        // Set after super, so it replaces whatever type the superclass constructor chose.
        type = 164;
    }

    public void onToken(TdsMessage tdsMessage) throws SQLException
    {
        try {
            int n = tdsMessage.session.readUnsignedShortLE();
            isNull = n == 65535;
            if (!isNull)
                onTokenAt(tdsMessage, n);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException
    {
        try {
            tdsMessage.session.readBytes(bytes, 0, len);
            // length keeps the received count, so a short value is not padded out to maxLength.
            length = len;
            isNull = false;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
