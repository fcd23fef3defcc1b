package com.dalretec.resource.jdbcmysql.spi;

import java.sql.SQLException;

import javax.resource.ResourceException;

/**
 * Makes the ResourceExceptions of the resource adapter; one from an SQLException keeps its
 * vendor code as the error code and the SQLException as its cause.
 */
public class JCAExceptions implements java.io.Serializable {
    private static String footprint = "$Revision: #1 $";

    public ResourceException createException(String message) {
        return new ResourceException(message);
    }

    public ResourceException createException(Exception exception) {
        // Already a ResourceException: returned as is, not wrapped again.
        if (exception instanceof ResourceException) return (ResourceException)exception;
        // An SQLException's vendor code becomes the text error code, e.g. 1045 gives "1045"; other
        // exceptions get none.
        String errorCode = exception instanceof SQLException ? String.valueOf(((SQLException)exception).getErrorCode()) : null;
        ResourceException result = new ResourceException(exception.getMessage(), errorCode);
        result.initCause(exception);
        return result;
    }

    /** The other way, for the connection factory that the application sees as a DataSource. */
    public SQLException createSQLException(ResourceException exception) {
        // Unwraps so the application sees the driver's own SQLState and vendor code.
        if (exception.getCause() instanceof SQLException) return (SQLException)exception.getCause();
        // Otherwise SQLState 08001, a connection that could not be made.
        return new SQLException(exception.getMessage(), "08001", exception);
    }
}
