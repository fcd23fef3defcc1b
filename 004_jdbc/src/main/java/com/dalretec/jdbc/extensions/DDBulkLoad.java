package com.dalretec.jdbc.extensions;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads rows into one table of the connection it was made for, many rows per round trip.
 * DDBulkLoadFactory.getInstance(connection) gives the connection's own implementation.
 * Rows come from a CSV file or from a result set; their columns fill the table's columns in
 * table order, auto-increment columns left out (the server fills those).
 */
public interface DDBulkLoad {
    /**
     * Interface fields are implicitly public, static and final, so every implementation sees this
     * one value.
     */
    public final static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Set the table the rows are loaded into.
     */
    void setTableName(String tableName);

    /**
     * Set the number of rows sent to the server at a time.
     */
    void setBatchSize(long batchSize);

    /**
     * Set the seconds each insert may take; 0 waits without limit.
     */
    void setQueryTimeout(long seconds);

    /**
     * Set the file that each load appends its log to: the counts of rows read, loaded and
     * failed, and for each failed row the reason.
     */
    void setLogFileName(String fileName);

    /**
     * Set the file that each load appends the rows it could not load to, in the CSV form that
     * load(String) reads back.
     */
    void setBadRowsFileName(String fileName);

    /**
     * Set the number of failed rows after which a load stops; -1 (the default) never stops.
     */
    void setErrorLimit(long limit);

    /**
     * Set the number of warnings after which a load stops; -1 (the default) never stops.
     * Warnings are counted in the log file only.
     */
    void setWarningLimit(long limit);

    /**
     * Set the load options: the load mode as a number, "3" inserts one row at a time.
     */
    void setLoadOptions(String options);

    /**
     * Load the rows of a CSV file: one row a line (a quoted field may run over several lines),
     * fields separated by commas, an empty field is NULL, "" in a quoted field is one quote,
     * lines starting with // are comments.
     * @return the number of rows loaded
     */
    long load(String csvFileName) throws SQLException;

    /**
     * Load the rows that remain in a result set.
     * @return the number of rows loaded
     */
    long load(ResultSet rows) throws SQLException;

    /**
     * Release what the bulk load holds.
     */
    void close();

} // DDBulkLoad
