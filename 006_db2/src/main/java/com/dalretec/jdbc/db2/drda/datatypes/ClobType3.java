package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.WritableValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Implements the DB2 CLOB datatype.
 * 
 @version $Revision: #2 $
 */
public class ClobType3 extends ClobType2
{
	private static String cvsRevision = "$Revision: #2 $";

	public ClobType3(DrdaConfig config)
	{
		super(config);

		sqlType = 204;
		length = 412;
		typeName = "";
		typeCode  = (config.useJdbcClob ? Types.CLOB : Types.NCLOB);
		isLob = true;

		if (owner.protocolLevel == 3)
			indicatorSize = 2;
		
		precision = owner.lobPrecision;
		scale =  owner.lobScale;
		maxCharLength = owner.lobMaxCharLength;
		lengthLimit = owner.lobLengthLimit;
		
	}

	@Override
	public void writeBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column,
						   byte[] bytes, int offset, int length)
		throws SQLException, Db2Exception
	{
		if (column.length == 32777)
		{
			// May be sent as a locator.
			writer.writeShort(2);
			storeBytes(column, bytes, offset, length);
			// length in characters
			writer.writeLong(column.lobValue.getLong()/2);
			request.addLobColumn(column);
		}
		else
		{
			writer.writeInt(length / 2); // lob length in characters
			storeBytes(column, bytes, offset, length);
			request.addLobColumn(column);
		}
	}

	@Override
	public void writeBytesChunk(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column,
								byte[] bytes, int offset, int length)
		throws SQLException, Db2Exception
	{
		if (column.length == 32777)
		{
			// May be sent as a locator.
			writer.writeShort(2);
			storeBytes(column, bytes, offset, length);
			// length in characters
			writer.writeLong(column.lobValue.getLong()/2);
			request.addLobColumn(column);
		}
		else
		{
			writer.writeInt(length / 2); // lob length in characters
			storeBytes(column, bytes, offset, length);
			request.addLobColumn(column);
		}
	}

	/**
	 * Write the column descriptor for this column.
	 *
	 * If the value fits the maximum length of the inline CLOB type, that
	 * type is used for the column instead.
	 */
	@Override
	public boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column,
								   DB2DataValue value,  
								   byte[] corr, int offset, boolean updatable)
		throws Db2Exception, SQLException
	{
		if (owner.forceLocators == false)
		{
			int rows = -1; // -1 means unknown 
			if (value != null && value.isNull() == false)
			{
				rows = value.getLength(lengthLimit);
			}

			DrdaDataTypes typeSpec = owner.getDatatype(57);
			if (rows <= typeSpec.maxLength)
			{
				column.dataType = typeSpec;
				column.dataType.setDefaults(column,typeSpec.defaultLength,0,0,0);
				column.dataType.writeDescriptor(request, column, value,  
										 corr, offset, updatable);
				return true;
			}
		}

		corr[offset + 0] = (byte)(((DrdaDataTypes) column.dataType).sqlType + (omitIndicator || !column.nullable ? 0 : 1));
		corr[offset + 1] = (byte) ((column.dataType.defaultLength>> 8) & 0xff);
		corr[offset + 2] = (byte) ((column.dataType.defaultLength) & 0xff);
		return false;
	}

	/**
	* Writes the lob length and queues the value for the request.
	*/
	@Override
	public final void writeLobLength(DrdaRequest request,
									 DrdaWriter writer,
									 DrdaColumnDescriptor column,
									 WritableValue value)
		throws SQLException, Db2Exception
	{
		long length = value.getLong();
		
		if (lengthLimit.isKnown() == false)
			length = -1L;
		
		if (length > 0)
			length /= 2; // length in characters
		
		if (column.length == 32777)
		{
			((ConnectionContext)request).output.writeShort(2);
			((ConnectionContext)request).output.writeLong(length);
			if (length != 0)
			{
				column.lobValue = value;
				request.addLobColumn(column);
			}
		}
		else
		{
			((ConnectionContext)request).output.writeInt((int)length);
			if (length != 0)
			{
				column.lobValue = value;
				request.addLobColumn(column);
			}
		}
	}


}

// end of ClobType3.java
