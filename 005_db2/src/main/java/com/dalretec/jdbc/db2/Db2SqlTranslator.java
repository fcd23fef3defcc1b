package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;
import com.dalretec.jdbc.mysqlbase.EscapeClause;
import com.dalretec.jdbc.mysqlbase.FunctionCall;
import com.dalretec.jdbc.mysqlbase.ProcedureCall;

/**
 * Rewrites the JDBC escapes of SQL text into DB2's SQL: {call} and {? = call} become CALL, a
 * {fn} function is sent by its own name (DB2 has the JDBC scalar functions), {escape} becomes
 * ESCAPE. DB2 quotes with ' and ", has block comments and no backslash escapes.
 */
public class Db2SqlTranslator extends BaseEscapeTranslator {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DB2ImplConnection connection;

    public Db2SqlTranslator(DB2ImplConnection connection) {
        this.connection = connection;
        exceptions = connection.errors;
        quotes = "'\"";
        hashComments = false;
        backslashEscapes = false;
    }

    public String getEscapeClause(EscapeClause expr) {
        return "ESCAPE '" + expr.getEscapeChar() + "'";
    }

    public String translateFunction(FunctionCall expr) {
        return expr.getFunctionName() + "(" + expr.getArguments() + ")";
    }

    public String buildCallSql(ProcedureCall expr) {
        String arguments = expr.getArguments();
        return "CALL " + expr.getProcedureText() + "(" + (arguments == null ? "" : arguments) + ")";
    }
}
