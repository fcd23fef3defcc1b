package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.BaseColumn;
import com.dalretec.jdbc.mysqlbase.ObjectHolder;
import com.dalretec.jdbc.mysqlbase.ResultSetBase;
import com.dalretec.jdbc.mysqlbase.RowSet;
import com.dalretec.jdbc.mysqlbase.RowWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The attributes of an object value as a JDBC result set (the drivers' ResultSetBase) of one row:
 * column i is attribute i, of the attribute's JDBC type, its value given as text.
 */
public class ColumnResultSet extends ResultSetBase {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ColumnResultSet(BaseConnection connection, OracleObjectBase object) throws SQLException {
        // An object with no attributes gives a result set with no columns but still one row.
        BaseColumn[] columns = new BaseColumn[object.getSize()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new BaseColumn();
            columns[i].sqlType = object.getTypeCode(i);
            // Every column gets the same internal type; only sqlType varies with the attribute.
            columns[i].internalType = 10;
        }
        // The row can only be read forward, once, and not updated.
        RowSet rows = new RowSet(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        rows.setSource(new AttributeRow(object, connection), columns, new ObjectHolder(columns, connection.exceptions));
        setRows(rows, null);
    }

    /** The one row: the attribute values as text, null for a null attribute. */
    private static class AttributeRow extends AbstractResultSet {
        private final OracleObjectBase object;
        private final RowWriter writer;
        private boolean read;

        AttributeRow(OracleObjectBase object, BaseConnection connection) {
            this.object = object;
            this.writer = RowWriter.create(connection.properties);
            this.errors = connection.exceptions;
        }

        public boolean nextRow(int fieldCount) {
            // Only the first call gives a row, whatever fieldCount is.
            if (read) {
                return false;
            }
            read = true;
            return true;
        }

        public RowWriter seekRow(int column, int conversion) throws SQLException {
            // Cleared for each column, so a null attribute leaves the writer empty instead of
            // holding the previous value.
            writer.clear();
            // JDBC columns are 1-based; attributes are 0-based.
            BaseAccessor value = object.getColumn(column - 1);
            if (value != null && !value.isNull) {
                // -1 asks for the whole text; FloatData, for one, reads it as no limit.
                writer.write(value.getString(-1, value.context.getBinder()));
            }
            return writer;
        }

        public int getResultType() {
            return 1;
        }
    }
}
