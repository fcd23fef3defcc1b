package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the JDBC escapes in SQL text ({d}, {t}, {ts}, {fn}, {call}, {escape}, {oj}, {limit})
 * with the server's syntax, inner escapes first; date and time literals become DATE '...',
 * TIME '...' and TIMESTAMP '...'. Quoted text and comments are copied as they are.
 * A driver's dialect gives the text for functions, calls and escape clauses. A function whose
 * translation is a bare name gets the arguments appended: CONVERT its first, others all.
 */
public abstract class BaseEscapeTranslator
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private static final java.util.regex.Pattern ESCAPE_CLAUSE =
        java.util.regex.Pattern.compile("\\{\\s*(?i:escape)\\s*'(.)'\\s*\\}");

    public MessageHolder exceptions;
    /** The statement the text is translated for; a dialect may record what it found on it. */
    public StatementBase statement;

    public abstract String getEscapeClause(EscapeClause expr);

    public abstract String translateFunction(FunctionCall expr) throws SQLException;

    public abstract String buildCallSql(ProcedureCall expr);

    public String translate(String sql) throws SQLException
    {
        if (sql.indexOf('{') < 0)
            return sql;
        StringBuilder out = new StringBuilder(sql.length());
        copy(sql, 0, out, false);
        return out.toString();
    }

    /** Copies from i to the end, or in an escape to its closing brace; returns the index after it. */
    private int copy(String s, int i, StringBuilder out, boolean inEscape) throws SQLException
    {
        int n = s.length();
        while (i < n)
        {
            char c = s.charAt(i);
            char next = i + 1 < n ? s.charAt(i + 1) : 0;
            int end;
            if (c == '\'' || c == '"' || c == '`')
                end = endOfQuoted(s, i, c);
            else if ((c == '-' && next == '-') || c == '#')
                end = s.indexOf('\n', i) < 0 ? n : s.indexOf('\n', i) + 1;
            else if (c == '/' && next == '*')
                end = s.indexOf("*/", i + 2) < 0 ? n : s.indexOf("*/", i + 2) + 2;
            else if (c == '{' && ESCAPE_CLAUSE.matcher(s).region(i, n).lookingAt())
            {
                // {escape 'c'} by itself: its quotes hold any character, a backslash too
                java.util.regex.Matcher m = ESCAPE_CLAUSE.matcher(s).region(i, n);
                m.lookingAt();
                out.append(getEscapeClause(new EscapeClause(m.group(1).charAt(0))));
                i = m.end();
                continue;
            }
            else if (c == '{')
            {
                StringBuilder inner = new StringBuilder();
                i = copy(s, i + 1, inner, true);
                out.append(escape(inner.toString().trim()));
                continue;
            }
            else if (c == '}' && inEscape)
                return i + 1;
            else
                end = i + 1;
            out.append(s, i, end);
            i = end;
        }
        if (inEscape)
            throw new SQLException("The JDBC escape is not closed: " + s, "42000");
        return i;
    }

    private static int endOfQuoted(String s, int i, char quote)
    {
        int j = i + 1;
        while (j < s.length())
        {
            char c = s.charAt(j);
            if (c == '\\' && quote != '`')
                j += 2;
            else if (c == quote)
            {
                if (j + 1 < s.length() && s.charAt(j + 1) == quote)
                    j += 2;
                else
                    return j + 1;
            }
            else
                j++;
        }
        return s.length();
    }

    private String escape(String body) throws SQLException
    {
        int space = 0;
        while (space < body.length() && Character.isLetter(body.charAt(space)))
            space++;
        String keyword = body.substring(0, space).toLowerCase();
        String rest = body.substring(space).trim();
        if (keyword.equals("d"))
            return "DATE " + rest;
        if (keyword.equals("t"))
            return "TIME " + rest;
        if (keyword.equals("ts"))
            return "TIMESTAMP " + rest;
        if (keyword.equals("oj"))
            return rest;
        if (keyword.equals("limit"))
            return "LIMIT " + rest;
        if (keyword.equals("escape"))
        {
            if (rest.length() < 3 || rest.charAt(0) != '\'')
                throw new SQLException("Bad escape clause: {" + body + "}", "42000");
            return getEscapeClause(new EscapeClause(rest.charAt(1)));
        }
        if (keyword.equals("fn"))
            return function(rest, body);
        if (keyword.equals("call") || (keyword.length() == 0 && body.startsWith("?")))
        {
            if (keyword.length() == 0)
            {
                int call = body.toLowerCase().indexOf("call");
                if (call < 0)
                    throw new SQLException("Bad call escape: {" + body + "}", "42000");
                rest = body.substring(call + 4).trim();
            }
            int open = rest.indexOf('(');
            if (open < 0)
                return buildCallSql(new ProcedureCall(rest, ""));
            return buildCallSql(new ProcedureCall(rest.substring(0, open).trim(),
                rest.substring(open + 1, rest.lastIndexOf(')')).trim()));
        }
        throw new SQLException("Unknown JDBC escape: {" + body + "}", "42000");
    }

    private String function(String text, String body) throws SQLException
    {
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        if (open < 0 || close < open)
            throw new SQLException("Bad function escape: {" + body + "}", "42000");
        String name = text.substring(0, open).trim();
        String args = text.substring(open + 1, close).trim();
        List<String> list = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < args.length(); i++)
        {
            char c = args.charAt(i);
            if (c == '\'' || c == '"' || c == '`')
                i = endOfQuoted(args, i, c) - 1;
            else if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0)
            {
                list.add(args.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (args.length() > 0)
            list.add(args.substring(start).trim());
        FunctionCall call = new FunctionCall(name, args, list);
        if (call.getFunctionType() == 12 && list.size() != 2)
            throw new SQLException("CONVERT takes two arguments: {" + body + "}", "42000");
        String result = translateFunction(call);
        if (result.matches("[A-Za-z_][A-Za-z0-9_]*"))
            return result + "(" + (call.getFunctionType() == 12 ? call.getArgument(1) : args) + ")";
        return result;
    }
}
