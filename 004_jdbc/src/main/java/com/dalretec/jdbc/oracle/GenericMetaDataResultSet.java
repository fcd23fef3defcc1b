package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.RowWriter;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.Binder;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The rows of a catalog call as the drivers' AbstractResultSet: each row is a row of the catalog
 * query's cursor, each column its value. Subclasses rewrite rows (advance) and values
 * (getColumnValue); valueFactory makes the values they put in place.
 */
public class GenericMetaDataResultSet extends AbstractResultSet {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Makes the number and text values a subclass returns in place of the stored ones. */
    public static class ValueFactory {
        public MetaDataValue createIntValue() {
            return new MetaDataValue(Types.INTEGER);
        }

        public MetaDataValue createStringValue() {
            return new MetaDataValue(Types.VARCHAR);
        }
    }

    protected MetaDataStatement context;
    protected MetaDataStatement statement;
    protected Binder exceptions;
    protected ValueFactory valueFactory = new ValueFactory();
    /** The result type: 1, the rows are read in full from the catalog query. */
    protected int mode;
    private RowWriter writer;

    public GenericMetaDataResultSet(MetaDataStatement context) {
        this.context = context;
        // context and statement are the same object, kept under both names.
        this.statement = context;
        this.exceptions = context.connection.context.errors;
        // The base's errors and exceptions are one Binder, the connection's.
        this.errors = this.exceptions;
    }

    /** Moves to the next row of the catalog query; false when there is none. */
    public boolean advance(int node) throws SQLException {
        return context.cursor.nextRow(node);
    }

    /** The columns of the current row with their values. */
    public ColumnDescriptor[] getBindValues() {
        return context.cursor.getBindValues();
    }

    /** The value of column col (1-based) of the current row. */
    public BaseAccessor getColumnValue(int col, int nullrep) throws SQLException {
        // col is 1-based: 0, or a col past the last column, throws ArrayIndexOutOfBoundsException.
        return getBindValues()[col - 1].datum;
    }

    public boolean nextRow(int fieldCount) throws SQLException {
        // Goes through advance so that a subclass rewriting rows applies here too.
        return advance(fieldCount);
    }

    /** The column's value as text, null for SQL NULL. */
    public RowWriter seekRow(int column, int conversion) throws SQLException {
        // Made once on first use from the connection's settings and reused afterwards.
        if (writer == null) {
            writer = RowWriter.create(context.connection.baseConnection.getSettings());
        }
        // Each call clears the same writer, so the text returned holds only until the next
        // seekRow.
        writer.clear();
        BaseAccessor value = getColumnValue(column, conversion);
        // A missing value and SQL NULL both leave the writer empty.
        if (value != null && !value.isNull) {
            // -1 sets no length limit in MetaDataValue and NumericValueBase.
            writer.write(value.getString(-1, exceptions));
        }
        return writer;
    }

    public int getResultType() {
        return mode;
    }

    /** Closing the rows closes the catalog query's cursor. */
    public void close() throws SQLException {
        super.close();
        // The base closes first; the catalog query's cursor is closed after it.
        context.cursor.close();
    }
}
