package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataDecimal;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Implementation of NUMERIC.
 *
 */
public class NumericType extends DrdaDataType {
    static private String revision = "$Revision: #1 $";

    public NumericType(DrdaConfig config) {
        super(config, (short)16, 488, "NUMERIC", java.sql.Types.NUMERIC);
        typeCode = 15;
        scaleLimit = 5;
    }

    /**
     * For NUMERIC, flags1 carries precision and flags2 carries scale. The byte length passed in is
     * ignored.
     */
    @Override
    public final void setLengthInfo(DrdaColumnDescriptor cd, int lengthType, int flags1, int flags2, long length) {
        cd.length = flags1;
        // For example, precision 10 gives a maxLength of 13.
        cd.maxLength = cd.length+3;   // max length for decimal is 3 bytes more than actual length
        cd.sizeCode = flags1;
        cd.scale = flags2;
        cd.decimalScale = flags2;
    }

    @Override
    public final int readBytes(DrdaReader reader, DrdaColumnDescriptor cd, byte[] buffer, int start, int skiplen) throws Db2Exception, java.sql.SQLException {
        return reader.readBytes(buffer, start, skiplen);
    }
    
    @Override
    public final boolean readBoolean(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        BigDecimal value = readDecimal(reader, cd);
        // Any value whose integer part is nonzero reads as true, so 0.5 reads as false.
        return value.longValue() != 0;
    }

    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, boolean value) throws Db2Exception, java.sql.SQLException {
        BigDecimal d = value ? BigDecimal.ONE : BigDecimal.ZERO;
        writeDecimal(request, writer, cd, d);
    }

    @Override
    public final byte readByte(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        BigDecimal value = readDecimal(reader, cd);
        // The narrowing calls follow BigDecimal rules, so out-of-range values wrap instead of
        // raising an error.
        return value.byteValue();
    }

    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, byte value) throws Db2Exception, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeDecimal(request, writer, cd, d);
    }

    @Override
    public final short readShort(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        BigDecimal value = readDecimal(reader, cd);
        return value.shortValue();
    }

    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, short value) throws Db2Exception, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeDecimal(request, writer, cd, d);
    }

    @Override
    public final int readInt(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        BigDecimal value = readDecimal(reader, cd);
        return value.intValue();
    }

    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, int value) throws Db2Exception, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeDecimal(request, writer, cd, d);
    }

    @Override
    public final long readLong(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        BigDecimal value = readDecimal(reader, cd);
        return value.longValue();
    }

    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, long value) throws Db2Exception, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeDecimal(request, writer, cd, d);
    }

    @Override
    public final float readFloat(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        BigDecimal value = readDecimal(reader, cd);
        return value.floatValue();
    }

    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, float value) throws java.sql.SQLException, Db2Exception {
        // new BigDecimal(float) keeps the exact binary value. For example, 0.1f becomes
        // 0.100000001490116119384765625.
        BigDecimal d = new BigDecimal(value);
        writeDecimal(request, writer, cd, d);
    }

    @Override
    public final double readDouble(DrdaReader reader, DrdaColumnDescriptor cd) throws Db2Exception, java.sql.SQLException {
        BigDecimal value = readDecimal(reader, cd);
        return value.doubleValue();
    }

    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, double value) throws Db2Exception, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeDecimal(request, writer, cd, d);
    }

    @Override
    public final BigDecimal readDecimal(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        // The number of bytes read equals sizeCode, which setLengthInfo sets to the precision.
        int slen = cd.sizeCode;
        // Decodes in place when the bytes are already buffered. Otherwise it copies through a
        // scratch array that grows as needed and is kept.
        if ( reader.available() >= slen ) { // use directly off network buffer
            BigDecimal rv = config.decimalCodec.decode(reader.buffer(), reader.offset(), slen, cd.scale);
            reader.skip(slen);
            return rv;
        } else {
            if ( scratchBytes.length < slen ) {
                scratchBytes = new byte[slen];
            }
            reader.readBytes(scratchBytes, 0, slen);
            return config.decimalCodec.decode(scratchBytes, 0, slen, cd.scale);
        }
    }

    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor cd) throws java.sql.SQLException, Db2Exception {
        // Goes through double, so values with more than about 17 significant digits lose precision
        // in the string.
        double d = readDouble(reader, cd);
        return Double.toString(d);
    }    

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, String value) throws java.sql.SQLException, Db2Exception {
        try {
            BigDecimal d = new BigDecimal(value);
            writeDecimal(request, writer, cd, d);
        } catch (NumberFormatException e) {
            throw cd.dataType.conversionError();
        }
    }

    @Override
    public final void applyPrecisionScale( DrdaRequest request, DrdaColumnDescriptor cd, byte[] fddata, int offset )
            throws Db2Exception, SQLException {
        // The descriptor bytes hold precision then scale. Both are signed bytes.
        byte precision = fddata[offset+0];
        byte scale     = fddata[offset+1];

        cd.dataType.setLengthInfo(cd, 0, precision, scale, 0);
        cd.valueSet = true;
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue value, byte[] fddata, int offset, boolean unused) throws Db2Exception, SQLException {
        // Swaps in the data type registered for code 15 and lets it write the descriptor.
        // Returning true reports that substitution.
        column.dataType = config.dataTypeFor(15);
        column.dataType.writeDescriptor(request, column, value, fddata, offset, unused);
        return true;
    }

    @Override
    public DB2DataValue createValue( DrdaColumnDescriptor clm ) {
        return new  DB2DataDecimal(((BaseDriverContext)config.driverContext).session, clm.sizeCode, clm.decimalScale);
    }

    private byte[] scratchBytes = DrdaConstants.DEFAULT_BYTES;
}
