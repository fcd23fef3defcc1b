package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * java.sql.Wrapper for the driver's JDBC objects: each unwraps to itself or to any type it is. The
 * static forms serve classes that extend something else; unwrap gives null for a type the object
 * is not.
 */
public abstract class WrapperSupport implements Wrapper
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static boolean isWrapperFor(Class<?> iface, Object object)
    {
        // A null object is an instance of nothing, so the answer is then false.
        return iface.isInstance(object);
    }

    public static Object unwrap(Class<?> iface, Object object)
    {
        return iface.isInstance(object) ? object : null;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return isWrapperFor(iface, this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Throws for a type the object is not, where the static form gives null.
        if (unwrap(iface, this) == null)
            throw new SQLException(getClass().getName() + " is not a " + iface.getName() + ".", "HY000");
        // The cast cannot fail here, since isInstance held.
        return iface.cast(this);
    }
}
