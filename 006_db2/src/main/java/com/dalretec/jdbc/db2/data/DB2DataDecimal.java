/*
 * Holds one DB2 decimal in its encoded form, as the inherited bytes and byteLength plus a scale,
 * and decodes it through the connection's DrdaContext decimalCodec on every getter call. Row and
 * parameter reads refill the buffer and adopt the column's scale, so the bytes and scale always
 * come from the same read. The integer getters check the decoded BigDecimal against their type's
 * bounds before narrowing and raise an accessor error when it falls outside. Parameter writes emit
 * a null flag first and the bytes only when that step allows.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseByteArrayValue;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DB2DataValue implementation for non-nullable decimal data values.
 */
public class DB2DataDecimal extends BaseByteArrayValue implements DB2DataValue {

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

    /**
     * Protocol context taken from the connection at construction; its decimalCodec does every
     * decode in this class.
     */
    DrdaContext session;

    /**
     * The connection's implConnection is cast to DB2ImplConnection, so any other implementation
     * fails here; the scale passed in is only a starting value that each read replaces.
     */
    public DB2DataDecimal(BaseConnection connection, int type, int scale) {
        super(connection, 157, type);
        session = ((DB2ImplConnection)connection.implConnection).drda;
        this.scale = scale;
    }

    public void flush() throws SQLException {
    }

    @Override
    public final byte[] getBytes() throws SQLException {
        // The buffer can be longer than the value, so only the first byteLength bytes are copied,
        // into a fresh array the caller may change freely.
        byte[] result = new byte[byteLength];
        System.arraycopy(bytes, 0, result, 0, byteLength);
        return result;
    }

    @Override
    public final boolean getBoolean(MessageHolder accessor) throws SQLException {
        // Any nonzero decimal, for example 0.5, yields true; a null value yields false.
        return (nullFlag) ? false : session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale).doubleValue() != 0;
    }

    @Override
    public final byte getByte(MessageHolder accessor) throws SQLException {
        if (nullFlag) return (byte)0;
        BigDecimal value = session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale);
        // BigDecimal.byteValue would silently wrap, so the range is checked first: 127.5 exceeds
        // BYTE_MAX and throws, while 12.7 passes and is truncated to 12.
        if (value.compareTo(BYTE_MAX) > 0 || value.compareTo(BYTE_MIN) < 0) throw accessor.createException(6104);
        return value.byteValue();
    }

    @Override
    public final short getShort(MessageHolder accessor) throws SQLException {
        if (nullFlag) return (short)0;
        BigDecimal value = session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale);
        // Same check as getByte against the short bounds; 40000 is above 32767 and throws.
        if (value.compareTo(SHORT_MAX) > 0 || value.compareTo(SHORT_MIN) < 0) throw accessor.createException(6104);
        return value.shortValue();
    }

    @Override
    public final int getInt(MessageHolder accessor) throws SQLException {
        if (nullFlag) return 0;
        BigDecimal value = session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale);
        // The fraction is dropped only after the range check, so -3.9 returns -3.
        if (value.compareTo(INT_MAX) > 0 || value.compareTo(INT_MIN) < 0) throw accessor.createException(6104);
        return value.intValue();
    }

    @Override
    public final long getLong(MessageHolder accessor) throws SQLException {
        if (nullFlag) return 0;
        BigDecimal value = session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale);
        // Comparing against LONG_MIN and LONG_MAX as BigDecimal catches values such as 1E20 that
        // longValue would wrap without error.
        if (value.compareTo(LONG_MAX) > 0 || value.compareTo(LONG_MIN) < 0) throw accessor.createException(6104);
        return value.longValue();
    }

    @Override
    public final float getFloat(MessageHolder accessor) throws SQLException {
        // No range check here: values beyond float range become infinity, and long ones just lose
        // precision.
        return (nullFlag) ? (float)0 : session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale).floatValue();
    }

    @Override
    public final double getDouble(MessageHolder accessor) throws SQLException {
        return (nullFlag) ? (double)0 : session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale).doubleValue();
    }

    @Override
    public final BigDecimal getBigDecimal(MessageHolder accessor) throws SQLException {
        return (isNull()) ? null : session.decimalCodec.toBigDecimal(bytes, 0, byteLength, scale);
    }

    @Override
    public final String getString(int maxSize, MessageHolder accessor) throws SQLException {
        if (isNull()) return null;
        String result = session.decimalCodec.toStr(bytes, 0, byteLength, scale);
        // A maxSize of -1 means no limit; otherwise the text is cut, so "123.45" with maxSize 4
        // becomes "123.".
        return (maxSize == -1 || result.length() <= maxSize) ? result : result.substring(0, maxSize);
    }

    @Override
    public final Object getObject() throws SQLException {
        // The Java type returned is chosen by decimalCodec.toObject, not here.
        return (nullFlag) ? null : session.decimalCodec.toObject(bytes, 0, byteLength, scale);
    }

    public void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException
    {
        // The scale is taken from the column so the getters decode the newly read bytes with the
        // scale they were sent with.
        scale = column.scale;
        // readBytes fills bytes from offset 0 using the column's length, and its return value
        // becomes byteLength.
        byteLength = column.dataType.readBytes(reader, column, bytes, 0, column.length);
    }

    public void readParameterData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException
    {
        scale = column.scale;
        byteLength = column.dataType.readBytes(reader, column, bytes, 0, column.length);
        // When the column's dbInfo already holds this value nothing is passed on; otherwise the
        // bytes are handed over, trimmed to byteLength only when the buffer is longer.
        if (column.dbInfo.getObject() != this) {
            byte[] temp = bytes;
            if (temp.length != byteLength) {
                temp = new byte[byteLength];
                System.arraycopy(bytes, 0, temp, 0, byteLength);
            }
            column.dbInfo.setValue(2, temp);
        }
    }

    public final void writeParameterData(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column)
      throws SQLException, DRDAProtocolException
    {
        // The decimal bytes follow only when the null-flag write returns false; a true return ends
        // the output for this value.
        if (!DrdaDataTypes.writeBoolean(writer, nullFlag))
            column.dataType.writeBytesChunk(request, writer, column, bytes, 0, byteLength);
    }

    public final int getLength() throws SQLException {
        // the length in bytes of the encoded decimal
        return byteLength;
    }

    public final int convertStream(CcsidConverter toEncoding) throws SQLException {
        // decimal data has no character encoding to convert
        return byteLength;
    }

    public final boolean hasStream() {
        // decimal values are never streamed
        return false;
    }

    public void rejectNull(boolean rejectNull) throws SQLException {
        // A plain decimal accepts no null, so a true flag raises an unsupported-conversion error
        // naming the runtime class; false does nothing.
        if (rejectNull) throw DrdaDataTypes.unsupportedConversionError(this.getClass().toString(), "null");
    }
}
