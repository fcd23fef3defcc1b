/*
 * Converts a four-byte single-precision column between DRDA wire bytes and Java values. Every
 * typed reader reads through readFloat, which decodes the bytes either as raw int bits or through
 * the reader's own float routine, depending on the configuration. Every typed writer ends in
 * writeFloat, after any range check or parsing it needs. readValue can swap the column's data type
 * when a nullable column arrives on a connection without REAL support, so later calls on that
 * column go to the swapped type.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DecimalValue;
import com.dalretec.jdbc.db2.data.FloatValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaByteUtil;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.math.BigDecimal;
import java.sql.SQLException;

public class RealType extends AbstractDataType {

    /** @noinspection ConstantNamingConvention*/
    private static String revision;
    static {
        revision = "$Revision: #2 $";
    }

    public RealType(DrdaConfig dataTypes1) {
        super(dataTypes1, (short) 12, 480, "REAL", java.sql.Types.REAL);
        // Both lengths are 4 because the value occupies the four bytes that readFloat consumes.
        this.maxLength = 4;
        this.storageLength = 4;
    }

    @Override
    public final void setColumnInfo(DrdaColumnDescriptor column,
                                    int length, int precision, int scale, long scratch) {
        // The length, precision, scale and scratch arguments are ignored, so every REAL column
        // reports the same fixed metadata.
        column.precision = 7;
        column.displaySize = 13;
        column.length = 4;
        column.scale = 0;
        column.extent = 0;
    }

    @Override
    public DrdaDataTypes widen(boolean enc, int typeCode, int length) {
        // Only typeCode 8 redirects, to the type registered under code 10; any other code, and the
        // enc and length arguments, leave this type in place.
        if (typeCode == 8) {
            return dataTypes.typeFor(10);
        }
        return this;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor column) {
        // The cast assumes driverContext is a BaseDriverContext; any other context class fails
        // with ClassCastException.
        return new FloatValue(((BaseDriverContext)dataTypes.driverContext).context);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final boolean readBoolean(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // NaN counts as nonzero and reads as true, while -0.0f compares equal to 0 and reads as
        // false.
        return readFloat(reader, column) != 0;
    }
    @Override
    public final byte readByte(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // Java narrows float to int first, then to byte, so 300.7f becomes 300 and then 44.
        return (byte) readFloat(reader, column);
    }
    @Override
    public final short readShort(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return (short) readFloat(reader, column);
    }
    @Override
    public final int readInt(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // The cast truncates toward zero and saturates, so -2.9f gives -2, 3e9f gives
        // Integer.MAX_VALUE and NaN gives 0.
        return (int) readFloat(reader, column);
    }
    @Override
    public final long readLong(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return (long) readFloat(reader, column);
    }
    @Override
    public final float readFloat(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        // When usesIntBitFloat is set, the four bytes are assembled into an int and reinterpreted
        // as IEEE 754 bits; otherwise the reader's own float decoding is used. Both branches
        // consume the column's bytes, and every other reader depends on this method.
        if (dataTypes.usesIntBitFloat())
            return Float.intBitsToFloat(DrdaByteUtil.bytesToInt(reader.readFourBytes()));
        else
            return reader.readFloat();
    }
    @Override
    public final double readDouble(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        // Widening is exact but exposes the binary value, so a stored 0.1f reads as
        // 0.10000000149011612.
        return readFloat(reader, column);
    }
    @Override
    public final BigDecimal readBigDecimal(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // new BigDecimal(double) keeps the full binary expansion, so 0.1f gives
        // 0.100000001490116119384765625; NaN or infinity throws NumberFormatException.
        return new BigDecimal(readFloat(reader, column));
    }
    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return String.valueOf(readFloat(reader, column));
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, boolean value) throws Db2Exception, SQLException {
        // true is written as 1.0f and false as 0.0f.
        writeFloat(request, writer, column, value ? 1 : 0);
    }
    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte value) throws Db2Exception, SQLException {
        writeFloat(request, writer, column, value);
    }
    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short value) throws Db2Exception, SQLException {
        writeFloat(request, writer, column, value);
    }
    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, int value) throws Db2Exception, SQLException {
        writeFloat(request, writer, column, value);
    }
    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, long value) throws Db2Exception, SQLException {
        // A long rounds to float's 24-bit mantissa, so 16777217L is written as 16777216.0f.
        writeFloat(request, writer, column, value);
    }
    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, float value) throws Db2Exception, SQLException {
        // Every writer in this class ends here, and the byte layout is left entirely to
        // writer.writeFloat.
        writer.writeFloat(value);
    }
    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, double value) throws Db2Exception, SQLException {
        // There is no range check here, so a double outside float range such as 1e40 becomes
        // Infinity.
        writeFloat(request, writer, column, (float) value);
    }
    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, BigDecimal value) throws SQLException, Db2Exception {
        // The bounds are inclusive; anything outside DecimalValue's float limits raises error 6104
        // before any bytes are written.
        if (value.compareTo(DecimalValue.floatMax) <= 0 &&
            value.compareTo(DecimalValue.negativeFloatMax) >= 0)
            writeFloat(request, writer, column, value.floatValue());
        else
            throw dataTypes.errors.create(6104);
    }
    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, String value) throws SQLException, Db2Exception {
        try {
            // Float.parseFloat accepts surrounding whitespace, "NaN" and "Infinity"; a null string
            // throws NullPointerException, which this catch does not handle.
            writeFloat(request, writer, column, Float.parseFloat(value));
        } catch (NumberFormatException e) {
            // The exception comes from the column's current dataType, which may be a different
            // type if readValue has swapped it.
            throw column.dataType.createException();
        }
    }

    @Override
    public boolean readValue(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue value, byte[] bytes, int offset, boolean isNullable) throws Db2Exception, SQLException {
        // without REAL support on the connection, the column is read as the type for code 11
        if (isNullable && !((ConnectionContext)request).realSupported) {
            // The swap is stored on the column, so later reads of this column use the code-11 type
            // directly. setColumnInfo with length 8 has to run before the delegated readValue so
            // the replacement reads with its own metadata; that call's result is ignored and true
            // is returned.
            column.dataType = ((ConnectionContext)request).dataTypes.typeFor(11);
            column.dataType.setColumnInfo(column,
                                          8,
                                          0,0,0L);
            column.dataType.readValue(request, column, value, bytes, offset, isNullable);
            return true;
        }
        return super.readValue(request, column, value, bytes, offset, isNullable);
    }
}
