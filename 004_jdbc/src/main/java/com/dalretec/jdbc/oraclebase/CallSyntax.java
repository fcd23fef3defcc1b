package com.dalretec.jdbc.oraclebase;

import com.dalretec.jdbc.mysqlbase.ProcedureCall;

/**
 * A {call proc(args)} or {? = call proc(args)} escape, taken apart.
 */
public class CallSyntax extends ProcedureCall {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** callType is 8209 for a call, 8210 for a call with a return value. */
    public CallSyntax(int callType, String procedureName, String arguments) {
        // The call type (8209 or 8210) is passed through unchanged.
        super(callType, procedureName, arguments);
    }

    public int getCallType() {
        return getType();
    }

    public String getProcedureName() {
        // The procedure text is converted to a String on every call.
        return getProcedureText().toString();
    }
}
