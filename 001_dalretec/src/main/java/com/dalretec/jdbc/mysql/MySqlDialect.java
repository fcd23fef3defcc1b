/*
 * Adapts the generic escape-syntax translation of SqlDialect to MySQL text. Procedure calls become
 * CALL statements, and the LIKE escape clause is dropped for a backslash. Type codes are grouped
 * into operator classes, and escaped conversion and LOCATE_2 calls are rewritten. The connection
 * given to setConnection is read only by operatorClass, so it must be set before that method
 * receives code 8208.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.EscapeSpec;
import com.dalretec.jdbc.mysqlbase.SqlDialect;
import com.dalretec.jdbc.mysqlbase.FunctionCall;
import com.dalretec.jdbc.mysqlbase.ProcedureCall;

import java.sql.SQLException;

/**
 * MySQL-specific extension to SQLDialect to handle "custom" JDBC syntax.
 */
public final class MySqlDialect extends SqlDialect {
    private static String footprint = "$Revision: #2 $";

    //- PUBLIC


    public void setConnection(MySQLImplConnection conn) {
        connection = conn;
    }


    @Override
    public String buildCallSql(ProcedureCall callSpec) {
        // The bare name is captured before the argument list is appended to the same builder, so
        // context receives the name alone.
        StringBuilder call = callSpec.getName();
        String strCall = call.toString();
        if (context != null)
            ((ConnectionCapabilities)context).procedureName = strCall;

        // For name p and arguments 1, 2 this yields CALL p(1, 2).
        return "CALL "+call.append("("+callSpec.getArguments()+")").toString();
    }

    @Override
    public String escapeClause( EscapeSpec spec ) {
        char escChar = spec.getEscapeChar();

        // A backslash escape needs no clause and gives an empty string; any other character gives
        // a clause such as escape '#'.
        return escChar=='\\' ? "" : "escape '"+escChar+"'";
    }

    /**
     * Returns the operator class for the given standard type code.
     */
    @Override
    public int operatorClass( int standardType ) {
        int opClass = 0;

        // Codes not listed fall to the default and keep class 0.
        switch (standardType) {

            case 8193:
            case 8194:
            case 8196:
                opClass = 1;
                break;

            case 8200:
            case 8209:
            case 8210:
            case 8212:
                opClass = 2;
                break;

            case 8208:
                // Code 8208 depends on the connection's extended-type support; if setConnection
                // was never called this line throws NullPointerException.
                opClass = connection.supportsExtendedTypes() ?
                                1 : 0;
                break;

            default:
                break;
        }

        return opClass;
    }


    /**
     * Translates an escaped function call into MySQL syntax.
     */
    @Override
    public String translateFunction( FunctionCall funcall ) throws SQLException {
        String result;

        // Type 12 is handled as a conversion: argument 1 is the value and argument 2 names the
        // target type, compared case-insensitively.
        if( funcall.getType() == 12 ) {
            String type = funcall.getArgument( 2 ).toString();
            String arg = funcall.getArgument( 1 ).toString();
            String cast = null;

            // Integer targets become 0 + value, approximate and decimal targets 0.0 + value, and
            // character targets CONCAT(value). The remaining known types set cast, and an
            // unrecognised type throws the 7001 error.
            if( type.equalsIgnoreCase("BIGINT") ) { result = "0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("BINARY") ) { result = "BINARY"; cast = "BINARY";}
            else if( type.equalsIgnoreCase("BIT") ) { result = "0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("CHAR") ) { result = "CHAR"; cast = "CHAR";}
            else if( type.equalsIgnoreCase("DATE") ) { result = "DATE"; cast = "DATE";}
            else if( type.equalsIgnoreCase("DECIMAL") ) { result = "0.0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("DOUBLE") ) { result = "0.0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("FLOAT") ) { result = "0.0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("INTEGER") ) { result = "0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("LONGVARBINARY") ) { result = "BINARY"; cast = "BINARY";}
            else if( type.equalsIgnoreCase("LONGVARCHAR") ) { result = "CONCAT("+arg+")"; cast = null;}
            else if( type.equalsIgnoreCase("REAL") ) { result = "0.0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("SMALLINT") ) { result = "0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("TIME") ) { result = "TIME"; cast= "TIME";}
            else if( type.equalsIgnoreCase("TIMESTAMP") ) { result = "DATETIME"; cast = "DATETIME";}
            else if( type.equalsIgnoreCase("TINYINT") ) { result = "0 + " + arg; cast = null;}
            else if( type.equalsIgnoreCase("VARBINARY") ) { result = "BINARY"; cast = "BINARY";}
            else if( type.equalsIgnoreCase("VARCHAR") ) { result = "CONCAT("+arg+")"; cast = null;}
            else throw SqlErrors.exception( 7001 );

            // When cast is set the placeholder in result is replaced, so value col with target
            // timestamp ends as cast(col as DATETIME).
            if (cast != null) {
                StringBuilder b = new StringBuilder("cast(");
                b.append(arg);
                b.append(" as ");
                b.append(cast);
                b.append(')');
                result = b.toString();
            }
        } else {
            String funcName = funcall.getName();

            // The prefix test is case-insensitive, so locate_2 also becomes LOCATE with the call's
            // arguments; any other name is returned unchanged.
            if (funcName.toUpperCase().startsWith("LOCATE_2")) {
                result = "LOCATE("+ funcall.getArguments()+")";
            } else {
                result = funcName;
            }
        }
        return result;
    }

    /**
     * Assigned only through setConnection and read in operatorClass.
     */
    MySQLImplConnection connection;
}
