/*
 * Maps the DECIMAL column type onto the wire: it sizes a column from a digit count and scale,
 * reads stored values through the owner's decimal converter and writes values of any Java type by
 * first turning them into a BigDecimal. Column shape lives in DrdaRequestState; setDefaults fills
 * precision, display size, byte length and scale, and every read, write and createValue call then
 * depends on those fields. writeDescriptor either repeats an existing description or derives one
 * from the value, and may switch the column to another type when the value cannot be held as a
 * DECIMAL.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.mysqlutil.VersionUtil;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DoubleValue;
import com.dalretec.jdbc.db2.data.FloatValue;
import com.dalretec.jdbc.db2.data.ObjectValueData;
import com.dalretec.jdbc.db2.data.ScaledDecimalValue;
import com.dalretec.jdbc.db2.drda.DrdaInputReader;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.CodepageConverter;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * This class represents the decimal SQL type in the DRDA protocol.
 */
public class DrdaDecimalType extends DrdaDataType
{
    private static String revision = "$Revision: #1 $";

    /**
     * Scratch buffer for values split across packet buffers; it is reused and only replaced when a
     * value needs more bytes than it holds.
     */
    private byte[] readBuffer = UtilByteArrayCache.EMPTY;

    /**
     * Creates a new instance of this class.
     * @param owner the driver config that owns this datatype
     */
    public DrdaDecimalType(DrdaContext owner){
        // Type code 14 is the non-nullable form; toNullable hands out the type registered under 16
        // for nullable columns.
        super(owner, (short)14, 484, "DECIMAL", 3);

        defaultDigits = 15;
        defaultScale = 5;
    }

    /**
     * A non-nullable request keeps this instance; length and precision play no part in the choice.
     */
    @Override
    public DrdaType toNullable(boolean nullable, int length, int precision){
        if (!nullable) return this;
        return (DrdaType) owner.getDatatype(16);
    }

    /**
     * Here length is the digit count and precision is the scale, and signed and byteLength are not
     * used. For example 15 digits give a byte length of 8 and a display size of 18. A non-nullable
     * column whose precision already covers length keeps its size, while scale is always
     * overwritten.
     */
    @Override
    public final void setDefaults(DrdaRequestState col, int signed, int length, int precision, long byteLength){
        if (col.nullable || col.precision < length){
            col.precision = length;
            col.displaySize = length + 3;
            col.byteLength = length / 2 + 1;
        }
        col.scale = precision;
        col.valueScale = precision;
    }

    /**
     * Relies on setDefaults having run, since the value is sized from byteLength and valueScale.
     */
    @Override
    public DB2DataValue createValue(DrdaRequestState col){
        return new ScaledDecimalValue(((DrdaCodecSettings) owner.connection).baseConnection, col.byteLength, col.valueScale);
    }

    /**
     * Copies raw stored bytes with no conversion, length check or padding.
     */
    @Override
    public final int readBytes(DrdaPacketReader source, DrdaRequestState col, byte[] destination, int destinationOffset, int length)
        throws DRDAProtocolException, SQLException {
        return source.readBytes(destination, destinationOffset, length);
    }
    @Override
    public final void writeBytes(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, byte[] source, int sourceOffset, int length) throws DRDAProtocolException, SQLException {
        sink.writeRaw(source, sourceOffset, length);
    }

    /**
     * Goes through longValue, so the fraction is dropped first: 0.5 reads as false and 1.5 as
     * true.
     */
    @Override
    public final boolean readBoolean(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        return readBigDecimal(source, col).longValue() != 0L;
    }
    @Override
    public final void writeBooleanValue(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, boolean x) throws DRDAProtocolException, SQLException {
        writeBigDecimal(request, sink, col, x ? BigDecimal.ONE : BigDecimal.ZERO);
    }

