/*
 * Holds one DRDA decimal value as the raw bytes read from a row or parameter, kept in the
 * inherited bytes buffer with byteLength and nullFlag. No decoded form is stored, so each getter
 * decodes the bytes again through CodepageConverter. Each getter first checks nullFlag. The
 * narrowing getters then require decimal kind 3 and compare the result against the BigDecimal
 * bounds below before converting. The read methods fill the buffer through the column's data type
 * handler, and writeParameterData sends a null marker and then the same bytes back out.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.CodepageConverter;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseByteArrayValue;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;

/**
 *	Proxy for a DRDA decimal data type.
 *	Stores the data as it comes from the wire.
 */
public class DecimalValue extends BaseByteArrayValue implements DB2DataValue {
	private static String revision = "$Revision: #3 $";
	
	
	/**
	 *	bigDecimal constants for min and max values.
	 *	These constants are used to range-check conversions to narrower types.
	 */
	public static final BigDecimal	byteMin = new BigDecimal((int)Byte.MIN_VALUE);
	public static final BigDecimal	byteMax = new BigDecimal((int)Byte.MAX_VALUE);
	public static final BigDecimal	shortMin = new BigDecimal(Short.MIN_VALUE);
	public static final BigDecimal	shortMax = new BigDecimal(Short.MAX_VALUE);
	public static final BigDecimal	intMin = new BigDecimal(Integer.MIN_VALUE);
	public static final BigDecimal	intMax = new BigDecimal(Integer.MAX_VALUE);
	public static final BigDecimal	longMin = new BigDecimal(Long.MIN_VALUE);
	public static final BigDecimal	longMax = new BigDecimal(Long.MAX_VALUE);
	/**
	 * BigDecimal(double) keeps every binary digit, so doubleMax and negativeDoubleMax are the
	 * exact expansions of the double limits.
	 */
	public static final BigDecimal	doubleMax = new BigDecimal(Double.MAX_VALUE);
	public static final BigDecimal	negativeDoubleMax = new BigDecimal(-Double.MAX_VALUE);
	public static final BigDecimal	floatMax = new BigDecimal((double)Float.MAX_VALUE);
	/**
	 * Unlike floatMax, which keeps the full expansion of the widened float, this bound is rounded
	 * to 8 significant digits by the MathContext.
	 */
	public static final BigDecimal	negativeFloatMax = new BigDecimal(-(double)Float.MAX_VALUE, new MathContext(8));
	
		
	/** The connection the value was read on, which a copy keeps. */
	private BaseConnection connection;

	public DecimalValue(BaseConnection connection) {
		super(connection, 155, 16);
		// The connection is stored here as well as passed to the base so that copy() can build a
		// new value on the same connection.
		this.connection = connection;
	}

	
	public void flush() throws SQLException {
	}
	
	
	@Override
	public final BigDecimal getBigDecimal(MessageHolder dbmr) throws SQLException {
		// A null value returns null before the bytes are looked at. BigDecimal cannot hold NaN or
		// infinity, so kinds 0 to 2 end in error 6104 rather than being decoded.
		if (nullFlag == true) { return null; } 
		if (CodepageConverter.decimalKind(bytes, 0) != 3) { throw dbmr.createException(6104); }
		return CodepageConverter.toBigDecimal(bytes, 0, byteLength);
	}	// getBigDecimal
	
	
	/**
	 * The new buffer has the source buffer's full capacity, but only the first byteLength bytes
	 * are copied. A null source leaves the copy with the buffer and length its constructor gave
	 * it.
	 */
	public final DecimalValue copy() throws SQLException {
		DecimalValue copy = new DecimalValue(connection);
		copy.nullFlag = nullFlag;
		if (!nullFlag) {
			copy.bytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, copy.bytes, 0, byteLength);
			copy.byteLength = byteLength;
		}
		return copy;
	}	// copy
	
	
