package com.dalretec.jdbc.db2base;

import java.util.Properties;

/**
 * The JDBC-facing side of a DB2 connection (the drivers' shared BaseConnection), handed to the
 * classes that need the JDBC connection: metadata, SQL text and parameters. Its error factory
 * is the DB2 connection's.
 */
public class BaseConnection extends com.dalretec.jdbc.mysqlbase.BaseConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseConnection(DrdaCodecSettings implConnection) {
        this.implConnection = implConnection;
        exceptions = implConnection.errors;
    }

    /** The settings the character converters are looked up with: the connection's properties. */
    public Properties getConverterOptions() {
        return properties;
    }

    /** True when GRAPHIC and VARGRAPHIC are reported as CHAR and VARCHAR (setting mapGraphicToChar). */
    public boolean mapsGraphicToChar() {
        return Boolean.parseBoolean(properties.getProperty("mapGraphicToChar"));
    }
}
