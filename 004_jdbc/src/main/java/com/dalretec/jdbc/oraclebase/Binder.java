package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.SQLException;

/**
 * The Oracle driver's name for the one error factory of all the drivers (MessageHolder), with
 * the texts of BaseMessages; the vendor code is the message number. The methods here are the
 * other spellings the Oracle classes call it by.
 */
public class Binder extends MessageHolder {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public Binder() {
        // The texts come from BaseMessages: first the Oracle bundle, then the shared ones.
        super(new BaseMessages(), false);
    }

    /** Exception for the given number with message arguments, SQLSTATE HY000. */
    public SQLException createException(int number, String[] args) {
        // With no state given, the exception has SQLSTATE HY000.
        return newException(number, args, null);
    }

    /** Exception for the given number, message arguments and SQLSTATE. */
    public SQLException createException(int number, String[] args, String state) {
        return newException(number, args, state);
    }

    /** Same as createException(number). */
    public SQLException create(int number) {
        // The aliases below only delegate, so every spelling gives the same exception.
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
    public SQLException create(int number, String[] args) {
        return newException(number, args);
    }

    /** Same as createException(number, args). */
    public SQLException createWithArgs(int number, String[] args) {
        return newException(number, args);
    }

    /** Exception for a server error: the text built from the arguments, its state and vendor code. */
    public SQLException create(int number, String[] args, String state, int vendorCode) {
        SQLException e = newException(number, args, state);
        // The first exception only supplies the text and state. The result carries the server's
        // vendor code in place of the message number, and none of the first exception's cause or
        // chain.
        return new SQLException(e.getMessage(), e.getSQLState(), vendorCode);
    }

    /** Same as create(number, args, state, vendorCode). */
    public SQLException serverError(int number, String[] args, String state, int vendorCode) {
        return create(number, args, state, vendorCode);
    }

    /** The exception as an SQLException: itself when it is one, else wrapped with its message. */
    public SQLException toSqlException(Exception e) {
        // An SQLException is returned as it is; any other exception is wrapped with its message.
        return createException(e);
    }

    /** Same as createException(number). */
    public SQLException toSqlException(int number) {
        return createException(number);
    }

    /** Same as toSqlException(e). */
    public SQLException wrapException(Exception e) {
        return createException(e);
    }

    /** Same as toSqlException(e). */
    public SQLException create(Exception e) {
        return createException(e);
    }
}
