package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.DriverConnection;

import java.util.Properties;

/**
 * Base of the DB2 connection, the DB2 family's DriverConnection: the error factory, the
 * connection's settings, the JDBC connection that fronts it and the contexts replies and
 * requests are read and written in.
 */
public abstract class DrdaCodecSettings extends DriverConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The connection properties, with the readings the protocol layer asks of them. */
    public static class Settings extends Properties {
        /** True when the ProtocolTrace property is "true". */
        public boolean isProtocolTraceEnabled() {
            return Boolean.parseBoolean(getProperty("ProtocolTrace"));
        }

        /** The Password setting as characters, which the caller clears once it has sent them. */
        public char[] getPasswordChars() {
            String password = getProperty("Password");
            // With no Password setting this gives an empty array, never null.
            return password == null ? new char[0] : password.toCharArray();
        }

        /** The settings the socket is opened with. */
        public Properties getSocketOptions() {
            // This is the settings object itself, not a copy, so a change made through it changes
            // the connection's settings.
            return this;
        }
    }

    public SqlErrorFactory errors = new SqlErrorFactory();
    public Settings properties = new Settings();
    public BaseConnection baseConnection = new BaseConnection(this);
    /** Warnings raised while replies are read, for the connection and for its own requests. */
    public DrdaReadContext readContext = new DrdaReadContext(errors);
    /**
     * The same object as readContext, so warnings from both land in one chain.
     */
    public DrdaReadContext requestContext = readContext;
    /** The context the type handlers write parameters in. */
    public DrdaWriteContext writeContext = new DrdaWriteContext();
    /** The code page client character streams are converted in; none set: each value's own. */
    public com.dalretec.db2util.CcsidConverter codepage;
    /** The settings SQL text is parsed with. */
    public Properties sqlOptions = properties;
    public Properties parserOptions = properties;
    /** Set when the server's settings changed and the next request must send them again. */
    public boolean refreshRequired;

    /** Applies the settings changed since the last request, before the next one is sent. */
    public void refresh() throws java.sql.SQLException {
        refreshRequired = false;
    }

    public DrdaCodecSettings() {
        // The field initializers have run by this point, so errors and baseConnection are already
        // set when handed up.
        exceptions = errors;
        sqlConnection = baseConnection;
    }
}
