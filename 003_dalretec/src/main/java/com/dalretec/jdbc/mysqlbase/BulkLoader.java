/*
 * Loads rows from a RowSource into a database table. buildInsertStatement reads the table's column
 * metadata and builds a parameterised INSERT that leaves out auto-increment columns. loadRows then
 * repeatedly has addRowsToBatch bind up to batchSize source rows and runs them, counting successes
 * in loadedRows and failed record numbers in errorRows. load is the entry point: it resets the
 * counters, opens an optional appending log, calls loadRows, writes totals, and copies the failed
 * records from badRowsFile into the bad-rows file, using isRecordEnd to find where each record
 * ends. The setters must be called before load.
 */
package com.dalretec.jdbc.mysqlbase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Arrays;

public class BulkLoader
{
	private static String footprint = "$Revision:   1.24.1.4  $";

	/**
	 * Line terminator for every log and bad-rows line, including lines copied from badRowsFile.
	 */
	static String newline = "\r\n";
	protected BaseConnection connection;
	protected RowSource source;
	protected String tableName;
	protected File badRowsFile;
	protected DriverStatement statement;
	protected QueryResultSet resultSet;
	/**
	 * Column metadata of the target table, set by buildInsertStatement; addRowsToBatch reads
	 * parameter types from it.
	 */
	protected ObjectHolder metaData;
	protected long batchSize;
	protected long loadedRows;
	protected long startTime;
	/**
	 * Source rows consumed so far, failed ones included, so during binding it is the zero-based
	 * index of the current row.
	 */
	protected long rowCount;
	/**
	 * Added to rowCount to form the record number stored in errorRows; with 1, the first source
	 * row is record 1, matching recordNumber starting at 1 in load.
	 */
	protected long rowBase = 1;
	/**
	 * In seconds; applied to the insert only when greater than zero.
	 */
	protected long queryTimeout = 0;
	/**
	 * Quote state carried from one isRecordEnd call to the next, so it must be reset before
	 * scanning a new record.
	 */
	private boolean inQuotes = false;

	/**
	 * Parsed from loadOptions in loadRows; 3 selects single-row inserts.
	 */
	protected int mode = 0;

	protected boolean batchMode = false;
	/**
	 * Set by addRowsToBatch when the source has no more rows; ends the loop in loadRows.
	 */
	protected boolean finished;
	int insertColumnCount = 0;
	// The table column (1-based) of each INSERT parameter, auto-increment columns skipped.
	private int[] insertColumns;
	protected String logFileName;
	protected Writer logWriter;
	protected Date startDate;
	public BulkLoadListener listener;
	/**
	 * Record numbers (Long, rowCount + rowBase) of failed rows, in the order failures were seen;
	 * load sorts them before copying records.
	 */
	protected com.dalretec.mysqlutil.ObjectList errorRows =
		new com.dalretec.mysqlutil.ObjectList();
	/**
	 * rowCount of each row added to the current batch, in batch order, so update count idx maps
	 * back to its source row.
	 */
	private com.dalretec.mysqlutil.ObjectList batchRowNumbers =
		new com.dalretec.mysqlutil.ObjectList();
	protected String badRowsFileName;
	protected Writer badRowsWriter;
	/**
	 * -1 means no limit, for warningLimit as well.
	 */
	protected long errorLimit;
	protected long warningLimit;
	protected long errorCount;
	protected long warningCount;
	/**
	 * Set when the source fails to parse a row; loadRows throws at the start of its next pass.
	 */
	protected boolean parserError;
	protected int commitCount;
	protected String loadOptions;

	public BulkLoader()
	{
	}

	/**
	 * Sets both limits to -1 (unlimited) and a batch size of 1024; the no-argument constructor
	 * leaves connection null and these fields at zero.
	 */
	public BulkLoader(BaseConnection con)
	{
		connection = con;

		errorLimit = -1L;
		warningLimit = -1L;
		batchSize = 1024L;
		startTime = TimeUtil.currentTime();
	}

	public void setSource(RowSource rowsource)
	{
		source = rowsource;
	}

	public void setTableName(String tabname)
	{
		tableName = tabname;
	}

	public void setBatchSize(long bs)
	{
		batchSize = bs;
	}

	public void setCommitCount(int k)
	{
		commitCount = k;
	}

