package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;
import com.dalretec.jdbc.mysqlbase.EscapeClause;
import com.dalretec.jdbc.mysqlbase.FunctionCall;
import com.dalretec.jdbc.mysqlbase.ProcedureCall;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Rewrites the JDBC escapes of SQL text into the database's own SQL: {call}, {? = call}, {d},
 * {t}, {ts}, {fn}, {oj} and {escape}. Escapes may nest; text in quotes and -- comments is left as
 * it is (BaseEscapeTranslator scans the text). For each escape kind, getBindType tells whether
 * the subclass translates it (2) or its body is sent as it is (1). Outer joins the subclass
 * translates become a plain table list, and their conditions, marked by appendOuterJoinMarker,
 * join the WHERE clause.
 */
public abstract class SqlTranslator extends BaseEscapeTranslator {
    private static String footprint = "$Revision:   1.0.0.0  $";

    // Join kinds of an outer join escape
    public static final int LEFT_JOIN = 1035;
    public static final int RIGHT_JOIN = 1036;
    public static final int INNER_JOIN = 1037;

    /** Numbers of the warnings met while translating (such as 7005, fraction dropped). */
    protected ArrayList<Integer> warnings = new ArrayList<Integer>();

    // Outer join conditions waiting for the WHERE clause, and where their table list ended.
    private ArrayList<String> joinConditions = new ArrayList<String>();
    /**
     * -1: no outer join translated yet; -2: outerJoin has just run and appendEscape will record
     * the end; 0 or more: offset in the output just after the join's table list.
     */
    private int joinEnd = -1;

    protected SqlTranslator() {
        quotes = "'\"";
        hashComments = false;
        blockComments = false;
        backslashEscapes = false;
    }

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
        // Reset per call, so conditions from an earlier statement never reach this one.
        joinConditions.clear();
        joinEnd = -1;
        StringBuilder out = new StringBuilder(sql.length());
        try {
            copy(sql, 0, out, false);
        } catch (SQLException e) {
            // translate declares no checked exception; the message and cause are kept.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Conditions go in only after the whole text is copied, since the WHERE clause comes after
        // the join escape.
        if (!joinConditions.isEmpty()) {
            addJoinConditions(out);
        }
        return out.toString();
    }

    /** An escape without its closing brace is sent as written. */
    protected String unclosedEscape(String sql, int start) {
        return sql.substring(start);
    }

    protected void appendEscape(StringBuilder out, String body) throws SQLException {
        super.appendEscape(out, body);
        // The output length right after the join escape is where its table list ends.
        if (joinEnd == -2) {
            joinEnd = out.length();
        }
    }

