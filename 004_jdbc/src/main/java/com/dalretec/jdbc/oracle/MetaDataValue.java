package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.Binder;

import java.sql.SQLException;

/**
 * A value a metadata result set puts in place of the one its catalog query read: a number or a
 * text, or null. The getters of the base convert from its text.
 */
public class MetaDataValue extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private Object value;

    public MetaDataValue(int typeCode) {
        // ValueFactory passes Types.INTEGER or Types.VARCHAR; the getters of the base go by this
        // code.
        this.typeCode = typeCode;
    }

    public void setInt(int i) {
        value = Integer.valueOf(i);
        isNull = false;
    }

    public void setString(String s) {
        value = s;
        // A null text is SQL NULL.
        isNull = s == null;
    }

    @Override
    public void setNull() {
        value = null;
        isNull = true;
    }

    @Override
    public String getString(int maxLength, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        String s = value.toString();
        // A negative maxLength keeps the whole text; "12345" with 3 gives "123".
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }
}
