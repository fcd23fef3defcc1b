package com.dalretec.jdbc.mysqlbase;

/**
 * A {call name(arguments)} or {? = call name(arguments)} escape.
 */
public class ProcedureCall
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private final int type;
    private final String name;
    /**
     * The argument list is kept as written. It is not split here.
     */
    private final String arguments;

    /** type is BaseEscapeTranslator.CALL or CALL_RETURN ({? = call}). */
    public ProcedureCall(int type, String name, String arguments)
    {
        this.type = type;
        this.name = name;
        this.arguments = arguments;
    }

    public int getType()
    {
        return type;
    }

    /** The procedure's name, in a buffer of its own that the caller may append to. */
    public StringBuffer getProcedureText()
    {
        // Each call returns a new buffer, so appending to it changes neither the name nor later
        // calls.
        return new StringBuffer(name);
    }

    public String getArguments()
    {
        return arguments;
    }
}
