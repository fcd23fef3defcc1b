/*
 * Maps DB2 INTEGER, a four-byte column, to and from Java types. Each read takes an int from
 * reader.readNumber and casts or widens it to the requested type. Each write converts its value to
 * int and ends in writeInt, which sends it with writer.writeRawInt. Writes of long, float, double
 * and BigDecimal first reject values outside the int range with error 6104, and writeString parses
 * its text first.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DecimalValue;
import com.dalretec.jdbc.db2.data.IntegerValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DB2 INTEGER. Follows DRDA conventions to read/write data.
 *
 */
public class IntegerType extends DrdaDataType {

    private static String revision = "$Revision: #1 $";

    public IntegerType(DrdaConfig config) {
        super(config, (short) 2, 0x1F0, "INTEGER", 4);
        maxLength = 4;
        // The length is fixed at four bytes.
        length = maxLength;
    }

    @Override
    public final void setDescriptor(DrdaColumnDescriptor cd, int scale, int digits, int charLength, long octetLength) {
        cd.precision = 10;
        cd.displayWidth = 11;
        cd.length = 4;
        cd.scale = 0;
        cd.flags = 0;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor cd) {
        return new IntegerValue(((BaseDriverContext) config.driverContext).converter);
    }

    /**
     * Read a boolean value from the stream.
     */
    @Override
    public final boolean readBoolean(DrdaReader reader, DrdaColumnDescriptor cd)
            throws SQLException, Db2Exception {
        // Any nonzero value reads as true.
        return reader.readNumber() != 0;
    }

    /**
     * Write a boolean value.
     */
    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, boolean value)
            throws Db2Exception, SQLException {
        // Booleans are stored as 1 or 0.
        writeInt(request, writer, cd, value ? 1 : 0);
    }

    /**
     * Read a byte value from the stream.
     */
    @Override
    public final byte readByte(DrdaReader reader, DrdaColumnDescriptor cd)
            throws SQLException, Db2Exception {
        // The cast keeps only the low 8 bits, so 300 reads as 44.
        return (byte) reader.readNumber();
    }

    /**
     * Write a byte value.
     */
    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, byte value)
            throws Db2Exception, SQLException {
        writeInt(request, writer, cd, value);
    }

    /**
     * Read a short value from the stream.
     */
    @Override
    public final short readShort(DrdaReader reader, DrdaColumnDescriptor cd)
            throws SQLException, Db2Exception {
        // The cast keeps only the low 16 bits, so 70000 reads as 4464.
        return (short) reader.readNumber();
    }

    /**
     * Write a short value.
     */
    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, short value)
            throws Db2Exception, SQLException {

        writeInt(request, writer, cd, value);
    }

    /**
     * Read an int value from the stream.
     */
    @Override
    public final int readInt(DrdaReader reader, DrdaColumnDescriptor cd)
            throws Db2Exception, SQLException {
        return reader.readNumber();
    }

    /**
     * Write an int value.
     */
    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, int value)
            throws Db2Exception, SQLException {

        writer.writeRawInt(value);
    }

    /**
     * Read a long value from the stream.
     */
    @Override
    public final long readLong(DrdaReader reader, DrdaColumnDescriptor cd)
            throws Db2Exception, SQLException {
        return reader.readNumber();
    }

    /**
     * Write a long value.
     */
    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, long value)
            throws Db2Exception, SQLException {

        // A long outside the int range raises error 6104 instead of being cut down; 2147483648L
        // fails.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw config.errors.createError(6104);
        }
        writeInt(request, writer, cd, (int) value);
    }

    /**
     * Read a float value from the stream
     */
    @Override
    public final float readFloat(DrdaReader reader, DrdaColumnDescriptor cd)
            throws SQLException, Db2Exception {
        // A float holds about 24 bits of precision, so large values round; 16777217 reads as
        // 16777216.0.
        return (float) reader.readNumber();
    }

    /**
     * Write a float value.
     */
    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, float value)
            throws SQLException, Db2Exception {

        // After the range check the cast drops any fraction, toward zero: 3.9f writes 3 and -3.9f
        // writes -3.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw config.errors.createError(6104);
        }
        writeInt(request, writer, cd, (int) value);
    }

    /**
     * Read a double value from the stream
     */
    @Override
    public final double readDouble(DrdaReader reader, DrdaColumnDescriptor cd)
            throws Db2Exception, SQLException {
        return reader.readNumber();
    }

    /**
     * Write a double value.
     */
    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, double value)
            throws Db2Exception, SQLException {

        // Same rule as for floats: the range is checked, then the fraction is dropped, so
        // 2147483647.5 writes 2147483647.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw config.errors.createError(6104);
        }
        writeInt(request, writer, cd, (int) value);
    }

    /**
     * Read a decimal value from the stream.
     */
    @Override
    public final BigDecimal readDecimal(DrdaReader reader, DrdaColumnDescriptor cd)
            throws SQLException, Db2Exception {
        // The result has scale 0.
        return new BigDecimal(reader.readNumber());
    }

    /**
     * Write a big decimal value.
     */
    @Override
    public final void writeDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, BigDecimal value)
            throws SQLException, Db2Exception {

        // Values outside DecimalValue.intMin to intMax are rejected; intValue then drops any
        // fraction, so 12.7 writes 12.
        if ((value.compareTo(DecimalValue.intMax) > 0) || (value.compareTo(DecimalValue.intMin) < 0)) {
            throw config.errors.createError(6104);
        }
        writeInt(request, writer, cd, value.intValue());
    }

    /**
     * Read a string value from the stream.
     */
    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor cd)
            throws SQLException, Db2Exception {
        // Returns plain decimal text, with a minus sign for negative values.
        return Integer.toString(reader.readNumber());
    }

    /**
     * Write a string value.
     */
    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, String value)
            throws SQLException, Db2Exception {

        try {
            // parseInt takes only an optional sign and decimal digits, so text such as "12.0" or "
            // 12" becomes the column type's conversion error.
            int n = Integer.parseInt(value);
            writeInt(request, writer, cd, n);
        } catch (NumberFormatException nfe) {
            throw cd.dataType.conversionError();
        }
    }


}
