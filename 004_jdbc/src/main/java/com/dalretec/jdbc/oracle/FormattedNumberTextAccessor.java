package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;

import java.sql.SQLException;

/** Number value returned as a string */
public class FormattedNumberTextAccessor extends NumericValueBase {
    private static String footprint = "$Revision: #1 $";

    /** Copy constructor */
    private FormattedNumberTextAccessor(FormattedNumberTextAccessor src) {
        super(src);
    }
    /** Constructor */
    public FormattedNumberTextAccessor(OracleImplConnection conn, BindInfo bindInfo) { 
        super(152, conn, bindInfo);
    }
    /** Copy this object */
    @Override
    public BaseAccessor copy() throws SQLException { 
        return new FormattedNumberTextAccessor(this);
    }
    /** return the value as a String */
    @Override
    public String getString(int targetSize, Binder binder)throws SQLException {
        if (isNull) return null;
        targetSize &= 0x7FFFFFFF;
        String value;
        if ( targetSize == Integer.MAX_VALUE) {
            if ( this.cachedType == 10) return (String)this.cachedValue;
            value = formatNumber(data, 0, dataLength, formatOption, (OracleImplConnection)this.context.connection);
            cachedValue = value;
            cachedType = 10;
            return value;
        }
        if ( cachedType == 10) {
            value = (String)this.cachedValue;
        } else {
            value = formatNumber(data, 0, dataLength, formatOption, (OracleImplConnection)this.context.connection);
        }
        if ( targetSize < value.length() ) {
            value = value.substring(0, targetSize);
        }
        return value;
    }
} // FormattedNumberTextAccessor
