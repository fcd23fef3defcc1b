/*
 * Splits SQL text into typed tokens one call at a time, moving a cursor through the text that init
 * sets. init must run before nextToken. Each call chooses a branch by the first character and its
 * follower, then moves past the whole token and returns its exact text. White space and both
 * comment forms come out as type 17. Quoted runs end where BaseEscapeTranslator.endOfQuoted says.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;

/**
 * Splits SQL text into SqlTokens, one per nextToken call; after the text a type 6 token comes
 * every time. String literals are quoted with the string quote, identifiers with the identifier
 * quote or brackets; a doubled quote stands for one inside them.
 */
public final class SqlTokenizer
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private String sql;
    private int pos;
    private char stringQuote;
    private char identifierQuote;

    public void init(String sql, char stringQuote, char identifierQuote)
    {
        this.sql = sql;
        this.pos = 0;
        this.stringQuote = stringQuote;
        this.identifierQuote = identifierQuote;
    }

    public SqlToken nextToken()
    {
        int n = sql.length();
        // Once the text is used up, each further call returns a new empty type 6 token, so callers
        // loop until they see type 6.
        if (pos >= n)
            return new SqlToken(6, "");
        int start = pos;
        char c = sql.charAt(pos);
        // 0 stands for no following character, so a lone '-' or '/' at the end of the text falls
        // through to punctuation.
        char next = pos + 1 < n ? sql.charAt(pos + 1) : 0;
        int type;
        if (Character.isWhitespace(c)) {
            while (pos < n && Character.isWhitespace(sql.charAt(pos)))
                pos++;
            type = 17;
        } else if (c == '-' && next == '-') {
            // A -- comment includes its newline; without a newline it takes the rest of the text.
            pos = sql.indexOf('\n', pos);
            pos = pos < 0 ? n : pos + 1;
            type = 17;
        } else if (c == '/' && next == '*') {
            pos = sql.indexOf("*/", pos + 2);
            pos = pos < 0 ? n : pos + 2;
            type = 17;
        } else if (c == stringQuote) {
            pos = BaseEscapeTranslator.endOfQuoted(sql, pos, c, false);
            type = 14;
        } else if (c == identifierQuote || c == '[') {
            // A bracket opens an identifier that ] closes; the identifier quote closes itself.
            pos = BaseEscapeTranslator.endOfQuoted(sql, pos, c == '[' ? ']' : c, false);
            type = 4;
        } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next))) {
            // Letters and periods are taken too, so "1.5", "1e5" and "0x1F" are each one number,
            // and ".5" starts one because a digit follows the period.
            while (pos < n && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
                pos++;
            type = 16;
        } else if (Character.isLetter(c) || c == '_' || c == '@' || c == '#') {
            // A word may start with _, @ or # and go on with $ too, so "@p1" is one word while
            // "$x" begins with punctuation.
            while (pos < n && (Character.isLetterOrDigit(sql.charAt(pos)) || "_@#$".indexOf(sql.charAt(pos)) >= 0))
                pos++;
            type = 9;
        } else {
            pos++;
            type = c == '.' ? 5 : c == '=' ? 7 : c == '?' ? 8 : c == ';' ? 15 : 10;
        }
        return new SqlToken(type, sql.substring(start, pos));
    }
}
