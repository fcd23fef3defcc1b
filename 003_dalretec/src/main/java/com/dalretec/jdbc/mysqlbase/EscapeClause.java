package com.dalretec.jdbc.mysqlbase;

/**
 * A LIKE {escape 'c'} clause: the escape character it names.
 */
public class EscapeClause
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    /**
     * Only the character is kept, not the clause text it came from.
     */
    private final char escapeChar;

    public EscapeClause(char escapeChar)
    {
        this.escapeChar = escapeChar;
    }

    public char getEscapeChar()
    {
        return escapeChar;
    }
}
