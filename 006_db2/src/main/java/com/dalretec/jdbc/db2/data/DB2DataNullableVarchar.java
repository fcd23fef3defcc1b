/*
 * Nullable varchar value over BaseVarcharValue: readNullFlag takes the null indicator from the
 * reader and stores it in nullFlag. Both read paths call it first and hand off to the varchar read
 * only when the value is not null, so a null column consumes just its indicator.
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
 * DB2DataValue implementation for nullable varchar data values.
 */
public class DB2DataNullableVarchar extends BaseVarcharValue implements DB2DataNullable {

    private static String revision = "$Revision: #1 $";

    public DB2DataNullableVarchar(BaseConnection connection) {
        super(connection);
    }

    public final boolean readNullFlag(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return (nullFlag = DrdaDataTypes.readNullIndicator(reader));
    }

    @Override
    public final void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // When the indicator is null, the inherited varchar state is not touched.
        if (! readNullFlag(reader, column)) super.readRowData(request, reader, column);
    }

    @Override
    public final void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // For a null parameter the column's dataValue receives only this value's type; the varchar
        // read is skipped.
        if (readNullFlag(reader, column)) column.dataValue.setType(type);
        else super.readParameterData(request, reader, column);
    }

    /**
     * Records the given flag as this value's null state.
     */
    @Override
    public final void rejectNull(boolean rejectNull) throws SQLException {
        // The flag is stored as the null state, so passing true marks this value null.
        nullFlag = rejectNull;
    }

}
