package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * DB2DataValue implementation for nullable decimal data values.
 */
public class DB2DataNullableDecimal extends DB2DataDecimal implements DB2DataNullable {

    private static String revision = "$Revision: #1 $";

    /**
     * Decimal value that reads a null indicator before delegating to the decimal reader.
     */
    public DB2DataNullableDecimal(BaseConnection connection, int type, int scale) {
        super(connection, type, scale);
    }

    public final boolean readNullFlag(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // Caches the indicator in nullFlag, so the getters afterwards return 0 or null.
        return (nullFlag = DrdaDataTypes.readNullIndicator(reader));
    }

    @Override
    public final void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // A null row value leaves the bytes, length and scale as they were from the previous read.
        if (! readNullFlag(reader, column)) super.readRowData(request, reader, column);
    }

    @Override
    public final void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // A null parameter only sets the type on the column's value; no decimal bytes are read.
        if (readNullFlag(reader, column)) column.dataValue.setType(type);
        else super.readParameterData(request, reader, column);
    }


    /**
     * Records the given flag as this value's null state.
     */
    @Override
    public final void rejectNull(boolean rejectNull) throws SQLException {
        // The flag is recorded instead of rejected, so passing true marks this value as null.
        nullFlag = rejectNull;
    }
}
