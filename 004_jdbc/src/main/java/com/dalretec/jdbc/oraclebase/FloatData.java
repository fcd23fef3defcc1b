/*
 * Getters first check isNull and otherwise convert the float field; string, decimal and object
 * getters give null for a null value.
 */
package com.dalretec.jdbc.oraclebase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as a Java float (BINARY_FLOAT); the getters convert from it. Null reads as 0.
 */
public class FloatData extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public float value;

    public FloatData(OracleContext context, int typeCode) {
        super(context, typeCode);
    }

    @Override
    public void copyFrom(BaseAccessor source) throws SQLException {
        super.copyFrom(source);
        // The source must be a FloatData, or the cast throws ClassCastException; super.copyFrom
        // runs first so the shared state is copied too.
        value = ((FloatData) source).value;
    }

    @Override
    public String getString(int maxLength, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        String s = Float.toString(value);
        // Clearing the sign bit turns -1 into Integer.MAX_VALUE, so -1 never truncates; maxLength
        // 3 on "1.5E-4" gives "1.5".
        int limit = maxLength & Integer.MAX_VALUE;
        return limit < s.length() ? s.substring(0, limit) : s;
    }

    @Override
    public double getDouble(Binder binder) throws SQLException {
        return isNull ? 0 : value;
    }

    @Override
    public BigDecimal getBigDecimal(Binder binder) throws SQLException {
        // Going through Float.toString keeps the short decimal: 0.1f gives 0.1, not the binary
        // expansion 0.100000001490116119384765625.
        return isNull ? null : new BigDecimal(Float.toString(value));
    }

    @Override
    public long getLong(Binder binder) throws SQLException {
        // The cast truncates toward zero (2.9f gives 2); NaN gives 0 and values beyond the long
        // range clamp to its bounds.
        return isNull ? 0 : (long) value;
    }

    @Override
    public Object getObject(int targetType, int scale, int index, com.dalretec.jdbc.oraclebase.BaseConnection conn, Binder binder) throws SQLException {
        return isNull ? null : Float.valueOf(value);
    }
}
