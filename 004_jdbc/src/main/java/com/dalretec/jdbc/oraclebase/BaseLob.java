package com.dalretec.jdbc.oraclebase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A LOB handed to the driver as a value: a parameter bound from a Clob or Blob object, or a LOB
 * the driver created. A bind writes its content through these methods.
 */
public abstract class BaseLob {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The error factory given at construction, for the errors the subclasses raise while the
     * content is read.
     */
    protected Binder errors;

    protected BaseLob(Binder errors) {
        this.errors = errors;
    }

    /** The value the LOB was made from; its type code tells a character value (10) from others. */
    public abstract BaseAccessor getDescriptor();

    /** The whole content as text. */
    public abstract String getString() throws SQLException;

    /** The connection the LOB belongs to. */
    public abstract BaseConnection getConnection();

    /** At most maxLength bytes of the content as characters encoded for the server; -1 for all. */
    public abstract byte[] getCharBytes(long maxLength, BaseConnection connection, Properties settings) throws SQLException;

    /** At most maxLength bytes of the content; -1 for all. */
    public abstract byte[] getBytes(long maxLength, BaseConnection connection, Properties settings) throws SQLException;
}
