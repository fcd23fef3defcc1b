/*
 * Declares the factory through which the driver builds its objects instead of calling their
 * constructors. It covers connections, queries, metadata, result and row sets, message holders and
 * blobs, plus the jdbcx wrappers for XA and pooled connections, statements, result rows and
 * metadata. BaseConnection reaches the implementation in use through the static
 * DriverUtil.classCreator, so every object it builds this way comes from that one implementation.
 * That implementation can hand back subclasses such as the Alt classes, whose constructors take
 * the same parameters as createRowSet and createStatementSet.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * Builds the driver's objects; DriverUtil holds the one in use.
 */
public interface BaseClassCreator
{
    BaseConnection createConnection();

    /**
     * BaseConnection.nativeSQL asks for type 0 and a forward-only result, then calls
     * translate(null) on what comes back.
     */
    QueryStatement createQuery(BaseConnection connection, String sqlString, int type, int resultSetType)
        throws SQLException;

    BaseDatabaseMetaData createMetaData(BaseConnection connection, MetaDataInfo mdi) throws SQLException;

    QueryResultSet createStatementSet(RowSet rowSet, ResultOptions resultOpts, ColumnSource src) throws SQLException;

    ObjectHolder createObjectHolder(Object object, MessageHolder messageHolder);

    /** The java.sql.Blob handed to the application, over the blob's own storage. */
    BlobWrapper createBlob(BlobSource source);

    RowSet createRowSet(BaseConnection connection, int resultSetType, int resultConcur) throws SQLException;

    /**
     * BaseConnection.open passes the connection's url field and shares the returned holder with
     * its driver connection as their error factory.
     */
    MessageHolder createMessages(String toParse) throws SQLException;

    com.dalretec.jdbcx.mysqlbase.XADriverConnection createXAConnection(
        com.dalretec.jdbcx.mysqlbase.ConnectionParams connectionParams, BaseConnection newConnection) throws SQLException;

    com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder createPooledConnection(BaseConnection connection);

    com.dalretec.jdbcx.mysqlbase.ParameterList createParameters(
        com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder pooledConnection, MessageHolder messageHolder);

    com.dalretec.jdbcx.mysqlbase.StatementHolder createStatementHolder(
        com.dalretec.jdbcx.mysqlbase.ParameterList parameterList, java.sql.Statement stmt);

    com.dalretec.jdbcx.mysqlbase.PreparedParams createPreparedStatement(
        com.dalretec.jdbcx.mysqlbase.ParameterList parameterList, java.sql.PreparedStatement statement);

    com.dalretec.jdbcx.mysqlbase.CallableParams createCallableStatement(
        com.dalretec.jdbcx.mysqlbase.ParameterList parameterList, java.sql.CallableStatement stmt);

    com.dalretec.jdbcx.mysqlbase.ResultRow createResultSetRow(com.dalretec.jdbcx.mysqlbase.StatementHolder stmt,
        java.sql.ResultSet resultSet, com.dalretec.jdbcx.mysqlbase.ParameterList parameterList) throws SQLException;

    com.dalretec.jdbcx.mysqlbase.ResultRow createResultSetRow(java.sql.ResultSet resultSet,
        com.dalretec.jdbcx.mysqlbase.ParameterList parameterList) throws SQLException;

    com.dalretec.jdbcx.mysqlbase.MetaDataHelper createDbMetaData(java.sql.DatabaseMetaData metaData,
        com.dalretec.jdbcx.mysqlbase.ParameterList parameterList);
}
