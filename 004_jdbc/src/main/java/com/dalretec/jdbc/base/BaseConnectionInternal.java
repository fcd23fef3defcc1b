package com.dalretec.jdbc.base;

import com.dalretec.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * BaseConnectionInternal contains abstract methods for internal use
 */
public interface BaseConnectionInternal {
    public final static String footprint = "$Revision: #2 $";

    /**
     * Return concrete underlying connection
     */
    Connection getConnection() throws SQLException;

    /**
     * Factory method for DDBulkLoad.
     */
    DDBulkLoad getBulkLoad() throws SQLException;


    /**
     * Set TimeStamp Client TimeZone For D2C.
     */
    void setD2CClientTimeZone(String clientTimeZone ) throws SQLException;

} // BaseConnectionInternal
