/*
 * Rewrites JDBC escape pieces into MySQL SQL: it classifies function codes, renders LIKE escape
 * clauses, turns CONVERT calls into arithmetic, CONCAT or cast expressions, and builds CALL
 * statements. setConnection has to run before mapFunctionType meets OUTER_JOIN, since that branch
 * reads connection.newerServer.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;
import com.dalretec.jdbc.mysqlbase.EscapeClause;
import com.dalretec.jdbc.mysqlbase.FunctionCall;
import com.dalretec.jdbc.mysqlbase.ProcedureCall;

import java.sql.SQLException;

public final class MySQLDialect extends BaseEscapeTranslator
 { private static String footprint = "$Revision:   1.8.4.0  $";

  MySQLImplConnection connection;

  public void setConnection(MySQLImplConnection connection)
    { this.connection = connection; }

  // *********************************************************************
  // result type of the given function code; 0 when not special-cased
  // *********************************************************************
  public int mapFunctionType(int odbcfunc) {
    // TIME, DATE and TIMESTAMP give 1; FUNCTION, CALL, CALL_RETURN and LIKE_ESCAPE give 2;
    // OUTER_JOIN gives 1 only when the server is flagged newer, else 0.
    int jdbcfunc=0;
    switch(odbcfunc) {
      case TIME:
      case DATE:
      case TIMESTAMP: jdbcfunc= 1; break;

      case FUNCTION:
      case CALL:
      case CALL_RETURN:
      case LIKE_ESCAPE: jdbcfunc= 2; break;
      case OUTER_JOIN: if (connection.newerServer) jdbcfunc= 1; else jdbcfunc= 0; break;
      default: break;
    }
    return jdbcfunc;
  }

  public String getEscapeClause(EscapeClause expr)
  { char escc = expr.getEscapeChar();
    // A backslash escape yields no clause; any other character yields an escape clause, e.g. '#'
    // gives escape '#'.
    if (escc == '\\')
      return "";
    return new StringBuffer().append("escape '").append(escc).append("'").toString();
  }

  public String translateFunction(FunctionCall expr)
    throws SQLException {
    String retValue=null;
    // Function type 12 is the CONVERT path: argument 1 is the value and argument 2 the target type
    // name, matched case-insensitively.
    if (expr.getFunctionType()==12)
    { String convertType = expr.getArgument(2).toString();
      String tmp = expr.getArgument(1).toString();
      String mysqlTypeInfo = null;
      // Numeric targets use arithmetic, character targets CONCAT and the rest a cast: INTEGER on
      // col gives 0 + col, VARCHAR gives CONCAT(col), TIMESTAMP gives cast(col as DATETIME); an
      // unlisted type throws exception 7001.
      if (convertType.equalsIgnoreCase("BIGINT"))            { retValue = "0 + " +tmp;}
      else if (convertType.equalsIgnoreCase("BINARY"))       { mysqlTypeInfo = "BINARY"; }
      else if (convertType.equalsIgnoreCase("BIT"))          { retValue = "0 + " +tmp; }
      else if (convertType.equalsIgnoreCase("CHAR"))         { mysqlTypeInfo = "CHAR"; }
      else if (convertType.equalsIgnoreCase("DATE"))         { mysqlTypeInfo = "DATE"; }
      else if (convertType.equalsIgnoreCase("DECIMAL"))      { retValue = "0.0 + " +tmp; }
      else if (convertType.equalsIgnoreCase("FLOAT"))        { retValue = "0.0 + " +tmp; }
      else if (convertType.equalsIgnoreCase("DOUBLE"))       { retValue = "0.0 + " +tmp; }
      else if (convertType.equalsIgnoreCase("INTEGER"))      { retValue = "0 + " +tmp;}
      else if (convertType.equalsIgnoreCase("REAL"))         { retValue = "0.0 + " +tmp; }
      else if (convertType.equalsIgnoreCase("SMALLINT"))     { retValue = "0 + " +tmp; }
      else if (convertType.equalsIgnoreCase("TINYINT"))      { retValue = "0 + " +tmp; }
      else if (convertType.equalsIgnoreCase("VARCHAR"))      { retValue = "CONCAT(" + tmp + ")"; }
      else if (convertType.equalsIgnoreCase("LONGVARCHAR"))  { retValue = "CONCAT(" + tmp + ")"; }
      else if (convertType.equalsIgnoreCase("VARBINARY"))    { mysqlTypeInfo = "BINARY"; }
      else if (convertType.equalsIgnoreCase("LONGVARBINARY")){ mysqlTypeInfo = "BINARY"; }
      else if (convertType.equalsIgnoreCase("TIMESTAMP"))    { mysqlTypeInfo = "DATETIME"; }
      else if (convertType.equalsIgnoreCase("TIME"))         { mysqlTypeInfo = "TIME"; }
      else throw exceptions.createException(7001);
      if (mysqlTypeInfo!=null) { // explicit type cast
        StringBuffer res = new StringBuffer("cast(");
        res.append(tmp);
        res.append(" as ");
        res.append(mysqlTypeInfo);
        res.append(')');
        retValue = res.toString();
      }
    } else { // not a CONVERT
      String fname=expr.getFunctionName();

      // LOCATE_2 is emitted as plain LOCATE with its arguments
      if (fname.toUpperCase().startsWith("LOCATE_2")) fname="LOCATE("+expr.getArguments()+")";
      // Other functions pass through by name; the LOCATE_2 test upper-cases first, so locate_2
      // matches too.
      retValue = fname;
    }
    return retValue;
  }

  // build text for a call statement ======================================
  public String buildCallSql(ProcedureCall expr) {
    // procedureName receives the text before the argument list is appended, and only when a
    // statement is attached; text myproc with arguments ?, ? gives CALL myproc(?, ?).
    StringBuffer buf = expr.getProcedureText();
    String query = buf.toString();
    if (super.statement!=null) ((MySQLStatement)super.statement).procedureName = query;
    buf=buf.append("("+expr.getArguments()+")");
    return ("CALL "+buf.toString());
  }
}