/**
 *	Converts the value to a string, cut to length unless length is -1.
 */
	@Override
	public final String getString(int length, MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return null; }
		String returnValue;
		// kind 0 is NaN, 1 negative infinity, 2 positive infinity, anything else a number
		switch (CodepageConverter.decimalKind(bytes, 0)) {
		// The special kinds become "NaN", "-Infinity" and "Infinity" and are returned without the
		// length cut.
		case 0:
			return Double.toString(Double.NaN);
		case 1:
			return Double.toString(Double.NEGATIVE_INFINITY);
		case 2:
			return Double.toString(Double.POSITIVE_INFINITY);
		default:
			try {
				returnValue = CodepageConverter.toBigDecimal(bytes, 0, byteLength).toString();
				// The cut keeps the leading characters and ignores the decimal point. For example,
				// "-123.456" with length 4 gives "-123".
				if (length != -1 && returnValue.length() > length) {
					returnValue = returnValue.substring(0, length);
				}
				return returnValue;
			}
			catch (Exception e) {
				// An SQLException from decoding passes through unchanged, and any other failure
				// becomes error 6024.
				if (e instanceof SQLException) { throw (SQLException)e; }
				throw dbmr.createException(6024);
			}
		}
	}	// getString

	
	@Override
	public final boolean getBoolean(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return false; }
		if (CodepageConverter.decimalKind(bytes, 0) != 3) { throw dbmr.createException(6104); }
		// Zero at any scale gives false: 0.00 is false, and -0.5 is true.
		return CodepageConverter.toBigDecimal(bytes, 0, byteLength).doubleValue() != 0;
	}	// getBoolean
	
	
	@Override
	public final byte getByte(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		//
		// Check for error value
		//
		if (CodepageConverter.decimalKind(bytes, 0) != 3) { throw dbmr.createException(6104); 
		}
		//
		// Check for values outside of the type range
		//
		BigDecimal bigDecimalValue = CodepageConverter.toBigDecimal(bytes, 0, byteLength);
		// The bounds are compared before any fraction is dropped. So 127.5 is rejected because it
		// is above byteMax, even though byteValue would have truncated it to 127.
		if ((bigDecimalValue.compareTo(byteMax) >  0) ||
				(bigDecimalValue.compareTo(byteMin) < 0)) {
			throw dbmr.createException(6104);
		} 
		// byteValue drops the fraction, so 12.9 becomes 12 and -12.9 becomes -12.
		return bigDecimalValue.byteValue();
	}	// getByte

	
	@Override
	public final short getShort(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		//
		// Check for error value
		//
		if (CodepageConverter.decimalKind(bytes, 0) != 3) { throw dbmr.createException(6104); }
		//
		// Check for values outside of the type range
		//
		BigDecimal bigDecimalValue = CodepageConverter.toBigDecimal(bytes, 0, byteLength);
		// For example, -32769 is below shortMin and raises error 6104.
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
		// Check for error value
		//
		if (CodepageConverter.decimalKind(bytes, 0) != 3) { throw dbmr.createException(6104); }
		//
		// Check for values outside of the type range
		//
		BigDecimal bigDecimalValue = CodepageConverter.toBigDecimal(bytes, 0, byteLength);
		// For example, 2147483648 is one above intMax and raises error 6104, and fractions are
		// truncated as in getByte.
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
		// Check for error value
		//
		if (CodepageConverter.decimalKind(bytes, 0) != 3) { throw dbmr.createException(6104); }
		//
		// Check for values outside of the type range
		//
		BigDecimal bigDecimalValue = CodepageConverter.toBigDecimal(bytes, 0, byteLength);
		// Values beyond the 64-bit range, such as 9223372036854775808, fail here rather than
		// wrapping in longValue.
		if ((bigDecimalValue.compareTo(longMax) >  0) ||
				(bigDecimalValue.compareTo(longMin) < 0)) {
			throw dbmr.createException(6104);
		} 
		return bigDecimalValue.longValue();
	}	// getLong
	
	
	@Override
	public final float getFloat(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		// The special kinds map to the float constants. Every other kind is decoded, so there is
		// no kind error here, and a number too large for a float, such as 1E39, comes back as
		// infinity from floatValue.
		switch (CodepageConverter.decimalKind(bytes, 0)) {
		case 0:
			return Float.NaN;
		case 1:
			return Float.NEGATIVE_INFINITY;
		case 2:
			return Float.POSITIVE_INFINITY;
		default:
			return (CodepageConverter.toBigDecimal(bytes, 0, byteLength)).floatValue();
		}
	}	// getFloat
	

	@Override
	public final double getDouble(MessageHolder dbmr) throws SQLException {
		if (nullFlag == true) { return 0; }
		// This follows getFloat, but with double constants and double range.
		switch (CodepageConverter.decimalKind(bytes, 0)) {
		case 0:
			return Double.NaN;
		case 1:
			return Double.NEGATIVE_INFINITY;
		case 2:
			return Double.POSITIVE_INFINITY;
		default:
			return (CodepageConverter.toBigDecimal(bytes, 0, byteLength)).doubleValue();
		}
	}	// getDouble
	

	@Override
	public final Object getObject() throws SQLException {
		if (nullFlag == true) { return null; }
		// Unlike getBigDecimal, this decodes without first checking the decimal kind.
		return CodepageConverter.toBigDecimal(bytes, 0, byteLength);
	}	// getObject
	
	
	public void readRowData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData)
			throws SQLException, DRDAProtocolException {
		// readBytes writes into the buffer from offset 0, reading at most columnData.length bytes,
		// and returns the count that becomes byteLength. The null flag is not changed here.
		byteLength = columnData.dataType.readBytes(dataSource, columnData, bytes, 0, columnData.length);
	}
	
	
	public void readParameterData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData) throws SQLException, DRDAProtocolException {
			byteLength = columnData.dataType.readBytes(dataSource, columnData, bytes, 0, columnData.length);;
			// When the parameter holds some other object, the bytes are handed to it. A buffer
			// longer than the data is trimmed into a new array. A buffer of exactly byteLength is
			// passed as the same array, so the parameter and this value then share it.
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
		// writeBoolean writes the null marker and returns true for null values, so the bytes are
		// written only for non-null data.
		if (!DrdaDataTypes.writeBoolean(writer, nullFlag)) {
			dtoSrc.dataType.writeBytes(reader, writer, dtoSrc, bytes, 0, byteLength);
		}
	}
	
	
	/**
	 * This reports the data length from the latest read or copy, not the buffer capacity.
	 */
	public final int getLength() throws SQLException {
		return byteLength;
	}
	

	/**
	 * The converter is not used; the byte count is returned as is.
	 */
	public final int convertStream(CcsidConverter encd) throws SQLException {
		return byteLength;
	}	// convertStream
	

	public final boolean hasStream() {
		return false;
	}
	
	
	public void rejectNull(boolean nullValueInGroup) throws SQLException {
		// This throws only when the group holds a null, and names this class in the conversion
		// error.
		if (nullValueInGroup) { throw DrdaDataTypes.unsupportedConversionError(this.getClass().toString(), "null"); }
	}
	
 
}	// DecimalValue
