package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.ProcedureCall;

/**
 * A {call name(arguments)} escape (type 8209) or {? = call name(arguments)} (type 8210). The
 * arguments are the text between the parentheses, empty when there are none.
 */
public class ProcedureEscape extends ProcedureCall
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ProcedureEscape(int type, String name, String arguments)
    {
        super(type, name, arguments);
    }

    public String getName()
    {
        // Built from ProcedureCall's procedure text with toString on every call.
        return getProcedureText().toString();
    }
}
