package com.dalretec.jdbc.oraclebase;

/**
 * What the Oracle result sets know of the statement behind them: the driver connection it runs on
 * (StatementBase's connection; the Oracle statement is one of the drivers' StatementBases) and the
 * parameter values bound to it (null when none are bound).
 */
public abstract class BaseImplStatement extends com.dalretec.jdbc.mysqlbase.StatementBase {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The values bound to the parameters, null when none are. */
    public Object[] bindings;

    public OracleConnection getImplConnection() {
        // The cast requires the statement's connection to be an OracleConnection; any other
        // connection throws ClassCastException.
        return (OracleConnection) connection;
    }
}
