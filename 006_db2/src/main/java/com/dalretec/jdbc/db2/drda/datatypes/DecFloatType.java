package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DecimalValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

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

	private byte[] scratch = DrdaConstants.DEFAULT_SCRATCH;

	/**
	 * Canned encodings for positive, negative Infinity and NaN.
	 */
	static final byte[] positiveInfinity = new byte[]	{120, 0, 0, 0, 0, 0, 0, 0,
														 0, 0, 0, 0, 0, 0, 0, 0};

	static final byte[] negativeInfinity = new byte[]	{-8, 0, 0, 0, 0, 0, 0, 0,
														 0, 0, 0, 0, 0, 0, 0, 0};

	// NaN is sent as an empty value
	static final byte[] nanBytes = new byte[]{};

	public DecFloatType(DrdaConfig config)
	{
		super(config, (short) 186, 996, "DECFLOAT", Types.DECIMAL);
		maxLength = 16;
		defaultLength = 16;
	}

	/**
	 * Set precision and display size for a 16 or 8 byte DECFLOAT.
	 */
	@Override
	public final void setDefaults(DrdaColumnDescriptor column, int length, int precision, int scale, long maxLength)
	{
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
	public DB2DataValue createDataValue(DrdaColumnDescriptor colDesc)
	{
		return new DecimalValue(((BaseDriverContext)owner.driverContext).context);
	}

	@Override
	public final int readBytes(DrdaReader reader, DrdaColumnDescriptor column,
							   byte[] bytes, int offset, int length)
		throws Db2Exception, SQLException
	{
		return reader.readBytes(bytes, offset, length);

	}

	@Override
	public final void writeBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column,
								 byte[] bytes, int offset, int length)
		throws Db2Exception, SQLException
	{
		writer.writeBytes(bytes,offset,length);
	}
	
	@Override
	public final boolean readBoolean(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return readBigDecimal(reader,column).longValue() != 0;
	}

    @Override
    public final void writeBooleanValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, boolean value)
        throws Db2Exception,SQLException
    {
        writeBigDecimal(request,writer,column,value ? BigDecimal.ONE : BigDecimal.ZERO);
    }

	@Override
	public final byte readByte(DrdaReader reader,DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return readBigDecimal(reader,column).byteValue();
	}

	@Override
	public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte value)        throws Db2Exception,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final short readShort(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return readBigDecimal(reader,column).shortValue();
	}

	@Override
	public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short value)        throws Db2Exception,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final int readInt(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return readBigDecimal(reader,column).intValue();
	}

	@Override
	public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, int value)       throws Db2Exception,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final long readLong(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return readBigDecimal(reader,column).longValue();
	}

	@Override
	public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, long value)        throws Db2Exception,SQLException
    {
        writeBigDecimal(request,writer,column,new BigDecimal(value));
    }

	@Override
	public final float readFloat(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return readBigDecimal(reader,column).floatValue();
	}

	@Override
	public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, float value)
        throws SQLException,Db2Exception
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
	public final double readDouble(DrdaReader reader, DrdaColumnDescriptor column)
		throws Db2Exception,SQLException
	{
		return readBigDecimal(reader,column).doubleValue();
	}

	@Override
	public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, double value)
        throws Db2Exception,SQLException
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

	@Override
	public final BigDecimal readBigDecimal(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		int length = column.length;

		// Decode straight from the reader's buffer when enough bytes are there
		if (reader.available() >= length)
		{
			BigDecimal result = DrdaConstants.decodeDecFloat
				(reader.getBuffer(), reader.getPosition(), length);
			reader.skip(length);
			return result;
		}
		else
		{
			if (scratch.length < length)
				scratch = new byte[length];
			
			reader.readBytes(scratch,0,length);
			return DrdaConstants.decodeDecFloat(scratch,0,length);
		}
	}

	

	@Override
	public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, BigDecimal value)
        throws SQLException,Db2Exception
	{
        writer.ensureCapacity(16);
		int wrote = owner.decFloatCodec.encode(value, writer.buffer, writer.offset);
		writer.offset += wrote;
		writer.count += wrote;
    }

	@Override
	public final String readString(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		int length = column.length;

		// Decode straight from the reader's buffer when enough bytes are there
		if (reader.available() >= length)
		{
			String result = DrdaConstants.decodeDecFloat
				(reader.getBuffer(), reader.getPosition(),length).toString();
			
			reader.skip(length);
			return result;
		}
		else
		{
			if (scratch.length < length)
				scratch = new byte[length];
			
			reader.readBytes(scratch,0,length);
			return DrdaConstants.decodeDecFloat(scratch,0,length).toString();
		}
	}

	@Override
	public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, String value)
        throws SQLException,Db2Exception
	{
		int length = column.byteLength;
        writer.ensureCapacity(length);
        try
        {
			owner.decFloatCodec.encode(new BigDecimal(value), writer.buffer, writer.offset);
			writer.offset += length;
			writer.count += length;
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
	public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column,
										 DB2DataValue value,  
										 byte[] corr, int offset, boolean updatable)
		throws Db2Exception, SQLException
	{
		if (column.length != 16)
			setDefaults(column,16,0,0,0);

		corr[offset + 0] = (byte)(((DrdaDataTypes) column.dataType).sqlType + (omitIndicator || !column.nullable ? 0 : 1));
		corr[offset + 1] = (byte) ((column.length >> 8) & 0xff);
		corr[offset + 2] = (byte) ((column.length) & 0xff);
		return false;
	}
}

// end of DecFloatType.java
