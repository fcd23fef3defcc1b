/*
 * Handles ROWID columns as variable-length binary framed by a two-byte length prefix. readBytes
 * takes the count from the stream and then copies that many bytes. writeBytes rejects anything
 * over maxLength (255) and writes the prefix followed by the bytes.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.data.BinaryValue;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.sql.SQLException;

public class RowIdType extends AbstractVarBinaryType {

    /** @noinspection ConstantNamingConvention*/
    private static String revision;
    static {
        revision = "$Revision: #1 $";
    }

    public RowIdType(DrdaContext owner) {
        super(owner, (short) 30, 904, "ROWID", java.sql.Types.VARBINARY);
        lob = false;
        minLength = 1;
        variableLength = true;
        maxLength = 255;
        storageLength = 40;
    }

    @Override
    public final void setDefaults(DrdaRequestState column,
                                    int length, int precision, int scale, long scratch) {
        column.length = length;
        column.precision = length;
        column.scale = 0;
        column.flags = 0;
        // Display size is twice the byte length, so a 40-byte ROWID reports 80.
        column.displaySize = length*2;
    }

    @Override
    public DB2DataValue createValue(DrdaRequestState column) {
        return new BinaryValue(((DrdaCodecSettings) owner.connection).baseConnection, column.length);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final int readBytes(DrdaPacketReader reader, DrdaRequestState column, byte[] buf, int offset, int max) throws DRDAProtocolException, SQLException {
        // The count comes from the stream's prefix, not from max, and that count is what the
        // method returns.
        short length = reader.readShort();
        reader.readBytes(buf, offset, length);
        return length;
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeBytes(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, byte[] bytes, int offset, int length) throws DRDAProtocolException, SQLException {
        // The check runs before the prefix is written, so a 256-byte value throws with nothing
        // written to the stream.
        if (length > maxLength) throw overflowError();
        writer.writeShort(length);
        writer.writeBytesRange(bytes, offset, length);
    }
}