    /**
     * The integer readers narrow the same way BigDecimal does, dropping the fraction and keeping
     * only the low-order bits on overflow.
     */
    @Override
    public final byte readByte(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        return readBigDecimal(source, col).byteValue();
    }
    @Override
    public final void writeByte(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, byte x) throws DRDAProtocolException, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final short readShort(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        return readBigDecimal(source, col).shortValue();
    }
    @Override
    public final void writeShort(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, short x) throws DRDAProtocolException, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final int readInt(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        return readBigDecimal(source, col).intValue();
    }
    @Override
    public final void writeInt(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, int x) throws DRDAProtocolException, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final long readLong(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        return readBigDecimal(source, col).longValue();
    }
    @Override
    public final void writeLong(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, long x) throws DRDAProtocolException, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final float readFloat(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        return readBigDecimal(source, col).floatValue();
    }
    /**
     * new BigDecimal(float) keeps the exact binary value, so 0.1f arrives as a long expansion and
     * encode must fit it to the column scale; NaN or infinity makes the constructor throw
     * NumberFormatException.
     */
    @Override
    public final void writeFloat(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, float x) throws SQLException, DRDAProtocolException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final double readDouble(DrdaPacketReader source, DrdaRequestState col) throws DRDAProtocolException, SQLException {
        return readBigDecimal(source, col).doubleValue();
    }
    @Override
    public final void writeDouble(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, double x) throws DRDAProtocolException, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    /**
     * Decodes exactly byteLength bytes with col.scale. When they all sit in the current buffer the
     * converter reads them in place and the reader then skips past them; otherwise they are first
     * gathered into readBuffer.
     */
    @Override
    public final BigDecimal readBigDecimal(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        int byteLength = col.byteLength;

        if (source.available >= byteLength){
            BigDecimal result = owner.decimalConverter.toBigDecimal(source.currentBuffer, source.currentPos, byteLength, col.scale);
            source.skipBytes(byteLength);
            return result;
        } else {
            if (this.readBuffer.length < byteLength) this.readBuffer = new byte[byteLength];
            source.readBytes(this.readBuffer, 0, byteLength);
            return owner.decimalConverter.toBigDecimal(this.readBuffer, 0, byteLength, col.scale);
        }
    }
    /**
     * Encodes with precision and valueScale, not scale, so both must be set before a write.
     */
    @Override
    public final void writeBigDecimal(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, BigDecimal x) throws SQLException, DRDAProtocolException {
        sink.writeBytes(owner.decimalConverter.encode(x, col.precision, col.valueScale));
    }

    @Override
    public final String readString(DrdaPacketReader source, DrdaRequestState col) throws SQLException, DRDAProtocolException {
        // The packed value is sized by byteLength, as in readBigDecimal.
        int byteLength = col.byteLength;

        if (source.available >= byteLength){
            String result = owner.decimalConverter.toDecimalString(source.currentBuffer, source.currentPos, byteLength, col.scale);
            source.skipBytes(byteLength);
            return result;
        } else {
            if (this.readBuffer.length < byteLength) this.readBuffer = new byte[byteLength];
            source.readBytes(this.readBuffer, 0, byteLength);
            return owner.decimalConverter.toDecimalString(this.readBuffer, 0, byteLength, col.scale);
        }
    }
    /**
     * Non-numeric text makes the BigDecimal constructor throw NumberFormatException before
     * anything reaches the sink.
     */
    @Override
    public final void writeString(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, String x) throws SQLException, DRDAProtocolException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    /**
     * Delegates to the column's current type, so the result depends on which setDefaults runs.
     */
    @Override
    public final void readIndicator(DrdaOverflowReader request, DrdaRequestState col, byte[] buffer, int offset) throws DRDAProtocolException, SQLException {
        // the descriptor carries the precision followed by the scale
        byte precision = buffer[offset];
        byte scale = buffer[offset + 1];

        // This byte count is passed as the signed argument; this class's setDefaults ignores it
        // and computes the same figure from precision, so a precision of 9 gives 5 bytes.
        int length = 1 + (precision / 2);

        col.dataType.setDefaults(col, length, precision, scale, 0L);
        col.described = true;
    }

