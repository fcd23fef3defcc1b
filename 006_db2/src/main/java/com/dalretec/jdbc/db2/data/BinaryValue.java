package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.Db2AbstractFixedLengthData;

import java.sql.SQLException;

/**
 * Represents binary field values.
 */
public class BinaryValue extends Db2AbstractFixedLengthData implements DB2DataValue {
    private static String revision = "$Revision: #1 $";

    public BinaryValue(BaseConnection connection, int maximum) {
        super(connection, 52, maximum);
    }

    public void flush() throws SQLException {
        // There is nothing to dispose.
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // length is the number of bytes readBytes filled, which can be fewer than value.length.
        length = column.dataTypes.readBytes(reader, column, value, 0, column.length);
    }

    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        length = column.dataTypes.readBytes(reader, column, value, 0, column.length);
        if (column.target.getBytes() != this) {
            byte[] data = value;
            // The target gets an array of exactly length bytes; for example a 16-byte buffer
            // holding 5 bytes is copied into a new 5-byte array.
            if (data.length != length) {
                data = new byte[length];
                System.arraycopy(value, 0, data, 0, length);
            }
            column.target.setBytes(data, sqlType);
        }
    }

    public final void writeParameterData(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        if (!DrdaDataTypes.writeBoolean(writer, nullable)) {
            // Value bytes are written only when writeBoolean returns false, and only the first
            // length bytes of value are sent.
            column.dataTypes.writeBytesChunk(request, writer, column, value, 0, length);
        }
    }

    public final int getLength() throws SQLException {
        return length;
    }

    public final int convertStream(CharEncoder converter) throws SQLException {
        // Binary data is sent without encoding, so the byte count is returned unchanged.
        return length;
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
        return (sqlType == this.sqlType || sqlType == 2);
    }
}
