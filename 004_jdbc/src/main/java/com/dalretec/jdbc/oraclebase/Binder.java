package com.dalretec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions from message numbers: the text comes from BaseMessages, the
 * vendor code is the message number.
 */
public class Binder {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private BaseMessages messages = new BaseMessages();

    /** Exception for the given number, SQLSTATE HY000. */
    public SQLException createException(int number) {
        return createException(number, (String[]) null, "HY000");
    }

    /** Exception for the given number and SQLSTATE. */
    public SQLException createException(int number, String state) {
        return createException(number, (String[]) null, state);
    }

    /** Exception for the given number with message arguments, SQLSTATE HY000. */
    public SQLException createException(int number, String[] args) {
        return createException(number, args, "HY000");
    }

    /** Exception for the given number, message arguments and SQLSTATE. */
    public SQLException createException(int number, String[] args, String state) {
        return new SQLException(messages.formatMessage(number, args, false), state, number);
    }

    /** Same as createException(number). */
    public SQLException create(int number) {
        return createException(number);
    }

    /** Same as createException(number, state). */
    public SQLException create(int number, String state) {
        return createException(number, state);
    }

    /** Same as createException(number, state). */
    public SQLException createWithState(int number, String state) {
        return createException(number, state);
    }

    /** Same as createException(number, args). */
    public SQLException createWithArgs(int number, String[] args) {
        return createException(number, args);
    }

    /** Same as createException(number). */
    public SQLException newException(int number) {
        return createException(number);
    }

    /** Exception for a server error: the text built from the arguments, its state and vendor code. */
    public SQLException create(int number, String[] args, String state, int vendorCode) {
        return new SQLException(messages.formatMessage(number, args, false), state, vendorCode);
    }

    /** The exception as an SQLException: itself when it is one, else wrapped with its message. */
    public SQLException toSqlException(Exception e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        return new SQLException(e.getMessage(), "HY000", e);
    }

    /** Same as createException(number). */
    public SQLException toSqlException(int number) {
        return createException(number);
    }

    /** Same as toSqlException(e). */
    public SQLException wrapException(Exception e) {
        return toSqlException(e);
    }

    /** Same as toSqlException(e). */
    public SQLException create(Exception e) {
        return toSqlException(e);
    }
}
