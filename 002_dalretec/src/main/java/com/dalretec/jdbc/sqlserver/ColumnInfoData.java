/*
 * Adjusts catalog result rows read from a TDS stream before they reach the caller. fetchRow reads
 * each row and, when catalogFunction is 2, captures the type code and precision from stream
 * columns 5 and 7 and derives displaySize, either as a marker for precision-0 types or as the
 * SqlTypeMapper.toJdbcType result. getValue then uses resultSet.catalogFunction to remap the
 * requested column, supply constant or NULL values, rewrite names, or fall back to the raw stream
 * column. getValue relies on the sqlType, precision and displaySize left by the latest fetchRow,
 * so fetchRow must run first for each row.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseImplConnection;
import com.dalretec.jdbc.sqlserverbase.BaseImplResultSet;

import java.sql.SQLException;
import java.sql.Types;

public class ColumnInfoData extends ResultDataBase
{
	private static String footprint = "$Revision: #3 $";

	/**
	 * Type code and precision of the current row, reset by each fetchRow and read back by getValue
	 * for catalog function 2.
	 */
	private short sqlType;
	private int precision;

	/**
	 * Value returned for columns 5 and 14: 32767 until derived, then a precision-0 marker, the
	 * connection's typeOverride, or the SqlTypeMapper result.
	 */
	private short displaySize = 32767;
	// indicates unknown display size

	ColumnInfoData()
	{
		rowDataType = 1;
	}

	@Override
	public boolean fetchRow(int hostPos) throws SQLException
	{
		// Cleared first so a row of another catalog function, or the end of the stream, keeps no
		// type from the previous row.
		sqlType = Types.NULL;
		precision = -1;

		if( endOfStream )
			return false;

		if( tdsStream.readRow(hostPosition) )
		{
			tdsStream.getColumn(tdsStream.columns.length, -1);

			if( resultSet.catalogFunction == 2 )
			{
				sqlType = tdsStream.getColumn(5, 3).value.getShort(exceptions);
				precision = tdsStream.getColumn(7, 4).value.getInt(exceptions);

				// Reset per row so the 32767 check below tells whether a protocol-3 branch already
				// chose a value.
				displaySize = 32767;

				// Only at protocol version 3 or later are precision-0 types given markers; below
				// that, displaySize always comes from SqlTypeMapper.
				if ( ((SQLServerImplConnection)resultSet.implConnection).tdsConnection.getProtocolVersion() >= 3)
				{
					// a precision of 0 marks a (max) type
					if (sqlType == -152)
					{
						displaySize = ((SQLServerImplConnection)resultSet.implConnection).typeOverride;
					}
					else if ((sqlType == Types.VARCHAR) && (precision == 0))
					{
						displaySize = -1;
					}
					else if(sqlType == Types.NVARCHAR && (precision == 0))
					{
						// For precision-0 nvarchar the marker depends on the connection's unicode
						// option: -1 when enabled, -16 when not.
						if(resultSet.implConnection.options.isUnicodeEnabled())
						{
								displaySize = -1;
						}
						else
						{
							displaySize = -16;
						}
					}
					else if ((sqlType == Types.VARBINARY) && (precision == 0))
					{
						displaySize = -4;
					}
				}
				// Still 32767 means no branch above matched; the type definition string from
				// stream column 6 is passed with the type code to SqlTypeMapper.
				if (displaySize == 32767)
				{
					tdsStream.getColumn(6, 3);
					String typeDefinition = tdsStream.columns[5].value.getString(-1, exceptions);

					displaySize = SqlTypeMapper.toJdbcType(sqlType, typeDefinition, (SQLServerImplConnection)resultSet.implConnection);
				}
			}

			return true;
		}
		// No row left: finish ends the stream, and later calls return false at once through
		// endOfStream.
		finish();

		return false;
	}

	@Override
	public BaseData getValue(int column, int hostPos) throws SQLException
	{
		// param stays null for a column past the stream's column count, and is taken from the
		// original column number before any remapping below.
		ParameterValue param = null;

		if( column <= tdsStream.columns.length )
			param = tdsStream.columns[column - 1];

		// For catalog function 23, column 5 is always an int 0 and other columns above 3 shift by
		// three, e.g. 4 reads as 7 and 6 as 9; function 24 shifts columns above 13 the same way,
		// so 14 reads as 17.
		if( resultSet.catalogFunction == 23 )
		{
			if( column > 3 )
			{
				if( column == 5 )
				{
					BaseData value = resultSet.implConnection.newIntData();
					value.setInt(0);
					return value;
				}
				column = column+3;
			}
		}
		else if( resultSet.catalogFunction == 24 && column > 13 )
			column = column+3;

		switch( resultSet.catalogFunction )
		{
			case 1:
			{
				// Columns past 5 have no stream data and are returned as string NULL.
				if( column > 5 )
				{
					BaseData value = resultSet.implConnection.newStringData();
					value.setNull();
					return value;
				}
				break;
			}

			case 2:
			{
				// Columns 5 and 14 report displaySize as derived by fetchRow for this row.
				if( column == 5 || column == 14 )
				{
					BaseData value = resultSet.implConnection.newShortData();
					value.setShort(displaySize);
					return value;
				}

				// At protocol 3 or later, precision-0 varchar, nvarchar and varbinary get their
				// (max) names; other types keep the name from stream column 6.
				if( column == 6 && ((SQLServerImplConnection)resultSet.implConnection).tdsConnection.getProtocolVersion() >= 3 )
				{
					String typeName;
					if( sqlType == Types.VARCHAR && precision == 0 )
						typeName = "varchar(max)";
					else if( sqlType == Types.NVARCHAR && precision == 0 )
						typeName = "nvarchar(max)";
					else if( sqlType == Types.VARBINARY && precision == 0 )
						typeName = "varbinary(max)";
					else
						typeName = tdsStream.columns[5].value.getString(-1, exceptions);

					BaseData value = resultSet.implConnection.newStringData();
					value.setString(typeName);
					return value;
				}

				if( column == 7 )
				{
					// When type -154 was mapped to Types.TIMESTAMP, the length is 19 plus scale+1
					// for a positive scale: scale 3 gives 23, scale 0 gives 19.
					if( sqlType == -154 && displaySize == Types.TIMESTAMP )
					{
						int scale = tdsStream.getColumn(9, hostPos).value.getInt(exceptions);
						BaseData value = resultSet.implConnection.newIntData();
						value.setInt(19 + (scale > 0 ? scale + 1 : 0));
						return value;
					}

					if( ((SQLServerImplConnection)resultSet.implConnection).tdsConnection.getProtocolVersion() >= 3 )
					{
						int length;
						// Precision-0 varchar and varbinary report Integer.MAX_VALUE, nvarchar and
						// -152 report 1073741823; any other type returns the stream value
						// unchanged.
						if ( (sqlType == Types.VARCHAR || sqlType == Types.VARBINARY) && precision == 0 )
							length = Integer.MAX_VALUE;
						else if( (sqlType == Types.NVARCHAR || sqlType == -152) && precision == 0 )
							length = 1024 * 1024 * 1024 - 1;
						else
							return( param.value );

						BaseData value = resultSet.implConnection.newIntData();
						value.setInt(length);
						return( value );
					}
				}

				if( (column == 8 || column == 16) && ((SQLServerImplConnection)resultSet.implConnection).tdsConnection.getProtocolVersion() >= 3 )
				{
					// Only a precision-0 varchar, varbinary, nvarchar or -152 is reported as
					// Integer.MAX_VALUE; every other row keeps its stream value.
					if( (sqlType != Types.VARCHAR && sqlType != Types.VARBINARY && sqlType != Types.NVARCHAR && sqlType != -152) || precision != 0 )
						return( param.value );

					BaseData value = resultSet.implConnection.newIntData();
					value.setInt(Integer.MAX_VALUE);
					return( value );
				}

				// Columns 19 to 22 are NULL strings; column 23 is YES when the type name in stream
				// column 6 contains identity and NO otherwise.
				if( column > 18 && column <= 23 )
				{
					BaseData value = resultSet.implConnection.newStringData();
					if( column == 23 )
					{
						if( tdsStream.columns[5].value.getString(-1, exceptions).indexOf("identity") == -1 )
							value.setString("NO");
						else
							value.setString("YES");
					}
					else
					{
						value.setNull();
					}
					return value;
				}

				// Later columns come from five positions earlier in the stream, e.g. 24 reads
				// stream column 19.
				if( column > 23 )
					param = tdsStream.getColumn(column - 5, hostPos);
				break;
			}

			case 5:
			case 23:
			{
				// A name with ';' has its suffix after the last ';' passed to parseInt, which
				// throws NumberFormatException if it is not numeric; in procedure name mode 0 the
				// suffix is dropped, so proc;1 becomes proc. Names without ';' pass through.
				if( column == 3 )
				{
					String value = param.value.getString(-1, exceptions);

					int position = value.lastIndexOf(';');

					if( position != -1 )
					{
						Integer.parseInt(value.substring(position + 1));

						if( resultSet.implConnection.options.getProcedureNameMode() == 0 )
						{
							value = value.substring(0, position);
						}

						BaseData value1 = resultSet.implConnection.newStringData();
						value1.setString(value);
						return value1;
					}
					break;
				}

				// After the function 23 shift this is requested column 6, answered from stream
				// column 3.
				if( column == 9 )
					return( tdsStream.getColumn(3, hostPos).value );
				break;
			}

			case 6:
			case 24:
			{
				if( column == 3 )
				{
					String value = param.value.getString(-1, exceptions);

					// Unlike the case above, the split is at the first ';', not the last.
					int position = value.indexOf(';');

					if( position != -1 )
					{
						Integer.parseInt(value.substring(position + 1));

						if( resultSet.implConnection.options.getProcedureNameMode() == 0 )
						{
							value = value.substring(0, position);
						}

						BaseData value1 = resultSet.implConnection.newStringData();
						value1.setString(value);
						return value1;
					}
					break;
				}

				// The type code in column 6 is mapped together with the type name in stream column
				// 7.
				if( column == 6 )
				{
					short converted;

					converted = SqlTypeMapper.toJdbcType(
								param.value.getShort(exceptions),
								tdsStream.getColumn(7, hostPos).value.getString(-1, exceptions),
								(SQLServerImplConnection)resultSet.implConnection
							);

					BaseData value1 = resultSet.implConnection.newShortData();
					value1.setShort(converted);
					return value1;
				}

				// Requested column 17 after the function 24 shift lands here and is answered from
				// stream column 3.
				if( column == 20 )
					return( tdsStream.getColumn(3, hostPos).value );
				break;
			}

			case 7:
			case 18:
			{
				// The type code in column 3 is mapped together with the type name in stream column
				// 4.
				if( column == 3 )
				{
					short converted;

					converted = SqlTypeMapper.toJdbcType(
								param.value.getShort(exceptions),
								tdsStream.getColumn(4, hostPos).value.getString(-1, exceptions),
								(SQLServerImplConnection)resultSet.implConnection
							);

					BaseData value1 = resultSet.implConnection.newShortData();
					value1.setShort(converted);
					return value1;
				}
				break;
			}

			case 13:
			{
				// A NULL in column 4 is returned as false and a NULL in column 8 as int 0;
				// non-null values pass through.
				if( column == 4 )
				{
					if( param.value.isNull() )
					{
						BaseData value = resultSet.implConnection.newBooleanData();
						value.setBoolean(false);
						return value;
					}
					break;
				}

				if( column == 8 && param.value.isNull() )
				{
					BaseData value = resultSet.implConnection.newIntData();
					value.setInt(0);
					return value;
				}
				break;
			}

			case 15:
			{
				// A non-empty argument 2 of the result set replaces the stream value of column 2.
				if( column == 2 )
				{
					String argument = null;
					if( resultSet.arguments != null )
						argument = (String)resultSet.arguments.getArgument(2);
					if( argument != null && !argument.isEmpty() )
					{
						BaseData value = resultSet.implConnection.newStringData();
						value.setString(argument);
						return value;
					}
				}

				// Before version 9 columns are mapped as 3 - column, so 1 reads stream column 2
				// and 2 reads stream column 1.
				if( ((SQLServerImplConnection)resultSet.implConnection).tdsConnection.getVersion() < 9 )
					column = 3 - column;

				param = tdsStream.getColumn(column, hostPos);
				break;
			}

			default:
				break;
		}

		// Every case that breaks falls back to the stream value held in param.
		return( param.value );
	}
}
