package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.Db2AbstractByteData;

import java.sql.SQLException;

/**
 * Holds a single byte value, so its length is always 1 and it has no stream.
 */
public class Db2SingleByteData extends Db2AbstractByteData implements DB2DataValue {
    private static String revision = "$Revision: #1 $";

    public Db2SingleByteData(BaseConnection connection) {
        super(connection, 51);
    }

    public void flush() throws SQLException {
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        value = column.dataTypes.readByte(reader, column);
    }

    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        value = column.dataTypes.readByte(reader, column);
        // The target is updated only when its getBytes() is not this object; otherwise the byte
        // read above is already in place.
        if (column.target.getBytes() != this)
            column.target.setByte(value);
    }

    public final void writeParameterData(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        if (!DrdaDataTypes.writeBoolean(writer, nullable))
            column.dataTypes.writeByte(request, writer, column, value);
    }

    public final int getLength() throws SQLException {
        return 1;     // asking for length here will always be 1, even for nullable types
    }

    public final int convertStream(CharEncoder converter) throws SQLException {
        // A byte needs no character encoding, so the converter is ignored.
        return 1;
    }

    public final boolean hasStream() {
        return false;
    }

    public void rejectNull(boolean reject) throws SQLException {
        // Null is refused only when reject is true; otherwise the call does nothing.
        if (reject)
            throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }

    @Override
    public final boolean matchesType(int sqlType) {
        return sqlType == this.sqlType || sqlType == 1;
    }
}
