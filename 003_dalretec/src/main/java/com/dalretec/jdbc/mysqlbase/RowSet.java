package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * The rows of one result for a JDBC result set: takes them one at a time from the driver's
 * AbstractResultSet, every column of the current row read into its row cache.
 */
public class RowSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseConnection connection;
    public int resultSetType, concurrency;
    public boolean holdsAll;
    public AbstractResultSet source;
    public BaseColumn[] columns;
    public ObjectHolder metaData;
    private boolean done;

    public RowSet()
    {
    }

    public RowSet(BaseConnection connection, int resultSetType, int resultConcur) throws SQLException
    {
        init(connection, resultSetType, resultConcur, false);
    }

    public void init(BaseConnection connection, int resultSetType, int resultConcur, boolean holdsAll)
        throws SQLException
    {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.concurrency = resultConcur;
        this.holdsAll = holdsAll;
    }

    public void setSource(AbstractResultSet source, BaseColumn[] columns, ObjectHolder metaData)
    {
        this.source = source;
        this.columns = columns;
        this.metaData = metaData;
    }

    public boolean next() throws SQLException
    {
        // Once done, next answers false without touching the source, so a finished or closed set
        // never throws here.
        if (done)
            return false;
        if (source.closed)
            throw new SQLException("The rows were closed by the statement, or by a command on the connection"
                + " while they were read from the server as they came (InOrderColumnAccess).", "HY010");
        // fetchRow reads every column of the row into the source's rowCache; false means no row is
        // left.
        if (!source.fetchRow(columns))
            done = true;
        return !done;
    }

    /** Moves a scrollable result (AbstractResultSet.scroll); true when it stands on a row. */
    public boolean scroll(int move, int rows) throws SQLException
    {
        // Move 7 leaves the rows done before moving; every other move clears done first.
        done = move == 7;
        boolean on = source.scroll(move, rows, columns);
        // an absolute or relative move forward that finds no row leaves the rows past their end too
        done |= !on && (move == 3 || move == 4) && rows > 0;
        return on;
    }

    /** The value of a 1-based column of the current row. */
    public Object get(int column)
    {
        // There is no check of done or bounds here: column 1 is rowCache[0].
        return source.rowCache[column - 1];
    }

    public boolean isDone()
    {
        return done;
    }

    public void close() throws SQLException
    {
        // Done is set before the source closes, so next returns false even if close throws.
        done = true;
        source.close();
    }
}
