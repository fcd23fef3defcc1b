/*
 * Wraps the ASCII stream value with null handling: every row or parameter read first takes one
 * null indicator from the reader into nullFlag. Only a non-null indicator lets the inherited read
 * consume data bytes, and rejectNull becomes a setter for the null state instead of a check.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * A nullable ASCII stream value.
 */
public class DB2DataNullableAsciiStream extends AsciiStreamData implements DB2DataNullable {
    private static String revision = "$Revision: #1 $";

    public DB2DataNullableAsciiStream(BaseConnection connection) {
        super(connection);
    }

    /**
     * Creates a new value of this type on the same connection.
     */
    @Override
    public final WritableValue copy() {
        // Builds an empty value of this class on the same connection; the current contents are not
        // carried over.
        return new DB2DataNullableAsciiStream(connection);
    }

    public final boolean readNullFlag(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return (nullFlag = DrdaDataTypes.readNullIndicator(reader));
    }

    @Override
    public final void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // The indicator must be consumed before any data; when it reports null, no data bytes are
        // read for this column.
        if (! readNullFlag(reader, column)) super.readRowData(request, reader, column);
    }

    @Override
    public final void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // For a null parameter the column's dataValue only receives this value's type, and no data
        // is read.
        if (readNullFlag(reader, column)) column.dataValue.setType(type);
        else super.readParameterData(request, reader, column);
    }

    /**
     * Records the given flag as this value's null state.
     */
    @Override
    public final void rejectNull(boolean rejectNull) throws SQLException {
        // Unlike a rejecting check, a true flag here marks the value null and never throws.
        nullFlag = rejectNull;
    }
}
