package com.dalretec.jdbc.db2base;

import java.sql.SQLException;

/**
 * A result of a DB2 statement: its rows or its count, the warnings its replies raised and the
 * attributes of its cursor. close gives the result back.
 */
public abstract class BaseResults {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The result's cursor: holdability 1 closes at commit, 2 holds; release gives the result back. */
    public class Cursor {
        public int holdability;

        public void release() throws SQLException {
            BaseResults.this.release();
        }
    }

    public Cursor cursor = new Cursor();
    public DrdaReadContext warnings;
    public BaseColumns metadata;

    /** 1 the result is an update count, 2 rows. */
    public abstract int getResultType();

    public abstract void release() throws SQLException;

    public void close() throws SQLException {
        release();
    }

    public void setWarnings(DrdaReadContext warnings) {
        this.warnings = warnings;
    }

    public BaseColumns getMetadata() {
        return metadata;
    }
}
