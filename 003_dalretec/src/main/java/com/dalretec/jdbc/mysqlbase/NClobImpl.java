/*
 * Exposes a clob as java.sql.NClob by reusing ClobImpl unchanged and adding only the interface.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.NClob;
import java.sql.SQLException;

public class NClobImpl extends ClobImpl
    implements NClob
{

    public NClobImpl(ClobBase base, BaseConnection connection, MessageHolder holder)
        throws SQLException
    {
        super(base, connection, holder);
    }

    public static String footprint = "$Revision:   1.1.3.0  $";

}
