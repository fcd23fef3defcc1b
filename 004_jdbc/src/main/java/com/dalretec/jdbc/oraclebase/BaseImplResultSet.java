package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.BlobSource;
import com.dalretec.jdbc.mysqlbase.ClobBase;
import com.dalretec.jdbc.mysqlbase.DriverConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.mysqlbase.RowWriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The rows of one Oracle result as the drivers' AbstractResultSet: fetchRow(n) moves to row n,
 * getColumnData gives the value of a column of it, and getImplType is the result type (2 for
 * rows read from the server as they come). LOB values spilled to a file are written and read
 * back by the subclass.
 */
public abstract class BaseImplResultSet extends AbstractResultSet {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Warnings met while the rows are read, in the order they came. */
    public static class Warnings {
        private final BaseImplResultSet owner;
        private SQLWarning first;

        Warnings(BaseImplResultSet owner) {
            this.owner = owner;
        }

        /** Adds the warning of the given message number. */
        public void addWarning(int number) {
            // Without an error factory, a fresh Binder supplies the message text.
            MessageHolder texts = owner.exceptions != null ? owner.exceptions : new Binder();
            SQLException e = texts.newException(number);
            // SQLState 01000 is the general warning class. The message number becomes the vendor
            // code.
            SQLWarning w = new SQLWarning(e.getMessage(), "01000", number);
            if (first == null) {
                first = w;
            } else {
                // setNextWarning adds to the end of the chain, so warnings keep the order they
                // arrived in.
                first.setNextWarning(w);
            }
        }

        public SQLWarning getWarnings() {
            return first;
        }

        public void clear() {
            first = null;
        }
    }

    /** The error factory; the connection's once reset or reattached. */
    public Binder exceptions = new Binder();
    public DriverConnection connection;
    public BaseImplStatement statement;
    public Warnings warnings = new Warnings(this);
    /** Rows read so far. */
    protected int rowsFetched;
    private RowWriter writer;

    /** 1 when the rows are held in memory, 2 when they are read from the server as they come. */
    public abstract int getImplType();

    /** Moves to the given row (1-based); false when there is none. */
    public abstract boolean fetchRow(int position) throws SQLException;

    /** The value of a column (1-based) of the current row. */
    public abstract BaseAccessor getColumnData(int pos, int type) throws SQLException;

    public abstract void writeBlob(RandomAccessFile spillage, BlobSource val) throws SQLException, IOException;

    public abstract BlobSource readBlob(RandomAccessFile spillage) throws SQLException, IOException;

    public abstract void writeClob(RandomAccessFile spillage, ClobBase val) throws SQLException, IOException;

    public abstract ClobBase readClob(RandomAccessFile spillage) throws SQLException, IOException;

    public int getResultType() {
        return getImplType();
    }

    /** True when row i may be read. */
    protected boolean canFetch(int i) throws SQLException {
        return true;
    }

    public boolean nextRow(int fieldCount) throws SQLException {
        // rowsFetched only moves on after a successful fetch, so a refused or failed fetch leaves
        // the position unchanged.
        if (!canFetch(rowsFetched + 1) || !fetchRow(rowsFetched + 1)) {
            return false;
        }
        rowsFetched++;
        return true;
    }

    /** The column's value as text (bytes for binary values), null for SQL NULL. */
    public RowWriter seekRow(int column, int conversion) throws SQLException {
        if (writer == null) {
            // The writer is created once and reused for every column. It gets the connection's
            // settings only when the SQL connection is this driver's BaseConnection; otherwise it
            // gets null.
            writer = RowWriter.create(connection != null && connection.sqlConnection instanceof BaseConnection
                    ? ((BaseConnection) connection.sqlConnection).getSettings() : null);
        }
        // The writer is cleared first so that a SQL NULL leaves it empty rather than holding the
        // previous column's value.
        writer.clear();
        BaseAccessor value = getColumnData(column, conversion);
        if (value != null && !value.isNull) {
            // the value types of BaseColumn.internalType: 2 bytes, 8 a decimal, 15 and 16 the
            // driver's Blob and Clob over the value's locator, 17 a Struct or an Array, others text
            BaseConnection lobConnection = connection instanceof OracleConnection ? ((OracleConnection) connection).baseConnection : null;
            if (conversion == 15) {
                writer.write(value.getBlob(lobConnection, exceptions));
            } else if (conversion == 16) {
                writer.write(value.getClob(lobConnection, exceptions));
            } else if (conversion == 2) {
                writer.write(value.getBytes(-1, null, exceptions));
            } else if (conversion == 17) {
                writer.writeObject(value.getObject(0, 0, column, lobConnection, exceptions));
            } else if (conversion == 8) {
                writer.write(value.getBigDecimal(exceptions));
            } else {
                writer.write(value.getString(-1, exceptions));
            }
        }
        return writer;
    }

    /** Back to before the first row, with no warnings and the connection's error factory. */
    public void reset() {
        rowsFetched = 0;
        warnings.clear();
        if (connection instanceof OracleConnection) {
            // Only an OracleConnection supplies an error factory; otherwise the current one is
            // kept.
            exceptions = ((OracleConnection) connection).context.errors;
        }
        // The superclass's error factory is kept the same as this one.
        errors = exceptions;
    }

    /** Forgets the server cursor the rows came from. */
    public void clearCursor() throws SQLException {
        reset();
    }

    public void setFetchSize(int size) {
    }

    public void setStatement(BaseImplStatement statement) {
        this.statement = statement;
        // reset picks up this connection's error factory, so it should run after setStatement.
        this.connection = statement.connection;
    }

    public void close() throws SQLException {
        super.close();
        // Set after super.close, so it stays unchanged if that call throws.
        closed = true;
    }
}
