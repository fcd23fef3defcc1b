package com.dalretec.jdbc.sqlserverbase;

import java.util.List;

/**
 * A {fn name(arguments)} escape. getFunction is 12 for CONVERT and 0 for the other functions;
 * arguments are numbered from 1.
 */
public class FunctionEscape
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final String name;
    private final List<String> arguments;

    public FunctionEscape(String name, List<String> arguments)
    {
        this.name = name;
        this.arguments = arguments;
    }

    public int getFunction()
    {
        // Matches CONVERT in any letter case; every other name gives 0.
        return name.equalsIgnoreCase("CONVERT") ? 12 : 0;
    }

    public String getName()
    {
        return name;
    }

    public String getArgument(int i)
    {
        // 1-based; an index outside 1 to the argument count throws IndexOutOfBoundsException.
        return arguments.get(i - 1);
    }
}
