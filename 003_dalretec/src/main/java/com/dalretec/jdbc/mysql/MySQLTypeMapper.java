/*
 * Provides static lookups between MySQL type codes, type names and java.sql.Types values.
 * toSqlType maps a protocol code, typeNameToSqlType maps a name, mostly by delegating to
 * toSqlType, and toMySqlType maps a JDBC type back to a protocol code, consulting the connection
 * only for CHAR-like types. Unlike MySQLColumn, these lookups ignore signedness, charset and
 * length, so code 3 gives INTEGER here. typeNameToSqlType compares case-insensitively, returns
 * LONGVARBINARY or LONGVARCHAR directly for BLOB and TEXT names, and Types.OTHER for anything
 * unmatched; a null name throws NullPointerException.
 */
package com.dalretec.jdbc.mysql;

import java.sql.Types;

// Maps between MySQL type codes, MySQL type names and JDBC SQL types.

final class MySQLTypeMapper
 { public static String footprint = "$Revision:   1.18.3.0  $";

   /**
    * Code 14 is handled here and gives DATE, though MySQLColumn has no branch for it.
    */
   static int toSqlType(int mysqlType)
   { int sqlType;
     switch (mysqlType)
     { case 0:   // DECIMAL
       case 246: sqlType = Types.DECIMAL; break; // NEWDECIMAL
       case 1: sqlType = Types.TINYINT; break; // TINY
       case 2: sqlType = Types.SMALLINT; break; // SHORT
       case 3: sqlType = Types.INTEGER; break; // LONG
       // Code 4 gives REAL and code 5 DOUBLE; typeNameToSqlType sends the name REAL to code 5, so
       // it returns DOUBLE.
       case 4: sqlType = Types.REAL; break; // FLOAT
       case 5: sqlType = Types.DOUBLE; break; // DOUBLE
       case 6: sqlType = Types.NULL; break; // NULL
       case 7: sqlType = Types.TIMESTAMP; break; // TIMESTAMP
       case 8: sqlType = Types.BIGINT; break; // LONGLONG
       case 9: sqlType = Types.INTEGER; break; // INT24
       case 10: sqlType = Types.DATE; break; // DATE
       case 11: sqlType = Types.TIME; break; // TIME
       case 12: sqlType = Types.TIMESTAMP; break; // DATETIME
       case 13: sqlType = Types.SMALLINT; break; // YEAR
       case 14: sqlType = Types.DATE; break; // NEWDATE
       case 15:  // VARCHAR
       case 253: sqlType = Types.VARCHAR; break; // VAR_STRING
       case 16: sqlType = Types.BINARY; break; // BIT
       case 247: sqlType = Types.VARCHAR; break; // ENUM
       case 248: sqlType = Types.VARCHAR; break; // SET
       // TINY_BLOB gives VARBINARY here, while the larger blob codes 250 to 252 give
       // LONGVARBINARY.
       case 249: sqlType = Types.VARBINARY; break; // TINY_BLOB
       case 250: sqlType = Types.LONGVARBINARY; break; // MEDIUM_BLOB
       case 251: sqlType = Types.LONGVARBINARY; break; // LONG_BLOB
       case 252: sqlType = Types.LONGVARBINARY; break; // BLOB
       case 254: sqlType = Types.CHAR; break; // STRING
       // Codes not listed above map to VARCHAR.
       default: sqlType = Types.VARCHAR;
     }
     return sqlType;
   }

   /*
   * Maps a MySQL type name to a JDBC SQL type.
   *
   * @param mysqlTypeName   the string which identifies the MySQL data type
   * @return                the JDBC SQL type
   */
  static int typeNameToSqlType(String mysqlTypeName)
  { if (mysqlTypeName.equalsIgnoreCase("TINYINT")) return toSqlType(1);
    else if (mysqlTypeName.equalsIgnoreCase("SMALLINT")) return toSqlType(2);
    else if (mysqlTypeName.equalsIgnoreCase("MEDIUMINT")) return toSqlType(9);
    else if (mysqlTypeName.equalsIgnoreCase("INT") ||
               mysqlTypeName.equalsIgnoreCase("INTEGER")) return toSqlType(3);
    else if (mysqlTypeName.equalsIgnoreCase("BIGINT")) return toSqlType(8);
    else if (mysqlTypeName.equalsIgnoreCase("INT24")) return toSqlType(9);
    else if (mysqlTypeName.equalsIgnoreCase("REAL")) return toSqlType(5);
    else if (mysqlTypeName.equalsIgnoreCase("FLOAT")) return toSqlType(4);
    else if (mysqlTypeName.equalsIgnoreCase("DECIMAL")) return toSqlType(0);
    else if (mysqlTypeName.equalsIgnoreCase("NUMERIC")) return toSqlType(0);
    else if (mysqlTypeName.equalsIgnoreCase("DOUBLE")) return toSqlType(5);
    else if (mysqlTypeName.equalsIgnoreCase("CHAR")) return toSqlType(254);
    else if (mysqlTypeName.equalsIgnoreCase("VARCHAR")) return toSqlType(253);
    else if (mysqlTypeName.equalsIgnoreCase("DATE")) return toSqlType(10);
    else if (mysqlTypeName.equalsIgnoreCase("TIME")) return toSqlType(11);
    else if (mysqlTypeName.equalsIgnoreCase("YEAR")) return toSqlType(13);
    else if (mysqlTypeName.equalsIgnoreCase("TIMESTAMP")) return toSqlType(7);
    else if (mysqlTypeName.equalsIgnoreCase("DATETIME")) return toSqlType(12);
    else if (mysqlTypeName.equalsIgnoreCase("TINYBLOB")) return Types.LONGVARBINARY;
    else if (mysqlTypeName.equalsIgnoreCase("BLOB")) return Types.LONGVARBINARY;
    else if (mysqlTypeName.equalsIgnoreCase("MEDIUMBLOB")) return Types.LONGVARBINARY;
    else if (mysqlTypeName.equalsIgnoreCase("LONGBLOB")) return Types.LONGVARBINARY;
    else if (mysqlTypeName.equalsIgnoreCase("TINYTEXT")) return Types.LONGVARCHAR;
    else if (mysqlTypeName.equalsIgnoreCase("TEXT")) return Types.LONGVARCHAR;
    else if (mysqlTypeName.equalsIgnoreCase("MEDIUMTEXT")) return Types.LONGVARCHAR;
    else if (mysqlTypeName.equalsIgnoreCase("LONGTEXT")) return Types.LONGVARCHAR;
    else if (mysqlTypeName.equalsIgnoreCase("ENUM")) return toSqlType(247);
    else if (mysqlTypeName.equalsIgnoreCase("SET")) return toSqlType(248);
    else if (mysqlTypeName.equalsIgnoreCase("BIT")) return toSqlType(16);
    else if (mysqlTypeName.equalsIgnoreCase("VARBINARY")) return Types.VARBINARY;
    else if (mysqlTypeName.equalsIgnoreCase("BINARY")) return Types.BINARY;
    else if (mysqlTypeName.equalsIgnoreCase("LONG VARBINARY")) return Types.LONGVARBINARY;
    else if (mysqlTypeName.equalsIgnoreCase("LONG VARCHAR")) return Types.LONGVARCHAR;
    else if (mysqlTypeName.equalsIgnoreCase("BOOL") || mysqlTypeName.equalsIgnoreCase("BOOLEAN")) return Types.TINYINT;
    else if (mysqlTypeName.equalsIgnoreCase("DOUBLE PRECISION")) return Types.DOUBLE;
    else return Types.OTHER;
  }

  /**
   * Maps a JDBC type to the code used for a value sent to the server; connection is dereferenced
   * only in the CHAR group, and any type not listed becomes 252.
   */
  static int toMySqlType(MySQLImplConnection connection, int sqlType)
  { switch (sqlType)
    { case Types.LONGNVARCHAR:
      case -10:
      // Long and large character types all map to 253.
      case Types.LONGVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
      { return 253; // VAR_STRING
      }
      // 254 is returned only when both useVarStringForChar and newerServer are false; either flag
      // makes the CHAR group use 253.
      case Types.NCHAR:
      case Types.ROWID:
      case Types.BINARY:
      case Types.CHAR:
      { if (!connection.useVarStringForChar && !connection.newerServer) return 254; // STRING
        else return 253; // VAR_STRING
      }
      case Types.NVARCHAR:
      case Types.VARBINARY:
      case Types.VARCHAR:
      { return 253; // VAR_STRING
      }
      // BIT, BOOLEAN and each integer type up to INTEGER are sent with code 3; only BIGINT uses 8.
      case Types.BIT:
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.BOOLEAN:
      { return 3; // LONG
      }
      case Types.BIGINT:
      { return 8; // LONGLONG
      }
      case Types.LONGVARBINARY:
      case Types.BLOB:
      { return 252; // BLOB
      }
      case Types.NUMERIC:
      case Types.DECIMAL:
      { return 246; // NEWDECIMAL
      }
      // FLOAT and DOUBLE both become 5, while REAL becomes 4.
      case Types.FLOAT:
      case Types.DOUBLE:
      { return 5; // DOUBLE
      }
      case Types.REAL:
      { return 4; // FLOAT
      }
      case Types.DATE:
      { return 10; // DATE
      }
      case Types.TIME:
      { return 11; // TIME
      }
      // TIMESTAMP is sent as 12, not 7.
      case Types.TIMESTAMP:
      { return 12; // DATETIME
      }
      // Unlisted types, such as Types.ARRAY or Types.OTHER, fall back to 252.
      default: { return 252; } // BLOB
    }
  }
}
