package com.dalretec.jdbc.oraclebase;

/**
 * What a value accessor needs to know of the column or parameter it holds values for.
 */
public interface BindInfo {
    /** The java.sql.Types code. */
    int getSqlType();

    int getPrecision();

    int getScale();
}
