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
 * type: 8193 {t}, 8194 {d}, 8196 {ts}, 8200 {fn}, 8208 {escape}, 8209 {call}, 8210 {? = call},
 * 8212 {oj}. mapEscapeType tells what becomes of a type: 2 it is rewritten, 0 and 1 it is left as
 * written. A function the driver does not rewrite stays as written too. Quoted text and comments
 * are copied as they are. Warnings the hooks raise are kept in warnings, by message number.
 */
public abstract class EscapeProcessor extends BaseEscapeTranslator
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public final List<Integer> warnings = new ArrayList<Integer>();

    public abstract int mapEscapeType(int escapeType);

    public abstract String buildProcedureCall(ProcedureEscape escape);

    public abstract String convertFunction(FunctionEscape escape);

    public abstract String formatTimestamp(TimestampEscape escape);

    public String translate(String sql) throws SQLException
    {
        if (sql.indexOf('{') < 0)
            return sql;
        StringBuilder out = new StringBuilder(sql.length());
        copy(sql, 0, out, false);
        return out.toString();
    }

    /** Copies from i to the end, or inside an escape to its closing brace; returns the index after. */
    private int copy(String s, int i, StringBuilder out, boolean inEscape) throws SQLException
    {
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            char next = i + 1 < n ? s.charAt(i + 1) : 0;
            int end;
            if (c == '\'' || c == '"' || c == '[') {
                end = s.indexOf(c == '[' ? ']' : c, i + 1);
                end = end < 0 ? n : end + 1;
            } else if (c == '-' && next == '-') {
                end = s.indexOf('\n', i);
                end = end < 0 ? n : end + 1;
            } else if (c == '/' && next == '*') {
                end = s.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (c == '{') {
                StringBuilder inner = new StringBuilder();
                i = copy(s, i + 1, inner, true);
                out.append(escape(inner.toString().trim()));
                continue;
            } else if (c == '}' && inEscape) {
                return i + 1;
            } else {
                end = i + 1;
            }
            out.append(s, i, end);
            i = end;
        }
        if (inEscape)
            throw new SQLException("The JDBC escape is not closed: " + s, "42000");
        return i;
    }

    private String escape(String body) throws SQLException
    {
        int k = 0;
        while (k < body.length() && Character.isLetter(body.charAt(k)))
            k++;
        String keyword = body.substring(0, k).toLowerCase();
        String rest = body.substring(k).trim();
        int type;
        if (keyword.equals("t")) type = 8193;
        else if (keyword.equals("d")) type = 8194;
        else if (keyword.equals("ts")) type = 8196;
        else if (keyword.equals("fn")) type = 8200;
        else if (keyword.equals("escape")) type = 8208;
        else if (keyword.equals("call")) type = 8209;
        else if (keyword.length() == 0 && body.startsWith("?")) type = 8210;
        else if (keyword.equals("oj")) type = 8212;
        else throw new SQLException("Unknown JDBC escape: {" + body + "}", "42000");

        if (mapEscapeType(type) != 2)
            return "{" + body + "}";
        switch (type) {
            case 8193:
            case 8194:
            case 8196:
                if (rest.length() < 2 || rest.charAt(0) != '\'' || rest.charAt(rest.length() - 1) != '\'')
                    throw new SQLException("Bad date/time escape: {" + body + "}", "42000");
                try {
                    return formatTimestamp(new TimestampEscape(type, rest.substring(1, rest.length() - 1)));
                } catch (RuntimeException e) {
                    throw new SQLException("Bad date/time escape: {" + body + "}", "22007");
                }
            case 8200: {
                int open = rest.indexOf('('), close = rest.lastIndexOf(')');
                if (open < 0 || close < open)
                    throw new SQLException("Bad function escape: {" + body + "}", "42000");
                String converted = convertFunction(
                    new FunctionEscape(rest.substring(0, open).trim(), split(rest.substring(open + 1, close))));
                return converted != null ? converted : "{" + body + "}";
            }
            default: {
                if (type == 8210) {
                    int call = body.toLowerCase().indexOf("call");
                    if (call < 0)
                        throw new SQLException("Bad call escape: {" + body + "}", "42000");
                    rest = body.substring(call + 4).trim();
                }
                int open = rest.indexOf('(');
                if (open < 0)
                    return buildProcedureCall(new ProcedureEscape(type, rest, ""));
                return buildProcedureCall(new ProcedureEscape(type, rest.substring(0, open).trim(),
                    rest.substring(open + 1, rest.lastIndexOf(')')).trim()));
            }
        }
    }

    /** Arguments split at the commas outside parentheses and quotes. */
    static List<String> split(String args)
    {
        List<String> list = new ArrayList<String>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (quoted) continue;
            else if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                list.add(args.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (args.trim().length() > 0)
            list.add(args.substring(start).trim());
        return list;
    }

    public String getEscapeClause(EscapeClause expr)
    {
        return "{escape '" + expr.getEscapeChar() + "'}";
    }

    public String translateFunction(FunctionCall expr) throws SQLException
    {
        List<String> args = new ArrayList<String>();
        int i = 1;
        try {
            while (true)
                args.add(expr.getArgument(i++));
        } catch (IndexOutOfBoundsException end) {
            // every argument taken
        }
        String converted = convertFunction(new FunctionEscape(expr.getFunctionName(), args));
        return converted != null ? converted : "{fn " + expr.getFunctionName() + "(" + expr.getArguments() + ")}";
    }

    public String buildCallSql(ProcedureCall expr)
    {
        return buildProcedureCall(new ProcedureEscape(8209, expr.getProcedureText().toString(), expr.getArguments()));
    }
}