	public void setQueryTimeout(long ql)
	{
		queryTimeout = ql;
	}

	public void setBadRowsFile(File f)
	{
		badRowsFile = f;
	}

	public void setRowBase(long rb)
	{
		rowBase = rb;
	}

	public void setLogFileName(String s)
	{
		logFileName = s;
	}

	public void setBadRowsFileName(String s)
	{
		badRowsFileName = s;
	}

	public void setErrorLimit(long el)
	{
		errorLimit = el;
	}

	public void setWarningLimit(long wl)
	{
		warningLimit = wl;
	}

	public void setListener(BulkLoadListener bulkLoadListener)
	{
		listener = bulkLoadListener;
	}

	public void setLoadOptions(String lo)
	{
		loadOptions = lo;
	}

	/**
	 * WHERE 0=1 returns no rows but still yields the column metadata; statement and resultSet stay
	 * open until loadRows closes them. Example: columns id (auto-increment), name, age give
	 * "insert into T ( name,age) values (?, ?)" with insertColumns {2, 3}.
	 */
	private final String buildInsertStatement()
		throws SQLException
	{
		String s =
			"SELECT * FROM "
				+ tableName
				+ " WHERE 0=1";
		statement = (DriverStatement)connection.createStatement();
		resultSet = (QueryResultSet)statement.executeQuery(s);
		metaData = (ObjectHolder)resultSet.getMetaData();
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("insert into " + tableName + " ( ");

		insertColumnCount = 0;
		insertColumns = new int[metaData.getColumnCount()];

		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			if (!metaData.isAutoIncrement(i))
			{
				stringbuffer.append(metaData.getColumnName(i) + ",");
				insertColumns[insertColumnCount] = i;
				insertColumnCount++;
			}
		}

		// Drops the comma after the last column name.
		stringbuffer.deleteCharAt(stringbuffer.length() - 1);

		stringbuffer.append(") values (");

		for (int j = 0; j < insertColumnCount; j++)
		{
			stringbuffer.append("?");
			if (j != (insertColumnCount - 1))
				stringbuffer.append(", ");
		}

		stringbuffer.append(")");

