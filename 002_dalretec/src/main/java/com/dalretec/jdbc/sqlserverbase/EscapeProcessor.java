package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;
import com.dalretec.jdbc.mysqlbase.EscapeClause;
import com.dalretec.jdbc.mysqlbase.FunctionCall;
import com.dalretec.jdbc.mysqlbase.ProcedureCall;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the JDBC escapes in SQL text, inner ones first, and hands each to the driver's hooks by its
 * type: 8193 {t}, 8194 {d}, 8196 {ts}, 8200 {fn}, 8208 {oj}, 8209 {call}, 8210 {? = call},
 * 8212 {escape}. mapEscapeType tells what becomes of a type: 2 it is rewritten, 0 and 1 it is left as
 * written. A function the driver does not rewrite stays as written too. Quoted text ('', "" and [])
 * and comments are copied as they are; the text is scanned by BaseEscapeTranslator. Warnings the
 * hooks raise are kept in warnings, by message number.
 */
public abstract class EscapeProcessor extends BaseEscapeTranslator
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public final List<Integer> warnings = new ArrayList<Integer>();

    protected EscapeProcessor()
    {
        // "[" opens quoted text too, so escapes inside [...] are copied, not translated.
        quotes = "'\"[";
        // '#' does not start a comment and a backslash does not escape a quote; both are read as
        // ordinary characters.
        hashComments = false;
        backslashEscapes = false;
    }

    public abstract int mapEscapeType(int escapeType);

    public abstract String buildProcedureCall(ProcedureEscape escape);

    public abstract String convertFunction(FunctionEscape escape);

    public abstract String formatTimestamp(TimestampEscape escape);

    protected String translateEscape(String body) throws SQLException
    {
        int type = escapeType(body);
        // 0 is a keyword escapeType does not know; it fails with SQLState 42000.
        if (type == 0)
            throw new SQLException("Unknown JDBC escape: {" + body + "}", "42000");
        // Types mapped to 0 or 1 go back as written, braces included.
        if (mapEscapeType(type) != 2)
            return "{" + body + "}";
        // Only {t}, {d} and {ts} are handled here; the other types go to the base translator.
        if (type != TIME && type != DATE && type != TIMESTAMP)
            return super.translateEscape(body);
        String rest = body.substring(keyword(body).length()).trim();
        // The literal must be one quoted string: rest "'x'" passes, while "x" or a lone "'" fails.
        if (rest.length() < 2 || rest.charAt(0) != '\'' || rest.charAt(rest.length() - 1) != '\'')
            throw new SQLException("Bad date/time escape: {" + body + "}", "42000");
        try {
            return formatTimestamp(new TimestampEscape(type, rest.substring(1, rest.length() - 1)));
        } catch (RuntimeException e) {
            // Any runtime error while reading or formatting the literal becomes SQLState 22007,
            // with the escape text.
            throw new SQLException("Bad date/time escape: {" + body + "}", "22007");
        }
    }

    public String getEscapeClause(EscapeClause expr)
    {
        return "{escape '" + expr.getEscapeChar() + "'}";
    }

    public String translateFunction(FunctionCall expr) throws SQLException
    {
        String converted = convertFunction(new FunctionEscape(expr.getFunctionName(), arguments(expr.getArguments(), false)));
        // null from convertFunction means not rewritten, and the escape is rebuilt from its name
        // and argument text.
        return converted != null ? converted : "{fn " + expr.getFunctionName() + "(" + expr.getArguments() + ")}";
    }

    public String buildCallSql(ProcedureCall expr)
    {
        return buildProcedureCall(new ProcedureEscape(expr.getType(), expr.getProcedureText().toString(), expr.getArguments()));
    }
}
