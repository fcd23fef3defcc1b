/*
 * Gives Db2XmlInstance null handling: one null indicator is read into nullFlag at the start of
 * each row or parameter read. A null indicator stops the read there, while a non-null one lets
 * Db2XmlInstance read the data that follows.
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
 * Nullable variant of <code>Db2XmlInstance</code>.
 */
public class DB2DataNullableVarbinary extends Db2XmlInstance implements DB2DataNullable {
    private static String revision = "$Revision: #1 $";

    public DB2DataNullableVarbinary(BaseConnection connection) {
        super(connection);
    }

    /**
     * Creates a new value of this type on the same connection.
     */
    @Override
    public final WritableValue copy() {
        // A fresh value of this class on the same connection; none of the current data or null
        // state is copied.
        return new DB2DataNullableVarbinary(connection);
    }

    public final boolean readNullFlag(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return (nullFlag = DrdaDataTypes.readNullIndicator(reader));
    }

    @Override
    public final void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // The indicator comes first on the wire, so it is read before Db2XmlInstance sees any
        // data.
        if (! readNullFlag(reader, column)) super.readRowData(request, reader, column);
    }

    @Override
    public final void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // A null parameter sets this value's type on the column's dataValue in place of reading
        // data.
        if (readNullFlag(reader, column)) column.dataValue.setType(type);
        else super.readParameterData(request, reader, column);
    }

    /**
     * Records the given flag as this value's null state.
     */
    @Override
    public final void rejectNull(boolean rejectNull) throws SQLException {
        // A true flag here makes the value null instead of raising an error.
        nullFlag = rejectNull;
    }
}
