/*
 * Converts between Java values and 8-byte floating point columns. Every read passes through
 * readDouble, which on a DB2 Host 390 server converts the raw long bits with
 * DrdaConstants.convertLongBits and otherwise reads the double directly. Every write passes
 * through writeDouble, which sends the value to writer.writeDouble unchanged. When a column is
 * first described, writeDescriptor can hand a NaN value to the type returned by getDatatype(187)
 * instead of describing it here. typeForCcsid can also replace this type with another one.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DecimalValue;
import com.dalretec.jdbc.db2.data.DoubleValue;
import com.dalretec.jdbc.db2.data.FloatValue;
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
import java.sql.Types;

/**
 * Handles double floating point (FLOAT64) data.
 *
 */
public class DoubleType extends DrdaDataType
{
	private static String cvsRevision = "$Revision: #1 $";

	public DoubleType(DrdaConfig config)
	{
		super(config, (short) 10, 480, "DOUBLE", Types.DOUBLE);
		maxLength = 8;
		// Both maxLength and defaultLength are 8, and setDefaults fixes every column of this type
		// at the same 8 bytes.
		defaultLength = 8;
	}

	/**
	 * Set the default size for communication of these types: always 8 bytes.
	 */
	@Override
	public final void setDefaults(DrdaColumnDescriptor column, int bytes, int precision, int scale, long length)
	{
		// All arguments are ignored, and the column always gets 15 digits, display size 22 and
		// length 8.
		column.precision = 15;
		column.displaySize = 22;
		column.length = 8;
		column.scale = 0; // no scale
		column.ccsid = 0;
	}

	/**
	 * Get the matching or substitute DrdaDataType description to use.
	 */
	@Override
	public DrdaDataTypes typeForCcsid(boolean forParameter, int ccsid, int ccsidDepth)
	{
		// A ccsid of 4 gives the type returned by owner.getDatatype(12); any other ccsid keeps
		// this type.
		if (ccsid == 4)
			return owner.getDatatype(12);
		else
			return this;
	}

	/**
	 * Create the correct DB2DataValue for a DoubleValue value.
	 */
	@Override
	public DB2DataValue createDataValue(DrdaColumnDescriptor colDesc)
	{
		return new DoubleValue(((BaseDriverContext)owner.driverContext).context);
	}

