package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.CharConverter;

import java.util.Properties;

/**
 * What the encoders need to know of a bind parameter or of an attribute of a structured type.
 */
public interface ParameterDescriptor {
    int getMaxSize();

    /** The java.sql.Types code. */
    int getSqlType();

    /** 1 for the database character set, 2 for the national one. */
    int getCharsetForm();

    CharConverter getCharset(Properties allprops);
}