    /**
     * Returns true only when the column has been switched to a fallback type and that type wrote
     * the descriptor.
     */
    @Override
    public final boolean writeDescriptor(DrdaOverflowReader request, DrdaRequestState col, DB2DataValue value, byte[] buffer, int offset, boolean descriptorLevel) throws DRDAProtocolException, SQLException {
        // A column already described keeps its precision and scale unless the reader asks for a
        // redescribe.
        if (col.described && !((DrdaInputReader) request).redescribe){
            buffer[offset] = (byte)(((DrdaType) col.dataType).typeCode + (ignoreNullability || !col.nullable ? 0 : 1));
            buffer[offset + 1] = (byte)col.precision;
            buffer[offset + 2] = (byte)col.valueScale;
            return false;
        }

        // The same 15 digits and scale 5 the constructor sets as defaults; they apply when the
        // value is null or of another kind.
        int defaultLength = 15;
        int defaultPrecision = 5;
        boolean useString = false;

        if (value != null && !value.isNull()){
            if (value.matchesType(8)){
                BigDecimal decimalValue = ((ObjectValueData)value).getBigDecimal();
                String stringValue;
                if (VersionUtil.getJavaVersion() >= 1.5) stringValue = CodepageConverter.decimalToString(decimalValue);
                else stringValue = decimalValue.toString();

                // Scale is clamped at zero, so a value with a negative scale such as 1E+3 is
                // described with no fractional digits.
                int precision = decimalValue.scale();
                if (precision < 0) precision = 0;
                // Digits are counted from the string form: for -123.45 the length 7 loses one for
                // the sign and one for the point, giving 5 digits at scale 2.
                int length = stringValue.length();

                boolean negative = decimalValue.signum() == -1;

                if (negative) length--;
                if (precision > 0) length--;

                defaultLength = length;
                defaultPrecision = precision;
                // More than 31 digits cannot be described as a DECIMAL here, so such values take
                // the fallback path.
                useString = (defaultLength > 31);
            } else if (value.matchesType(7)){
                double doubleValue = ((DoubleValue)value).getDoubleValue();
                // NaN is matched by its bit pattern because NaN never compares equal to itself.
                useString = (doubleValue == Double.POSITIVE_INFINITY ||
                             doubleValue == Double.NEGATIVE_INFINITY ||
                             Double.doubleToLongBits(doubleValue) == Double.doubleToLongBits(Double.NaN));
            } else if (value.matchesType(6)){
                float floatValue = ((FloatValue)value).getFloatValue();
                useString = (floatValue == Float.POSITIVE_INFINITY ||
                             floatValue == Float.NEGATIVE_INFINITY ||
                             Float.floatToIntBits(floatValue) == Float.floatToIntBits(Float.NaN));
            }
        }

        // Sizes the column from the derived values; a non-nullable column with a larger precision
        // keeps it.
        setDefaults(col, 0, defaultLength, defaultPrecision, 0L);

        // values that do not fit a DECIMAL are described with a fallback type
        if (descriptorLevel && useString){
            if (owner.useLongFallback){
                col.dataType = ((DrdaInputReader) request).session.getDatatype(187);
                col.dataType.setDefaults(col, 16, 0, 0, 0L);
                col.dataType.writeDescriptor(request, col, value, buffer, offset, descriptorLevel);
            } else {
                col.dataType = ((DrdaInputReader) request).session.getDatatype(11);
                col.dataType.setDefaults(col, 8, 0, 0, 0L);
                col.dataType.writeDescriptor(request, col, value, buffer, offset, descriptorLevel);
            }
            return true;
        } else {
            // Byte one is the type code plus one for a nullable column unless nullability is
            // ignored, followed by precision and scale.
            buffer[offset] = (byte)(((DrdaType) col.dataType).typeCode + (ignoreNullability || !col.nullable ? 0 : 1));
            buffer[offset + 1] = (byte)col.precision;
            buffer[offset + 2] = (byte)col.valueScale;
            return false;
        }
    }
}
