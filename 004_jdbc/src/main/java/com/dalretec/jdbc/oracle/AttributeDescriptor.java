package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.ParameterDescriptor;

import java.util.Properties;

/**
 * Describes one attribute of a structured type and exposes it through ParameterDescriptor.
 */
public class AttributeDescriptor extends TypeDescriptor implements ParameterDescriptor {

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

    /**
     * The properties are ignored; the stored converter is returned.
     */
    public com.dalretec.oracleutil.CharConverter getCharset(Properties allprops) {
        return charset;
    }

}
