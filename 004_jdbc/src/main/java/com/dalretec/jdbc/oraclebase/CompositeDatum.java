package com.dalretec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Base of the values that hold other values (collections): the element values, their type, and
 * the JDBC Array over them. The scalar getters of a subclass read its first element.
 */
public abstract class CompositeDatum extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The JDBC connection the value belongs to. */
    public BaseConnection connection;

    protected CompositeDatum() {
        // Built without a context and with type code 0. The composite reaches its connection
        // through the connection field.
        super(null, 0);
    }

    /** Precision of the elements. */
    public abstract int getElementPrecision();

    /** The java.sql.Types code of the elements. */
    public abstract int getBaseType();

    /** Drops the elements. */
    public abstract void clear();

    /** The value as a JDBC Array. */
    public abstract Object getObject() throws SQLException;

    /** The elements themselves. */
    public abstract Object[] toObjectArray();

    /** The value as a JDBC Array, null for a null value. */
    public abstract ArrayValue getArray(int sqlType, Binder binder) throws SQLException;
}
