package com.dalretec.jdbc.oraclebase;

/**
 * Character classes of SQL text.
 */
public class SqlChars {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Java's definition of blank, the same test SqlTokenizer uses for SPACE runs.
     */
    public static boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch);
    }

    /** A char an unquoted identifier may start with. */
    public static boolean isIdentifierStart(char ch) {
        // Digits, '.', and these chars may follow but not start a word.
        return Character.isLetter(ch) || ch == '_' || ch == '$' || ch == '#';
    }
}
