package com.dalretec.jdbc.oraclebase;

import java.util.ArrayList;

/**
 * Rewrites the JDBC escapes of SQL text into the database's own SQL: {call}, {? = call}, {d},
 * {t}, {ts}, {fn}, {oj} and {escape}. Escapes may nest; text in quotes and comments is left as
 * it is. For each escape kind, getBindType tells whether the subclass translates it (2) or its
 * body is sent as it is (1). Outer joins the subclass translates become a plain table list, and
 * their conditions, marked by appendOuterJoinMarker, join the WHERE clause.
 */
public abstract class SqlTranslator {
    private static String footprint = "$Revision:   1.0.0.0  $";

    // Escape kinds
    public static final int TIME = 8193;
    public static final int DATE = 8194;
    public static final int TIMESTAMP = 8196;
    public static final int FUNCTION = 8200;
    public static final int OUTER_JOIN = 8208;
    public static final int CALL = 8209;
    public static final int CALL_RETURN = 8210;
    public static final int LIKE_ESCAPE = 8212;

    // Join kinds of an outer join escape
    public static final int LEFT_JOIN = 1035;
    public static final int RIGHT_JOIN = 1036;
    public static final int INNER_JOIN = 1037;

    /** Numbers of the warnings met while translating (such as 7005, fraction dropped). */
    protected ArrayList<Integer> warnings = new ArrayList<Integer>();

    // Outer join conditions waiting for the WHERE clause, and where their table list ended.
    private ArrayList<String> joinConditions = new ArrayList<String>();
    private int joinEnd = -1;

    public abstract int getBindType(int escapeType);

    public abstract void appendOuterJoinMarker(StringBuilder where, int clauseOpcode);

    public abstract String buildCallStatement(CallSyntax callSyntax);

    public abstract String formatDateLiteral(DateTimeLiteral dateTime);

    public abstract String translateFunction(SqlFunction function);

    public ArrayList<Integer> getWarnings() {
        return warnings;
    }

    /** The SQL with its escapes translated. */
    public String translate(String sql) {
        joinConditions.clear();
        joinEnd = -1;
        StringBuilder out = new StringBuilder(translateText(sql));
        if (!joinConditions.isEmpty()) {
            addJoinConditions(out);
        }
        return out.toString();
    }

