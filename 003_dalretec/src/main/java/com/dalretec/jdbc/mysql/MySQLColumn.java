/*
 * Builds the metadata of one result-set column from a MySQL column definition: the constructor
 * turns the protocol type code, flag bits, length, decimals and charset number into the inherited
 * BaseColumn fields such as sqlType, typeName, precision, scale and displaySize. CHAR and VARCHAR
 * columns are first tested with isBinaryColumn and, if they stay textual, get collationPending
 * set. Their case sensitivity is resolved on the first isCaseSensitive call, which runs a SHOW
 * FULL COLUMNS query through the owning connection and reads the column's collation. The charset
 * number is kept in the flags field and read back by isBinaryColumn and getCharset.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.BaseColumn;
import com.dalretec.jdbc.mysqlbase.DriverConnection;
import com.dalretec.mysqlutil.CharsetInfo;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

final class MySQLColumn extends BaseColumn
 { private static String footprint = "$Revision:   1.26.1.0  $";

   /**
    * Raw protocol type code; isBinaryColumn reads it to limit the binary test to codes 253 and
    * 254.
    */
   int mysqlType;
   String columnName, tableName, catalogName;
   /**
    * Despite its name, this field holds the charset number passed to the constructor, not the flag
    * bits; isBinaryColumn compares it with 63 and getCharset looks up its name.
    */
   private int flags = 0;
   /**
    * binary mirrors flag bit 0x80; collationPending is set only for CHAR and VARCHAR columns not
    * reported as binary, and the first isCaseSensitive call clears it.
    */
   boolean binary, collationPending;
   private boolean initialized = false;
   MySQLImplConnection connection;

   MySQLColumn(MySQLImplConnection c, MySQLStatement s, String catName,
     String colName, String tabName, String tabAlias, String table_schem,
     String name, int mysqlType, int flags, int decimals, long length,
     int charsetNumber, CharsetInfo cs)
     throws LocalizedException
   { connection = c;
     columnLabel = catName; // Column label
     // A null column name falls back to the label, so fetchCollation still has a name to match
     // against the Field column.
     if (colName == null) columnName = catName;
     else columnName = colName; // Column name
     schemaName = table_schem; // Schema name
     resultCatalogName = "";
     resultTableName = tabName; // Table name as reported in the result set
     // The alias, when given, wins over the real table name for tableName, while resultTableName
     // keeps the reported name.
     if (tabAlias == null) tableName = tabName;
     else tableName = tabAlias; // Table name used for the collation lookup
     catalogName = table_schem; // Database name
     resultColumnName = catName;
     // The long length is clamped to the int range, e.g. 4294967295 becomes Integer.MAX_VALUE;
     // several type cases below overwrite displaySize.
     displaySize = length < Integer.MAX_VALUE?(int)length:Integer.MAX_VALUE; // Column Size
     currency = false;
     searchable = true;
     writable = true;
     readOnly = false;
     // Inside the constructor, flags is the parameter holding the column's flag bits; the field of
     // the same name receives the charset number further down.
     signed = (flags & 0x20) <= 0; // UNSIGNED flag not set
     autoIncrement = (flags & 0x200) > 0;
     // Yields the JDBC codes 0 (columnNoNulls) and 1 (columnNullable); the unknown code is never
     // produced here.
     nullable = (flags & 1) > 0?0:1; // NOT NULL flag -> no nulls
     // Default category 4; numeric and binary branches below replace it with 3, while character,
     // date and NULL branches keep it.
     dataCategory = 4;
     this.flags = charsetNumber;
     charsetInfo = cs;
     binary = (flags & 0x80) > 0;
     this.mysqlType = mysqlType;
     // flags, binary and mysqlType are assigned before the switch because the CHAR and VARCHAR
     // branches call isBinaryColumn, which reads them together with columnLabel.
     switch(mysqlType)
     { case 0:   // DECIMAL
       case 246: // NEWDECIMAL
       { sqlType = Types.DECIMAL;
         if (signed) typeName = "DECIMAL"; // TypeName
         else typeName = "DECIMAL UNSIGNED"; // TypeName
         // Length counts the sign and, when decimals > 0, the decimal point: length 12 with 2
         // decimals gives 11, then 10. With length 4 and 2 decimals precision drops to 2, equal to
         // the scale, so displaySize grows from 4 to 5.
         precision = (int)length-1;
         if (decimals > 0) precision--;
         if (precision == decimals) displaySize++;
         scale = decimals;
         caseSensitive = false;
         dataCategory = 3;
         internalType = 8;
         break;
       }
       case 1: // TINY
       {
         precision = (int)length;
         sqlType = Types.TINYINT;
         if (signed) // is it signed?
         { precision = precision<4?precision:3;
           typeName = "TINYINT"; // TypeName
         }
         else typeName = "TINYINT UNSIGNED"; // TypeName
         scale = decimals;
         caseSensitive = false;
         dataCategory = 3;
         internalType = 3;
         break;
       }
       case 2: // SHORT
       { sqlType = Types.SMALLINT;
         precision = (int)length;
         if (signed) // is it signed?
         { typeName = "SMALLINT"; // TypeName
           precision = precision<6?precision:5;
         }
         else
         { typeName = "SMALLINT UNSIGNED";
         }
         scale = decimals;
         caseSensitive = false;
         dataCategory = 3;
         internalType = 4;
         break;
       }
       case 3: // LONG
       { precision = (int)length;
         if (signed) // is it signed?
         { sqlType = Types.INTEGER;
           typeName = "INTEGER"; // TypeName
           // Signed precision is capped at 10, so length 11 gives 10; an unsigned value can exceed
           // Integer.MAX_VALUE, so it is reported as BIGINT with the raw length.
           precision = precision<11?precision:10;
         }
         else
         { sqlType = Types.BIGINT;
           typeName = "INTEGER UNSIGNED"; // TypeName
         }
         scale = decimals;
         caseSensitive = false;
         dataCategory = 3;
         internalType = 5;
         break;
       }
       case 4: // FLOAT
       { sqlType = Types.REAL;
         typeName = signed?"FLOAT":"FLOAT UNSIGNED"; // TypeName
         displaySize = 13;
         // A length smaller than decimals falls back to precision 7 and scale 0; otherwise length
         // 12 with 3 decimals gives precision 12 and scale 3.
         if (length < decimals)
         { precision = 7;
           scale = 0;
         }
         else
         {
           precision = (int)length;
           scale = decimals;
         }
         caseSensitive = false;
         dataCategory = 3;
         internalType = 6;
         break;
       }
       case 5: // DOUBLE
       { sqlType = Types.DOUBLE;
         typeName = signed?"DOUBLE":"DOUBLE UNSIGNED"; // TypeName
         displaySize = 22;
         // Same rule as FLOAT, with a fallback precision of 15.
         if (length < decimals)
         { precision = 15;
           scale = 0;
         }
         else
         {
           precision = (int)length;
           scale = decimals;
         }
         caseSensitive = false;
         dataCategory = 3;
         internalType = 7;
         break;
       }
       case 6: // NULL
       { sqlType = Types.NULL;
         typeName = "NULL"; // TypeName
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         internalType = 10;
         break;
       }
       case 7: // TIMESTAMP
       { sqlType = Types.TIMESTAMP;
         typeName = "TIMESTAMP"; // TypeName
         scale = 0;
         caseSensitive = false;
         signed = false;
         internalType = 13;
         displaySize = 19;
         precision = 19;
         break;
       }
       case 8: // LONGLONG
       { sqlType = Types.BIGINT;
         precision = (int)length;
         // Signed precision is capped at 19; an unsigned value can exceed Long.MAX_VALUE, so
         // BIGINT UNSIGNED is reported as DECIMAL.
         if (signed) // is it signed?
         { sqlType = Types.BIGINT;
           typeName = "BIGINT"; // TypeName
           precision = precision<20?precision:19;
         }
         else
         { sqlType = Types.DECIMAL;
           typeName = "BIGINT UNSIGNED"; // TypeName
         }
         scale = decimals;
         caseSensitive = false;
         dataCategory = 3;
         internalType = 8;
         break;
       }
       case 9: // INT24
       { sqlType = Types.INTEGER;
         precision = (int)length;
         if (signed) // is it signed?
         { typeName = "MEDIUMINT"; // TypeName
           precision = precision<9?precision:8;
         }
         else typeName = "MEDIUMINT UNSIGNED"; // TypeName
         scale = decimals;
         caseSensitive = false;
         dataCategory = 3;
         internalType = 4;
         break;
       }
       case 10: // DATE
       { sqlType = Types.DATE;
         typeName = "DATE"; // TypeName
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         internalType = 11;
         break;
       }
       case 11: // TIME
       { sqlType = Types.TIME;
         typeName = "TIME"; // TypeName
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         internalType = 12;
         break;
       }
       case 12: // DATETIME
       { sqlType = Types.TIMESTAMP;
         typeName = "DATETIME"; // TypeName
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         internalType = 13;
         break;
       }
       case 13: // YEAR
       { sqlType = Types.SMALLINT;
         typeName = "YEAR"; // TypeName
         precision = (int)length;
         scale = 0;
         internalType = 4;
         break;
       }
       case 15:  // VARCHAR
       case 253: // VAR_STRING
       { sqlType = Types.VARCHAR;
         typeName = "VARCHAR"; // TypeName
         precision = (int)length;
         scale = 0; // Decimal Digits
         signed = false; // Is signed?
         internalType = 10;
         // The binary test is skipped when the statement's binaryAsText or the connection's
         // binaryAsString is set, leaving the column as VARCHAR with collation pending.
         if (!s.binaryAsText && !connection.binaryAsString && isBinaryColumn(tabAlias))
         { // it's marked binary
           caseSensitive = false;
           sqlType = Types.VARBINARY;
           typeName = "VARBINARY"; // TypeName
           internalType = 2;
           // Binary display size is twice the byte length, e.g. length 16 gives 32.
           displaySize = ((int)length)<<1;
           dataCategory = 3;
           break;
         }
         collationPending = true; // we need to fetch collation info to know caseSensitive (this is done in isCaseSensitive())
         break;
       }
       case 16: // BIT
       { precision = (int)length > 0?(int)length:1; // Column size
         displaySize = precision;
         sqlType = Types.BINARY;
         typeName = "BIT"; // TypeName
         internalType = 2;
         displaySize <<= 1;
         scale = decimals;
         caseSensitive = false;
         dataCategory = 3;
         signed = false;
         break;
       }
       case 247: // ENUM
       { sqlType = Types.VARCHAR;
         typeName = "ENUM"; // TypeName
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         internalType = 10;
         break;
       }
       case 248: // SET
       { sqlType = Types.VARCHAR;
         typeName = "SET"; // TypeName
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         internalType = 10;
         break;
       }
       // The BLOB name and LONGVARBINARY are chosen only when the charset number is 63 and the
       // binary flag is set; otherwise the TEXT name with LONGVARCHAR is used and displaySize
       // keeps the clamped length.
       case 249: // TINY_BLOB
       { if (charsetNumber == 63 && binary)
         { // TINYBLOB
           typeName = "TINYBLOB"; // TypeName
           sqlType = Types.LONGVARBINARY;
           internalType = 2;
           displaySize = (int)length<<1;
           dataCategory = 3;
         }
         else
         { // TINYTEXT
           typeName = "TINYTEXT"; // TypeName
           sqlType = Types.LONGVARCHAR;
           internalType = 10;
         }
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         break;
       }
       case 250: // MEDIUM_BLOB
       { if (charsetNumber == 63 && binary)
         { // MEDIUMBLOB
           typeName = "MEDIUMBLOB"; // TypeName
           sqlType = Types.LONGVARBINARY;
           internalType = 14;
           displaySize = (int)length<<1;
           dataCategory = 3;
         }
         else
         { // MEDIUMTEXT
           typeName = "MEDIUMTEXT"; // TypeName
           sqlType = Types.LONGVARCHAR;
           internalType = 18;
         }
         precision = (int)length;
         scale = 0;
         caseSensitive = false;
         signed = false;
         break;
       }
       case 251: // LONG_BLOB
       { if (charsetNumber == 63 && binary)
         { // LONGBLOB
           typeName = "LONGBLOB"; // TypeName
           sqlType = Types.LONGVARBINARY;
           internalType = 14;
           // length*2 is computed as a long, so 4294967295 yields Integer.MAX_VALUE instead of an
           // overflowed shift.
           displaySize = length*2<Integer.MAX_VALUE?(int)length<<1:Integer.MAX_VALUE;
           dataCategory = 3;
         }
         else
         { // LONGTEXT
           typeName = "LONGTEXT"; // TypeName
           sqlType = Types.LONGVARCHAR;
           internalType = 18;
         }
         precision = length<Integer.MAX_VALUE?(int)length:Integer.MAX_VALUE; // truncate lengths beyond the int range
         caseSensitive = false;
         signed = false;
         scale = 0;
         break;
       }
       case 252: // BLOB, subtype chosen by length
       { sqlType = Types.LONGVARBINARY;
         // Code 252 carries no size, so the exact length picks the name: 255 gives TINY, 65535
         // plain, 16777215 MEDIUM, anything larger LONG; other lengths such as 1000 fall to the
         // last BLOB or TEXT branch.
         if (length == 255L)
         { if (charsetNumber == 63 && binary)
           { typeName = "TINYBLOB"; // TypeName
             sqlType = Types.LONGVARBINARY;
             internalType = 2;
             displaySize = (int)length<<1;
             dataCategory = 3;
           }
           else
           { typeName = "TINYTEXT"; // TypeName
             sqlType = Types.LONGVARCHAR;
             internalType = 10;
           }
         }
         else if (length == 65535L)
         { if (charsetNumber == 63 && binary)
           { typeName = "BLOB"; // TypeName
             sqlType = Types.LONGVARBINARY;
             internalType = 2;
             displaySize = (int)length<<1;
             dataCategory = 3;
           }
           else
           { typeName = "TEXT"; // TypeName
             sqlType = Types.LONGVARCHAR;
             internalType = 10;
           }
         }
         else if (length == 16777215L)
         { if (charsetNumber == 63 && binary)
           { typeName = "MEDIUMBLOB"; // TypeName
             sqlType = Types.LONGVARBINARY;
             internalType = 14;
             displaySize = (int)length<<1;
             dataCategory = 3;
           }
           else
           { typeName = "MEDIUMTEXT"; // TypeName
             sqlType = Types.LONGVARCHAR;
             internalType = 18;
           }
         }
         else if (length > 16777215L)
         { if (charsetNumber == 63 && binary)
           { typeName = "LONGBLOB"; // TypeName
             sqlType = Types.LONGVARBINARY;
             internalType = 14;
             displaySize = length*2<Integer.MAX_VALUE?(int)length<<1:Integer.MAX_VALUE;
             dataCategory = 3;
           }
           else
           { typeName = "LONGTEXT"; // TypeName
             sqlType = Types.LONGVARCHAR;
             internalType = 18;
           }
         }
         else if (charsetNumber == 63 && binary)
         { typeName = "BLOB"; // TypeName
           sqlType = Types.LONGVARBINARY;
           internalType = 2;
           displaySize = length*2<Integer.MAX_VALUE?(int)length<<1:Integer.MAX_VALUE;
           dataCategory = 3;
         }
         else
         { typeName = "TEXT"; // TypeName
           sqlType = Types.LONGVARCHAR;
           internalType = 10;
         }
         precision = length<Integer.MAX_VALUE?(int)length:Integer.MAX_VALUE;
         scale = 0;
         caseSensitive = false;
         signed = false;
         break;
       }
       case 254: // STRING
       { sqlType = Types.CHAR;
         typeName = "CHAR"; // TypeName
         precision = (int)length;
         scale = 0; // Decimal Digits
         signed = false; // Is signed?
         internalType = 10;
         // Same binary test as VARCHAR, here yielding BINARY.
         if (!s.binaryAsText && !connection.binaryAsString && isBinaryColumn(tabAlias))
         { // it's marked binary
           caseSensitive = false;
           sqlType = Types.BINARY;
           typeName = "BINARY"; // TypeName
           internalType = 2;
           displaySize = ((int)length)<<1;
           dataCategory = 3;
           break;
         }
         // These tests read the flags parameter; a CHAR column with bit 0x100 or 0x800 is reported
         // as VARCHAR but keeps collation pending.
         if ((flags & 0x100) > 0 || (flags & 0x800) > 0) // ENUM or SET columns are sent as CHAR
         { sqlType = Types.VARCHAR;
           typeName = "VARCHAR"; // TypeName
         }
         collationPending = true; // we need to fetch collation info to know caseSensitive (this is done in isCaseSensitive())
         break;
       }
       // Unlisted codes are reported as VARCHAR named UNKNOWN, with the raw length as precision.
       default:
       { sqlType = Types.VARCHAR;
         typeName = "UNKNOWN"; // TypeName
         precision = (int)length;
         scale = 0; // Decimal Digits
         signed = false; // Is signed?
         caseSensitive = false;
       }
     }
   }

   /**
    * Returns true only for codes 253 and 254 whose charset number is 63 and whose binary flag is
    * set, unless the label matches one of the patterns below.
    */
   final boolean isBinaryColumn(String name)
   { if (flags == 63 && binary && (mysqlType == 254 || mysqlType == 253))
     { // these expressions return text even though they are reported as binary
       // The label match is textual: MONTHNAME( and DAYNAME( labels must also end with ')', while
       // any label starting with TIMESTAMPADD( qualifies.
       if (columnLabel.startsWith("MONTHNAME(") && columnLabel.charAt(columnLabel.length()-1)==')') return false;
       if (columnLabel.startsWith("DAYNAME(") && columnLabel.charAt(columnLabel.length()-1)==')') return false;
       if (columnLabel.startsWith("TIMESTAMPADD(")) return false;
       return true;
     }
     return false;
   }

   // doubles embedded quote characters so that a name stays one quoted identifier
   private static String escapeIdentifier(String identifier, String quote)
   { if (quote == null || quote.trim().length() == 0) return identifier;
     return identifier.replace(quote, quote + quote);
   }

   private final String fetchCollation() throws SQLException
   { String collation = null;
     // Without a database, table or column name no query is sent and null goes back to
     // isCaseSensitive.
     if (catalogName == null || catalogName.length()==0 ||
         tableName == null || tableName.length()==0 ||
         columnName == null || columnName.length()==0) return null;
     StringBuffer query = new StringBuffer(catalogName.length()+resultTableName.length()+28);
     // With a backtick quote, database shop and table t, the query reads SHOW FULL COLUMNS FROM
     // `shop`.`t`.
     String quote = ((DriverConnection)connection).identifierQuote;
     query.append("SHOW FULL COLUMNS FROM ");
     query.append(quote);
     query.append(escapeIdentifier(catalogName, quote));
     query.append(quote);
     query.append(".");
     query.append(quote);
     query.append(escapeIdentifier(tableName, quote));
     query.append(quote);
     Statement stmt = null; ResultSet cols = null;
     try
     { stmt = ((DriverConnection)connection).sqlConnection.createStatement();
       cols = stmt.executeQuery(query.toString());
       // Rows are compared with case-sensitive equals on Field; the first match supplies
       // Collation, and no match leaves null.
       while (cols.next())
       { if (columnName.equals(cols.getString("Field")))
         { collation = cols.getString("Collation");
           break;
         }
       }
     } finally
     { if (cols != null) { cols.close(); cols = null; }
       if (stmt != null) { stmt.close(); stmt = null; }
     }
     return collation;
   }

   // Case sensitivity of character columns is resolved lazily from the column's collation;
   // collations ending in "_ci" are case-insensitive.
   public boolean isCaseSensitive() throws SQLException
   { if (collationPending)
     { collationPending = false;
       String collation = fetchCollation();
       // A null collation or one ending in _ci gives false: utf8_general_ci yields false, utf8_bin
       // yields true.
       caseSensitive = collation != null && !collation.endsWith("_ci");
     }
     return caseSensitive; // Please note if collation can't be determined we assume non-case-sensitive
   }

   /**
    * The flags field holds the charset number, so this resolves the column's charset name.
    */
   public String getCharset() { return MySQLImplConnection.getCharsetName(flags); }

 }
