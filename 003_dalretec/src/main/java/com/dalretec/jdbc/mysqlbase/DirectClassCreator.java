/*
 * Implements BaseClassCreator by calling each product class's constructor directly and passing the
 * caller's arguments straight through. DriverUtil installs it as the shared creator when the
 * reported Java version is 1.6 or later. Three factories choose between a primary and an Alt
 * subclass by the connection's kind field: kind 0 gives ResultSetBase, QueryResultSet or RowSet,
 * and any other value gives the Alt variant. Nothing here catches exceptions, so a constructor
 * failure reaches the caller instead of turning into null as it does in the reflective creator.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.dalretec.jdbcx.mysqlbase.ConnectionParams;
import com.dalretec.jdbcx.mysqlbase.ParameterList;
import com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder;

public class DirectClassCreator implements BaseClassCreator {
	private static String footprint = "$Revision:   1.5.4.0  $";

	public BaseConnection createConnection() {
		return new BaseConnection();
	}

	/**
	 * The XA, pooled, parameter and row types come from the jdbcx package and are written fully
	 * qualified. Only ConnectionParams, ParameterList and PooledConnectionHolder are imported.
	 */
	public com.dalretec.jdbcx.mysqlbase.XADriverConnection createXAConnection(ConnectionParams connectionParams,
			BaseConnection newConnection) throws SQLException {
		return new com.dalretec.jdbcx.mysqlbase.XADriverConnection(connectionParams, newConnection);
	}

	public QueryStatement createQuery(BaseConnection connection, String sqlString, int type, int resultSetType) throws SQLException {
		return new QueryStatement(connection, sqlString, type, resultSetType);
	}

	public ResultMapper createResultMapper(QueryStatement query, ColumnMapping columnMapping) {
		return new ResultMapper(query, columnMapping);
	}

	public ConnectionWrapper createConnectionWrapper(Connection conn) {
		return new ConnectionWrapper(conn);
	}
	
	public BaseDatabaseMetaData createMetaData(BaseConnection connection, MetaDataInfo mdi) throws SQLException {
		return new BaseDatabaseMetaData(connection, mdi);
	}

	public BlobWrapper createBlob(BlobSource source) {
		return new BlobWrapper(source);
	}

	public ResultSetBase createResultSet(BaseConnection connection, String sql, int type, int concurrency,
			boolean singleColumn, ResultOptions resultOpts, String[] types) throws SQLException {
		// The kind of the given connection decides the class. For example, kind 0 gives a
		// ResultSetBase and kind 1 gives an AltResultSet, and both get the same seven arguments.
		if (connection.kind == 0)
			return new ResultSetBase(connection, sql, type, concurrency,
					singleColumn, resultOpts, types);
		else
			return new AltResultSet(connection, sql, type, concurrency,
					singleColumn, resultOpts, types);
	}

	public RowSetIterator createRowSetIterator(ResultSetBase rs, ColumnMapping columnMap) {
		return new RowSetIterator(rs, columnMap);
	}

	public QueryResultSet createStatementSet(RowSet rowSet, ResultOptions resultOpts, ColumnSource src) throws SQLException {
		// The kind is read from the row set's own connection, not passed in, so the row set must
		// already hold a connection.
		if (rowSet.connection.kind == 0)
			return new QueryResultSet(rowSet, resultOpts, src);
		else
			return new AltStatementSet(rowSet, resultOpts, src);
	}

	public ObjectHolder createObjectHolder(Object object, MessageHolder messageHolder) {
		return new ObjectHolder(object, messageHolder);
	}

	public RowSet createRowSet(BaseConnection connection, int resultSetType, int resultConcur) throws SQLException {
		// Same kind rule as createResultSet. A statement set later built from this row set through
		// createStatementSet therefore gets the matching variant, as long as the connection's kind
		// has not changed.
		if (connection.kind == 0)
			return new RowSet(connection, resultSetType, resultConcur);
		else
			return new AltRowSet(connection, resultSetType, resultConcur);
	}

	public com.dalretec.jdbcx.mysqlbase.CallableParams createCallableStatement(ParameterList parameterList,
			CallableStatement stmt) {
		return new com.dalretec.jdbcx.mysqlbase.CallableParams(parameterList, stmt);
	}

	public ParameterList createParameters(PooledConnectionHolder pooledConnection, MessageHolder messageHolder) {
		return new ParameterList(pooledConnection, messageHolder);
	}
	
	public com.dalretec.jdbcx.mysqlbase.MetaDataHelper createDbMetaData(DatabaseMetaData metaData, ParameterList parameterList) {
		return new com.dalretec.jdbcx.mysqlbase.MetaDataHelper(metaData, parameterList);
	}

	public com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder createPooledConnection(BaseConnection connection) {
		return new com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder(connection);
	}

	public com.dalretec.jdbcx.mysqlbase.PreparedParams createPreparedStatement(ParameterList parameterList,
			PreparedStatement statement) {
		return new com.dalretec.jdbcx.mysqlbase.PreparedParams(parameterList, statement);
	}

	/**
	 * This overload also hands over the owning StatementHolder; the overload below takes only the
	 * result set and the parameters.
	 */
	public com.dalretec.jdbcx.mysqlbase.ResultRow createResultSetRow(com.dalretec.jdbcx.mysqlbase.StatementHolder stmt,
			ResultSet resultSet, ParameterList parameterList) throws SQLException {
		return new com.dalretec.jdbcx.mysqlbase.ResultRow(stmt, resultSet, parameterList);
	}

	public com.dalretec.jdbcx.mysqlbase.ResultRow createResultSetRow(ResultSet resultSet, ParameterList parameterList)
			throws SQLException {
		return new com.dalretec.jdbcx.mysqlbase.ResultRow(resultSet, parameterList);
	}

	public com.dalretec.jdbcx.mysqlbase.StatementHolder createStatementHolder(ParameterList parameterList, Statement stmt) {
		return new com.dalretec.jdbcx.mysqlbase.StatementHolder(parameterList, stmt);
	}

	/**
	 * One overload builds messages from a string, the other from existing BaseMessages plus a
	 * boolean flag. Both forward their arguments unchanged.
	 */
	public MessageHolder createMessages(String toParse) throws SQLException {
		return new MessageHolder(toParse);
	}

	public MessageHolder createMessages(BaseMessages baseMessages, boolean clear) throws SQLException {
		return new MessageHolder(baseMessages, clear);
	}
}
