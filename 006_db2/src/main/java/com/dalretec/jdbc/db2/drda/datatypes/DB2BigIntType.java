/*
 * Maps a fixed 8-byte integer column to and from Java values. Every typed read goes through
 * reader.readLong and then narrows or converts the result. Every typed write converts its argument
 * and funnels into writeLong, which writes the value with writer.writeLong. Floating-point and
 * decimal writes are range-checked against long first and fail with error 6104; strings are parsed
 * with Long.parseLong.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DecimalValue;
import com.dalretec.jdbc.db2.data.NullableBigIntData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.SQLException;
import java.sql.Types;

public class DB2BigIntType extends DrdaDataType {
    private static String footprint = "$Revision: #1 $"; //$NON-NLS-1$

    public DB2BigIntType(DrdaConfig configuration) {
        super(configuration, (short) 22, 492, "BIGINT", Types.BIGINT); //$NON-NLS-1$

        // The width is fixed: both the current and the maximum length are 8 bytes.
        length = 8;
        maxLength = 8;
    }

    /**
     * Sets the BIGINT length values in the column descriptor.
     */
    @Override
    public final void setLengthIndicators(DrdaColumnDescriptor descriptor,
                                          int prec, int scal,
                                          int length, long truesize) {
        // The prec, scal, length and truesize arguments are ignored, and fixed values are set
        // instead. Display size 20 is 19 digits plus a sign; for example, -9223372036854775808 is
        // 20 characters.
        descriptor.precision = 19;
        descriptor.displaySize = 20;
        descriptor.length = 8;
        descriptor.ccsid = 0;
        descriptor.scale = 0;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor descriptor) {
        // Each call creates a new nullable holder on the driver context's connection; the
        // descriptor is not used.
        return new NullableBigIntData(((BaseDriverContext)config.context).connection);
    }

    @Override
    public final boolean getBoolean(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
        // Any nonzero value reads as true, for example -1 or 2.
        return (reader.readLong() != 0);
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, boolean value) throws Db2Exception, SQLException {
        // true is written as 1 and false as 0.
        writeLong(request, writer, descriptor, value ? 1L : 0L);
    }

    @Override
    public final byte getByte(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
        // The cast keeps only the low 8 bits, with no range check, so a stored 300 reads as 44.
        return (byte) reader.readLong();
    }

    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, byte value) throws Db2Exception, SQLException {
        writeLong(request, writer, descriptor, value);
    }

    @Override
    public final short getShort(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
        // The value is truncated to 16 bits in the same way, so 70000 reads as 4464.
        return (short) reader.readLong();
    }

    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, short value) throws Db2Exception, SQLException {
        writeLong(request, writer, descriptor, value);
    }

    @Override
    public final int getInt(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
        // The value is truncated to the low 32 bits without a range check.
        return (int) reader.readLong();
    }

    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, int value) throws Db2Exception, SQLException {
        writeLong(request, writer, descriptor, value);
    }

    @Override
    public final long getLong(DrdaReader reader, DrdaColumnDescriptor descriptor) throws Db2Exception, SQLException {
        return reader.readLong();
    }

    @Override
    public final void writeLong(DrdaRequest request,
            DrdaWriter writer,
            DrdaColumnDescriptor descriptor,
            long value) throws Db2Exception, SQLException {
        writer.writeLong(value);
    }

    @Override
    public final float getFloat(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
        // Values above 2^24 in magnitude can lose precision when converted to float.
        return (float) reader.readLong();
    }

    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, float value) throws SQLException, Db2Exception {
        // Values outside the float-rounded long range fail with error 6104. In-range values are
        // truncated toward zero by the cast; for example, 2.9f is written as 2.
        if (value < (float) Long.MIN_VALUE || value > (float) Long.MAX_VALUE)
            throw config.exceptions.create(6104);
        writeLong(request, writer, descriptor, (long) value);
    }

    @Override
    public final double getDouble(DrdaReader reader, DrdaColumnDescriptor descriptor) throws Db2Exception, SQLException {
        // Values above 2^53 in magnitude can round when converted to double.
        return (double) reader.readLong();
    }

    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, double value) throws Db2Exception, SQLException {
        // The same range check as writeFloat applies, using double bounds, and the fractional part
        // is dropped by the cast.
        if (value < (double) Long.MIN_VALUE || value > (double) Long.MAX_VALUE)
            throw config.exceptions.create(6104);
        writeLong(request, writer, descriptor, (long) value);
    }

    @Override
    public final java.math.BigDecimal getBigDecimal(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
        // The conversion is exact, with scale 0.
        return new java.math.BigDecimal(reader.readLong());
    }

    @Override
    public final void writeDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, java.math.BigDecimal value) throws SQLException, Db2Exception {
        // Check range
        if (value.compareTo(DecimalValue.longMax) > 0 ||
                value.compareTo(DecimalValue.longMin) < 0) {
            throw config.exceptions.create(6104);
        }
        // The range check uses DecimalValue's long bounds. longValue then drops any fractional
        // part, so 12.75 is written as 12.
        writeLong(request, writer, descriptor, (long) value.longValue());
    }

    @Override
    public final java.lang.String getString(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
        // The result is plain decimal digits, with a leading minus for negative values.
        return Long.toString(reader.readLong());
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, java.lang.String value) throws SQLException, Db2Exception {
        try {
            // The text must be a decimal integer that Long.parseLong accepts. Input such as
            // "12.0", "1e3" or null throws NumberFormatException, which is reported as the
            // descriptor's conversion error.
            writeLong(request, writer, descriptor, Long.parseLong(value));
        } catch (NumberFormatException exc) {
            throw descriptor.exceptions.conversionError();
        }
    }
}
