package com.dalretec.jdbcx.oracle;

import com.dalretec.jdbc.oracle.OracleDriver;
import com.dalretec.jdbc.mysqlbase.BaseDriver;
import com.dalretec.jdbcx.mysqlbase.BaseDataSource;
import com.dalretec.jdbcx.mysqlbase.XADriverConnection;

import java.sql.SQLException;

/**
 * The Oracle data source: the common properties and Oracle's SID or service name. Its XA
 * connections run their branches with the Oracle session's XA calls (OracleXAConnection).
 */
public class OracleDataSource extends BaseDataSource
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleDataSource()
    {
        // "Oracle" is the name handed to the common data source.
        super("Oracle");
    }

    protected BaseDriver getDriver()
    {
        // A new driver on each call.
        return new OracleDriver();
    }

    /**
     * Stored as plain properties named "SID" and "ServiceName".
     */
    public String getSID() { return getProperty("SID"); }
    public void setSID(String sid) { setProperty("SID", sid); }
    public String getServiceName() { return getProperty("ServiceName"); }
    public void setServiceName(String serviceName) { setProperty("ServiceName", serviceName); }

    public javax.sql.XAConnection getXAConnection(String user, String password) throws SQLException
    {
        // The common XA connection must be an XADriverConnection; only its parameters and JDBC
        // connection are kept, so branch calls go to the Oracle session.
        XADriverConnection connection = (XADriverConnection) super.getXAConnection(user, password);
        return new OracleXAConnection(connection.connectionParams, connection.connection);
    }
}
