package com.dalretec.jdbc.db2base;


import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The reply side's context: the warnings that replies raise while they are read. Each warning is
 * a message of the family's messages, chained after the ones before it.
 */
public class DrdaReadContext {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public SqlErrorFactory messages;
    public SQLWarning warnings;

    public DrdaReadContext(SqlErrorFactory messages) {
        this.messages = messages;
    }

    public void addWarning(int code) {
        addWarning(code, null);
    }

    public void addWarning(int code, String[] tokens) {
        SQLException e = messages.newException(code, tokens);
        // The exception is built only for its text, state and code; only the warning is kept.
        add(new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode()));
    }

    /** A warning the server sent: its SQLCODE, message tokens, SQLSTATE and vendor code. */
    public void addWarning(int code, String[] tokens, String sqlState, int vendorCode) {
        SQLException e = messages.createError(code, tokens, sqlState, vendorCode);
        // The server's SQLSTATE and vendor code are used as sent, not those of the driver's
        // message.
        add(new SQLWarning(e.getMessage(), sqlState, vendorCode));
    }

    public void addWarning(int code, String sqlState, int vendorCode) {
        addWarning(code, null, sqlState, vendorCode);
    }

    private void add(SQLWarning w) {
        if (warnings == null) {
            warnings = w;
        } else {
            // setNextWarning adds at the end of the chain, so warnings keep the order they were
            // raised in.
            warnings.setNextWarning(w);
        }
    }
}