    private String translateText(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = skipQuoted(sql, i);
                out.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(sql, i, end);
                i = end;
            } else if (c == '{') {
                int end = matchingBrace(sql, i);
                if (end < 0) {
                    out.append(sql.substring(i));
                    break;
                }
                String escape = sql.substring(i, end + 1);
                out.append(translateEscape(sql.substring(i + 1, end).trim(), escape, out));
                if (joinEnd == -2) {
                    joinEnd = out.length();
                }
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static int skipQuoted(String s, int start) {
        char q = s.charAt(start);
        int i = start + 1;
        while (i < s.length()) {
            if (s.charAt(i) == q) {
                if (i + 1 < s.length() && s.charAt(i + 1) == q) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return s.length();
    }

    private static int matchingBrace(String s, int start) {
        int depth = 0;
        int i = start;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                i = skipQuoted(s, i);
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /** The first word of the body, lower case. */
    private static String keyword(String body) {
        int i = 0;
        while (i < body.length() && Character.isLetter(body.charAt(i))) {
            i++;
        }
        return body.substring(0, i).toLowerCase();
    }

    private static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    private String translateEscape(String body, String escape, StringBuilder out) {
        if (body.startsWith("?")) {
            return call(CALL_RETURN, body.substring(body.indexOf('=') + 1).trim(), escape);
        }
        String key = keyword(body);
        String rest = body.substring(key.length()).trim();
        if (key.equals("call")) {
            return call(CALL, body, escape);
        } else if (key.equals("d")) {
            return literal(DATE, rest);
        } else if (key.equals("t")) {
            return literal(TIME, rest);
        } else if (key.equals("ts")) {
            return literal(TIMESTAMP, rest);
        } else if (key.equals("fn")) {
            rest = translateText(rest);
            if (getBindType(FUNCTION) == 1) {
                return rest;
            }
            int open = rest.indexOf('(');
            int close = rest.lastIndexOf(')');
            String name = open < 0 ? rest : rest.substring(0, open).trim();
            String args = open < 0 || close < open ? "" : rest.substring(open + 1, close);
            return translateFunction(new SqlFunction(name, args, escape));
        } else if (key.equals("oj")) {
            rest = translateText(rest);
            return getBindType(OUTER_JOIN) == 1 ? rest : outerJoin(rest);
        } else if (key.equals("escape")) {
            return body;
        }
        // Not an escape this translator knows: left as written.
        return escape;
    }

    private String call(int type, String body, String escape) {
        if (getBindType(type) == 1) {
            return translateText(body);
        }
        String text = translateText(body.substring(keyword(body).length()).trim());
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        String name = open < 0 ? text : text.substring(0, open).trim();
        String args = open < 0 || close < open ? "" : text.substring(open + 1, close).trim();
        return buildCallStatement(new CallSyntax(type, name, args));
    }

    private String literal(int type, String rest) {
        if (getBindType(type) == 1) {
            return rest;
        }
        return formatDateLiteral(new DateTimeLiteral(type, unquote(rest)));
    }

    /**
     * "t1 LEFT OUTER JOIN t2 ON cond ..." becomes "t1, t2", the conditions wait for the WHERE
     * clause. A FULL join has no marked form and is sent as written.
     */
    private String outerJoin(String text) {
        SqlTokenizer tokens = new SqlTokenizer();
        tokens.setInput(text, '\'', '"');
        ArrayList<String> tables = new ArrayList<String>();
        ArrayList<String> conditions = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        int kind = INNER_JOIN;
        boolean inCondition = false;
        int depth = 0;
        for (SqlToken t = tokens.nextToken(); t.type != SqlToken.END; t = tokens.nextToken()) {
            String word = t.type == SqlToken.WORD ? t.text.toUpperCase() : "";
            if (depth == 0 && (word.equals("LEFT") || word.equals("RIGHT") || word.equals("FULL")
                    || word.equals("INNER") || word.equals("JOIN") || word.equals("OUTER"))) {
                if (word.equals("FULL")) {
                    return text;
                }
                if (current.toString().trim().length() > 0) {
                    if (inCondition) {
                        StringBuilder where = new StringBuilder(current.toString().trim());
                        appendOuterJoinMarker(where, kind);
                        conditions.add(where.toString());
                    } else {
                        tables.add(current.toString().trim());
                    }
                    current.setLength(0);
                    inCondition = false;
                    kind = INNER_JOIN;
                }
                if (word.equals("LEFT")) {
                    kind = LEFT_JOIN;
                } else if (word.equals("RIGHT")) {
                    kind = RIGHT_JOIN;
                }
                continue;
            }
            if (depth == 0 && word.equals("ON")) {
                tables.add(current.toString().trim());
                current.setLength(0);
                inCondition = true;
                continue;
            }
            if (t.text.equals("(")) {
                depth++;
            } else if (t.text.equals(")")) {
                depth--;
            }
            current.append(t.text);
        }
        if (current.toString().trim().length() > 0) {
            if (inCondition) {
                StringBuilder where = new StringBuilder(current.toString().trim());
                appendOuterJoinMarker(where, kind);
                conditions.add(where.toString());
            } else {
                tables.add(current.toString().trim());
            }
        }
        joinConditions.addAll(conditions);
        joinEnd = -2;
        return String.join(", ", tables);
    }

    /** Puts the waiting join conditions into the WHERE clause that follows the table list. */
    private void addJoinConditions(StringBuilder out) {
        String conditions = String.join(" AND ", joinConditions);
        int start = joinEnd < 0 ? out.length() : joinEnd;
        SqlTokenizer tokens = new SqlTokenizer();
        tokens.setInput(out.substring(start), '\'', '"');
        int depth = 0;
        for (SqlToken t = tokens.nextToken(); t.type != SqlToken.END; t = tokens.nextToken()) {
            int at = start + tokens.getPosition() - t.text.length();
            if (t.text.equals("(")) {
                depth++;
            } else if (t.text.equals(")")) {
                if (depth-- == 0) {
                    out.insert(at, " WHERE " + conditions + " ");
                    return;
                }
            } else if (depth == 0 && t.type == SqlToken.WORD) {
                String word = t.text.toUpperCase();
                if (word.equals("WHERE")) {
                    out.insert(at + t.text.length(), " " + conditions + " AND");
                    return;
                }
                if (word.equals("GROUP") || word.equals("ORDER") || word.equals("HAVING") || word.equals("UNION")
                        || word.equals("MINUS") || word.equals("INTERSECT") || word.equals("CONNECT")
                        || word.equals("START") || word.equals("FOR")) {
                    out.insert(at, "WHERE " + conditions + " ");
                    return;
                }
            }
        }
        out.insert(start, " WHERE " + conditions);
    }
}
