package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.DriverConnection;

import java.sql.SQLException;

/**
 * The SQL Server family's side of the protocol connection: makes the column values, by internal
 * type code from a column's metadata, and the stream values.
 */
public abstract class BaseImplConnection extends DriverConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Final, so the catalog results always read settings changed on this one object in place.
     */
    public final ConnectionOptions options = new ConnectionOptions();

    /** Empty values of the four kinds the catalog results make up: int, string, short, boolean. */
    public abstract BaseData newIntData();

    public abstract BaseData newStringData();

    public abstract BaseData newShortData();

    public abstract BaseData newBooleanData();

    /** The value of internal type code for a column described by metadata. */
    public abstract BaseData createData(int code, ColumnMetadata metadata);

    /** A value that hands on a stream over the session. */
    public abstract BaseData createValue() throws SQLException;
}
