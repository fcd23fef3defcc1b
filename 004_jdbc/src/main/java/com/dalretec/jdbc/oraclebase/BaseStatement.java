package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.DriverBulkLoad;

import java.sql.SQLException;

/**
 * The Oracle connection's bulk load (the drivers' DriverBulkLoad): a load reads the rows of its
 * source and runs execute, which loads them with INSERT statements unless a subclass has a faster
 * path. The load option is the load mode, read as a number.
 */
public class BaseStatement extends DriverBulkLoad {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The warnings of a load, chained in the order they came. */
    public static class Warnings {
        private SQLException first;

        public void add(SQLException e) {
            // The first warning heads the chain and later ones go after it, so get() gives them in
            // arrival order.
            if (first == null) {
                first = e;
            } else {
                first.setNextException(e);
            }
        }

        public SQLException get() {
            return first;
        }
    }

    /** Rows a load may send; -1 for no limit. */
    protected long maxRows = -1;
    protected Warnings warnings = new Warnings();

    public BaseStatement(BaseConnection connection) {
        super(connection);
    }

    protected String getTableName() {
        return tableName;
    }

    /** Rows packed before they are sent (the batch size). */
    protected long getPrefetchCount() {
        return batchSize;
    }

    @Override
    protected long loadRows() throws SQLException {
        try {
            // Null options mean mode 0. Spaces around the number are allowed, so " 2 " gives mode
            // 2.
            mode = loadOptions == null ? 0 : Integer.parseInt(loadOptions.trim());
        } catch (NumberFormatException e) {
            // Text that is not an integer, such as "fast", fails the load before any row is read.
            throw new SQLException("Load options \"" + loadOptions + "\" are not a load mode.", "HY024");
        }
        return execute();
    }

    /** Loads the rows of the source; here with INSERT statements. Gives the rows loaded. */
    protected long execute() throws SQLException {
        // This must be the superclass load, because this class's loadRows calls execute and would
        // recurse.
        return super.loadRows();
    }

    /** Back to no source and no counts, as before a first load. */
    public void reset() {
        source = null;
        rowCount = 0;
        loadedRows = 0;
        errorCount = 0;
        // A new chain, so warnings from an earlier load do not show up after the next one. maxRows
        // is kept.
        warnings = new Warnings();
    }
}
