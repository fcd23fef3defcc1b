package com.dalretec.jdbc.oraclebase;

import java.sql.SQLException;
import java.util.Map;

/**
 * An object value as a java.sql.Struct: the type's name and the attribute values as Java
 * objects of their types.
 */
public class OracleStruct implements java.sql.Struct {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private BaseConnection connection;
    private OracleObjectBase object;

    public OracleStruct(BaseConnection connection, OracleObjectBase object) {
        this.connection = connection;
        this.object = object;
    }

    /** The object value itself, for a bind. */
    public OracleObjectBase getObject() {
        return object;
    }

    public String getSQLTypeName() throws SQLException {
        return object.getTypeName();
    }

    /** The attribute values in order; null attributes are null. */
    public Object[] getAttributes() throws SQLException {
        Object[] values = new Object[object.getSize()];
        for (int i = 0; i < values.length; i++) {
            BaseAccessor v = object.getColumn(i);
            // A missing accessor and a null one both give null; the others convert by the
            // attribute's own JDBC type, at scale 0.
            values[i] = v == null || v.isNull ? null
                    : v.getObject(object.getTypeCode(i), 0, i, connection, (Binder) connection.exceptions);
        }
        return values;
    }

    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        // The map is not consulted; the result is the same as with no map.
        return getAttributes();
    }
}
