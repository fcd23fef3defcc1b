package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseByteArrayValue;

import java.sql.SQLException;

/**
 * Represents binary field values.
 */
public class BinaryValue extends BaseByteArrayValue implements DB2DataValue {
    private static String revision = "$Revision: #1 $";

    public BinaryValue(BaseConnection connection, int maximum) {
        super(connection, 52, maximum);
    }

    public void flush() throws SQLException {
        // There is nothing to dispose.
    }

    public void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        // byteLength is the number of bytes readBytes filled, which can be fewer than bytes.length.
        byteLength = column.dataType.readBytes(reader, column, bytes, 0, column.length);
    }

    public void readParameterData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        byteLength = column.dataType.readBytes(reader, column, bytes, 0, column.length);
        if (column.dbInfo.getObject() != this) {
            byte[] data = bytes;
            // The parameter gets an array of exactly byteLength bytes; for example a 16-byte buffer
            // holding 5 bytes is copied into a new 5-byte array.
            if (data.length != byteLength) {
                data = new byte[byteLength];
                System.arraycopy(bytes, 0, data, 0, byteLength);
            }
            column.dbInfo.setValue(2, data);
        }
    }

    public final void writeParameterData(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        if (!DrdaDataTypes.writeBoolean(writer, nullFlag)) {
            // Value bytes are written only when writeBoolean returns false, and only the first
            // byteLength bytes are sent.
            column.dataType.writeBytesChunk(request, writer, column, bytes, 0, byteLength);
        }
    }

    public final int getLength() throws SQLException {
        return byteLength;
    }

    public final int convertStream(CcsidConverter converter) throws SQLException {
        // Binary data is sent without encoding, so the byte count is returned unchanged.
        return byteLength;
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
        return (sqlType == dataType || sqlType == 2);
    }
}
