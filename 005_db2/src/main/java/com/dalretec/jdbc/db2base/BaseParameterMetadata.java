package com.dalretec.jdbc.db2base;

/**
 * What is known of one parameter of a statement: its SQL type and the server's type name, the
 * name of its JDBC type, its mode (1 in, 2 in and out, 4 out), precision, scale, length and
 * whether it is nullable. defined is set once the server has described it.
 */
public class BaseParameterMetadata {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public String typeName;
    public int sqlType;
    public String sqlTypeName;
    public int mode;
    public int precision;
    public int scale;
    public int length;
    public int nullable;
    public boolean defined;
}
