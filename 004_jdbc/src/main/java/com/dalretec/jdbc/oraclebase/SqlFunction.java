package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A {fn name(args)} escape: the function's number in the alphabetical list of JDBC scalar
 * functions (-1 when it is not in the list), its name and its arguments.
 */
public class SqlFunction {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Order matters: getFunctionId is the index in this array, so inserting a name renumbers every
     * later one.
     */
    static final String[] NAMES = {
        "ABS", "ACOS", "ASCII", "ASIN", "ATAN", "ATAN2", "BIT_LENGTH", "CEILING", "CHAR",
        "CHAR_LENGTH", "CHARACTER_LENGTH", "CONCAT", "CONVERT", "COS", "COT", "CURDATE",
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME",
        "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "DEGREES", "DIFFERENCE", "EXP", "EXTRACT", "FLOOR",
        "HOUR", "IFNULL", "INSERT", "LCASE", "LEFT", "LENGTH", "LOCATE", "LOG", "LOG10", "LTRIM",
        "MINUTE", "MOD", "MONTH", "MONTHNAME", "NOW", "OCTET_LENGTH", "PI", "POSITION", "POWER",
        "QUARTER", "RADIANS", "RAND", "REPEAT", "REPLACE", "RIGHT", "ROUND", "RTRIM", "SECOND",
        "SIGN", "SIN", "SOUNDEX", "SPACE", "SQRT", "SUBSTRING", "TAN", "TIMESTAMPADD",
        "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER", "WEEK", "YEAR"
    };

    private String name;
    private String arguments;
    private ArrayList<String> argumentList = new ArrayList<String>();
    private String escapeText;

    /** arguments is the text between the parentheses, escapeText the whole escape. */
    public SqlFunction(String name, String arguments, String escapeText) {
        this.name = name;
        this.arguments = arguments;
        this.escapeText = escapeText;
        // Split once here; getArgument and getArgumentCount read only this list.
        argumentList.addAll(BaseEscapeTranslator.arguments(arguments, false));
    }

    public int getFunctionId() {
        // Matched after upper-casing, so "abs" gives 0 and "Atan2" gives 5; an unknown name gives
        // -1.
        return Arrays.asList(NAMES).indexOf(name.toUpperCase());
    }

    public String getName() {
        return name;
    }

    public String getArguments() {
        return arguments;
    }

    /** The argument at index, counted from 1. */
    public Object getArgument(int index) {
        // Counted from 1, so index 0, or one past getArgumentCount, throws
        // IndexOutOfBoundsException.
        return argumentList.get(index - 1);
    }

    public int getArgumentCount() {
        return argumentList.size();
    }

    /** The escape as written, braces included. */
    public String getEscapeText() {
        return escapeText;
    }
}
