package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.DriverConnection;

/**
 * What the Oracle result sets know of the statement behind them: the driver connection it runs on
 * and the parameter values bound to it (null when none are bound).
 */
public abstract class BaseImplStatement {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DriverConnection connection;
    /** The values bound to the parameters, null when none are. */
    public Object[] bindings;

    public OracleConnection getImplConnection() {
        return (OracleConnection) connection;
    }
}
