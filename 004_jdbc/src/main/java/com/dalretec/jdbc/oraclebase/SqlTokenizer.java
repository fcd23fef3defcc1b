package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;

/**
 * Splits SQL text into tokens: words, numbers, quoted strings and identifiers (kept whole with
 * their quotes), runs of blanks, and single symbol chars. After the last token it returns END
 * tokens with empty text.
 */
public class SqlTokenizer {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Empty until setInput, so nextToken before it returns END.
     */
    private String input = "";
    private int pos;
    private char stringQuote;
    private char identifierQuote;

    public void setInput(String input, char stringQuote, char identifierQuote) {
        this.input = input;
        this.pos = 0;
        this.stringQuote = stringQuote;
        this.identifierQuote = identifierQuote;
    }

    /** The position of the next token in the input. */
    public int getPosition() {
        return pos;
    }

    public SqlToken nextToken() {
        int start = pos;
        int n = input.length();
        // Past the end every call returns a new END token and pos stays where it is.
        if (pos >= n) {
            return new SqlToken(SqlToken.END, "");
        }
        char c = input.charAt(pos);
        int type;
        if (c == stringQuote || c == identifierQuote) {
            // A doubled quote inside stays part of the token; an unclosed one runs to the end.
            pos = BaseEscapeTranslator.endOfQuoted(input, pos, c, false);
            type = SqlToken.QUOTED;
        } else if (Character.isWhitespace(c)) {
            while (pos < n && Character.isWhitespace(input.charAt(pos))) {
                pos++;
            }
            type = SqlToken.SPACE;
        } else if (Character.isDigit(c)) {
            // Dots are taken in, so 1.5 and 1.2.3 are each one NUMBER; a sign is a separate
            // SYMBOL.
            while (pos < n && (Character.isDigit(input.charAt(pos)) || input.charAt(pos) == '.')) {
                pos++;
            }
            type = SqlToken.NUMBER;
        } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
            // Dotted names (schema.table.column) are one word.
            while (pos < n && (Character.isLetterOrDigit(input.charAt(pos)) || "_$#.".indexOf(input.charAt(pos)) >= 0)) {
                pos++;
            }
            type = SqlToken.WORD;
        } else {
            // One char per symbol, so <= comes back as two tokens.
            pos++;
            type = SqlToken.SYMBOL;
        }
        // The token is exactly the text between the old and new pos, which keeps token lengths
        // adding up to positions.
        return new SqlToken(type, input.substring(start, pos));
    }
}
