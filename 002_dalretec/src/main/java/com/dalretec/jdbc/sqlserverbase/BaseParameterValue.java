package com.dalretec.jdbc.sqlserverbase;

/**
 * A parameter or column descriptor as the driver layer sees it: its type code and its value as text.
 */
public abstract class BaseParameterValue
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public abstract String getValueString();

    /**
     * Given together with getValueString, it describes the value.
     */
    public abstract int getTypeCode();
}
