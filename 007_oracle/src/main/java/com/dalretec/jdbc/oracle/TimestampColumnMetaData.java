/*
 * Metadata row set that rewrites timestamp type descriptions before callers see them. For
 * statement kinds 2 and 21, describeColumn parses the type name in column 6 of the current row
 * once, caches the derived SQL type, bare type name, display size and fractional precision, and
 * serves them for columns 5 to 9. advance clears that cache so each row is parsed afresh. Some
 * flagged columns read as empty strings, and all other columns come from ResultSetBase.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.DataValue;
import com.dalretec.jdbc.oraclebase.OracleStatementHandle;
import com.dalretec.oracleutil.OracleSqlException;

import java.sql.SQLException;

public class TimestampColumnMetaData
  extends ResultSetBase
{
  private static String footprint = "$Revision: #1 $";
  /**
   * 0 means the current row is not parsed yet, 1 a timestamp whose derived fields below are valid,
   * 2 a name left to default handling.
   */
  private int timestampState;
  private int sqlType;
  private String typeName;
  private int displaySize;
  private int fractionalPrecision;

  public TimestampColumnMetaData(BaseConnection connection) {
    super(connection);
    fetchSize = 1;
  }

  @Override
  public boolean advance(int direction) throws SQLException {
    // Clearing the state here keeps values derived for one row from being served for the next.
    timestampState = 0;
    return super.advance(direction);
  }

  @Override
  public DataValue describeColumn(int columnNo, int angle) throws SQLException
  {
    ConnectionContext columnContext = (ConnectionContext) context;
    ColumnInfo ci = columnContext.columnGrid[currentRow][columnNo - 1];
    DataValue rs = null;

    if (isSpecialColumn(columnNo)) {
      if (timestampState == 0) {
        // Derive SQL type, display size and precision from the type name in column 6
        ColumnInfo typeColumn = columnContext.columnGrid[currentRow][5];
        String columnType;
        try {
          columnType = typeColumn.reader.readString(typeColumn.offset, 0, typeColumn.length);
        } catch (OracleSqlException e) {
          throw ((ConnectionContext) context).session.errorFactory.wrap(e);
        }

        // A name starting with a double quote is not parsed, nor is any name lacking TIMESTAMP.
        if (columnType.charAt(0) == '\"') {
          timestampState = 2;
        }

        else {
          int index;
          if ((index = columnType.indexOf("TIMESTAMP")) == -1) {
            timestampState = 2;
          }

          else {
            timestampState = 1;
            int openParen;
            // Without parentheses precision defaults to 6; TIMESTAMP(3) WITH TIME ZONE gives
            // precision 3 and name TIMESTAMP WITH TIME ZONE.
            if ((openParen = columnType.indexOf('(', index)) == -1) {
              fractionalPrecision = 6;
              typeName = columnType;
            }

            else {
              int closeParen = columnType.indexOf(')', openParen);
              fractionalPrecision =
                Integer.parseInt(columnType.substring(openParen + 1, closeParen));
              StringBuilder noResolution = new StringBuilder(columnType);
              noResolution.delete(openParen, closeParen + 1);
              typeName = noResolution.toString();
            }

            // Types without a time zone, or with LOCAL, map to 93 with size 19 at precision 0,
            // else 20 plus precision: TIMESTAMP(3) gives 23.
            if (((columnType.indexOf("TIME ZONE") == -1) &&
                 (columnType.indexOf("TZ") == -1)) ||
                (columnType.indexOf("LOCAL") != -1))
            {
              if (fractionalPrecision == 0) {
                displaySize = 19;
              }
              else
                displaySize = (20 + fractionalPrecision);
              sqlType = 93;
            }
            else if (((OracleImplConnection) ((OracleStatementHandle) context).connection).localTzFlag)
            {
              sqlType = 93;
              displaySize = 26;
            }
            else {
              sqlType = 12;

              if (fractionalPrecision == 0) {
                displaySize = 26;
              }
              else
                displaySize = (27 + fractionalPrecision);
            }
          }
        }
      }
      // Column 5 returns the SQL type, 6 the bare name, 7 the display size, and 8 or 9 the
      // precision, which is null unless the type is 93.
      if (timestampState == 1) {
        switch (columnNo) {
        case 5:
          rs = accessorFactory.createNumber();
          rs.setLong(sqlType);
          break;
        case 6:
          rs = accessorFactory.createString();
          rs.setString(typeName);
          break;
        case 7:
          rs = accessorFactory.createNumber();
          rs.setLong(displaySize);
          break;
        case 8:
        case 9:
          if (sqlType == 93) {
            rs = accessorFactory.createNumber();
            rs.setLong(fractionalPrecision);
          } else {
            rs = accessorFactory.createNumber();
            rs.setNull();
          }
        }

        return rs;
      }
    }if (ci.flags != 0)
    {
      // With nonzero column flags, column 1 for these kinds and column 5 for kinds 10, 11 and 12
      // read as empty strings.
      if ((columnNo == 1) &&
        ((((OracleStatementHandle) context).oracleType == 1) || (((OracleStatementHandle) context).oracleType == 2) || (((OracleStatementHandle) context).oracleType == 5) || (((OracleStatementHandle) context).oracleType == 6) || (((OracleStatementHandle) context).oracleType == 16) || (((OracleStatementHandle) context).oracleType == 9) || (((OracleStatementHandle) context).oracleType == 14) || (((OracleStatementHandle) context).oracleType == 12) || (((OracleStatementHandle) context).oracleType == 11) || (((OracleStatementHandle) context).oracleType == 10) || (((OracleStatementHandle) context).oracleType == 8) || (((OracleStatementHandle) context).oracleType == 13)))
      {
        rs = accessorFactory.createString();
        rs.setString("");
        return rs;
      }if ((columnNo == 5) &&
        ((((OracleStatementHandle) context).oracleType == 12) || (((OracleStatementHandle) context).oracleType == 11) || (((OracleStatementHandle) context).oracleType == 10)))
      {
        rs = accessorFactory.createString();
        rs.setString("");
        return rs;
      }

    }

    // Names in state 2 and all remaining columns use the inherited lookup.
    return super.describeColumn(columnNo, angle);
  }

  /**
   * Kind 2 rewrites columns 5, 6, 7 and 9, kind 21 columns 5, 6, 7 and 8; no other kind has
   * special columns.
   */
  final boolean isSpecialColumn(int columnNo) {
    OracleStatementHandle os = (ConnectionContext) context;

    if ((os.oracleType == 2) &&
      ((columnNo == 5) || (columnNo == 6) || (columnNo == 7) || (columnNo == 9)))
    {
      return true;
    }if ((os.oracleType == 21) &&
      ((columnNo == 5) || (columnNo == 6) || (columnNo == 7) || (columnNo == 8)))
    {
      return true;
    }return false;
  }
}
