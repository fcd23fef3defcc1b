/*
 * Moves NUMERIC values between the DRDA wire format and Java types by routing every typed read and
 * write through BigDecimal. setDefaults stores the precision as length and byteLength, and the
 * scale; readIndicator also reaches it with the precision and scale taken from descriptor bytes.
 * readBigDecimal then decodes exactly byteLength bytes at that scale through the owner's decimal
 * codec. The narrow getters convert the decoded BigDecimal, and each setter widens its argument
 * into a BigDecimal before passing it to writeBigDecimal. Descriptors are written by the type the
 * owner registers under 15.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.data.DB2DataDecimal;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Implementation of NUMERIC.
 *
 */
public class NumericType extends DrdaDataType {
    static private String revision = "$Revision: #1 $";

    public NumericType(DrdaContext config) {
        super(config, (short)16, 488, "NUMERIC", java.sql.Types.NUMERIC);
        typeCode = 15;
        defaultScale = 5;
    }

    @Override
    public final void setDefaults(DrdaRequestState cd, int lengthType, int flags1, int flags2, long length) {
        cd.length = flags1;
        // With precision 5 and scale 2, length and byteLength become 5, maxLength 8, and both
        // scales 2.
        cd.maxLength = cd.length+3;   // max length for decimal is 3 bytes more than actual length
        cd.byteLength = flags1;
        cd.scale = flags2;
        cd.valueScale = flags2;
    }

    @Override
    public final int readBytes(DrdaPacketReader reader, DrdaRequestState cd, byte[] buffer, int start, int skiplen) throws DRDAProtocolException, java.sql.SQLException {
        // Copies skiplen raw bytes without decoding them and returns whatever count the reader
        // reports.
        return reader.readBytes(buffer, start, skiplen);
    }
    
    @Override
    public final boolean readBoolean(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        BigDecimal value = readBigDecimal(reader, cd);
        // longValue drops the fraction first, so 0.5 reads as false while 1.5 or -2 read as true.
        return value.longValue() != 0;
    }

    @Override
    public final void writeBooleanValue(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, boolean value) throws DRDAProtocolException, java.sql.SQLException {
        BigDecimal d = value ? BigDecimal.ONE : BigDecimal.ZERO;
        writeBigDecimal(request, writer, cd, d);
    }

    @Override
    public final byte readByte(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        BigDecimal value = readBigDecimal(reader, cd);
        // byteValue keeps only the low 8 bits of the integer part, so a stored 300 reads back as
        // 44.
        return value.byteValue();
    }

