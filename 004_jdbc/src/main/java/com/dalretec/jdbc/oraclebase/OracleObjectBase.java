package com.dalretec.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Base of the values of object types (STRUCT): the attribute values by index, their JDBC types,
 * the type's name, and the attributes as a result set. A lazy value has no attribute values yet.
 */
public abstract class OracleObjectBase extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Set while the attribute values have not been read. */
    public boolean lazy;
    /** The JDBC connection the value belongs to. */
    public BaseConnection connection;

    protected OracleObjectBase() {
        // No context or type code yet; initialize supplies the context from the connection.
        super(null, 0);
    }

    /** Binds the value, which holds an object, to its connection and that connection's context. */
    public void initialize(BaseConnection connection) {
        this.connection = connection;
        if (connection != null) {
            // The connection's implConnection must be an OracleConnection. With a null connection
            // the context is left as it was.
            context = ((OracleConnection) connection.implConnection).context;
        }
        // A bound value always holds an object, so it no longer reads as null.
        isNull = false;
    }

    /** The java.sql.Types code of the attribute at index (0-based). */
    public abstract int getTypeCode(int index);

    /** The attribute values as a result set of one row. */
    public abstract Object toResultSet() throws SQLException;

    /** Number of attribute values held. */
    public abstract int getSize();

    /** The value of the attribute at index (0-based). */
    public abstract BaseAccessor getColumn(int index) throws SQLException;

    /** The type's name, schema.name. */
    public abstract String getTypeName();
}
