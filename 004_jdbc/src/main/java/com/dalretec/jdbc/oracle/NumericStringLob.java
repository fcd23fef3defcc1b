package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;

import java.sql.SQLException;

/**
 * This class implements a numeric accessor class for getting
 * NUMERIC data as a StringLob.
 */
public class NumericStringLob extends com.dalretec.jdbc.oracle.NumericValueBase {
    private static String footprint = "$Revision: #1 $";

    /**
     * Copy constructor
     */
    private NumericStringLob (NumericStringLob source) {super (source);}

    /**
     * Creates the accessor for the given connection and bind information
     */
    public NumericStringLob(OracleImplConnection connection, BindInfo bindInfo) {
        super(154, connection, bindInfo);
    }

    /**
     * Make a copy of this object
     */
    @Override
    public BaseAccessor copy() throws SQLException {
        return new NumericStringLob (this);
    }

    /**
     * This function gets a value as a string.
     * @param desiredLength The length to which the user wants
     * the value truncated, or Integer.MAX_VALUE for the whole string
     */
    @Override
    public String getString(int desiredLength, Binder rawDataBinder) throws SQLException
    {
        String stringValue;

        if (isNull) return null;

        // Masking the sign bit keeps a negative length away from substring; -1 becomes 0x7FFFFFFF,
        // which equals Integer.MAX_VALUE, so it returns the whole string.
        desiredLength = desiredLength & 0x7FFFFFFF;
        if (desiredLength == Integer.MAX_VALUE) {
            // the whole string is cached once it has been computed
            if (cachedType == 10)
                return (String)cachedValue;

            // The converted string is stored with store type 10, so later calls of either kind
            // reuse it without converting again.
            stringValue = numberToString (data, 0, dataLength, connection);
            cachedValue = stringValue;
            cachedType = 10;
            return stringValue;
        }

        // A truncated request uses the cached string if there is one, but it never fills the cache
        // itself.
        if (cachedType == 10)
            stringValue = (String)cachedValue;
        else
            stringValue = numberToString (data, 0, dataLength, connection);

        // A length at or above the string length returns the string unchanged.
        if (desiredLength < stringValue.length())
            return stringValue.substring (0, desiredLength);
        else
            return stringValue;
    }
}
