package com.dalretec.jdbc.db2base;

/**
 * What a DB2 result set knows of one of its columns (the drivers' BaseColumn); extendedData marks
 * a column whose values the server sends as external data.
 */
public class BaseColumn extends com.dalretec.jdbc.mysqlbase.BaseColumn {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public boolean extendedData;
}
