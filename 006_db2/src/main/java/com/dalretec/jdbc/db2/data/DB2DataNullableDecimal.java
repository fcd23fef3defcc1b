/*
 * Makes the decimal value nullable by reading a null test from the reader before any decimal
 * bytes. hasNonZeroValue sets nullFlag, and only when it is false does the decimal read in
 * DB2DataDecimal run, so a null column consumes no data bytes and keeps the previous buffer and
 * scale untouched.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * DB2DataValue implementation for nullable decimal data values.
 */
public class DB2DataNullableDecimal extends DB2DataDecimal implements DB2DataNullable {

    private static String revision = "$Revision: #1 $";

    public DB2DataNullableDecimal(BaseConnection connection, int type, int scale) {
        super(connection, type, scale);
    }

    public final boolean readNullFlag(DrdaPacketReader reader, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        return (nullFlag = DrdaDataTypes.hasNonZeroValue(reader));
    }

    @Override
    public final void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException
    {
        // When null, neither scale nor byteLength is updated; the getters check the null flag and
        // skip decoding.
        if (! readNullFlag(reader, column)) super.readRowData(request, reader, column);
    }

    @Override
    public final void readParameterData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException
    {
        // A null parameter is passed to column.dbInfo through setNull with code 2 instead of
        // handing over bytes.
        if (readNullFlag(reader, column)) column.dbInfo.setNull(2);
        else super.readParameterData(request, reader, column);
    }


    /**
     * Records the given flag as this value's null state.
     */
    @Override
    public final void rejectNull(boolean rejectNull) throws SQLException {
        // Replaces the parent's error on a true flag: here the flag simply becomes the null state.
        nullFlag = rejectNull;
    }
}
