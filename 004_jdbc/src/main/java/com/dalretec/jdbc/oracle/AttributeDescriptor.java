/*
 * Holds one attribute's size, precision, scale, character form and converter in public fields and
 * returns them through the ParameterDescriptor and BindInfo getters. Both getCharset and
 * getCharConverter ignore their Properties argument and return the stored converter.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.ParameterDescriptor;

import java.util.Properties;

public class AttributeDescriptor extends TypeDescriptor implements ParameterDescriptor, BindInfo {

    private static String footprint = "$Revision: #1 $";

    public short charsetForm;
    public short maxSize;
    public int precision;
    public int scale;
    public boolean nullable;
    public com.dalretec.oracleutil.CharConverter charset;
    public int flags;

    public int getMaxSize() {
        return maxSize;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getCharsetForm() {
        return charsetForm;
    }

    public com.dalretec.oracleutil.CharConverter getCharset(Properties allprops) {
        return charset;
    }

    // As the BindInfo of the values its attribute's bytes are read into.

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public com.dalretec.oracleutil.CharConverter getCharConverter(Properties settings) {
        return charset;
    }

    /**
     * Returns maxSize, so getSize and getMaxSize always agree.
     */
    public int getSize() {
        return maxSize;
    }

}
