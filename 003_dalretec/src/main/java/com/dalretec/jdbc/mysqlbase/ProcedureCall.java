package com.dalretec.jdbc.mysqlbase;

/**
 * A {call name(arguments)} or {? = call name(arguments)} escape.
 */
public class ProcedureCall
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private final String name;
    private final String arguments;

    public ProcedureCall(String name, String arguments)
    {
        this.name = name;
        this.arguments = arguments;
    }

    /** The procedure's name, in a buffer of its own that the caller may append to. */
    public StringBuffer getProcedureText()
    {
        return new StringBuffer(name);
    }

    public String getArguments()
    {
        return arguments;
    }
}
