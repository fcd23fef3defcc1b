package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

/**
 * A sql_variant value is a 2-byte length followed by that many bytes; a length of 0 means NULL.
 */
public class SqlVariantData extends MoneyValue implements PacketListener
{
	public SqlVariantData(BaseConnection connection)
	{
		super(connection, 68);
	}

	public void onToken(TdsMessage message) throws SQLException
	{
		TdsInputStream in=message.input;
		try
		{
			short length = in.readShort();
			if( length != 0 )
			{
				in.readBytes(data, 0, length);
				// dataLength and nullValue are set only after the bytes are read, so a failed read
				// leaves both unchanged.
				this.dataLength = length;
				this.nullValue = false;
			}
			else
			{
				this.nullValue = true;
			}
		}
		catch( DriverException ex )
		{
			throw connection.getExceptions().getException(ex);
		}
	}

	public void onTokenAt(TdsMessage message, int position) throws SQLException
	{
		// Reading at a position is not supported and always throws.
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
	}

	public void onEnd(TdsMessage message) throws SQLException
	{
		try
		{
			TdsInputStream in = message.input;
			// Reads the length and skips the bytes without storing them, so the stream stays
			// aligned for the next column.
			short length = in.readShort();
			if( length != 0 )
			{
				// skip the value
				in.skip(length);
			}
		}
		catch( DriverException ex )
		{
			throw connection.getExceptions().getException(ex);
		}
	}

	@Override
	public BaseData cloneValue() throws SQLException
	{
		SqlVariantData newValue = new SqlVariantData(this.connection);

			// A NULL clone copies no bytes. Otherwise dataLength bytes go into the clone's own
			// buffer.
			if( this.nullValue )
		{
				newValue.nullValue = true;
		}
		else
		{
				newValue.nullValue = false;
				newValue.dataLength = dataLength;
				// Copy our internal byte array.
				System.arraycopy(data,0,newValue.data,0,dataLength);
		}
		return newValue;
	}

}
