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
 * The other families' translators scan with this one: they set which quotes and comments their
 * SQL has and give each escape its text in translateEscape.
 */
public abstract class BaseEscapeTranslator
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The escape kinds, by the numbers the drivers' hooks take. */
    public static final int TIME = 8193, DATE = 8194, TIMESTAMP = 8196, FUNCTION = 8200,
        OUTER_JOIN = 8208, CALL = 8209, CALL_RETURN = 8210, LIKE_ESCAPE = 8212;

    /**
     * Matches {escape 'c'} with exactly one character between the quotes; the keyword is matched
     * in any case.
     */
    private static final java.util.regex.Pattern ESCAPE_CLAUSE =
        java.util.regex.Pattern.compile("\\{\\s*(?i:escape)\\s*'(.)'\\s*\\}");

    public MessageHolder exceptions;
    /** The statement the text is translated for; a dialect may record what it found on it. */
    public StatementBase statement;

    /** The chars that open quoted text ([ is closed by ]); whether # and slash-star open comments. */
    protected String quotes = "'\"`";
    protected boolean hashComments = true, blockComments = true;
    /** Whether a backslash in quotes (not in backquotes) takes the next char as it is. */
    protected boolean backslashEscapes = true;

    public abstract String getEscapeClause(EscapeClause expr);

    public abstract String translateFunction(FunctionCall expr) throws SQLException;

    public abstract String buildCallSql(ProcedureCall expr);

    public String translate(String sql) throws SQLException
    {
        // Text without a brace is returned as it is, without scanning quotes or comments.
        if (sql.indexOf('{') < 0)
            return sql;
        StringBuilder out = new StringBuilder(sql.length());
        copy(sql, 0, out, false);
        return out.toString();
    }

    /**
     * Copies from i to the end, or in an escape to its closing brace; returns the index after it,
     * or -1 for an escape that is not closed.
     */
    protected int copy(String s, int i, StringBuilder out, boolean inEscape) throws SQLException
    {
        int n = s.length();
        while (i < n)
        {
            char c = s.charAt(i);
            // Past the end, next is 0, so the two-char tests fail on the last character.
            char next = i + 1 < n ? s.charAt(i + 1) : 0;
            int end;
            // Backquoted text never treats a backslash specially; text opened by [ ends at ].
            if (quotes.indexOf(c) >= 0)
                end = endOfQuoted(s, i, c == '[' ? ']' : c, backslashEscapes && c != '`');
            else if ((c == '-' && next == '-') || (c == '#' && hashComments))
                end = s.indexOf('\n', i) < 0 ? n : s.indexOf('\n', i) + 1;
            else if (c == '/' && next == '*' && blockComments)
                end = s.indexOf("*/", i + 2) < 0 ? n : s.indexOf("*/", i + 2) + 2;
            else if (c == '{' && backslashEscapes && ESCAPE_CLAUSE.matcher(s).region(i, n).lookingAt())
            {
                // {escape 'c'} by itself where backslashes escape: its quotes hold any character, a backslash too
                java.util.regex.Matcher m = ESCAPE_CLAUSE.matcher(s).region(i, n);
                // The new matcher must match again before group and end can be read.
                m.lookingAt();
                out.append(getEscapeClause(new EscapeClause(m.group(1).charAt(0))));
                i = m.end();
                continue;
            }
            else if (c == '{')
            {
                StringBuilder inner = new StringBuilder();
                // Inner escapes are translated first, into inner; close is the index after this
                // escape's closing brace.
                int close = copy(s, i + 1, inner, true);
                // Inside an escape, a nested unclosed escape returns -1 upward, so only the
                // outermost copy reports it.
                if (close < 0 && inEscape)
                    return -1;
                if (close < 0)
                    out.append(unclosedEscape(s, i));
                else
                    appendEscape(out, inner.toString().trim());
                // After an unclosed escape the scan ends: the text after it appears only as far as
                // unclosedEscape returns it.
                i = close < 0 ? n : close;
                continue;
            }
            else if (c == '}' && inEscape)
                return i + 1;
            else
                end = i + 1;
            out.append(s, i, end);
            i = end;
        }
        // Reaching the end inside an escape means its closing brace is missing.
        return inEscape ? -1 : i;
    }

    /** The text for an escape at index start that has no closing brace. */
    protected String unclosedEscape(String s, int start) throws SQLException
    {
        throw new SQLException("The JDBC escape is not closed: " + s, "42000");
    }

    /** Appends the text of one escape, given its body with the inner escapes translated. */
    protected void appendEscape(StringBuilder out, String body) throws SQLException
    {
        out.append(translateEscape(body));
    }

    /** The end of the text quoted from i, a doubled quote or (with backslash) \\c inside. */
    public static int endOfQuoted(String s, int i, char quote, boolean backslash)
    {
        // Example: in 'it''s' x from index 0, the doubled quote is skipped and 7 is returned.
        // Unclosed text returns s.length(), also when a trailing backslash steps past the end.
        int j = i + 1;
        while (j < s.length())
        {
            char c = s.charAt(j);
            if (c == '\\' && backslash)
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

    /** The first word of an escape's body, lower case. */
    protected static String keyword(String body)
    {
        // Only letters count, so "? = call" gives "" and "fn(x)" gives "fn".
        int space = 0;
        while (space < body.length() && Character.isLetter(body.charAt(space)))
            space++;
        return body.substring(0, space).toLowerCase();
    }

    /** The kind of escape a body is (TIME to LIKE_ESCAPE), 0 for another keyword. */
    protected static int escapeType(String body)
    {
        String k = keyword(body);
        // An empty keyword with a leading ? is the {? = call} form.
        return k.equals("t") ? TIME : k.equals("d") ? DATE : k.equals("ts") ? TIMESTAMP
            : k.equals("fn") ? FUNCTION : k.equals("oj") ? OUTER_JOIN : k.equals("call") ? CALL
            : k.equals("escape") ? LIKE_ESCAPE : k.length() == 0 && body.startsWith("?") ? CALL_RETURN : 0;
    }

    /** A {call} or {? = call} body taken apart: name, and the arguments between the parentheses. */
    protected static ProcedureCall procedureCall(String body) throws SQLException
    {
        // The first "call" in the body, in any case; its 4 letters are skipped next.
        int call = body.toLowerCase().indexOf("call");
        if (call < 0)
            throw new SQLException("Bad call escape: {" + body + "}", "42000");
        String rest = body.substring(call + 4).trim();
        // The last ')' is used, so arguments may hold parentheses of their own.
        int open = rest.indexOf('('), close = rest.lastIndexOf(')');
        int type = body.startsWith("?") ? CALL_RETURN : CALL;
        // Without parentheses the whole rest is the name and the arguments are empty.
        if (open < 0)
            return new ProcedureCall(type, rest, "");
        if (close < open)
            throw new SQLException("Bad call escape: {" + body + "}", "42000");
        return new ProcedureCall(type, rest.substring(0, open).trim(), rest.substring(open + 1, close).trim());
    }

    /** The arguments of a function: split at the commas outside parentheses and quotes. */
    public static List<String> arguments(String args, boolean backslash)
    {
        // Example: "a, f(b,c), 'x,y'" gives a, f(b,c) and 'x,y'. "a," gives a and an empty
        // argument.
        List<String> list = new ArrayList<String>();
        int depth = 0, start = 0;
        for (int i = 0; i < args.length(); i++)
        {
            char c = args.charAt(i);
            if (c == '\'' || c == '"' || c == '`')
                i = endOfQuoted(args, i, c, backslash && c != '`') - 1;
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
        // Blank text gives an empty list, not one empty argument.
        if (args.trim().length() > 0)
            list.add(args.substring(start).trim());
        return list;
    }

    /** The text of one escape, given its body with the inner escapes translated. */
    protected String translateEscape(String body) throws SQLException
    {
        String keyword = keyword(body);
        String rest = body.substring(keyword.length()).trim();
        switch (escapeType(body))
        {
            case DATE:
                return "DATE " + rest;
            case TIME:
                return "TIME " + rest;
            case TIMESTAMP:
                return "TIMESTAMP " + rest;
            case OUTER_JOIN:
                return rest;
            case LIKE_ESCAPE:
                // The clause must start with a quote and hold at least three characters; only the
                // one after the quote is used.
                if (rest.length() < 3 || rest.charAt(0) != '\'')
                    throw new SQLException("Bad escape clause: {" + body + "}", "42000");
                return getEscapeClause(new EscapeClause(rest.charAt(1)));
            case FUNCTION:
                return function(rest, body);
            case CALL:
            case CALL_RETURN:
                return buildCallSql(procedureCall(body));
        }
        // limit is not one of the numbered kinds, so it is checked by keyword after the switch.
        if (keyword.equals("limit"))
            return "LIMIT " + rest;
        throw new SQLException("Unknown JDBC escape: {" + body + "}", "42000");
    }

    private String function(String text, String body) throws SQLException
    {
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        // The function needs parentheses, the last ')' after the first '('.
        if (open < 0 || close < open)
            throw new SQLException("Bad function escape: {" + body + "}", "42000");
        String args = text.substring(open + 1, close).trim();
        List<String> list = arguments(args, backslashEscapes);
        FunctionCall call = new FunctionCall(text.substring(0, open).trim(), args, list);
        // Type 12, which the message names CONVERT, needs exactly two arguments.
        if (call.getFunctionType() == 12 && list.size() != 2)
            throw new SQLException("CONVERT takes two arguments: {" + body + "}", "42000");
        String result = translateFunction(call);
        // A bare name gets arguments appended: type 12 only getArgument(1), others the whole
        // argument text. Example: "UCASE" with args x becomes UCASE(x).
        if (result.matches("[A-Za-z_][A-Za-z0-9_]*"))
            return result + "(" + (call.getFunctionType() == 12 ? call.getArgument(1) : args) + ")";
        return result;
    }
}