    @Override
    public final void writeByte(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, byte value) throws DRDAProtocolException, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeBigDecimal(request, writer, cd, d);
    }

    @Override
    public final short readShort(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        BigDecimal value = readBigDecimal(reader, cd);
        // The same narrowing applies at 16 bits, so 70000 reads back as 4464.
        return value.shortValue();
    }

    @Override
    public final void writeShort(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, short value) throws DRDAProtocolException, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeBigDecimal(request, writer, cd, d);
    }

    @Override
    public final int readInt(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        BigDecimal value = readBigDecimal(reader, cd);
        return value.intValue();
    }

    @Override
    public final void writeInt(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, int value) throws DRDAProtocolException, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeBigDecimal(request, writer, cd, d);
    }

    @Override
    public final long readLong(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        BigDecimal value = readBigDecimal(reader, cd);
        return value.longValue();
    }

    @Override
    public final void writeLong(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, long value) throws DRDAProtocolException, java.sql.SQLException {
        BigDecimal d = new BigDecimal(value);
        writeBigDecimal(request, writer, cd, d);
    }

    @Override
    public final float readFloat(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        BigDecimal value = readBigDecimal(reader, cd);
        return value.floatValue();
    }

    @Override
    public final void writeFloat(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, float value) throws java.sql.SQLException, DRDAProtocolException {
        // The float is widened to double and BigDecimal takes its exact binary value, so 0.1f is
        // passed on as 0.100000001490116119384765625.
        BigDecimal d = new BigDecimal(value);
        writeBigDecimal(request, writer, cd, d);
    }

    @Override
    public final double readDouble(DrdaPacketReader reader, DrdaRequestState cd) throws DRDAProtocolException, java.sql.SQLException {
        BigDecimal value = readBigDecimal(reader, cd);
        return value.doubleValue();
    }

    @Override
    public final void writeDouble(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, double value) throws DRDAProtocolException, java.sql.SQLException {
        // Uses the exact binary expansion of the double rather than its shortest decimal text, so
        // 0.1 arrives as a long fraction.
        BigDecimal d = new BigDecimal(value);
        writeBigDecimal(request, writer, cd, d);
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        // The number of bytes read equals byteLength, which setDefaults sets to the precision.
        int slen = cd.byteLength;
        // When the whole value is already in the current network buffer, it is decoded in place
        // and then skipped, with no copy.
        if ( reader.available >= slen ) { // use directly off network buffer
            BigDecimal rv = owner.decimalCodec.toBigDecimal(reader.currentBuffer, reader.currentPos, slen, cd.scale);
            reader.skipBytes(slen);
            return rv;
        } else {
            // Otherwise the bytes straddle buffers, so they are gathered into scratchBytes first.
            // That array grows to the largest length seen and is reused by later calls.
            if ( scratchBytes.length < slen ) {
                scratchBytes = new byte[slen];
            }
            reader.readBytes(scratchBytes, 0, slen);
            return owner.decimalCodec.toBigDecimal(scratchBytes, 0, slen, cd.scale);
        }
    }

    @Override
    public final String readString(DrdaPacketReader reader, DrdaRequestState cd) throws java.sql.SQLException, DRDAProtocolException {
        // Goes through BigDecimal, so the string keeps every digit of the decimal value.
        BigDecimal d = readBigDecimal(reader, cd);
        // toPlainString avoids exponent notation, so a value of 1E+3 comes back as 1000.
        return d.toPlainString();
    }    

    @Override
    public final void writeString(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, String value) throws java.sql.SQLException, DRDAProtocolException {
        try {
            // Any text BigDecimal accepts is taken, including exponent forms such as 1.5E2. Other
            // text, such as abc, ends in the type's unsupported error rather than a
            // NumberFormatException.
            BigDecimal d = new BigDecimal(value);
            writeBigDecimal(request, writer, cd, d);
        } catch (NumberFormatException e) {
            throw cd.dataType.newUnsupportedError();
        }
    }

    @Override
    public final void readIndicator( DrdaOverflowReader request, DrdaRequestState cd, byte[] fddata, int offset )
            throws DRDAProtocolException, SQLException {
        // Precision sits in the first descriptor byte and scale in the second. Both are passed to
        // the column's current data type, so its setDefaults decides the lengths.
        byte precision = fddata[offset+0];
        byte scale     = fddata[offset+1];

        cd.dataType.setDefaults(cd, 0, precision, scale, 0);
        // Records that the column's lengths now come from the descriptor.
        cd.indicatorSet = true;
    }

    @Override
    public final boolean writeDescriptor(DrdaOverflowReader request, DrdaRequestState column, DB2DataValue value, byte[] fddata, int offset, boolean unused) throws DRDAProtocolException, SQLException {
        // Replaces the column's data type with the type registered under 15 and lets it fill the
        // descriptor bytes. This method returns true whatever that delegate returns.
        column.dataType = owner.getDatatype(15);
        column.dataType.writeDescriptor(request, column, value, fddata, offset, unused);
        return true;
    }

    @Override
    public DB2DataValue createValue( DrdaRequestState clm ) {
        // The decimal value is sized from byteLength and valueScale, which setDefaults fills with
        // the precision and scale.
        return new  DB2DataDecimal(((DrdaCodecSettings) owner.connection).baseConnection, clm.byteLength, clm.valueScale);
    }

    private byte[] scratchBytes = UtilByteArrayCache.EMPTY;
}
