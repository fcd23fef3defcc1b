/*
 * Reads rows from a TdsMessage in order for the base result data. initialize must supply the
 * stream and scrollType before fetchRow or getValue are used. fetchRow reads one row per call;
 * when none is left, finish closes the current results and sets endOfStream so later fetches
 * return false.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseResultData;

import java.sql.SQLException;

public class ResultDataBase extends BaseResultData
{
	private static String footprint = "$Revision: #1 $";


	TdsMessage tdsStream;
	/**
	 * Once true, fetchRow returns false without touching the stream; reset clears it.
	 */
	boolean endOfStream;
	int scrollType;

	@Override
	public void reset()
	{
		super.reset();
		endOfStream = false;
		tdsStream = null;
	}

	public void initialize(TdsMessage in, int position)
	{
		this.scrollType = position;
		this.tdsStream = in;
	}

	public void finish() throws SQLException
	{
		tdsStream.finishResults(hostPosition);
		// The response is ended only after its last result; the statement reads the others.
		if( !tdsStream.hasMoreResults() )
			tdsStream.complete();
		endOfStream = true;
	}

	@Override
	public void close() throws SQLException
	{
		// finish is skipped when the stream has already ended or was never set.
		if( !endOfStream && tdsStream != null )
			finish();
		reset();
	}

	@Override
	public void release() throws SQLException
	{
		reset();
	}

	@Override
	public int getCursorType()
	{
		return 2;
	}

	@Override
	public boolean fetchRow( int hostPos ) throws SQLException
	{
		if( endOfStream )
			return false;
		else if( tdsStream.readRow(hostPosition) )
		{
			return true;
		}
		else
			finish();

		return false;
	}

	@Override
	public BaseData getValue(int column, int hostPos) throws SQLException
	{
		return( tdsStream.getColumn(column, hostPos).value );
	}
}
