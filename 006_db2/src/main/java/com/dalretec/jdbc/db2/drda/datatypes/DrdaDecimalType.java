package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.DrdaVersion;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DoubleValue;
import com.dalretec.jdbc.db2.data.FloatValue;
import com.dalretec.jdbc.db2.data.ObjectValueData;
import com.dalretec.jdbc.db2.data.ScaledDecimalValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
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
 * This class represents the decimal SQL type in the DRDA protocol.
 */
public class DrdaDecimalType extends DrdaDataType
{
    private static String revision = "$Revision: #1 $";

    private byte[] readBuffer = DrdaConstants.DEFAULT_BUFFER;

    /**
     * Creates a new instance of this class.
     * @param owner the driver config that owns this datatype
     */
    public DrdaDecimalType(DrdaConfig owner){
        // The precision and scale defaults below apply when no value or descriptor has supplied
        // them: 15 digits with 5 after the point.
        super(owner, (short)14, 484, "DECIMAL", 3);

        defaultDigits = 15;
        defaultScale = 5;
    }

    @Override
    public DrdaType toNullable(boolean nullable, int length, int precision){
        // Only a nullable request swaps in another datatype; a non-nullable one keeps this
        // instance.
        if (!nullable) return this;
        return owner.getDatatype(16);
    }

    @Override
    public final void setDefaults(DrdaColumnDescriptor col, int signed, int length, int precision, long byteLength){
        // Here "length" is the digit count and "precision" is the scale; signed and byteLength are
        // ignored. A non-nullable column only ever grows its precision. For example, 15 digits
        // gives displaySize 18 and byteLength 8.
        if (col.nullable || col.precision < length){
            col.precision = length;
            col.displaySize = length + 3;
            col.byteLength = length / 2 + 1;
        }
        // Scale is always overwritten, even when the precision is kept.
        col.scale = precision;
        col.valueScale = precision;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor col){
        return new ScaledDecimalValue(((BaseDriverContext) owner.driverContext).valueContext, col.byteLength, col.valueScale);
    }