    private static String unquote(String s) {
        s = s.trim();
        // One pair of single quotes is stripped, only when both ends have one: 'x' gives x, 'x
        // stays 'x.
        if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    protected String translateEscape(String body) throws SQLException {
        int type = escapeType(body);
        String rest = body.substring(keyword(body).length()).trim();
        if (type == CALL || type == CALL_RETURN) {
            if (getBindType(type) == 1) {
                // {? = call p(?)} is sent as "call p(?)": everything after the first '='.
                return type == CALL ? body : body.substring(body.indexOf('=') + 1).trim();
            }
            return buildCallSql(procedureCall(body));
        } else if (type == DATE || type == TIME || type == TIMESTAMP) {
            // Sent as written, quotes included, when the subclass does not translate it.
            return getBindType(type) == 1 ? rest : formatDateLiteral(new DateTimeLiteral(type, unquote(rest)));
        } else if (type == FUNCTION) {
            if (getBindType(FUNCTION) == 1) {
                return rest;
            }
            int open = rest.indexOf('(');
            int close = rest.lastIndexOf(')');
            String name = open < 0 ? rest : rest.substring(0, open).trim();
            // The name ends at the first '(' and the arguments run to the last ')', so concat(a,
            // upper(b)) gives arguments "a, upper(b)". Without '(' the whole text is the name and
            // there are no arguments.
            String args = open < 0 || close < open ? "" : rest.substring(open + 1, close);
            return translateFunction(new SqlFunction(name, args, "{" + body + "}"));
        } else if (type == OUTER_JOIN) {
            return getBindType(OUTER_JOIN) == 1 ? rest : outerJoin(rest);
        }
        // {escape 'c'} is sent without its braces; an escape this translator does not know as written.
        return type == LIKE_ESCAPE ? body : "{" + body + "}";
    }

    public String getEscapeClause(EscapeClause expr) {
        return "escape '" + expr.getEscapeChar() + "'";
    }

    public String translateFunction(FunctionCall expr) {
        return translateFunction(new SqlFunction(expr.getFunctionName(), expr.getArguments(),
            "{fn " + expr.getFunctionName() + "(" + expr.getArguments() + ")}"));
    }

    public String buildCallSql(ProcedureCall expr) {
        return buildCallStatement(new CallSyntax(expr.getType(), expr.getProcedureText().toString(), expr.getArguments()));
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
        // Each part starts as INNER_JOIN; a LEFT or RIGHT before it sets the kind its ON condition
        // is marked with.
        int kind = INNER_JOIN;
        boolean inCondition = false;
        int depth = 0;
        for (SqlToken t = tokens.nextToken(); t.type != SqlToken.END; t = tokens.nextToken()) {
            String word = t.type == SqlToken.WORD ? t.text.toUpperCase() : "";
            // Join keywords count only outside parentheses, so a subquery's own JOIN stays in the
            // text.
            if (depth == 0 && (word.equals("LEFT") || word.equals("RIGHT") || word.equals("FULL")
                    || word.equals("INNER") || word.equals("JOIN") || word.equals("OUTER"))) {
                if (word.equals("FULL")) {
                    // Returned untouched before any condition is queued, so joinEnd keeps its
                    // value and nothing is added to the WHERE clause.
                    return text;
                }
                // A keyword closes the pending part: a condition after ON, or a table not followed
                // by ON.
                if (current.toString().trim().length() > 0) {
                    joinPart(current.toString().trim(), inCondition, kind, tables, conditions);
                    current.setLength(0);
                    inCondition = false;
                    kind = INNER_JOIN;
                }
                // OUTER, INNER and JOIN only close a part; in LEFT OUTER JOIN the part is already
                // empty at OUTER, so the LEFT kind stays.
                if (word.equals("LEFT")) {
                    kind = LEFT_JOIN;
                } else if (word.equals("RIGHT")) {
                    kind = RIGHT_JOIN;
                }
                continue;
            }
            if (depth == 0 && word.equals("ON")) {
                // ON does not reset the kind, so the kind set before the table carries to its
                // condition.
                tables.add(current.toString().trim());
                current.setLength(0);
                inCondition = true;
                continue;
            }
            // Depth keeps a parenthesized ON or JOIN inside its part.
            if (t.text.equals("(")) {
                depth++;
            } else if (t.text.equals(")")) {
                depth--;
            }
            current.append(t.text);
        }
        if (current.toString().trim().length() > 0) {
            joinPart(current.toString().trim(), inCondition, kind, tables, conditions);
        }
        joinConditions.addAll(conditions);
        // Tells appendEscape to record where the table list ends in the output.
        joinEnd = -2;
        // "a LEFT OUTER JOIN b ON a.x = b.x" gives "a, b", with a.x = b.x queued under LEFT_JOIN's
        // marker.
        return String.join(", ", tables);
    }

    /** One part of an outer join: a table, or a condition that gets its join's markers. */
    private void joinPart(String part, boolean condition, int kind, ArrayList<String> tables, ArrayList<String> conditions) {
        if (!condition) {
            tables.add(part);
            return;
        }
        StringBuilder where = new StringBuilder(part);
        // The subclass appends the marker for this join kind to the condition text.
        appendOuterJoinMarker(where, kind);
        conditions.add(where.toString());
    }

    /** Puts the waiting join conditions into the WHERE clause that follows the table list. */
    private void addJoinConditions(StringBuilder out) {
        // The conditions of every outer join in the statement are ANDed together.
        String conditions = String.join(" AND ", joinConditions);
        // With no recorded end, the scan starts at the end of the output and the WHERE clause is
        // appended there.
        int start = joinEnd < 0 ? out.length() : joinEnd;
        SqlTokenizer tokens = new SqlTokenizer();
        tokens.setInput(out.substring(start), '\'', '"');
        int depth = 0;
        int whereAt = -1;
        int end = start;
        for (SqlToken t = tokens.nextToken(); t.type != SqlToken.END; t = tokens.nextToken()) {
            // The token's offset in out: the position after it less its length, plus where the
            // scan started.
            int at = start + tokens.getPosition() - t.text.length();
            if (t.text.equals("(")) {
                depth++;
            } else if (t.text.equals(")")) {
                // A ')' with no '(' after the join closes the subquery the join sits in; the
                // conditions go in before it.
                if (depth-- == 0) {
                    if (whereAt >= 0) {
                        wrapWhere(out, whereAt, at, conditions);
                    } else {
                        out.insert(at, " WHERE " + conditions + " ");
                    }
                    return;
                }
            } else if (depth == 0 && t.type == SqlToken.WORD) {
                String word = t.text.toUpperCase();
                if (word.equals("WHERE") && whereAt < 0) {
                    // Just after the first top-level WHERE; later ones belong to other clauses.
                    whereAt = at + t.text.length();
                } else if (word.equals("GROUP") || word.equals("ORDER") || word.equals("HAVING") || word.equals("UNION")
                        || word.equals("MINUS") || word.equals("INTERSECT") || word.equals("CONNECT")
                        || word.equals("START") || word.equals("FOR")) {
                    if (whereAt >= 0) {
                        wrapWhere(out, whereAt, at, conditions);
                    } else {
                        out.insert(at, "WHERE " + conditions + " ");
                    }
                    return;
                }
            }
            end = at + t.text.length();
        }
        if (whereAt >= 0) {
            wrapWhere(out, whereAt, end, conditions);
        } else {
            // Inserted after the last token, ahead of any trailing blanks.
            out.insert(end, " WHERE " + conditions);
        }
    }

    /** Joins the conditions to the WHERE clause running from whereAt to end, keeping that clause whole. */
    private static void wrapWhere(StringBuilder out, int whereAt, int end, String conditions) {
        // The close goes in first, at end, so whereAt, which lies before end, still points to the
        // right place. "WHERE a=1 ORDER BY x" becomes "WHERE (c) AND ( a=1 ) ORDER BY x"; the
        // parentheses keep an OR in the existing clause from binding to the conditions.
        out.insert(end, ") ");
        out.insert(whereAt, " (" + conditions + ") AND (");
    }
}
