package com.dalretec.jdbc.sqlserverbase;

/**
 * The driver's side of a result set: the connection it reads through, the catalog function that
 * made it (0 for a query; 1 getTables, 2 getColumns, 5/23 getProcedures, 6/24 getProcedureColumns,
 * 7/18 getBestRowIdentifier/getVersionColumns, 13 getIndexInfo, 15 getSchemas) with that call's
 * arguments, and its cursor mode (0 server cursor, else rows read by the driver).
 */
public class BaseImplResultSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The arguments of a catalog call, numbered from 1. */
    public static class Arguments
    {
        private final Object[] values;

        public Arguments(Object... values)
        {
            this.values = values;
        }

        public Object getArgument(int i)
        {
            // i is 1-based: getArgument(1) is values[0]. An index past the end gives null, so a
            // caller may leave off trailing arguments. An index of 0 or less throws
            // ArrayIndexOutOfBoundsException.
            return i <= values.length ? values[i - 1] : null;
        }
    }

    public BaseImplConnection implConnection;
    public int catalogFunction;
    public Arguments arguments;
    /**
     * Starts at 1, rows read by the driver; set to 0 for a server cursor.
     */
    public int cursorMode = 1;

    public BaseImplResultSet(BaseImplConnection implConnection)
    {
        this.implConnection = implConnection;
    }

    public int getCursorMode()
    {
        return cursorMode;
    }
}
