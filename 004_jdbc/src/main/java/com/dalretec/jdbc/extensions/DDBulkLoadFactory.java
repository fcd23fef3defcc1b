package com.dalretec.jdbc.extensions;

import com.dalretec.jdbc.base.BaseConnectionInternal;
import com.dalretec.jdbc.oraclebase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory class to create a BulkLoad object.
 */
public final class DDBulkLoadFactory { 
    /**
     * Get a DDBulkLoad interface to the given connection.
     * @param conn connection to create the bulk load object for
     * @return DDBulkLoad object for the connection
     */
    public static final DDBulkLoad getInstance(Connection conn) throws SQLException {
        int rc = 0;
        if ( conn == null ) {
            rc = 6164;
        } else if ( conn.isClosed() ) {
            rc = 6166;
        } else if ( !(conn instanceof BaseConnectionInternal) ) {
            rc = 6165;
        }
        if ( rc == 0 ) {
            return ((BaseConnectionInternal)conn).getBulkLoad();
        } else {
            BaseMessages msgs = new BaseMessages();
            throw new SQLException(msgs.formatMessage(rc, null, false), "HY000");
        }
    }

} // DDBulkLoadFactory
