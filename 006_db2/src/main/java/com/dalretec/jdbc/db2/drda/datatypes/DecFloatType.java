/*
 * Converts between Java values and the 16-byte DECFLOAT wire encoding. Every numeric read decodes
 * the column through readBigDecimal and narrows the result with BigDecimal's conversion methods.
 * Every numeric write widens its argument to a BigDecimal and passes it to writeBigDecimal, which
 * encodes it with owner.decFloatCodec straight into the writer's buffer. Float and double writes
 * send infinities and NaN as canned byte arrays, because BigDecimal cannot hold those values. The
 * scratch field is the only instance state; reads reuse it whenever the reader's buffer holds too
 * few bytes for a whole value.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DecimalValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.CodepageConverter;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Implements the DB2 decimal floating point (DECFLOAT) datatype.
 *
 */
public class DecFloatType extends DrdaDataType
{
	private static String cvsRevision = "$Revision: #1 $";

	/**
	 * Reused across reads and grown only when a column is longer than the current array, so a read
	 * allocates nothing once the array is large enough.
	 */
	private byte[] scratch = UtilByteArrayCache.EMPTY;

	/**
	 * Canned encodings for positive, negative Infinity and NaN.
	 */
	static final byte[] positiveInfinity = new byte[]	{120, 0, 0, 0, 0, 0, 0, 0,
														 0, 0, 0, 0, 0, 0, 0, 0};

	static final byte[] negativeInfinity = new byte[]	{-8, 0, 0, 0, 0, 0, 0, 0,
														 0, 0, 0, 0, 0, 0, 0, 0};

	// NaN is sent as an empty value
	static final byte[] nanBytes = new byte[]{};

	/**
	 * Both maxLength and fixedLength are 16 bytes, which is the length writeDescriptor forces on
	 * every column it describes.
	 */
	public DecFloatType(DrdaContext config)
	{
		super(config, (short) 186, 996, "DECFLOAT", Types.DECIMAL);
		maxLength = 16;
		fixedLength = 16;
	}

	/**
	 * Set precision and display size for a 16 or 8 byte DECFLOAT.
	 */
	@Override
	public final void setDefaults(DrdaRequestState column, int length, int precision, int scale, long maxLength)
	{
		// Only a length of exactly 16 gets 34 digits and display size 43; any other length, 8 for
		// example, falls through to 16 digits and display size 23.
		if (length == 16)
		{
			column.precision = 34;
			column.displaySize = 43;
		}
		else
		{
			column.precision = 16;
			column.displaySize = 23;
		}

		column.length = length;
		column.scale = 0; // no scale
		column.ccsid = 0;
	}

	/**
	 * Create the correct DB2DataValue for a DecFloat value.
	 */
	@Override
	public DB2DataValue createValue(DrdaRequestState colDesc)
	{
		return new DecimalValue(((DrdaCodecSettings) owner.connection).baseConnection);
	}

	@Override
	public final int readBytes(DrdaPacketReader reader, DrdaRequestState column,
							   byte[] bytes, int offset, int length)
		throws DRDAProtocolException, SQLException
	{
		// The bytes are copied unchanged, with no DECFLOAT decoding.
		return reader.readBytes(bytes, offset, length);

	}

	@Override
	public final void writeBytes(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column,
								 byte[] bytes, int offset, int length)
		throws DRDAProtocolException, SQLException
	{
		// The caller's bytes go out unchanged; writeFloat and writeDouble use this path to send
		// the canned infinity and NaN encodings.
		writer.writeBytesRange(bytes,offset,length);
	}
	
	@Override
	public final boolean readBoolean(DrdaPacketReader reader, DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		// Goes through longValue, so a fraction is truncated before the test: 0.5 gives 0 and
		// reads as false.
		return readBigDecimal(reader,column).longValue() != 0;
	}

    @Override
    public final void writeBooleanValue(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, boolean value)
        throws DRDAProtocolException,SQLException
    {
        writeBigDecimal(request,writer,column,value ? BigDecimal.ONE : BigDecimal.ZERO);
    }

	@Override
	public final byte readByte(DrdaPacketReader reader,DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		// byteValue keeps only the low 8 bits of the truncated long, so 300 reads as 44.
		return readBigDecimal(reader,column).byteValue();
	}

	@Override
	public final void writeByte(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, byte value)        throws DRDAProtocolException,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final short readShort(DrdaPacketReader reader, DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		return readBigDecimal(reader,column).shortValue();
	}

	@Override
	public final void writeShort(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, short value)        throws DRDAProtocolException,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final int readInt(DrdaPacketReader reader, DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		return readBigDecimal(reader,column).intValue();
	}

	@Override
	public final void writeInt(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, int value)       throws DRDAProtocolException,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final long readLong(DrdaPacketReader reader, DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		return readBigDecimal(reader,column).longValue();
	}

	@Override
	public final void writeLong(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, long value)        throws DRDAProtocolException,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final float readFloat(DrdaPacketReader reader, DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		// Values beyond float range come back as infinity from floatValue, not as an error.
		return readBigDecimal(reader,column).floatValue();
	}

