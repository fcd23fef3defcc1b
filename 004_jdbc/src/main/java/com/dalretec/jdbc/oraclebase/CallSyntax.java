package com.dalretec.jdbc.oraclebase;

/**
 * A {call proc(args)} or {? = call proc(args)} escape, taken apart.
 */
public class CallSyntax {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private int callType;
    private String procedureName;
    private String arguments;

    /** callType is 8209 for a call, 8210 for a call with a return value. */
    public CallSyntax(int callType, String procedureName, String arguments) {
        this.callType = callType;
        this.procedureName = procedureName;
        this.arguments = arguments;
    }

    public int getCallType() {
        return callType;
    }

    public String getProcedureName() {
        return procedureName;
    }

    /** The argument list without its parentheses; empty when there is none. */
    public String getArguments() {
        return arguments;
    }
}
