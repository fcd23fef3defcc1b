package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.ValueAccessor;
import com.dalretec.jdbc.db2base.BaseBytesValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DB2DataValue implementation for non-nullable decimal data values.
 */
public class DB2DataDecimal extends BaseBytesValue implements DB2DataValue {

    /**
     * Kept only as a marker string; nothing in this class reads it.
     */
    private static String revision = "$Revision: #1 $";

    /**
     * <code>BigDecimal</code> instances for comparing magnitude of decimal values for downcasting to byte, short,
     * integer, long, etc.
     */
    public final static BigDecimal BYTE_MIN = new BigDecimal(Byte.MIN_VALUE);
    public final static BigDecimal BYTE_MAX = new BigDecimal(Byte.MAX_VALUE);
    public final static BigDecimal SHORT_MIN = new BigDecimal(Short.MIN_VALUE);
    public final static BigDecimal SHORT_MAX = new BigDecimal(Short.MAX_VALUE);
    public final static BigDecimal INT_MIN = new BigDecimal(Integer.MIN_VALUE);
    public final static BigDecimal INT_MAX = new BigDecimal(Integer.MAX_VALUE);
    public final static BigDecimal LONG_MIN = new BigDecimal(Long.MIN_VALUE);
    public final static BigDecimal LONG_MAX = new BigDecimal(Long.MAX_VALUE);

    /** The decimal value's scale -- needed in order to get the actual value out.*/
    int scale;

    DrdaConfig session;

    public DB2DataDecimal(BaseConnection connection, int type, int scale) {
        // Passes 157 to the base as a fixed constant alongside the caller's type.
        super(connection, 157, type);
        session = ((DB2ImplConnection)connection.context).session;
        this.scale = scale;
    }

    public void flush() throws SQLException {
    }

    @Override
    public final byte[] getBytes() throws SQLException {
        // Returns a copy trimmed to length, so callers never see the spare bytes past the value or
        // modify the internal array.
        byte[] result = new byte[length];
        System.arraycopy(bytes, 0, result, 0, length);
        return result;
    }

    @Override
    public final boolean getBoolean(ValueAccessor accessor) throws SQLException {
        // A null reads as false; otherwise any nonzero value is true, with the test done on the
        // double form.
        return (nullFlag) ? false : session.converter.toBigDecimal(bytes, 0, length, scale).doubleValue() != 0;
    }

    @Override
    public final byte getByte(ValueAccessor accessor) throws SQLException {
        if (nullFlag) return (byte)0;
        BigDecimal value = session.converter.toBigDecimal(bytes, 0, length, scale);
        // An out-of-range value raises error 6104 instead of truncating. For example, 128 exceeds
        // BYTE_MAX and fails.
        if (value.compareTo(BYTE_MAX) > 0 || value.compareTo(BYTE_MIN) < 0) throw accessor.error(6104);
        return value.byteValue();
    }

    @Override
    public final short getShort(ValueAccessor accessor) throws SQLException {
        if (nullFlag) return (short)0;
        BigDecimal value = session.converter.toBigDecimal(bytes, 0, length, scale);
        if (value.compareTo(SHORT_MAX) > 0 || value.compareTo(SHORT_MIN) < 0) throw accessor.error(6104);
        return value.shortValue();
    }

    @Override
    public final int getInt(ValueAccessor accessor) throws SQLException {
        if (nullFlag) return 0;
        BigDecimal value = session.converter.toBigDecimal(bytes, 0, length, scale);
        // The check is done before narrowing because intValue would discard high bits. For
        // example, 2147483648 would become -2147483648.
        if (value.compareTo(INT_MAX) > 0 || value.compareTo(INT_MIN) < 0) throw accessor.error(6104);
        return value.intValue();
    }

    @Override
    public final long getLong(ValueAccessor accessor) throws SQLException {
        if (nullFlag) return 0;
        BigDecimal value = session.converter.toBigDecimal(bytes, 0, length, scale);
        if (value.compareTo(LONG_MAX) > 0 || value.compareTo(LONG_MIN) < 0) throw accessor.error(6104);
        // Fractional digits are dropped by longValue; only the magnitude is checked here.
        return value.longValue();
    }

    @Override
    public final float getFloat(ValueAccessor accessor) throws SQLException {
        // A null reads as 0, and precision beyond float is lost.
        return (nullFlag) ? (float)0 : session.converter.toBigDecimal(bytes, 0, length, scale).floatValue();
    }

    @Override
    public final double getDouble(ValueAccessor accessor) throws SQLException {
        return (nullFlag) ? (double)0 : session.converter.toBigDecimal(bytes, 0, length, scale).doubleValue();
    }

    @Override
    public final BigDecimal getBigDecimal(ValueAccessor accessor) throws SQLException {
        // The object getters return null for a null value, while the primitive getters return 0.
        return (isNull()) ? null : session.converter.toBigDecimal(bytes, 0, length, scale);
    }

    @Override
    public final String getString(int maxSize, ValueAccessor accessor) throws SQLException {
        if (isNull()) return null;
        String result = session.converter.toStr(bytes, 0, length, scale);
        // A maxSize of -1 means no limit; otherwise the text is cut to maxSize chars. For example,
        // "123.45" with maxSize 3 gives "123".
        return (maxSize == -1 || result.length() <= maxSize) ? result : result.substring(0, maxSize);
    }

    @Override
    public final Object getObject() throws SQLException {
        return (nullFlag) ? null : session.converter.toObject(bytes, 0, length, scale);
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        scale = column.scale;
        // Reads at most column.length bytes into the existing array, and length records how many
        // of them are valid.
        length = column.valueIo.readRowBytes(reader, column, bytes, 0, column.length);
    }

    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        scale = column.scale;
        length = column.valueIo.readRowBytes(reader, column, bytes, 0, column.length);
        // The bytes are copied to the column's current value only when that value is another
        // object; when this object is current, the data is already in place.
        if (column.dataValue.getCurrent() != this) {
            byte[] temp = bytes;
            // The array is copied only when it holds more than length bytes, so the target
            // receives exactly the value's bytes.
            if (temp.length != length) {
                temp = new byte[length];
                System.arraycopy(bytes, 0, temp, 0, length);
            }
            column.dataValue.setBytes(temp, type);
        }
    }

    public final void writeParameterData(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // A null flag writes the null indicator only; otherwise the bytes go through the column's
        // value I/O.
        if (!DrdaDataTypes.writesNull(writer, nullFlag))
            column.valueIo.writeRowBytes(request, writer, column, bytes, 0, length);
    }

    public final int getLength() throws SQLException {
        // the length in bytes of the encoded decimal
        return length;
    }

    public final int convertStream(CharEncoder toEncoding) throws SQLException {
        // decimal data has no character encoding to convert
        return length;
    }

    public final boolean hasStream() {
        // decimal values are never streamed
        return false;
    }

    public void rejectNull(boolean rejectNull) throws SQLException {
        // The non-nullable decimal throws when asked to reject null; nullable subclasses override
        // this.
        if (rejectNull) throw DrdaDataTypes.unsupported(this.getClass().toString(), "null");
    }
}
