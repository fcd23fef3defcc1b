package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.RowWriter;

import java.sql.SQLException;

/**
 * The rows of a DB2 query as the shared JDBC result set reads them: each row fetched through the
 * result (Db2ImplResultSet, its cursor reading QRYDTA and sending CNTQRY for more blocks), each
 * column's value from the handler of its type, handed to the row writer as the Java value it gives.
 */
final class DB2ResultSet extends AbstractResultSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final DB2ImplConnection conn;
    private final CacheableStatement rows;
    private final RowWriter writer;

    DB2ResultSet(DB2ImplConnection conn, CacheableStatement rows)
    {
        this.conn = conn;
        this.rows = rows;
        errors = conn.errors;
        writer = RowWriter.create(conn.properties);
        writer.setFractionalSeconds(true);
    }

    public boolean nextRow(int fieldCount) throws SQLException
    {
        return !closed && rows.fetch(1);
    }

    public RowWriter seekRow(int column, int conversion) throws SQLException
    {
        DataValue value = rows.requestData(column, 0);
        writer.clear();
        Object v = value.isNull() ? null : value.getObject();
        if (v == null)
            writer.writeNull(conversion);
        else if (v instanceof java.sql.Timestamp)
            writer.write(v.toString(), 206);
        else if (v instanceof java.sql.Date)
            writer.write(v.toString(), 204);
        else if (v instanceof java.sql.Time)
            writer.write(v.toString(), 205);
        else if (v instanceof com.dalretec.jdbc.mysqlbase.BlobBase)
            writer.writeObject(new com.dalretec.jdbc.mysqlbase.BlobWrapper((com.dalretec.jdbc.mysqlbase.BlobBase) v, errors));
        else if (v instanceof com.dalretec.jdbc.mysqlbase.ClobBase)
            writer.writeObject(new com.dalretec.jdbc.mysqlbase.ClobImpl((com.dalretec.jdbc.mysqlbase.ClobBase) v, null, errors));
        else
            writer.writeObject(v);
        return writer;
    }

    public int getResultType()
    {
        return 2;
    }

    /**
     * Closes the cursor (CLSQRY unless the server ended it) and gives the result back; under
     * autocommit the query's unit of work is committed then.
     */
    public void close() throws SQLException
    {
        if (!closed) {
            closed = true;
            rows.close();
            if (conn.autoCommit)
                conn.flushBatch();
        }
        super.close();
    }
}
