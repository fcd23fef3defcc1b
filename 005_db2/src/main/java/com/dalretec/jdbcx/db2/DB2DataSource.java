package com.dalretec.jdbcx.db2;

import com.dalretec.jdbc.db2.DB2Driver;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.BaseDriver;
import com.dalretec.jdbcx.mysqlbase.BaseDataSource;
import com.dalretec.jdbcx.mysqlbase.ConnectionParams;

import java.sql.SQLException;

import javax.sql.XAConnection;

/**
 * The DB2 data source: the common properties and the product id the client names itself by. Its
 * XA connections offer the server the XA manager at connect and run their branches by SYNCCTL
 * (DB2XAConnection).
 */
public class DB2DataSource extends BaseDataSource {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DB2DataSource() {
        super("DB2");
    }

    /**
     * A new driver is made on each call.
     */
    protected BaseDriver getDriver() {
        return new DB2Driver();
    }

    public void setProductId(String productId) { setProperty("ProductId", productId); }

    /** An XA connection is not logged: SpyAttributes is left out. */
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        ConnectionParams params = new ConnectionParams();
        params.properties = connectionProperties(user, password);
        // Both changes are made before connect, so the server is offered the XA manager during the
        // connect itself.
        params.properties.remove("SpyAttributes");
        params.properties.setProperty("XAManager", "true");
        // The XA connection wraps the very connection just opened.
        return new DB2XAConnection(params, (BaseConnection) connect(params.properties));
    }
}
