/*
 * Holds a character value as a char array and writes it as a parameter, encoding it into a byte
 * buffer only when asked. convertStream encodes value into buffer once and caches the byte count
 * in length. setData, setValue, both read methods and flush each set length back to -1, so
 * replaced characters are never sent as old bytes. writeParameterData sends the encoded bytes when
 * length is set, and otherwise sends the chars for the data type to encode.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.Db2AbstractStringData;
import com.dalretec.jdbc.db2base.Db2AbstractValue;

import java.sql.SQLException;

/**
 * Represents character data.
 */
public class Db2DataImpl extends Db2AbstractStringData implements DB2DataValue {
    private static String revision = "$Revision: #1 $";

    /**
     * Scratch buffer for internal use.
     */
    protected byte[] buffer = DrdaConstants.EMPTY_BYTES;

    /**
     * Length of the encoded value in bytes, or -1 if not yet encoded.
     */
    protected int length = -1;

    public Db2DataImpl(BaseConnection connection, int maximum) {
        super(connection, 53, maximum);
    }

    private final void resetLength() {
        length = -1;
    }

    public void flush() throws SQLException {
        length = -1;
    }

    @Override
    public final void setData(int sqlType, Object data) throws SQLException {
        resetLength();
        super.setData(sqlType, data);
    }

    @Override
    public final void setValue(Db2AbstractValue wrapper) throws SQLException {
        resetLength();
        super.setValue(wrapper);
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        resetLength();
        valueLength = column.dataTypes.readChars(reader, column, value, 0, column.length);
    }

    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        resetLength();
        valueLength = column.dataTypes.readChars(reader, column, value, 0, column.length);
        // The target gets a new String copy only when its getBytes() result is not this object.
        if (column.target.getBytes() != this)
            column.target.setString(new String(value, 0, valueLength));
    }

    public final void writeParameterData(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        if (!DrdaDataTypes.writeBoolean(writer, nullable)) {
            // A length other than -1 means convertStream has already encoded the current
            // characters, so those bytes are sent as they are.
            if (length != -1)
                column.dataTypes.writeEncodedBytes(request, writer, column, buffer, 0, length);
            else
                column.dataTypes.writeCharsChunk(request, writer, column, value, 0, valueLength);
        }
    }

    public final int getLength() throws SQLException {
        return length;
    }

    public final int convertStream(CharEncoder converter) throws SQLException {
        if (length == -1) {
            // Encode the characters into the scratch buffer.
            if (buffer.length < valueLength * converter.getMaxBytesPerChar())
                buffer = new byte[valueLength * converter.getMaxBytesPerChar()];
            try {
                // encode returns the bytes actually written, which can be fewer than the buffer
                // holds.
                length = converter.encode(value, 0, valueLength, buffer, 0);
            } catch (Db2Exception e) {
                throw ((BaseDriverContext)connection.context).sqlErrors.translate(e);
            }
        }
        // Later calls return the cached length, whatever converter is passed, until length is
        // reset.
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
    public final String getString() throws SQLException {
        return new String(value, 0, valueLength);
    }
}
