package com.dalretec.jdbc.sqlserverbase;

/**
 * A {call name(arguments)} escape (type 8209) or {? = call name(arguments)} (type 8210). The
 * arguments are the text between the parentheses, empty when there are none.
 */
public class ProcedureEscape
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final int type;
    private final String name;
    private final String arguments;

    public ProcedureEscape(int type, String name, String arguments)
    {
        this.type = type;
        this.name = name;
        this.arguments = arguments;
    }

    public int getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getArguments()
    {
        return arguments;
    }
}
