package com.dalretec.jdbc.mysqlbase;

import java.util.List;

/**
 * A {fn name(arguments)} escape. Type 12 is CONVERT, whose second argument is the target type
 * without its SQL_ prefix; other functions are type 0. Arguments are 1-based.
 */
public class FunctionCall
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private final String name;
    private final String arguments;
    private final List<String> argumentList;

    public FunctionCall(String name, String arguments, List<String> argumentList)
    {
        this.name = name;
        this.arguments = arguments;
        this.argumentList = argumentList;
    }

    public int getFunctionType()
    {
        // The match ignores case: convert and Convert are type 12 as well.
        return name.equalsIgnoreCase("CONVERT") ? 12 : 0;
    }

    public String getFunctionName()
    {
        return name;
    }

    /** The argument list as written, between the parentheses. */
    public String getArguments()
    {
        return arguments;
    }

    public String getArgument(int i)
    {
        // Arguments are 1-based. 0, or a number past the end of the list, throws
        // IndexOutOfBoundsException.
        String arg = argumentList.get(i - 1);
        // Only CONVERT's second argument loses its prefix, ignoring case: sql_integer gives
        // integer.
        if (getFunctionType() == 12 && i == 2 && arg.regionMatches(true, 0, "SQL_", 0, 4))
            return arg.substring(4);
        return arg;
    }
}