	/**
	 * Write out the descriptor. A canonical NaN is described as DECFLOAT
	 * when the server supports it.
	 */
	@Override
	public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue value,  byte[] corr, int offset, boolean updatable)
		throws Db2Exception, SQLException
	{
		// The NaN check runs only for a column that has not yet been described, or when the
		// connection sets checkNaN, so later rows of a described column skip it.
		if (!column.isDescribed || ((ConnectionContext)request).checkNaN)
		{
			boolean isNAN = false;

			if (value != null && value.isNull() == false)
			{
				if (value.matchesType(7))
				{
					// Double.doubleToLongBits folds every NaN into the canonical bit pattern, so
					// this comparison catches any NaN; floatToIntBits on the next branch does the
					// same for floats.
					if (Double.doubleToLongBits(((DoubleValue)value).getDoubleValue()) == 0x7FF8000000000000L)
						isNAN = true;
				}
				else
				if (value.matchesType(6) && Float.floatToIntBits(((FloatValue)value).getFloatValue()) == 0x7FC00000)
					isNAN = true;
			}

			// The column changes type only when all three conditions hold. It is then set to 16
			// bytes and described by the replacement type, and true is returned to mark that
			// substitution.
			if (updatable && isNAN && owner.decFloatSupported)
			{
				column.dataType = ((ConnectionContext)request).config.getDatatype(187);
				column.dataType.setDefaults(column,16,0,0,0);
				column.dataType.writeDescriptor(request, column, value, corr, offset, updatable);
				return true;
			}
		}

		// The type code goes up by one for a nullable column when indicators are not omitted.
		// setDefaults keeps the length at 8, so the high length byte is always zero.
		corr[offset + 0] = (byte)(((DrdaDataTypes) column.dataType).sqlType + (omitIndicator || !column.nullable ? 0 : 1));
		corr[offset + 1] = 0;
		corr[offset + 2] = (byte) column.length; // 8 bytes
		return false;
	}
		 
	@Override
	public final boolean readBoolean(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		// Any non-zero value reads as true, NaN included, because NaN != 0 is true in Java.
		return readDouble(reader,column) != 0;
	}

    @Override
    public final void writeBooleanValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, boolean value)
        throws Db2Exception,SQLException
    {
        writeDouble(request,writer,column,value ? 1.0 : 0.0);
    }
        

	@Override
	public final byte readByte(DrdaReader reader,DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		// Java narrows a double to int before byte, so 300.7 becomes 300 and then 44, and NaN
		// becomes 0.
		return (byte) readDouble(reader,column);
	}

	@Override
	public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte value)        throws Db2Exception,SQLException
    {
        writeDouble(request,writer,column,value);
    }

	@Override
	public final short readShort(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return (short) readDouble(reader,column);
	}

	@Override
	public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short value)        throws Db2Exception,SQLException
    {
        writeDouble(request,writer,column,value);
    }

	@Override
	public final int readInt(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return (int) readDouble(reader,column);
	}

	@Override
	public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, int value)       throws Db2Exception,SQLException
    {
        writeDouble(request,writer,column,value);
    }

	@Override
	public final long readLong(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		return (long) readDouble(reader,column);
	}

	@Override
	public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, long value)        throws Db2Exception,SQLException
    {
        writeDouble(request,writer,column,value);
    }

	@Override
	public final float readFloat(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		// The cast rounds to the nearest float, and values beyond float range become infinity.
		return (float) readDouble(reader,column);
	}

	@Override
	public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, float value)
        throws SQLException,Db2Exception
    {
        // Widening keeps the exact float value, so 0.1f is sent as 0.10000000149011612.
        writeDouble(request,writer,column,(double)value);
    }

	@Override
	public final double readDouble(DrdaReader reader, DrdaColumnDescriptor column)
		throws Db2Exception,SQLException
	{
		if (owner.isDb2Host390())
		{
			return Double.longBitsToDouble(DrdaConstants.convertLongBits(reader.readLong()));
		}
		else
		{
			return reader.readDouble();
		}
	}

	@Override
	public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, double value)
        throws Db2Exception,SQLException
    {
        writer.writeDouble(value);
    }

	@Override
	public final BigDecimal readBigDecimal(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		// Create decimal from double
		return new BigDecimal(readDouble(reader,column));
	}

	@Override
	public final void writeBigDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, BigDecimal value)
        throws SQLException,Db2Exception
	{
		// Values beyond the range set by DecimalValue.doubleMax and negativeDoubleMax raise error
		// 6104, while values inside it are rounded to the nearest double by doubleValue.
		if (value.compareTo(DecimalValue.doubleMax) > 0 ||
			value.compareTo(DecimalValue.negativeDoubleMax) < 0)
		{
			throw owner.sqlErrors.newException(6104);
		}
		writeDouble(request,writer,column,value.doubleValue());
    }

	@Override
	public final String readString(DrdaReader reader, DrdaColumnDescriptor column)
		throws SQLException,Db2Exception
	{
		// Double.toString switches to exponent form for large and small magnitudes, so 1e10 reads
		// as "1.0E10".
		return Double.toString(readDouble(reader,column));
	}

	@Override
	public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, String value)
        throws SQLException,Db2Exception
	{
        try
        {
			// parseDouble trims surrounding whitespace and also accepts "NaN" and "Infinity", so
			// those are written as doubles; other text such as "abc" ends in the unsupported
			// error.
			writeDouble(request,writer,column,Double.parseDouble(value));
        }
        catch (NumberFormatException x)
        {
            // Report an unparsable string as unsupported.
            throw column.dataType.newUnsupportedError();
        }
	}

}

// end of DoubleType.java
