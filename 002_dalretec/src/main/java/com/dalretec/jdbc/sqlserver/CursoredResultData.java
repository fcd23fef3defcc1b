/*
 * Serves rows of a server-side TdsCursor to the base result data. When resultSet.getCursorMode()
 * is not 0, each movement and position method defers to the superclass; in mode 0 it calls the
 * matching cursor method with hostPosition and scrollType and records in rowAvailable whether a
 * row was reached. When getColumnCount() reports 0x3EB, rows come through the plain stream fetch
 * and rowNumber is counted locally. Updates are staged per column in a value cache that getValue
 * reads first and that commitUpdate and insertRow send to the cursor.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsCursor;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;

import java.sql.SQLException;

public final class CursoredResultData extends ResultDataBase
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * Same object as tdsStream, kept with its cursor type; set by setStream and cleared by reset.
	 */
	TdsCursor cursor;
	/**
	 * True only after the last mode-0 move reached a row; isAtRow reports it in mode 0.
	 */
	boolean rowAvailable;

	/**
	 * Staged values indexed by column minus one; cachedCount counts cacheValue calls, so writing
	 * one column twice counts two.
	 */
	private BaseData cachedValues[];
	private int cachedCount;
	private boolean cacheSealed;

	CursoredResultData()
	{
		rowDataType = 2;
	}

	@Override
	public void reset()
	{
		super.reset();
		cursor = null;
		rowAvailable = false;
		clearCache();
	}

	public void setStream(TdsCursor tds, int position)
	{
		// initialize stores position as scrollType, which every cursor call below passes on.
		super.initialize(tds, position);
		cursor = tds;
	}

	@Override
	public void close() throws SQLException
	{
		// An open stream is finished before reset drops the cursor and clears the cache.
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
	public void setPosition(int rowNum )
	{
		cursor.setRowPosition(resultSet.getCursorMode(), rowNum);
	}

	@Override
	public int getRowCount()
	{
		// A failed query is reported as -1 instead of an exception.
		try
		{
			return cursor.queryRowCount();
		}
		catch( SQLException ex )
		{
			return -1;
		}
	}

	@Override
	public int getColumnCount()
	{
		// The cursor's queryResultSetType result is what the 0x3EB and 0x3ED checks compare; a
		// failure gives -1.
		try
		{
			return cursor.queryResultSetType();
		}
		catch( SQLException ex )
		{
			return -1;
		}
	}

	@Override
	public void markEnded() throws SQLException
	{
		// Clears staged values and seals the cache, so every getValue throws error 6102 naming the
		// column until clearCache runs again.
		clearCache();
		cacheSealed = true;
	}

	@Override
	public BaseData getValue(int num, int position) throws SQLException
	{
		// use a value cached for this column if there is one
		if ( cachedCount != 0 && cachedValues != null && num <= cachedValues.length && cachedValues[num-1] != null )
		{
			return cachedValues[num-1];
		}
		else if (cacheSealed)
		{
			String[] arg = new String[1];
			arg[0] = Integer.toString(num);
			throw exceptions.newException(6102, arg);
		}
		else
		{
			return super.getValue(num, position);
		}
	}

	@Override
	public boolean fetchRow( int hostPos ) throws SQLException
	{
		if( endOfStream )
			return false;

		// In 0x3EB mode rows are read from the plain stream by the superclass.
		if( getColumnCount() == 0x3EB )
			return super.fetchRow(hostPos);

		boolean result = ((TdsCursor)tdsStream).fetch(hostPos, hostPosition, scrollType);
		// A failed fetch at fetchLimit asks the cursor for a new limit based on hostPosition.
		if ( !result && hostPos == fetchLimit )
		{
			fetchLimit = cursor.computeFetchLimit( hostPosition );
		}

		return result;
	}

	@Override
	protected boolean isAtRow() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.isAtRow() );

		return( rowAvailable );
	}

	@Override
	protected boolean nextRow() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.nextRow() );
		if( endOfStream ) return( false );

		if( cursor.fetchNext(hostPosition, scrollType) )
		{
			rowAvailable = true;

			// In 0x3EB mode rowNumber is counted here, and the stream is finished when no further
			// row comes.
			if( getColumnCount() == 0x3EB )
				rowNumber++;

			return true;
		}

		if( getColumnCount() == 0x3EB )
			finish();

		rowAvailable = false;

		return false;
	}

	@Override
	protected boolean previousRow() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.previousRow() );
		if( endOfStream ) return( false );

		if( cursor.fetchPrevious(hostPosition, scrollType) )
		{
			rowAvailable = true;

			return true;
		}
		rowAvailable = false;

		return( false );
	}

	@Override
	protected boolean firstRow() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.firstRow() );
		if( endOfStream ) return( false );

		if( cursor.fetchFirst(hostPosition, scrollType) )
		{
			rowAvailable = true;

			return true;
		}
		rowAvailable = false;

		return( false );
	}

	@Override
	protected boolean lastRow() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.lastRow() );
		if( endOfStream ) return( false );

		if( cursor.fetchLast(hostPosition, scrollType) )
		{
			rowAvailable = true;

			return true;
		}
		rowAvailable = false;

		return( false );
	}

	@Override
	protected void beforeFirst() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 )
			super.beforeFirst();
		else
		{
			if( endOfStream ) return;

			cursor.positionBeforeFirst(hostPosition);
			rowAvailable = false;
		}
	}

	@Override
	protected void afterLast() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 )
			super.afterLast();
		else
		{
			if( endOfStream ) return;

			cursor.positionAfterLast(hostPosition);
			rowAvailable = false;
		}
	}

	@Override
	protected boolean moveRelative(int position) throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.moveRelative(position) );
		if( endOfStream ) return( false );

		if( cursor.fetch(position, hostPosition, scrollType) )
		{
			rowAvailable = true;

			return true;
		}
		rowAvailable = false;

		return( false );
	}

	@Override
	protected boolean moveAbsolute(int position) throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.moveAbsolute(position) );
		if( endOfStream ) return( false );

		if( cursor.fetchAbsolute(position, hostPosition, scrollType) )
		{
			rowAvailable = true;
			return true;
		}

		rowAvailable = false;
		return( false );
	}

	@Override
	protected int getRowPosition() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.getRowPosition() );
		if( endOfStream )  return( 0 );

		// In 0x3EB mode the locally counted rowNumber is the position; otherwise the cursor
		// reports it.
		if( getColumnCount() == 0x3EB )
			return( rowNumber );

		return( cursor.currentRowNumber(hostPosition) );
	}

	@Override
	protected boolean isFirst() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.isFirst() );

		if( getColumnCount() == 0x3EB )
		{
			// In 0x3EB mode first means rowNumber is 1 and a row is available.
			if( rowNumber != 1 || !rowAvailable )
				return( false );

			return( true );
		}

		if( endOfStream ) return( false );
		return( cursor.atFirstRow(hostPosition) );
	}

	@Override
	protected boolean isLast() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.isLast() );

		if( getColumnCount() == 0x3EB )
		{
			// In 0x3EB mode only rowNumber 0 counts as last.
			if( rowNumber == 0 )
				return( true );

			return( false );
		}

		if( endOfStream ) return( false );
		return( cursor.atLastRow(hostPosition) );
	}

	@Override
	protected boolean isEmpty() throws SQLException
	{
		// In 0x3EB mode emptiness is judged by the superclass, as in non-zero cursor modes.
		if( resultSet.getCursorMode() != 0 || getColumnCount() == 0x3EB ) return( super.isEmpty() );
		if( endOfStream ) return( false );
		return( cursor.hasNoRows(hostPosition) );
	}

	@Override
	protected boolean isOnRow() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 ) return( super.isOnRow() );
		if( endOfStream ) return( false );
		return( cursor.atValidRow(hostPosition) );
	}

	@Override
	protected void moveToStart() throws SQLException
	{
		if( resultSet.getCursorMode() != 0 )
			super.moveToStart();
		else
		{
			// Mode 0 moves to absolute position 0; whether a row was reached is ignored.
			if (!moveAbsolute(0))
			{
			}
		}
	}

	@Override
	public boolean hasPendingRows() throws SQLException
	{
		// A cursor that tracks pending rows answers directly; otherwise only 0x3ED mode can have
		// them, shown by a status column value of 2 read with host position 4.
		if( cursor.tracksPendingRows() )
			return( cursor.pendingRowsRemain() );

		if( getColumnCount() != 0x3ED )
			return( false );

		if (getValue(cursor.statusColumn(), 4).getInt(exceptions) == 2)
			return( true );

		return( false );
	}

	// ---------------------------------------------------------------------
	// Methods for support of updateable ResultSets.
	// ---------------------------------------------------------------------

	@Override
	public void clearCache()
	{
		if( cachedValues != null )
		{
			for( int i = 0; i < cachedValues.length; i++ )
			{
				cachedValues[i] = null;
			}
		}
		cachedCount = 0;
		cacheSealed = false;
	}

	@Override
	public void cacheValue( int column, BaseData newValue ) throws SQLException
	{
		// Sized to the cursor's column count on first use, and regrown to the current count with
		// old entries copied when a higher column arrives.
		if( cachedValues == null )
		{
			cachedValues = new BaseData[((TdsMessage)cursor).columns.length];
		}
		else if( column > cachedValues.length )
		{
			// grow the cache to the current column count
			BaseData tempValues[] = new BaseData[((TdsMessage)cursor).columns.length];
			for( int i = 0; i < cachedValues.length; i++ )
				tempValues[i] = cachedValues[i];

			cachedValues = tempValues;
		}

		cachedValues[column - 1] = newValue;
		cachedCount++;
	}

	@Override
	public void commitUpdate() throws SQLException
	{
		// Nothing staged sends no update; otherwise modify code 1 sends the whole array, with null
		// for columns not set.
		if( cachedCount > 0 )
			cursor.modifyRow(1, cachedValues, hostPosition, scrollType);
	}

	@Override
	public void deleteRow() throws SQLException
	{
		// Modify code 2 removes the current row and needs no values.
		cursor.modifyRow(2, null, hostPosition, scrollType);
	}

	@Override
	public void insertRow() throws SQLException
	{
		// Code 4 inserts the staged values or, with none staged, a row of defaults.
		if( cachedCount > 0 )
			cursor.modifyRow(4, cachedValues, hostPosition, scrollType);
		else // Insert default row
			cursor.modifyRow(4, null, hostPosition, scrollType);
	}

	@Override
	protected int currentRow() throws SQLException
	{
		// Same as getRowPosition, including the 0x3EB and endOfStream cases.
		return( getRowPosition() );
	}

}
