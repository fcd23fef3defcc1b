/*
 * Converts a two-byte signed integer column. Each reader reads one short from the stream and
 * widens, narrows or formats it. Each writer from a wider Java type checks the value against
 * -32768..32767 (error 6104 when outside) and then calls writeShort, the only place bytes reach
 * the writer. String input is parsed by Short.parseShort, and any parse failure becomes the column
 * type's own exception.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DecimalValue;
import com.dalretec.jdbc.db2.data.SmallIntValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.math.BigDecimal;
import java.sql.SQLException;

public class SmallIntType extends AbstractDataType {

    private static String revision;

    static {
        revision = "$Revision: #1 $";
    }

    public SmallIntType(DrdaConfig dataTypes1) {
        super(dataTypes1, (short) 4, 500, "SMALLINT", java.sql.Types.SMALLINT);
        // Both lengths are 2, matching the single readShort each reader performs.
        maxLength = 2;
        storageLength = 2;
    }

    @Override
    public final void setColumnInfo(DrdaColumnDescriptor column,
                                    int length, int precision, int scale, long scratch) {
        // The arguments are ignored; display size 6 fits the widest text, "-32768".
        column.precision = 5;
        column.displaySize = 6;
        column.length = 2;
        column.scale = 0;
        column.extent = 0;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor column) {
        return new SmallIntValue(((BaseDriverContext)dataTypes.driverContext).context);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final boolean readBoolean(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return reader.readShort() != 0;
    }
    @Override
    public final byte readByte(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // Only the low eight bits are kept, so 300 reads as 44 and -129 as 127.
        return (byte) reader.readShort();
    }
    @Override
    public final short readShort(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        return reader.readShort();
    }
    @Override
    public final int readInt(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        // The short is sign-extended, so wire bits 0xFFFF read as -1 rather than 65535.
        return reader.readShort();
    }
    @Override
    public final long readLong(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        return reader.readShort();
    }
    @Override
    public final float readFloat(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return reader.readShort();
    }
    @Override
    public final double readDouble(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        return reader.readShort();
    }
    @Override
    public final BigDecimal readBigDecimal(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // new BigDecimal(int) is exact with scale 0.
        return new BigDecimal(reader.readShort());
    }
    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return String.valueOf(reader.readShort());
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, boolean value) throws Db2Exception, SQLException {
        writeShort(request, writer, column, (short)(value ? 1 : 0));
    }
    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte value) throws Db2Exception, SQLException {
        // Every byte value fits in a short, so no range check is needed.
        writeShort(request, writer, column, value);
    }
    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short value) throws Db2Exception, SQLException {
        // Every writer in this class ends here.
        writer.writeShort(value);
    }
    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, int value) throws Db2Exception, SQLException {
        // The check must come before the cast, because (short)32768 would silently become -32768;
        // the bounds are inclusive, so 32767 passes and 32768 raises 6104.
        if (value < -32768 || value > 32767) throw dataTypes.errors.create(6104);
        writeShort(request, writer, column, (short)value);
    }
    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, long value) throws Db2Exception, SQLException {
        if (value < -32768L || value > 32767L) throw dataTypes.errors.create(6104);
        writeShort(request, writer, column, (short)value);
    }
    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, float value) throws SQLException, Db2Exception {
        // A fraction inside the range passes and is truncated toward zero, so 32767.9f is written
        // as 32767, while -32768.5f raises 6104.
        if (value < -32768.0F || value > 32767.0F) throw dataTypes.errors.create(6104);
        writeShort(request, writer, column, (short)value);
    }
    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, double value) throws Db2Exception, SQLException {
        if (value < -32768.0 || value > 32767.0) throw dataTypes.errors.create(6104);
        writeShort(request, writer, column, (short)value);
    }
    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, BigDecimal value) throws SQLException, Db2Exception {
        // The comparison is inclusive, and shortValue drops any fraction, so 12.9 is written as
        // 12.
        if (value.compareTo(DecimalValue.shortMax) <= 0 &&
            value.compareTo(DecimalValue.shortMin) >= 0)
            writeShort(request, writer, column, value.shortValue());
        else
            throw dataTypes.errors.create(6104);
    }
    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, String value) throws SQLException, Db2Exception {
        try {
            // Short.parseShort rejects decimals such as "1.5", surrounding whitespace,
            // out-of-range text such as "40000" and null. All of these end in the catch rather
            // than raising error 6104.
            writeShort(request, writer, column, Short.parseShort(value));
        } catch (NumberFormatException e) {
            throw column.dataType.createException();
        }
    }
}