    @Override
    public final int readRaw(DrdaReader source, DrdaColumnDescriptor col, byte[] destination, int destinationOffset, int length)
        throws Db2Exception, SQLException {
        return source.read(destination, destinationOffset, length);
    }
    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, byte[] source, int sourceOffset, int length) throws Db2Exception, SQLException {
        sink.write(source, sourceOffset, length);
    }

    @Override
    public final boolean readBoolean(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        // longValue drops the fraction, so 0.5 reads as false and 1.5 as true.
        return readBigDecimal(source, col).longValue() != 0L;
    }
    @Override
    public final void writeBooleanValue(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, boolean x) throws Db2Exception, SQLException {
        writeBigDecimal(request, sink, col, x ? BigDecimal.ONE : BigDecimal.ZERO);
    }

    @Override
    public final byte readByte(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        // The fraction is dropped and only the low-order bits kept, so 300 reads as 44.
        return readBigDecimal(source, col).byteValue();
    }
    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, byte x) throws Db2Exception, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final short readShort(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        return readBigDecimal(source, col).shortValue();
    }
    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, short x) throws Db2Exception, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final int readInt(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        return readBigDecimal(source, col).intValue();
    }
    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, int x) throws Db2Exception, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final long readLong(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        return readBigDecimal(source, col).longValue();
    }
    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, long x) throws Db2Exception, SQLException {
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final float readFloat(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        return readBigDecimal(source, col).floatValue();
    }
    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, float x) throws SQLException, Db2Exception {
        // The float is widened to double and converted exactly, so 0.1f arrives as
        // 0.100000001490116119384765625. NaN and infinities throw NumberFormatException.
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final double readDouble(DrdaReader source, DrdaColumnDescriptor col) throws Db2Exception, SQLException {
        return readBigDecimal(source, col).doubleValue();
    }
    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, double x) throws Db2Exception, SQLException {
        // The exact binary value is passed on, and NaN or infinity throws NumberFormatException.
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final BigDecimal readBigDecimal(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        int byteLength = col.byteLength;

        // When the whole value is buffered, it is decoded in place before skip advances the
        // position. Otherwise it is copied into readBuffer, which only ever grows and is shared by
        // every call on this instance.
        if (source.available() >= byteLength){
            BigDecimal result = owner.decimalCodec.decodeDecimal(source.getBuffer(), source.getPosition(), byteLength, col.scale);
            source.skip(byteLength);
            return result;
        } else {
            if (this.readBuffer.length < byteLength) this.readBuffer = new byte[byteLength];
            source.read(this.readBuffer, 0, byteLength);
            return owner.decimalCodec.decodeDecimal(this.readBuffer, 0, byteLength, col.scale);
        }
    }
    @Override
    public final void writeBigDecimal(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, BigDecimal x) throws SQLException, Db2Exception {
        sink.writeAll(owner.decimalCodec.encode(x, col.precision, col.valueScale));
    }

    @Override
    public final String readString(DrdaReader source, DrdaColumnDescriptor col) throws SQLException, Db2Exception {
        // Text is sized by textLength, not byteLength.
        int byteLength = col.textLength;

        if (source.available() >= byteLength){
            String result = owner.decimalCodec.decodeString(source.getBuffer(), source.getPosition(), byteLength, col.scale);
            source.skip(byteLength);
            return result;
        } else {
            if (this.readBuffer.length < byteLength) this.readBuffer = new byte[byteLength];
            source.read(this.readBuffer, 0, byteLength);
            return owner.decimalCodec.decodeString(this.readBuffer, 0, byteLength, col.scale);
        }
    }
    @Override
    public final void writeString(DrdaRequest request, DrdaWriter sink, DrdaColumnDescriptor col, String x) throws SQLException, Db2Exception {
        // Non-numeric text throws NumberFormatException.
        writeBigDecimal(request, sink, col, new BigDecimal(x));
    }

    @Override
    public final void readIndicator(DrdaRequest request, DrdaColumnDescriptor col, byte[] buffer, int offset) throws Db2Exception, SQLException {
        // the descriptor carries the precision followed by the scale
        byte precision = buffer[offset];
        byte scale = buffer[offset + 1];

        // The byte count comes from the digit count, so precision 15 takes 8 bytes.
        int length = 1 + (precision / 2);

        // Arguments shift one place: length fills the ignored signed slot, precision becomes the
        // digit count and scale becomes the scale.
        col.dataType.setDefaults(col, length, precision, scale, 0L);
        // Marks the column so writeDescriptor reuses these values unless a redescribe is
        // requested.
        col.described = true;
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor col, DB2DataValue value, byte[] buffer, int offset, boolean descriptorLevel) throws Db2Exception, SQLException {
        // The descriptor is three bytes: type code (plus 1 when nullable and nullability counts),
        // precision, scale.
        if (col.described && !((ConnectionContext) request).redescribe){
            buffer[offset] = (byte)(((DrdaType) col.dataType).typeCode + (ignoreNullability || !col.nullable ? 0 : 1));
            buffer[offset + 1] = (byte)col.precision;
            buffer[offset + 2] = (byte)col.valueScale;
            return false;
        }

        int defaultLength = 15;
        int defaultPrecision = 5;
        boolean useString = false;

        if (value != null && !value.isNull()){
            if (value.isType(8)){
                BigDecimal decimalValue = ((ObjectValueData)value).getBigDecimal();
                String stringValue;
                if (DrdaVersion.current() >= 1.5) stringValue = DrdaConstants.decimalToString(decimalValue);
                else stringValue = decimalValue.toString();

                // This holds the scale; a negative scale is treated as 0.
                int precision = decimalValue.scale();
                if (precision < 0) precision = 0;
                int length = stringValue.length();

                // The digit count is the string length less the sign and the decimal point. For
                // example, "-123.45" gives 7 - 1 - 1 = 5 digits, scale 2.
                boolean negative = decimalValue.signum() == -1;

                if (negative) length--;
                if (precision > 0) length--;

                defaultLength = length;
                defaultPrecision = precision;
                // A value with more than 31 digits is sent through the fallback type.
                useString = (defaultLength > 31);
            } else if (value.isType(7)){
                double doubleValue = ((DoubleValue)value).getDouble();
                // Infinities and NaN have no decimal form. NaN never equals itself, so it is
                // matched by bits; doubleToLongBits maps every NaN to one pattern.
                useString = (doubleValue == Double.POSITIVE_INFINITY ||
                             doubleValue == Double.NEGATIVE_INFINITY ||
                             Double.doubleToLongBits(doubleValue) == Double.doubleToLongBits(Double.NaN));
            } else if (value.isType(6)){
                float floatValue = ((FloatValue)value).getFloat();
                useString = (floatValue == Float.POSITIVE_INFINITY ||
                             floatValue == Float.NEGATIVE_INFINITY ||
                             Float.floatToIntBits(floatValue) == Float.floatToIntBits(Float.NaN));
            }
        }

        // This runs before any type switch, so the fallback type starts from these values.
        setDefaults(col, 0, defaultLength, defaultPrecision, 0L);

        // values that do not fit a DECIMAL are described with a fallback type
        if (descriptorLevel && useString){
            if (owner.useLongFallback){
                // The column's type is replaced, and that type writes the descriptor itself.
                col.dataType = ((ConnectionContext) request).types.getDatatype(187);
                col.dataType.setDefaults(col, 16, 0, 0, 0L);
                col.dataType.writeDescriptor(request, col, value, buffer, offset, descriptorLevel);
            } else {
                col.dataType = ((ConnectionContext) request).types.getDatatype(11);
                col.dataType.setDefaults(col, 8, 0, 0, 0L);
                col.dataType.writeDescriptor(request, col, value, buffer, offset, descriptorLevel);
            }
            // true tells the caller the column's datatype changed.
            return true;
        } else {
            buffer[offset] = (byte)(((DrdaType) col.dataType).typeCode + (ignoreNullability || !col.nullable ? 0 : 1));
            buffer[offset + 1] = (byte)col.precision;
            buffer[offset + 2] = (byte)col.valueScale;
            return false;
        }
    }
}
