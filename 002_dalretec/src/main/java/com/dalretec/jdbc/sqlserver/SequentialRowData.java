package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserverbase.BaseData;

import java.sql.SQLException;

/**
 * Reads the columns of a row strictly in stream order; currentColumn only moves forward.
 */
public class SequentialRowData extends ResultDataBase
{
	SequentialRowData()
	{
		rowDataType = 3;
	}

	@Override
	public int getCursorType()
	{
		return 1;
	}

	@Override
	public BaseData getValue(int column, int hostPos) throws SQLException
	{
		// Columns come from the stream in order, so the columns before the
		// requested one are skipped first.
		ParameterValue param = null;
		BaseData value = null;

		// A column already passed is never read again; asking for it returns the column at
		// currentColumn.
		while( column > tdsStream.currentColumn + 1 )
		{
			param = tdsStream.columns[tdsStream.currentColumn];

			// a set bit in the null bitmap marks a NULL column, which has no data to skip
			byte test = tdsStream.nullBitmap[tdsStream.currentColumn >> 3];
			if( test == 0 ||
					((test & (1 << (tdsStream.currentColumn & 0x07))) == 0) )
			{
				param.listener.onEnd(tdsStream);
			}

			tdsStream.currentColumn++;
		}

		param = tdsStream.columns[tdsStream.currentColumn];
		value = param.value;

		// column was NULL
		byte test = tdsStream.nullBitmap[tdsStream.currentColumn >> 3];
		if( test != 0 &&
				((test & (1 << (tdsStream.currentColumn & 0x07))) != 0) )
		{
			value.setNull();
		}
		else if( param.lobReader != null )
		{
			value = param.lobReader.readValue(tdsStream, hostPos);
		}
		else
		{
			param.listener.onToken(tdsStream);
		}

		// Moves past this column so the next call starts after it.
		tdsStream.currentColumn++;

		return( value );
	}

}
