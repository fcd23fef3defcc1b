package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.BinaryValue;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.SQLException;

/**
 * ROWID handled as a non-LOB variable binary of 1 to 255 bytes, reported to JDBC as VARBINARY.
 */
public class RowIdType extends AbstractVarBinaryType {

    /** @noinspection ConstantNamingConvention*/
    private static String revision;
    static {
        revision = "$Revision: #1 $";
    }

    public RowIdType(DrdaConfig dataTypes1) {
        super(dataTypes1, (short) 30, 904, "ROWID", java.sql.Types.VARBINARY);
        lob = false;
        minLength = 1;
        variable = true;
        maxLength = 255;
        storageLength = 40;
    }

    @Override
    public final void setColumnInfo(DrdaColumnDescriptor column,
                                    int length, int precision, int scale, long scratch) {
        column.length = length;
        column.precision = length;
        column.scale = 0;
        column.extent = 0;
        // Two display characters per byte, as in hex output: a 40-byte id shows as 80 characters.
        column.displaySize = length*2;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor column) {
        return new BinaryValue(((BaseDriverContext)dataTypes.driverContext).context, column.length);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final int readBytes(DrdaReader reader, DrdaColumnDescriptor column, byte[] buf, int offset, int max) throws Db2Exception, SQLException {
        // The length prefix comes from the stream and max is not consulted, so buf must hold every
        // byte the server sends from offset on.
        short length = reader.readLength();
        reader.readBytes(buf, offset, length);
        return length;
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
        // Checked against the type-wide 255 limit, not the column length.
        if (length > maxLength) throw overflowError();
        // Two-byte length prefix, then the raw bytes; readBytes expects the same layout.
        writer.writeShort(length);
        writer.writeBytes(bytes, offset, length);
    }
}
