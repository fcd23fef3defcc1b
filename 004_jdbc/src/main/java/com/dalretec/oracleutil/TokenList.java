package com.dalretec.oracleutil;

import java.util.ArrayList;

/**
 * The tokens of one piece of SQL text, in order, as Strings.
 */
public class TokenList extends ArrayList<String> {
    /**
     * Tokens stay in the order they were added, as in any ArrayList.
     */
    private static String footprint = "$Revision:   1.0.0.0  $";
}
