package com.dalretec.jdbc.sqlserverbase;

/**
 * One token of SQL text. Types: 4 quoted identifier ("x" or [x]), 5 period, 6 end of text, 7 equals
 * sign, 8 parameter marker (?), 9 word, 10 other punctuation, 14 string literal, 15 semicolon,
 * 16 number, 17 white space or comment.
 */
public final class SqlToken
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int type;
    public String text;

    public SqlToken(int type, String text)
    {
        // text is the exact slice of the SQL the token covers; the end-of-text token (type 6) has
        // empty text.
        this.type = type;
        this.text = text;
    }
}
