package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;

import java.sql.SQLException;

/**
 * A result set a procedure call returns to a statement with scrollable results; its rows are
 * read as those of any result.
 */
public class Db2ColumnDescriber extends CacheableStatement {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public Db2ColumnDescriber(DrdaOverflowReader reader, DrdaContext connection) throws SQLException {
        super(reader, connection);
    }
}
