/*
 * Adds a leading null test to the object value: hasNonZeroValue on the reader decides nullFlag
 * before anything else is read. Row reads stop there when the value is null, and parameter reads
 * report the null to the column's dbInfo instead of delegating to ObjectValueData.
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
 * DB2DataValue implementation for nullable object values.
 */
public class DB2DataNullableObjectValue extends ObjectValueData implements DB2DataNullable {

    private static String revision = "$Revision: #1 $";

    public DB2DataNullableObjectValue(BaseConnection connection) {
        super(connection);
    }

    public final boolean readNullFlag(DrdaPacketReader reader, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        return (nullFlag = DrdaDataTypes.hasNonZeroValue(reader));
    }

    @Override
    public final void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException
    {
        // A null row value leaves the inherited object state as it was and consumes no data bytes.
        if (! readNullFlag(reader, column)) super.readRowData(request, reader, column);
    }

    @Override
    public final void readParameterData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException
    {
        // Null parameters go to dbInfo via setNull with code 8; non-null ones are read by
        // ObjectValueData.
        if (readNullFlag(reader, column)) column.dbInfo.setNull(8);
        else super.readParameterData(request, reader, column);
    }

    /**
     * Records the given flag as this value's null state.
     */
    @Override
    public final void rejectNull(boolean rejectNull) throws SQLException {
        // A true flag marks the value null rather than raising an error.
        this.nullFlag = rejectNull;
    }
}
