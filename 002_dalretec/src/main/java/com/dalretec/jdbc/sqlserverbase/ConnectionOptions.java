package com.dalretec.jdbc.sqlserverbase;

/**
 * Connection options the catalog results read: whether character data is described as Unicode,
 * and whether procedure names keep their ";n" number (1) or lose it (0).
 */
public class ConnectionOptions
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public boolean unicodeEnabled = true;
    /**
     * Starts at 0, so procedure names lose their ";n" number unless it is set to 1.
     */
    public int procedureNameMode;

    public boolean isUnicodeEnabled()
    {
        return unicodeEnabled;
    }

    public int getProcedureNameMode()
    {
        return procedureNameMode;
    }
}
