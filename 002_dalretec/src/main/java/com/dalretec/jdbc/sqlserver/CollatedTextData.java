package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.sqlserverutil.Collation;

import java.sql.SQLException;

/**
 * A text column: laid out as ntext (TextData), but its bytes are in the column's collation rather
 * than UCS-2. The connection's codec is switched to that collation while the value is read.
 */
public class CollatedTextData extends TextData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    final Collation collation;

    public CollatedTextData(BaseConnection connection, Collation collation)
    {
        super(connection);
        this.type = 73;
        this.collation = collation;
    }

    /**
     * The collation codec is swapped in for the read, and finally restores the previous codec, so
     * a failed read still leaves the connection's codec as it was.
     */
    public void onToken(TdsMessage msg) throws SQLException
    {
        Collation unicode = msg.connection.charCodec;
        msg.connection.charCodec = collation;
        try {
            super.onToken(msg);
        } finally {
            msg.connection.charCodec = unicode;
        }
    }

    /**
     * The same swap and restore as onToken, around reading a single value.
     */
    public com.dalretec.jdbc.sqlserverbase.BaseData readValue(TdsMessage msg, int token) throws SQLException
    {
        Collation unicode = msg.connection.charCodec;
        msg.connection.charCodec = collation;
        try {
            return super.readValue(msg, token);
        } finally {
            msg.connection.charCodec = unicode;
        }
    }
}