	@Override
	public final void writeFloat(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, float value)
        throws SQLException,DRDAProtocolException
    {
		// Don't lose NaN, infinities by using decimal, use the canned representations
		if (value == Float.POSITIVE_INFINITY)
			writeBytes(request,writer,column,positiveInfinity,0,positiveInfinity.length);
		else
		if (value == Float.NEGATIVE_INFINITY)
			writeBytes(request,writer,column,negativeInfinity,0,negativeInfinity.length);
		else
		if (Float.floatToIntBits(value) == 0x7FC00000)
			writeBytes(request,writer,column,nanBytes,0,nanBytes.length);
		else
			writeBigDecimal(request,writer,column,new BigDecimal(Float.toString(value)));
    }

	@Override
	public final double readDouble(DrdaPacketReader reader, DrdaRequestState column)
		throws DRDAProtocolException,SQLException
	{
		return readBigDecimal(reader,column).doubleValue();
	}

	@Override
	public final void writeDouble(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, double value)
        throws DRDAProtocolException,SQLException
    {
		// Don't lose NaN, infinities by using decimal, use the canned representations
		if (value == Double.POSITIVE_INFINITY)
			writeBytes(request,writer,column,positiveInfinity,0,positiveInfinity.length);
		else
		if (value == Double.NEGATIVE_INFINITY)
			writeBytes(request,writer,column,negativeInfinity,0,negativeInfinity.length);
		else
		if (Double.doubleToLongBits(value) == 0x7FF8000000000000L)
			writeBytes(request,writer,column,nanBytes,0,nanBytes.length);
		else
			writeBigDecimal(request,writer,column,new BigDecimal(Double.toString(value)));
    }

	/**
	 * Uses the column's length rather than a fixed 16, so the column must have been set up through
	 * setDefaults or writeDescriptor first.
	 */
	@Override
	public final BigDecimal readBigDecimal(DrdaPacketReader reader, DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		int length = column.length;

		// Decode straight from the reader's buffer when enough bytes are there
		if (reader.available >= length)
		{
			// Decoding in place skips the copy, and skipBytes then moves the reader past the value
			// so the next column starts in the right place.
			BigDecimal result = CodepageConverter.toBigDecimal
				(reader.currentBuffer, reader.currentPos, length);
			reader.skipBytes(length);
			return result;
		}
		else
		{
			// With a 16-byte column and only 10 bytes available, this path is taken and readBytes
			// fills scratch, which may pull in the next packet.
			if (scratch.length < length)
				scratch = new byte[length];
			
			reader.readBytes(scratch,0,length);
			return CodepageConverter.toBigDecimal(scratch,0,length);
		}
	}

	

	/**
	 * Shared by every write except writeBytes.
	 */
	@Override
	public final void writeBigDecimal(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, BigDecimal value)
        throws SQLException,DRDAProtocolException
	{
        // The codec writes directly into writer.buffer at writer.position, so room for the largest
        // encoding has to exist before it runs.
        writer.ensureCapacity(16);
		int wrote = owner.decFloatCodec.encode(value, writer.buffer, writer.position);
		// The codec returns the number of bytes it wrote, which can be fewer than 16, so position
		// moves by that count.
		writer.position += wrote;
		// Taking the maximum keeps length at the furthest byte written, even when position sits
		// behind the current end.
		writer.length = Math.max(writer.length, writer.position);
    }

	@Override
	public final String readString(DrdaPacketReader reader, DrdaRequestState column)
		throws SQLException,DRDAProtocolException
	{
		int length = column.length;

		// Decode straight from the reader's buffer when enough bytes are there
		if (reader.available >= length)
		{
			// BigDecimal.toString can give exponent notation; a value with a negative scale, for
			// example, reads as "1E+5".
			String result = CodepageConverter.toBigDecimal
				(reader.currentBuffer, reader.currentPos,length).toString();
			
			reader.skipBytes(length);
			return result;
		}
		else
		{
			if (scratch.length < length)
				scratch = new byte[length];
			
			reader.readBytes(scratch,0,length);
			return CodepageConverter.toBigDecimal(scratch,0,length).toString();
		}
	}

	@Override
	public final void writeString(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, String value)
        throws SQLException,DRDAProtocolException
	{
        try
        {
			// new BigDecimal rejects "NaN", "Infinity" and text that is not a number, so such
			// strings end up in the unsupported error below and not in the canned encodings.
			writeBigDecimal(request, writer, column, new BigDecimal(value));
			return;
        }
        catch (NumberFormatException x)
        {
            // Report an unparsable string as unsupported.
            throw column.dataType.newUnsupportedError();
        }
	}

	/**
	* Write out the descriptor.
	*/
	@Override
	public final boolean writeDescriptor(DrdaOverflowReader request, DrdaRequestState column,
										 DB2DataValue value,  
										 byte[] corr, int offset, boolean updatable)
		throws DRDAProtocolException, SQLException
	{
		// Any other length is first reset to the 16-byte defaults, so the descriptor always
		// carries 34 digits of precision and length 16.
		if (column.length != 16)
			setDefaults(column,16,0,0,0);

		// The type code goes up by one only for a nullable column when indicators are not ignored;
		// the two bytes after it hold the length high byte first, so 16 becomes 0x00, 0x10.
		corr[offset + 0] = (byte)(column.dataType.sqlType + (ignoreNullability || !column.nullable ? 0 : 1));
		corr[offset + 1] = (byte) ((column.length >> 8) & 0xff);
		corr[offset + 2] = (byte) ((column.length) & 0xff);
		return false;
	}
}

// end of DecFloatType.java
