package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.mysqlutil.LocalizedException;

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
		TdsSession in=message.session;
		try
		{
			short length = in.readUnsignedByte();
			if( length != 0 )
			{
				in.readBytes(data, 0, length);
				// length and isNull are set only after the bytes are read, so a failed read
				// leaves both unchanged.
				this.length = length;
				this.isNull = false;
			}
			else
			{
				this.isNull = true;
			}
		}
		catch( LocalizedException ex )
		{
			throw connection.getExceptions().createException(ex);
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
			TdsSession in = message.session;
			// Reads the length and skips the bytes without storing them, so the stream stays
			// aligned for the next column.
			short length = in.readUnsignedByte();
			if( length != 0 )
			{
				// skip the value
				in.skipBytes(length);
			}
		}
		catch( LocalizedException ex )
		{
			throw connection.getExceptions().createException(ex);
		}
	}

	@Override
	public BaseData duplicate() throws SQLException
	{
		SqlVariantData newValue = new SqlVariantData(this.connection);

			// A NULL clone copies no bytes. Otherwise length bytes go into the clone's own
			// buffer.
			if( this.isNull )
		{
				newValue.isNull = true;
		}
		else
		{
				newValue.isNull = false;
				newValue.length = length;
				// Copy our internal byte array.
				System.arraycopy(data,0,newValue.data,0,length);
		}
		return newValue;
	}

}
