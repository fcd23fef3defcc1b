package com.dalretec.jdbc.oraclebase;

/**
 * One token of SQL text as SqlTokenizer splits it. Every char of the input is in exactly one
 * token, blanks included, so token lengths add up to positions in the text.
 */
public class SqlToken {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * END comes only once the input is used up, and always with empty text; the other kinds always
     * hold at least one char.
     */
    public static final int WORD = 1;
    public static final int QUOTED = 2;
    public static final int SPACE = 3;
    public static final int NUMBER = 4;
    public static final int SYMBOL = 5;
    public static final int END = 6;

    public int type;
    public String text;

    public SqlToken(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
