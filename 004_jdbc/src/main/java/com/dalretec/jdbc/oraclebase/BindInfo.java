package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.CharConverter;

import java.util.Properties;

/**
 * What a value accessor needs to know of the column or parameter it holds values for.
 */
public interface BindInfo {
    /** The java.sql.Types code. */
    int getSqlType();

    /**
     * Precision and scale as the column or parameter describes them.
     */
    int getPrecision();

    int getScale();

    /** The converter of the value's character set; the settings may choose it. */
    CharConverter getCharConverter(Properties settings);

    /** Size in bytes of the value's buffer. */
    int getSize();
}
