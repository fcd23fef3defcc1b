/*
 * Holds a decimal value as raw wire bytes together with a scale, and decodes it on each call
 * through the decimal converter of the connection's DrdaContext. The scale from the constructor is
 * replaced by columnData.scale on every row or parameter read. Getters return null, false or 0 for
 * a null value. The narrowing getters range-check the decoded BigDecimal, like DecimalValue but
 * without a decimal kind check. Writing sends either the raw bytes or a re-encoded BigDecimal,
 * depending on the target's SQL type.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseByteArrayValue;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

public class ScaledDecimalValue extends BaseByteArrayValue implements DB2DataValue {
	private static String revision = "$Revision: #1 $";
	
	
	public static final BigDecimal	byteMin = new BigDecimal((int)Byte.MIN_VALUE);
	public static final BigDecimal	byteMax = new BigDecimal((int)Byte.MAX_VALUE);
	public static final BigDecimal	shortMin = new BigDecimal(Short.MIN_VALUE);
	public static final BigDecimal	shortMax = new BigDecimal(Short.MAX_VALUE);
	public static final BigDecimal	intMin = new BigDecimal(Integer.MIN_VALUE);
	public static final BigDecimal	intMax = new BigDecimal(Integer.MAX_VALUE);
	public static final BigDecimal	longMin = new BigDecimal(Long.MIN_VALUE);
	public static final BigDecimal	longMax = new BigDecimal(Long.MAX_VALUE);
	
	/**
	 * This is package-visible and is overwritten by each read, so it always reflects the most
	 * recent column metadata.
	 */
	int scale;
	DrdaContext converter;
	
	public ScaledDecimalValue(BaseConnection connection, int drdaType, int scale) {
		super(connection, 156, 
						drdaType);
		// The connection's implConnection must be a DB2ImplConnection, or this cast fails when the
		// value is built.
		converter = ((DB2ImplConnection)connection.implConnection).drda;
		this.scale = scale;
	}
	
	public void flush() throws SQLException {
	
	}
	
	@Override
	public final byte[] getBytes() throws SQLException {
		// The result is a new array of exactly byteLength bytes, so callers cannot change the
		// buffer through it.
		byte[] result = new byte[byteLength];
		System.arraycopy(bytes, 0, result, 0, byteLength);
		return result;
	}
	
	@Override
	public final BigDecimal getBigDecimal(MessageHolder dbmr) throws SQLException {
		if (isNull()) {return null;}
		return converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
	}	// getBigDecimal
	
	@Override
	public final String getString(int length, MessageHolder dbmr) throws SQLException {
		if (isNull()) {return null;}
		// The converter builds the string from the bytes and the scale. The cut then keeps the
		// leading characters, so "12345.67" with length 5 gives "12345", and -1 keeps everything.
		String returnValue = converter.decimalConverter.toDecimalString(bytes, 0, byteLength, scale);
		if (length != -1 && returnValue.length() > length) {
			returnValue = returnValue.substring(0, length);
		}
		return returnValue;
	}
	
	@Override
	public final boolean getBoolean(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return false; }
		BigDecimal bigDecimalValue = converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
		// Any non-zero decoded value, such as 0.01, gives true.
		return bigDecimalValue.doubleValue() != 0;
	}
	
	@Override
	public final byte getByte(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		
		BigDecimal bigDecimalValue = converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
		// As in DecimalValue, 127.5 is rejected before byteValue could truncate it.
		if ((bigDecimalValue.compareTo(byteMax) >  0) ||
				(bigDecimalValue.compareTo(byteMin) < 0)) {
			throw dbmr.createException(6104);
		} 
		return bigDecimalValue.byteValue();
	}	// getByte

	
	@Override
	public final short getShort(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		//
		// Check for values outside of the type range
		//
		BigDecimal bigDecimalValue = converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
		// Values outside -32768 to 32767 raise error 6104.
		if ((bigDecimalValue.compareTo(shortMax) >  0) ||
				(bigDecimalValue.compareTo(shortMin) < 0)) {
			throw dbmr.createException(6104);
		} 
		return bigDecimalValue.shortValue();
	}	// getShort
	
	
	@Override
	public final int getInt(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		//
		// Check for values outside of the type range
		//
		BigDecimal bigDecimalValue = converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
		// For example, 3000000000.00 exceeds intMax and raises error 6104.
		if ((bigDecimalValue.compareTo(intMax) >  0) ||
				(bigDecimalValue.compareTo(intMin) < 0)) {
			throw dbmr.createException(6104);
		} 
		return bigDecimalValue.intValue();
	}	// getInt
	
	
	@Override
	public final long getLong(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		//
		// Check for values outside of the type range
		//
		BigDecimal bigDecimalValue = converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
		// The check stops longValue from wrapping values beyond the 64-bit range.
		if ((bigDecimalValue.compareTo(longMax) >  0) ||
				(bigDecimalValue.compareTo(longMin) < 0)) {
			throw dbmr.createException(6104);
		} 
		return bigDecimalValue.longValue();
	}	// getLong
	
	
	@Override
	public final float getFloat(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		
		// There is no range check here; floatValue gives infinity for magnitudes past the float
		// range.
		return converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale).floatValue();
	}	// getFloat
	

	@Override
	public final double getDouble(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		return converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale).doubleValue();
	}	// getDouble
	

	@Override
	public final Object getObject() throws SQLException {
		if (nullFlag == true) { return null; }
		// This returns the same BigDecimal that getBigDecimal builds.
		return converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
	}
	
	public void readRowData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData)
			throws SQLException, DRDAProtocolException {
		// The scale is taken before the bytes are read, so every getter decodes with the scale of
		// the column just read.
		scale = columnData.scale;
		byteLength = columnData.dataType.readBytes(dataSource, columnData, bytes, 0, columnData.length);
	}
	
	
	public void readParameterData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData)
		throws SQLException, DRDAProtocolException {
		scale = columnData.scale;
		// The parameter's scale is updated before setValue so the copied bytes are read with the
		// matching scale.
		columnData.dbInfo.scale = scale;
		byteLength = columnData.dataType.readBytes(dataSource, columnData, bytes, 0, columnData.length);;
		// The bytes are passed to the parameter when it holds another object. They are trimmed
		// into a new array if the buffer is larger than the data; otherwise the same buffer array
		// is handed over.
		if (columnData.dbInfo.getObject() != this) {
			byte[] holder = bytes;
			if (bytes.length != byteLength) {
				holder = new byte[byteLength];
				System.arraycopy(bytes, 0, holder, 0, byteLength);
			}
			columnData.dbInfo.setValue(2, holder);;
		}
	}	// readParameterData
	
	
	public final void writeParameterData(DrdaOverflowReader reader, DrdaOutputStream writer, DrdaRequestState dtoSrc) 
			throws SQLException, DRDAProtocolException {
		if (!DrdaDataTypes.writeBoolean(writer, nullFlag)) {
			// type 15 is written as the raw bytes, any other type as a BigDecimal
			if (dtoSrc.dataType.sqlType == 15) {
				dtoSrc.dataType.writeBytes(reader, writer, dtoSrc, bytes, 0, byteLength);
			} else {
				// The bytes are decoded with the stored scale and written through the target's
				// BigDecimal path.
				BigDecimal currentobj = converter.decimalConverter.toBigDecimal(bytes, 0, byteLength, scale);
				dtoSrc.dataType.writeBigDecimal(reader, writer, dtoSrc, currentobj);
			}
		}
	}
	
	
	public final int getLength() throws SQLException {
		// This returns the byte count from the latest read, not the buffer size.
		return byteLength;
	}
	

	public final int convertStream(CcsidConverter encd) throws SQLException {
		// The converter plays no part; the raw byte count is returned.
		return byteLength;
	}	// convertStream
	

	public final boolean hasStream() {
		return false;
	}
	
	
	public void rejectNull(boolean nullValueInGroup) throws SQLException {
		// This throws only when a null occurs in the group.
		if (nullValueInGroup) { throw DrdaDataTypes.unsupportedConversionError(this.getClass().toString(), "null"); }
	}
  
}
