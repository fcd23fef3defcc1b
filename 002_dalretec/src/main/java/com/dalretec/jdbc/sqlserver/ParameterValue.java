/*
 * Holds one parameter or column description for the SQL Server driver: its type code, length,
 * scale, name, raw bytes, flags and null state. Its text value is produced by decoding raw bytes
 * through the connection's collation codec. That codec is fetched once in the constructor from the
 * connection's implementation object.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.CollationCodec;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.sqlserverutil.Collation;

import java.sql.SQLException;

public final class ParameterValue extends com.dalretec.jdbc.sqlserverbase.BaseParameterValue
{
    private static String footprint = "$Revision: #1 $";

    /* Instance members */
    public byte    typeCode;
    public int       length;
    public int        scale;
    public String      name;
    public byte[]  rawValue;

    public com.dalretec.jdbc.sqlserverbase.BaseData value;
    public PacketListener listener;
    public LobReader      lobReader;

    public Collation buffer;
    public boolean isNullValue;
    /** COLMETADATA flags of a column (bit 0: nullable). */
    public int flags;

    private CollationCodec tdsConnection;

    public ParameterValue(BaseConnection connection)
    {
        // The connection's implConnection must be a SQLServerImplConnection, or this cast throws
        // ClassCastException.
        tdsConnection = ((SQLServerImplConnection)connection.implConnection).tdsConnection;
    }

    @Override
    public String getValueString()
    {
        String value = null;
        try {
            if (rawValue != null) {
                // If no raw value is set, the codec's default bytes are decoded instead. If
                // neither exists or decoding fails, the method returns null.
                value = tdsConnection.decode(rawValue);
            }
            else if (tdsConnection.getDefaultBytes() != null) {
                value = tdsConnection.decode(tdsConnection.getDefaultBytes());
            }
        }
        catch (SQLException e) {
            // Ignore all errors
        }
        return value;
    }

    @Override
    public int getTypeCode()
    {
        // The mask turns the signed byte into the range 0 to 255; for example, a stored byte of
        // -25 is returned as 231.
        return typeCode & 0xFF;
    }
}
