package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;

import java.sql.SQLException;

/**
 * The result of a statement whose results are updatable (its resultSetMode is not 0); its rows
 * are read as those of any result.
 */
public class Db2ImplUpdatableResultSet extends CacheableStatement {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public Db2ImplUpdatableResultSet(DrdaOverflowReader reader, DrdaContext connection) throws SQLException {
        super(reader, connection);
    }
}
