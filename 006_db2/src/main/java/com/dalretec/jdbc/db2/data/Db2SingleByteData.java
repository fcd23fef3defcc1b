/*
 * Holds one byte that is read from or written to the wire through the column's data type. Row
 * reads store the byte in value, and parameter reads also pass it to the column's target unless
 * the target's getObject() returns this object. The byte is written only when writeBoolean returns
 * false for the null flag. The reported length is always one byte.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;

import java.sql.SQLException;

public class Db2SingleByteData extends DataValueBase implements DB2DataValue {
    private static String revision = "$Revision: #1 $";

    /**
     * This is the byte that both read methods overwrite and writeParameterData sends.
     */
    public byte value;

    public Db2SingleByteData(BaseConnection connection) {
        super(1, 51, connection);
    }

    public void flush() throws SQLException {
    }

    public void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        value = column.dataType.readByte(reader, column);
    }

    public void readParameterData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        value = column.dataType.readByte(reader, column);
        // The target is updated only when its getObject() is not this object; otherwise the byte
        // read above is already in place.
        if (column.dbInfo.getObject() != this)
            column.dbInfo.setByte(value);
    }

    public final void writeParameterData(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        if (!DrdaDataTypes.writeBoolean(writer, nullFlag))
            column.dataType.writeByte(request, writer, column, value);
    }

    public final int getLength() throws SQLException {
        return 1;     // asking for length here will always be 1, even for nullable types
    }

    public final int convertStream(CcsidConverter converter) throws SQLException {
        // A single byte needs no character conversion, so the converter is ignored and 1 is
        // returned.
        return 1;
    }

    public final boolean hasStream() {
        return false;
    }

    public void rejectNull(boolean reject) throws SQLException {
        if (reject)
            throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }

    @Override
    public final boolean matchesType(int sqlType) {
        // Accepts its own data type or type code 1.
        return sqlType == this.dataType || sqlType == 1;
    }
}
