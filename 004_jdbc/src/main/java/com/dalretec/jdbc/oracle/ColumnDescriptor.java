/*
 * Turns one column's describe data into JDBC metadata: for each wire type code it sets the SQL
 * type, the type name, precision, scale, display width and display size, and it creates the value
 * object that will receive the fetched data. The constructor fills the inherited fields, then asks
 * the connection for a matching value unless it already chose a null placeholder, and keeps the
 * result both as datum and, cast, as accessor. updateCacheMode later picks the protocol step that
 * each read hands the reader to. getCharsetName maps the charset id to a Java charset name.
 * resolveColumnName replaces the name with the underlying column's name when the select-list text
 * gives it an alias equal to the declared name.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.OracleColumnBase;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.SqlChars;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.TokenList;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ColumnDescriptor extends OracleColumnBase {

  private static String footprint = "$Revision: #10 $";

  /**
   * Holds the type code from pos; the switch, the LOB check and updateCacheMode all select on it.
   */
  public int position;
  public int displaySize;
  public int columnScale;
  /**
   * A zero id from the server is replaced in the constructor by the database or national charset,
   * depending on formOfUse.
   */
  public int charsetId;
  public int formOfUse;
  public String schemaName;
  public String typeName;
  public BaseAccessor datum;
  public ValueAccessor accessor;
  /**
   * True only for codes 112 (CLOB/NCLOB) and 113 (BLOB); LONG, LONG RAW, BFILE and named types set
   * lobFlag but not this.
   */
  public boolean isLob = false;

  public ColumnDescriptor(
    int pos, 
    String name, 
    int maxPrec, 
    int precision, 
    int maxSize, 
    int scale, 
    int nullable, 
    int csId, 
    int fOfUse, 
    String schemaName, 
    String typeName, 
    OracleImplConnection connection, 
    CharConverter charConverter
  ) throws SQLException
  {
    super.initialize();
    this.position = pos;
    // Any positive flag maps to columnNullable, and zero or less to columnNoNulls; the ROWID case
    // can override it.
    this.nullable = nullable > 0 ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    this.name = name;
    this.declaredName = name;
    this.schemaName = schemaName;
    this.typeName = typeName;
    if ( csId == 0 ) {
      // A formOfUse of 1 takes the database charset, and any other value takes the national one.
      if ( fOfUse == 1 ) {
        csId = connection.databaseCharsetId;
      } 
      else {
        csId = connection.nationalCharsetId;
      }
    }
    this.charsetId = csId;
    this.formOfUse = fOfUse;
    this.charConverter = charConverter;
    // With maxPrec 0 the column gets an OracleNullValue instead of a connection-created value,
    // except LONG (8) and LONG RAW (24); all metadata below is still set.
    if ( (maxPrec == 0) && (this.position != 8) && (this.position != 24) ) {
      this.datum = new OracleNullValue(connection);
    }
    
    switch ( this.position ) {
  
      case 1:           // TYPE_VARCHAR2 & TPYE_NVARCHAR2
        if ( this.formOfUse == 2 ) {
          this.dataTypeName = "nvarchar2";
          // With useStandardNationalTypes, national columns are reported as plain VARCHAR rather
          // than NVARCHAR.
          setSqlType( ((OracleConnection)connection).context.useStandardNationalTypes() ? Types.VARCHAR : Types.NVARCHAR);
        } 
        else {
          this.dataTypeName = "varchar2";
          setSqlType(Types.VARCHAR);
        }
        // Display size starts at maxPrec and precision at maxSize; when the client and database
        // charsets differ, display size becomes maxSize times the converter's maximum bytes per
        // character, e.g. 10 × 3 = 30.
        this.displaySize = maxPrec;
        this.displayWidth = maxSize;
        this.precision = maxSize;
        this.scale = 0;
        this.charData = true;
        this.updatable = false;
        this.columnScale = this.scale;
        if ( connection.clientCharsetId != connection.databaseCharsetId ) {
          // multi-byte charsets take more than one byte per character
          this.displaySize = maxSize * connection.charsetConverter.maxCharBytes();
        }
        break;
  
      case 2:           // TYPE_NUMBER
        displaySize = 22;
        // Three branches: float (precision set, scale -127); unconstrained NUMBER (precision 0,
        // scale -127 or 0), which breaks out early as DECIMAL; and NUMBER(p,s), which forces the
        // DECIMAL path.
        boolean isNumberAsDecimal = connection.isFloatAsDecimal();
        if ( ( precision != 0 ) && ( scale == -127 ) ) {
          this.dataTypeName = "float";
          if ( isNumberAsDecimal ) {
            // Precision is scaled by 0.30103 and truncated, e.g. 126 gives 37; without
            // float-as-decimal the column is reported as a 15-digit DOUBLE.
            this.precision = (int)(precision * 0.30103);
            this.scale = -127;
          } 
          else {
            this.precision = 15;
            this.scale = 0;
          }
        } 
        else if ( ( precision == 0 ) && ( ( scale == -127 ) || ( scale == 0 ) ) ) {
          this.dataTypeName = "number";
          setSqlType(Types.DECIMAL);
          this.displayWidth = 40;
          // Precision mode 1 reports 38 and 127, and any other mode reports 0 and 0; the break
          // skips the width logic below, so the width stays 40.
          if ( connection.getNumberPrecisionMode() == 1 ) {
            this.precision = 38;
            this.scale = 127;
          } 
          else {
            this.precision = 0;
            this.scale = 0;
          }
          break;
        } 
        else {
          this.dataTypeName = "number";
          this.precision = precision;
          this.scale = scale;
          isNumberAsDecimal = true;
        }
        // Width is the precision plus one, plus one more for a positive scale, and minus a
        // negative scale: NUMBER(10,2) gives 12, NUMBER(5,-2) gives 8, and precision 0 gives 22.
        if ( isNumberAsDecimal ) {
          setSqlType(Types.DECIMAL);
          if ( this.precision == 0 ) {
            this.displayWidth = 22;
          } 
          else {
            this.displayWidth = this.precision + 1;
          }
          if ( this.scale > 0 ) {
            this.displayWidth++;
          }
          if ( this.scale < 0 ) {
            this.displayWidth -= this.scale;
          }
        } 
        else {
          setSqlType(Types.DOUBLE);
          this.displayWidth = 25;
        }
        this.columnScale = 0;
        break;
  
      case 8:           // TYPE_LONG
        setSqlType(Types.LONGVARCHAR);
        this.dataTypeName = "long";
        this.precision = Integer.MAX_VALUE;
        this.displayWidth = Integer.MAX_VALUE;
        this.scale = 0;
        this.charData = true;
        this.updatable = false;
        this.lobFlag = 1;
        this.displaySize = Integer.MAX_VALUE;
        this.columnScale = this.scale;
        break;
        
      case 11:          // TYPE_ROWID
      case 104:         // TYPE_ROWID2
        setSqlType(Types.VARCHAR);
        this.dataTypeName = "rowid";
        // Only a column named exactly ROWID, case-sensitive, is forced non-nullable.
        if ( this.name.compareTo("ROWID") == 0 ) {
          this.nullable = ResultSetMetaData.columnNoNulls;
        }
        this.precision = 18;
        this.displayWidth = 18;
        this.scale = 0;
        this.updatable = false;
        this.streamable = false;
        this.charData = true;
        this.displaySize = 18;
        this.columnScale = this.scale;
        break;
        
      case 12:          // TYPE_DATE
        // dateAsTimestamp reports TIMESTAMP with width 19, and otherwise DATE with width 10;
        // display size is 7 either way.
        if ( connection.dateAsTimestamp ) {
          setSqlType(Types.TIMESTAMP);
          this.precision = 19;
          this.displayWidth = 19;
        } 
        else {
          setSqlType(Types.DATE);
          this.precision = 10;
          this.displayWidth = 10;
        }
        this.dataTypeName = "date";
        this.scale = 0;
        this.displaySize = 7;
        this.columnScale = 0;
        this.updatable = false;
        break;
        
      case 23:          // TYPE_RAW
        setSqlType(Types.VARBINARY);
        this.dataTypeName = "raw";
        this.precision = maxPrec;
        // The shift doubles the width, e.g. maxPrec 16 gives 32.
        this.displayWidth = this.precision << 1;
        this.scale = 0;
        this.updatable = false;
        this.displaySize = maxPrec;
        this.columnScale = this.scale;
        break;
        
      case 24:          // TYPE_LONG_RAW
        setSqlType(Types.LONGVARBINARY);
        this.dataTypeName = "long raw";
        this.precision = Integer.MAX_VALUE;
        this.displayWidth = Integer.MAX_VALUE;
        this.scale = 0;
        this.updatable = false;
        this.lobFlag = 1;
        this.displaySize = Integer.MAX_VALUE;
        this.columnScale = this.scale;
        break;
        
      case 96:          // TYPE_CHAR & TYPE_NCHAR
        if ( this.formOfUse == 2 ) {
          this.dataTypeName = "nchar";
          setSqlType( ((OracleConnection)connection).context.useStandardNationalTypes() ? Types.CHAR : Types.NCHAR);
        } 
        else {
          this.dataTypeName = "char";
          setSqlType(Types.CHAR);
        }
        this.displaySize = maxPrec;
        this.displayWidth = maxSize;
        this.precision = maxSize;
        this.scale = 0;
        this.charData = true;
        this.updatable = false;
        this.columnScale = this.scale;
        if ( connection.clientCharsetId != connection.databaseCharsetId ) {
          this.displaySize = maxSize * connection.charsetConverter.maxCharBytes();
        }
        break;
      case 100:         // TYPE_BINARY_FLOAT
        // Precision and scale keep the values set before the switch, and columnScale copies that
        // scale.
        setSqlType(Types.REAL);
        this.dataTypeName = "binary_float";
        this.displaySize = 4;
        this.columnScale = this.scale;
        break;
        
      case 101:         // TYPE_BINARY_DOUBLE
        setSqlType(Types.DOUBLE);
        this.dataTypeName = "binary_double";
        this.displaySize = 8;
        this.columnScale = this.scale;
        break;
        
      case 109:         // TYPE_NAMEDTYPE
        this.precision = Integer.MAX_VALUE;
        this.displayWidth = Integer.MAX_VALUE;
        this.scale = 0;
        this.charData = true;
        this.updatable = false;
        this.lobFlag = 1;
        this.displaySize = connection.defaultBufferSize;
        this.columnScale = this.scale;
        // XMLTYPE is matched case-insensitively; other named types get a quoted name such as
        // "S"."T".
        if ( typeName.equalsIgnoreCase("XMLTYPE") ) {
          this.dataTypeName = "XMLTYPE";
          this.xmlType = true;
        } 
        else {
          this.dataTypeName = "\"" + schemaName + "\".\"" + typeName + "\"";
        }
        break;
        
      case 112:         // TYPE_CLOB & TYPE_NCLOB
        if ( this.formOfUse == 2 ) {
          this.dataTypeName = "nclob";
          setSqlType( ((OracleConnection)connection).context.useStandardNationalTypes() ? Types.CLOB : Types.NCLOB);
        } 
        else {
          this.dataTypeName = "clob";
          setSqlType(Types.CLOB);
        }
        this.precision = Integer.MAX_VALUE;
        this.displayWidth = Integer.MAX_VALUE;
        this.scale = 0;
        this.charData = true;
        this.updatable = false;
        this.lobFlag = 1;
        this.displaySize = connection.defaultBufferSize;
        this.columnScale = this.scale;
        break;
        
      case 113:         // TYPE_BLOB
        setSqlType(Types.BLOB);
        this.dataTypeName = "blob";
        this.precision = Integer.MAX_VALUE;
        this.displayWidth = Integer.MAX_VALUE;
        this.scale = 0;
        this.updatable = false;
        this.lobFlag = 1;
        this.displaySize = connection.defaultBufferSize;
        this.columnScale = this.scale;
        break;
        
      case 114:         // TYPE_BFILE
        // Reported as BLOB like code 113, but marked not streamable.
        setSqlType(Types.BLOB);
        this.dataTypeName = "bfile";
        this.precision = Integer.MAX_VALUE;
        this.displayWidth = Integer.MAX_VALUE;
        this.scale = 0;
        this.updatable = false;
        this.lobFlag = 1;
        this.streamable = false;
        this.displaySize = connection.defaultBufferSize;
        this.columnScale = this.scale;
        break;
        
      case 180:         // TYPE_TIMESTAMP
        setSqlType(Types.TIMESTAMP);
        this.dataTypeName = "timestamp";
        // 19, plus one separator and the fractional digits when scale is positive: scale 6 gives
        // 26, and scale 0 gives 19.
        this.precision = 19 + (scale > 0 ? 1 : 0) + scale;
        this.scale = scale;
        this.displayWidth = this.precision;
        this.updatable = false;
        this.displaySize = 11;
        this.columnScale = 0;
        break;
        
      case 181:         // TYPE_TIMESTAMPTZ
        // As TIMESTAMP it is sized like code 180; as VARCHAR seven more characters are added and
        // the scale is reported as 0, e.g. scale 6 gives 33.
        if ( connection.timestampTzAsTimestamp ) {
          setSqlType(Types.TIMESTAMP);
          this.precision = 19 + (scale > 0 ? 1 : 0) + scale;
          this.scale = scale;
          this.displayWidth = this.precision;
          this.updatable = false;
        } 
        else {
          setSqlType(Types.VARCHAR);
          this.precision = 
            19 
            + (scale > 0 ? 1 : 0) + scale
            + 7;
          this.displayWidth = this.precision;
          this.scale = 0;
          this.charData = true;
          this.updatable = false;
        }
        this.dataTypeName = "timestamp with time zone";
        this.displaySize = 13;
        this.columnScale = 0;
        break;
        
      case 182:         // TYPE_INTERVALYM
        setSqlType(Types.CHAR);
        this.dataTypeName = "interval year to month";
        this.displaySize = 5;
        // Interval precision and scale pass through from the describe data unchanged.
        this.precision = precision;
        this.scale = scale;
        break;
        
      case 183:         // TYPE_INTERVALDS
        setSqlType(Types.CHAR);
        this.dataTypeName = "interval day to second";
        this.displaySize = 11;
        this.precision = precision;
        this.scale = scale;
        break;

      case 208:         // TYPE_UROWID
        setSqlType(Types.VARCHAR);
        this.dataTypeName = "urowid";
        this.displaySize = maxPrec;
        this.displayWidth = maxPrec;
        this.precision = maxPrec;
        this.scale = 0;
        this.updatable = false;
        this.streamable = false;
        this.charData = true;
        this.columnScale = this.scale;
        break; 

      case 231:         // TYPE_TIMESTAMPLTZ
        setSqlType(Types.TIMESTAMP);
        this.dataTypeName = "timestamp with local time zone";
        this.precision = 19 + (scale > 0 ? 1 : 0) + scale;
        this.scale = scale;
        this.displayWidth = this.precision;
        this.updatable = false;
        this.displaySize = 11;
        this.columnScale = 0;
        break;

      default:
        // Unknown codes keep the defaults from initialize; createValue still receives the code.
        this.dataTypeName = "unknown";
    }
    
    // Floors the display size at 1 before it is passed to createValue.
    if ( this.displaySize == 0 ) {
      this.displaySize = 1;
    }
    
    if ( this.datum == null ) {
      this.datum = connection.createValue(this.position, this, this.displaySize);
    }
    // The cast needs every value from createValue, and OracleNullValue, to implement
    // ValueAccessor, or construction throws ClassCastException.
    this.accessor = (ValueAccessor)this.datum;
 
    if ( (this.position == 112) || (this.position == 113) ) {
      this.isLob = true;
    }
  }

  /**
   * Picks the step that each later read runs after its value: DOUBLE_STEP when inline, NO_OP below
   * server version 902000000 or for LONG and LONG RAW, and SINGLE_STEP otherwise.
   * BinaryDoubleValue and ByteValue call it on every read without a null check, so this must run
   * before fetching.
   */
  public void updateCacheMode(boolean inline, long ver) {
    if ( this.accessor != null ) {
      ProtocolStep pro = null;
      if ( inline ) {
        pro = ProtocolStep.DOUBLE_STEP;
      } 
      else if (
        (ver < 902000000L)
        || ( this.position == 8 )
        || ( this.position == 24 )
      ) {
        pro = ProtocolStep.NO_OP;
      } 
      else {
        pro = ProtocolStep.SINGLE_STEP;
      }
      this.accessor.setCallback(pro);
    }
  }

  @Override
  public String getCharsetName() {
    // Ids not listed, zero included, fall back to UTF-8; several ids share one name, e.g. 2 and
    // 31.
    switch ( this.charsetId ) {
      case 1 :
        return "us-ascii";
      case 2 :
      case 31 :
        return "iso-8859-1";
      case 4 :
        return "IBM437";
      case 5 :
        return "IBM037";
      case 6 :
        return "IBM500";
      case 7 :
        return "IBM01140";
      case 8 :
        return "IBM285";
      case 9 :
        return "IBM01146";
      case 10 :
        return "IBM850";
      case 27 :
        return "IBM01148";
      case 32 :
        return "iso-8859-2";
      case 33 :
        return "iso-8859-3";
      case 34 :
        return "iso-8859-4";
      case 35 :
        return "iso-8859-5";
      case 37 :
        return "iso-8859-7";
      case 38 :
        return "iso-8859-8";
      case 39 :
        return "iso-8859-9";
      case 45 :
        return "windows-1258";
      case 46 :
        return "iso-8859-15";
      case 47 :
        return "iso-8859-13";
      case 70 :
        return "IBM420";
      case 90 :
        return "IBM037";
      case 91 :
        return "IBM500";
      case 92 :
        return "IBM424";
      case 93 :
        return "IBM1026";
      case 94 :
        return "IBM871";
      case 95 :
        return "IBM284";
      case 97 :
        return "IBM01140";
      case 98 :
        return "IBM01145";
      case 99 :
        return "IBM01148";
      case 150 :
        return "IBM852";
      case 152 :
        return "IBM866";
      case 154 :
        return "IBM862";
      case 155 :
        return "IBM855";
      case 156 :
        return "IBM857";
      case 160 :
        return "IBM860";
      case 161 :
        return "IBM861";
      case 170 :
        return "windows-1250";
      case 171 :
        return "windows-1251";
      case 174 :
        return "windows-1253";
      case 175 :
        return "windows-1255";
      case 177 :
        return "windows-1254";
      case 178 :
        return "windows-1252";
      case 179 :
        return "windows-1257";
      case 180 :
        return "IBM273";
      case 181 :
        return "IBM280";
      case 182 :
        return "IBM277";
      case 183 :
        return "IBM278";
      case 184 :
        return "IBM870";
      case 186 :
        return "IBM297";
      case 189 :
        return "IBM01141";
      case 190 :
        return "IBM865";
      case 197 :
        return "IBM775";
      case 198 :
        return "IBM01142";
      case 199 :
        return "IBM01143";
      case 200 :
        return "IBM01144";
      case 208 :
        return "IBM01147";
      case 301 :
        return "IBM870";
      case 312 :
        return "IBM1026";
      case 315 :
        return "IBM424";
      case 316 :
        return "IBM870";
      case 320 :
        return "IBM420";
      case 351 :
      case 352 :
        return "MACINTOSH";
      case 385 :
        return "IBM869";
      case 390 :
        return "IBM863";
      case 560 :
        return "windows-1256";
      case 829 :
      case 830 :
      case 831 :
      case 837 :
        return "euc-jp";
      case 832 :
      case 834 :
      case 838 :
        return "ibm-943_P14A-2000";
      case 840 :
        return "euc-kr";
      case 850 :
      case 852 :
        return "GBK";
      case 865 :
        return "Big5";
      case 9996 :
        return "hz-gb-2312";
      case 9997 :
        return "iso-2022-kr";
      case 9999 :
        return "iso-2022-jp";
      default:
        return "UTF-8";
    }
  }

  /**
   * Walks the select-list tokens: an identifier with optional dotted parts, whitespace, an
   * optional AS, then an alias. Only when it ends in state 5 with the alias equal to declaredName
   * (case-sensitive) does name become the last identifier part, with quotes stripped or else
   * upper-cased. Any other token leaves name unchanged. E.g. e.ename AS "EMP" with declaredName
   * EMP sets name to ENAME.
   */
  final void resolveColumnName(TokenList tokens) throws SQLException {
    char ch;
    int state = 0;
    String token;
    String identifier = null;
    String alias = null;
    for ( int idx = 0, len = tokens.size(); idx < len; idx++ ) {
      token = tokens.get(idx);
      // Each token must hold at least one character.
      ch = token.charAt(0);
      switch( state ) {
        case 0 :
        case 2 :
          // token is identifier
          // -------------------
          if ( SqlChars.isWhitespace(ch) ) {
            continue;
          } 
          else if ( SqlChars.isIdentifierStart(ch) ) {
            // Overwritten after each dot, so only the last part of a dotted name survives.
            identifier = token;
            state = 1;
          } 
          else if ( ch == '\"' ) {
            identifier = token;
            state = 1;
          } 
          else {
            return;
          }
          break;
        case 1 :
          // token after identifier
          // ----------------------
          if ( SqlChars.isWhitespace(ch) ) {
            state = 4;
          } 
          else if ( ch == '.' ) {
            state = 2;
          } 
          else {
            return;
          }
          break;
        case 3 :
          // token after AS
          // --------------
          if ( SqlChars.isWhitespace(ch) ) {
            state = 6;
          } 
          else {
            return;
          }
          break;
        case 4 :
          // token after object
          // -------------------
          if ( ch == '.' ) {
            state = 2;
          } 
          else if ( SqlChars.isIdentifierStart(ch) ) {
            // Unquoted aliases are upper-cased before comparison, and quoted ones keep their case.
            alias = token.toUpperCase();
            if ( alias.equals("AS") ) {
              alias = null;
              state = 3;
            } 
            else {
              state = 5;
            }
          } 
          else if ( ch == '\"' ) {
            alias = token.substring(1, token.length() - 1);
            state = 5;
          } 
          else {
            return;
          }
          break;
        case 6 :
          // token is alias
          // --------------
          if ( SqlChars.isIdentifierStart(ch) ) {
            alias = token.toUpperCase();
            state = 5;
          } 
          else if ( ch == '\"' ) {
            alias = token.substring(1, token.length() - 1);
            state = 5;
          } 
          else {
            return;
          }
          break;
        case 5 :
          // token after alias
          // -----------------
          if ( !SqlChars.isWhitespace(ch) ) {
            return;
          }
      }
    }
    // Trailing whitespace after the alias is allowed, but nothing else.
    if ( (state == 5) && (alias.equals(this.declaredName)) ) {
      if ( identifier.charAt(0) == '\"' ) {
        this.name = identifier.substring(1, identifier.length() - 1);
      } 
      else {
        this.name = identifier.toUpperCase();
      }
    }
  }

  @Override
  public int getDisplaySize() {
    return this.displaySize;
  }
  
}
