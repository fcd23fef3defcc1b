package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;

import java.sql.SQLException;

/** Number value returned as a string */
public class NumberTextAccessor extends NumericValueBase {
    private static String footprint = "$Revision: #1 $";

    /** Copy constructor */
    private NumberTextAccessor(NumberTextAccessor src) {
        super(src);
    }
    /** Constructor */
    public NumberTextAccessor(OracleImplConnection conn, BindInfo bindInfo) { 
        super(153, conn, bindInfo);
    }
    /** Copy this object */
    @Override
    public BaseAccessor copy() throws SQLException { 
        return new NumberTextAccessor(this);
    }
    /** return the value as a String */
    @Override
    public String getString(int targetSize, Binder binder)throws SQLException {
        if (isNull) return null;
        targetSize &= 0x7FFFFFFF;
        String value;
        if ( targetSize == Integer.MAX_VALUE) {
            if ( cachedType == 10) return (String)cachedValue;
            value = numberToString(data, 0, dataLength, 
                      (OracleImplConnection)this.context.connection);
            cachedValue = value;
            cachedType = 10;
            return value;
        }
        if ( cachedType == 10) {
            value = (String)cachedValue;
        } else {
            value = numberToString(data, 0, dataLength, 
                      (OracleImplConnection)this.context.connection);
        }
        if ( targetSize < value.length() ) {
            value = value.substring(0, targetSize);
        }
        return value;
    }
} // NumberTextAccessor
