package com.dalretec.jdbc.db2base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A batch that failed: the error's text, SQLSTATE and code, with the update counts of the
 * statements that ran before it.
 */
public class BaseBatchUpdateException extends BatchUpdateException {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseBatchUpdateException(SQLException cause, int[] updateCounts) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
    }
}