		return stringbuffer.toString();
	}

	// Tracks quoted fields spanning several lines; a record ends on a line that leaves no quote open.
	private final boolean isRecordEnd(String s)
	{
		// Outside quotes, a line starting with // does not end a record, so recordNumber does not
		// move for it.
		if (!inQuotes && s.startsWith("//"))
			return false;
		for (int j = 0; j < s.length(); j++)
			if (s.charAt(j) == '"')
			{
				// Inside quotes a doubled quote is an escaped quote and is skipped; a single quote
				// closes the field. Example: the line a,"x""y ends still in quotes (false), and
				// the next line z",b closes it (true).
				if (inQuotes)
				{
					if (j < (s.length() - 1) && s.charAt(j + 1) == '"')
						j++;
					else
						inQuotes = !inQuotes;
				}
				else
					inQuotes = !inQuotes;
			}

		if (!inQuotes)
			return true;
		else
			return false;
	}

	/**
	 * Returns the number of rows loaded. The finally block writes totals and copies bad records
	 * even when loadRows throws, then throws if no row was loaded and at least one error occurred.
	 */
	protected long load()
		throws SQLException
	{
		loadedRows = 0;
		rowCount = 0;
		finished = false;
		errorCount = 0;
		warningCount = 0;
		parserError = false;
		errorRows.clear();
		startDate =
			new Date(System.currentTimeMillis());
		long result;
		// An existing path must be a writable regular file; the log is appended to, not replaced.
		if (logFileName != null)
		{
			File file = new File(logFileName);
			if (file.exists())
			{
				if (!file.isFile())
					throw new SQLException("Log File Name Used By Directory.");
				if (!file.canWrite())
					throw new SQLException("Log File Write Protected.");
			}
			try
			{
				logWriter = new BufferedWriter(new FileWriter(file, true));
				logWriter.write(newline + "/*----- Load Started: <");
				// MEDIUM date style with LONG time style.
				logWriter.write(DateFormat.getDateTimeInstance(2, 1).format(startDate));
				logWriter.write(">---------------------*/" + newline);
			}
			catch (IOException ioexception)
			{
				throw connection.getExceptions().wrap(ioexception);
			}
		}
		try
		{
			result = loadRows();
		}
		finally
		{

			logMessage(
				"Total number of rows read "
					+ rowCount
					+ newline,
				null);

			logMessage(
				"Total number of rows successfully loaded "
					+ loadedRows
					+ newline,
				null);

			// Example: 10 rows read and 7 loaded give 3 failed.
			logMessage(
				"Total number of rows that failed to load "
					+ (rowCount - loadedRows)
					+ newline,
				null);
			try
			{
				// The bad-rows file is written only when a name is set, and records are copied
				// into it only when badRowsFile is also set and errors exist.
				if (badRowsFileName != null)
				{
					badRowsWriter = new BufferedWriter(new FileWriter(badRowsFileName, true));
					badRowsWriter.write("//----- Load Started: <");
					badRowsWriter.write(DateFormat.getDateTimeInstance(2, 1).format(startDate));
					badRowsWriter.write(">---------------------" + newline);

					if (errorRows.size() != 0)
					{
						// Counts records read from badRowsFile, starting at 1, so it lines up with
						// the stored numbers when rowBase is 1.
						long recordNumber = 1L;
						if (badRowsFile != null)
						{
							BufferedReader bufferedreader = new BufferedReader(new FileReader(badRowsFile));
							long errorRowTotal = errorRows.size();
							long sortedRows[] = new long[(int)errorRowTotal];
							for (int idx = 0; idx < errorRowTotal; idx++)
								sortedRows[idx] = ((Long)errorRows.get(idx)).longValue();

							// Sorting lets one forward pass over the file serve every failed
							// record; a duplicate number copies its record only once, because
							// recordNumber has already moved past it.
							Arrays.sort(sortedRows);
							for (int idx = 0; idx < errorRowTotal; idx++)
							{
								// Skip the records before the failed one.
								inQuotes = false;
								// Example: failed records 2 and 5 skip record 1, copy record 2,
								// skip records 3 and 4, then copy record 5.
								while (sortedRows[idx] > recordNumber)
								{
									String line;
									if ((line = bufferedreader.readLine()) == null)
										throw new SQLException("Can't find error row.");
									if (isRecordEnd(line))
										recordNumber++;
								}

								// Copy every line of the failed record.
								inQuotes = false;
								while (sortedRows[idx] == recordNumber)
								{
									String line;
									if ((line = bufferedreader.readLine()) == null)
										throw new SQLException("Can't write error row.");
									badRowsWriter.write(line + newline);
									if (isRecordEnd(line))
										recordNumber++;
								}

							}

							bufferedreader.close();
						}
					}
				}
				errorRows.clear();
			}
			catch (IOException ioexception)
			{
				throw connection.getExceptions().wrap(ioexception);
			}
			finally
			{
				// Errors while closing are ignored; the writers are nulled, so later logMessage
				// calls write nothing.
				try
				{
					if (logWriter != null)
					{
						logWriter.close();
						logWriter = null;
					}
					if (badRowsWriter != null)
					{
						badRowsWriter.close();
						badRowsWriter = null;
					}
				}
				catch (IOException ioexception) { }
			}
			// Exception code 6175 with state HY000 is raised only when no row at all was loaded.
			if (loadedRows == 0 && errorCount > 0L)
			{
				logMessage("Bulk load operation terminated with errors.\n", null);
				throw connection.getExceptions().createException(6175, "HY000");
			}
		}

		return result;
	}

	/**
	 * Binds up to batchSize source rows and adds each to the batch, recording its rowCount in
	 * batchRowNumbers. A row with a column that fails to bind is logged and left out; a read or
	 * parse failure ends the batch early. When the source runs out, finished is set and the rows
	 * already batched stay for loadRows to run.
	 */
	private final void addRowsToBatch(DriverPreparedStatement preparedstatement)
		throws SQLException
	{
		if (source == null)
			return;
		if (preparedstatement == null)
			return;

		int bcc = 0;
		int sourceColumns = source.getColumnCount();
		// Only the first min(source columns, insert columns) parameters come from the source; e.g.
		// 5 insert columns and 3 source columns fill parameters 1-3 from the source and 4-5 with
		// NULL.
		int columnsToSet = sourceColumns < insertColumnCount ? sourceColumns : insertColumnCount;

		batchRowNumbers.clear();
		// Clears parameters left over from the previous batch.
		preparedstatement.clearParameters();

		DriverTimestamp timestamp;
		byte[] bytes;
		for (int rowIndex = 0; rowIndex < batchSize; rowIndex++)
		{
			boolean failed = false;

			try
			{
				if (!source.next())
				{
					finished = true;
					return;
				}
			}
			catch (SQLException sqlexception)
			{
				SQLException error = sqlexception;
				String sqlState = error.getSQLState();
				// The "ParserError" state is mapped to HY000 before it is logged.
				if (sqlState != null && sqlState.equals("ParserError"))
					error = new SQLException(error.getMessage(), "HY000");

				boolean flag = true;
				parserError = true;
				// rowCount is not yet advanced for this row; e.g. rowCount 4 with rowBase 1 gives
				// record 5.
				long rowNumber = rowCount + rowBase;
				errorRows.add(new Long(rowNumber));

				logMessage(
					"Row "
						+ rowNumber
						+ " Parser Error "
						+ newline,
					error);

				errorCount++;
				rowCount++;
				if (errorLimit != -1L && errorCount > errorLimit)
					return;
				else
					return;

			}

			for (int column = 0; column < columnsToSet; column++)
			{
				int columnType;

				// The type comes from the table column this parameter is bound to, not from the
				// source.
				if (column < metaData.getColumnCount())
					columnType = metaData.getColumnType(insertColumns[column]);
				else
					columnType = source.getColumnType(column);

				try
				{
					// Parameters are 1-based while source columns are 0-based, hence column + 1.
					if (source.isNull(column))
					{
						preparedstatement.setNull(column + 1, columnType);
					}
					else
					{
						switch (columnType)
						{
							case Types.VARCHAR :
							case Types.CHAR :
							case Types.LONGVARCHAR :
							case Types.NCHAR :
							case Types.NVARCHAR :
							case Types.LONGNVARCHAR :
							case Types.CLOB :
							case Types.SQLXML :
							case Types.NCLOB :
								preparedstatement.setString(column + 1, source.getString(column));
								break;

							case Types.BIT :
							case Types.BOOLEAN :
								preparedstatement.setBoolean(column + 1, source.getBoolean(column));
								break;

							case Types.TINYINT :
								preparedstatement.setByte(column + 1, source.getByte(column));
								break;

							case Types.BIGINT :
								preparedstatement.setLong(column + 1, source.getLong(column));
								break;

							case Types.INTEGER :
								preparedstatement.setInt(column + 1, source.getInt(column));
								break;

							case Types.SMALLINT :
								preparedstatement.setShort(column + 1, source.getShort(column));
								break;

							case Types.DECIMAL :
							case Types.NUMERIC :
								preparedstatement.setBigDecimal(column + 1, source.getBigDecimal(column));
								break;

							case Types.FLOAT :
							case Types.REAL :
								preparedstatement.setFloat(column + 1, source.getFloat(column));
								break;

							case Types.DOUBLE :
								preparedstatement.setDouble(column + 1, source.getDouble(column));
								break;

							// DATE and TIME values are bound as timestamps built from the source's
							// DriverTimestamp.
							case Types.DATE :
								timestamp = source.getTimestamp(column);
								if (timestamp != null)
									preparedstatement.setTimestamp(column + 1, timestamp.toTimestamp());
								else
									preparedstatement.setTimestamp(column + 1, null);
								break;

							case Types.TIME :
								timestamp = source.getTimestamp(column);
								if (timestamp != null)
									preparedstatement.setTimestamp(column + 1, timestamp.toTimestamp());
								else
									preparedstatement.setTimestamp(column + 1, null);
								break;

							case Types.TIMESTAMP :

								timestamp = source.getTimestamp(column);
								if (timestamp != null)
									preparedstatement.setTimestamp(column + 1, timestamp.toTimestamp());
								else
									preparedstatement.setTimestamp(column + 1, null);
								break;

							case Types.BINARY :
							case Types.VARBINARY :
							case Types.LONGVARBINARY :
								bytes = source.getBytes(column);
								preparedstatement.setBytes(column + 1, bytes);
								break;

							case Types.BLOB :
								bytes = source.getBytes(column);
								// BLOB values are bound as a stream with the byte count as its
								// length.
								preparedstatement.setBinaryStream(column + 1, new ByteArrayInputStream(bytes), bytes.length);
								break;

							// Any other type is bound as a string.
							default :
								preparedstatement.setString(column + 1, source.getString(column));
								break;
						}
					}

				}
				catch (SQLException sqlexception)
				{
					SQLException error = sqlexception;
					String sqlState = error.getSQLState();
					if (sqlState != null && sqlState.equals("ParserError"))
					{
						parserError = true;
						error = new SQLException(error.getMessage(), "HY000");
					}
					long rowNumber = rowCount + rowBase;

					logMessage(
						"Row "
							+ rowNumber
							+ " Error at column ="
							+ (column + 1)
							+ newline,
						error);
					errorRows.add(new Long(rowNumber));

					errorCount++;
					if (errorLimit != -1L && errorCount > errorLimit)
						return;
					// A parse error ends the batch; any other binding error drops just this row
					// and moves on to the next.
					if (parserError)
					{
						rowCount++;
						return;
					}
					failed = true;
					break;
				}
			}

			// Columns the source does not supply are inserted as NULL.
			if (sourceColumns < insertColumnCount)
			{
				for (int column = sourceColumns; column < insertColumnCount; column++)
					preparedstatement.setNull(column + 1, Types.VARCHAR);

			}
			// A failed row is still counted in rowCount, so later rows keep numbers that match the
			// source.
			if (!failed)
			{
				preparedstatement.addBatch();
				batchRowNumbers.add(new Long((rowCount)));
				bcc++;
			}
			rowCount++;
		}
	}

	/**
	 * Prepares the insert, then until the source is exhausted it checks the error and warning
	 * limits, fills a batch, runs it, and tallies each result into loadedRows or errorRows.
	 * Returns loadedRows; the finally block closes the insert and the metadata statement and
	 * result set.
	 */
	protected long loadRows()
		throws SQLException
	{
		DriverPreparedStatement preparedstatement = null;
		try
		{
			// Load mode 3 runs executeSingle for each row instead of executeBatch. The mode is the
			// load option (setLoadOptions).
			try
			{
				// A null loadOptions gives mode 0; text that is not a number raises state HY024.
				mode = loadOptions == null ? 0 : Integer.parseInt(loadOptions.trim());
			}
			catch (NumberFormatException e)
			{
				throw new SQLException("Load options \"" + loadOptions + "\" are not a load mode.", "HY024");
			}
      // In mode 3 every row is inserted on its own.
      if (mode == 3)
      {
        batchMode = true;
        batchSize = 1L;
      }

			String s = buildInsertStatement();

			preparedstatement = (DriverPreparedStatement)connection.prepareStatement(s);
      preparedstatement.prepareForBulkLoad();

			if (queryTimeout > 0L)
			{
				preparedstatement.setQueryTimeout((int)queryTimeout);
			}

			while (!finished )
			{
				if (parserError)
					throw connection.exceptions.createException(6175, "HY000");
				// Checked before each batch; e.g. errorLimit 3 stops the load once errorCount
				// reaches 3.
				if (errorLimit != -1L && errorCount >= errorLimit)
				{
					logMessage(
						"Error tolerance limit exceeded." + newline,
						null);

					throw connection.exceptions.createException(6175, "HY000");
				}
				// Warnings are counted only while a log is open, because logWarnings returns 0
				// without a log writer.
				SQLWarning sqlwarning = preparedstatement.getWarnings();
				int warnings = logWarnings(sqlwarning);
				warningCount += warnings;

				if (warningLimit != -1L && warningCount >= warningLimit)
				{
					logMessage(
						"Warning Error tolerance limit exceeded"+newline,
						null);

					throw new SQLException("Bulk load operation terminated with warnings.", "HY000");
				}
				addRowsToBatch(preparedstatement);

				if (batchMode)
				{
					try
					{

						int result[] = preparedstatement.executeSingle();

						// The row counts as loaded when its single update count is zero or more,
						// or SUCCESS_NO_INFO.
						if (result != null && result.length == 1 && (result[0] >= 0 || result[0] == Statement.SUCCESS_NO_INFO))
							loadedRows++;
					}
					catch (BatchUpdateException be)
					{
						String sqlstate = be.getSQLState();
						// State HYT00 (timeout) ends the whole load with error 6161 instead of
						// counting a failed row.
						if (sqlstate != null && sqlstate.equals("HYT00"))
							throw connection.getExceptions().createError(6161);

						logMessage(
							"Row "+rowCount+" insertion fail."+newline,
							be);

						// rowCount has already moved past this row, so 1 is subtracted; e.g. a row
						// bound at rowCount 6 leaves rowCount 7, and with rowBase 1 it is stored
						// as record 7.
						errorRows.add(new Long((rowCount + rowBase - 1)));
						errorCount++;

						continue;
					}
				}
				else
				{
					int returnvalue[] = null;
					try
					{
						returnvalue = preparedstatement.executeBatch();
					}
					catch (BatchUpdateException be)
					{
						String sqlState = be.getSQLState();

						if (sqlState != null && sqlState.equals("HYT00"))
							throw connection.getExceptions().createError(6161);

						// After a batch failure, the update counts carried by the exception decide
						// which rows loaded.
						returnvalue = be.getUpdateCounts();

						logException(be);
					}

					// Entry idx belongs to the row at batchRowNumbers idx; e.g. rows 10, 11, 12
					// with EXECUTE_FAILED in entry 1 log row 12 and store 11 + rowBase.
					for (int idx = 0; idx < returnvalue.length; idx++)
					{
						if (returnvalue[idx] < 0 && returnvalue[idx] != Statement.SUCCESS_NO_INFO)
						{
							logMessage(
								"Row "+(((Long)(batchRowNumbers.get(idx))).longValue() + 1)+" insertion fail."+newline,
								null);

							errorRows.add(
								new Long(
									(((Long)(batchRowNumbers.get(idx))).longValue()
										+ rowBase)));
							errorCount++;
						}
						else
						{
							loadedRows++;
						}
					}
				}
			} //end while

		}
		finally
		{
			if (preparedstatement != null)
				preparedstatement.close();
			if (resultSet != null)
			{
				resultSet.close();
				resultSet = null;
			}
			if (statement != null)
			{
				statement.close();
				statement = null;
			}
		}
		return loadedRows;
	}

	/**
	 * Does nothing without an open log. For an SQLException it walks the getNextException chain,
	 * writing code, state and message for each link followed by a stack trace.
	 */
	public void logException(Exception e)
		throws SQLException
	{
		if (logWriter == null)
			return;
		if (e == null)
			return;

		try
		{

			if (e instanceof SQLException)
			{
				SQLException sqlexception = (SQLException)e;
				for (; sqlexception != null;
					sqlexception = sqlexception.getNextException())
				{
					logWriter.write(
						"Error code="
							+ sqlexception.getErrorCode()
							+ newline);
					logWriter.write(
						"SQL state="
							+ sqlexception.getSQLState()
							+ newline);
					logWriter.write(
						"Message="
							+ sqlexception.getMessage()
							+ newline);

					e.printStackTrace(new PrintWriter(logWriter));
				}

			}
			else
			{
				e.printStackTrace(new PrintWriter(logWriter));
			}
		}
		catch (IOException ioexception)
		{
			throw connection.getExceptions().wrap(ioexception);
		}
		return;
	}

	/**
	 * Writes msg and then the details of e; both are skipped when no log is open.
	 */
	public void logMessage(String msg, Exception e)
		throws SQLException
	{
		if (logWriter == null)
			return;
		try
		{
			logWriter.write(msg);
		}
		catch (IOException ioexception)
		{
			throw connection.getExceptions().wrap(ioexception);
		}

		logException(e);
	}

	/**
	 * Returns the number of warnings in the chain, each written to the log, or 0 when there is no
	 * log or no warning.
	 */
	public int logWarnings(SQLWarning sqlwarning)
		throws SQLException
	{
		if (logWriter == null)
			return 0;
		if (sqlwarning == null)
			return 0;
		int i = 0;
		try
		{
			while (sqlwarning != null)
			{
				i++;
				logWriter.write(
					"Error code="
						+ sqlwarning.getErrorCode()
						+ newline);
				logWriter.write(
					"SQL state="
						+ sqlwarning.getSQLState()
						+ newline);
				logWriter.write(
					"Message="
						+ sqlwarning.getMessage()
						+ newline);

				sqlwarning = sqlwarning.getNextWarning();
			}
			return i;
		}
		catch (IOException ioexception)
		{
			throw connection.getExceptions().wrap(ioexception);
		}

	}

	public void close()
	{
	}
}
