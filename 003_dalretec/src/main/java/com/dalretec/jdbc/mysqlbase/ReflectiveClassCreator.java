/*
 * Implements BaseClassCreator by loading each product class by its fully qualified name, creating
 * it through its no-argument constructor and then calling its init method with the caller's
 * arguments. DriverUtil uses it when the reported Java version is below 1.6. Every failure to
 * load, create or cast is caught and yields null, so callers must check the result. Where init
 * runs inside the try, its exceptions are swallowed too and the created object is still returned.
 * Where init runs after a null check, its failures reach the caller.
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

public class ReflectiveClassCreator implements BaseClassCreator {
	private static String footprint = "$Revision:   1.9.1.0  $";
	/**
	 * Each name must resolve to a public class with a public no-argument constructor, because
	 * Class.newInstance is used. The class must also be assignable to the method's return type, or
	 * the cast fails and is swallowed.
	 */
	static String statementClass = "com.dalretec.jdbcx.mysqlbase.ddr";
	static String queryClass = "com.dalretec.jdbc.mysqlbase.ddl";
	static String rowMapperClass = "com.dalretec.jdbc.mysqlbase.ddn";
	static String connectionWrapperClass = "com.dalretec.jdbc.mysqlbase.ddp";
	static String baseConnectionClass = "com.dalretec.jdbc.mysqlbase.ddag";
	static String metaDataClass = "com.dalretec.jdbc.mysqlbase.ddb1";
	static String blobClass = "com.dalretec.jdbc.mysqlbase.dddb";
	static String resultSetClass = "com.dalretec.jdbc.mysqlbase.dddf";
	static String xaConnectionClass = "com.dalretec.jdbcx.mysqlbase.BaseXAConnection40";
	static String preparedStatementClass = "com.dalretec.jdbcx.mysqlbase.ddm";
	static String resultSetRowClass = "com.dalretec.jdbcx.mysqlbase.ddo";
	static String pooledConnectionClass = "com.dalretec.jdbcx.mysqlbase.BasePooledConnection40";
	static String dbMetaDataClass = "com.dalretec.jdbcx.mysqlbase.ddh";
	static String parametersClass = "com.dalretec.jdbcx.mysqlbase.dde";
	static String callableStatementClass = "com.dalretec.jdbcx.mysqlbase.ddb";
	static String rowSetClass = "com.dalretec.jdbc.mysqlbase.ddel";
	static String objectHolderClass = "com.dalretec.jdbc.mysqlbase.dddt";
	static String statementSetClass = "com.dalretec.jdbc.mysqlbase.dddn";
	static String rowSetIteratorClass = "com.dalretec.jdbc.mysqlbase.dddj";
	static String messageClass = "com.dalretec.jdbc.mysqlbase.ddb9";
	/**
	 * Alternate names, used when a connection's kind is not 0.
	 */
	static String altRowSetClass = "com.dalretec.jdbc.mysqlbase.ddem";
	static String altResultSetClass = "com.dalretec.jdbc.mysqlbase.dddg";
	static String altStatementSetClass = "com.dalretec.jdbc.mysqlbase.dddp";

	public BaseConnection createConnection() {
		BaseConnection connection = null;
		// No init follows, so the connection is returned exactly as its no-argument constructor
		// leaves it, or as null.
		try {
			connection = (BaseConnection) Class.forName(baseConnectionClass)
					.newInstance();

		} catch (Exception e) {
		}
		return connection;
	}

	public com.dalretec.jdbcx.mysqlbase.XADriverConnection createXAConnection(
			ConnectionParams connectionParams, BaseConnection newConnection)
			throws SQLException {
		com.dalretec.jdbcx.mysqlbase.XADriverConnection connection = null;
		try {
			connection = (com.dalretec.jdbcx.mysqlbase.XADriverConnection) Class.forName(xaConnectionClass)
					.newInstance();

		} catch (Exception e) {
		}
		// init runs outside the try, so an SQLException from it propagates, while a lookup failure
		// just returns null.
		if (connection != null)
			connection.init(connectionParams, newConnection);
		return connection;
	}

	public QueryStatement createQuery(BaseConnection connection,
			String sqlString, int type, int resultSetType)
			throws SQLException {
		QueryStatement query = null;
		try {
			query = (QueryStatement) Class.forName(queryClass)
					.newInstance();

		} catch (Exception e) {
		}
		// Same split as createXAConnection: null on lookup failure, and init errors are thrown to
		// the caller.
		if (query != null)
			query.init(connection, sqlString, type,
					resultSetType);
		return query;
	}

	public ResultMapper createResultMapper(QueryStatement query,
			ColumnMapping columnMapping) {
		ResultMapper mapper = null;
		try {
			mapper = (ResultMapper) Class.forName(rowMapperClass)
					.newInstance();

		} catch (Exception e) {
		}
		// init is outside the try here too, so a runtime exception from it is not swallowed.
		if (mapper != null)
			mapper.init(query, columnMapping);
		return mapper;
	}

	public ConnectionWrapper createConnectionWrapper(Connection conn) {
		ConnectionWrapper wrapper = null;
		try {
			wrapper = (ConnectionWrapper) Class.forName(connectionWrapperClass)
					.newInstance();
			// init is inside the try, so a failure in it is swallowed and the created but only
			// partly set up wrapper is still returned.
			wrapper.init(conn);
		} catch (Exception e) {
		}
		return wrapper;
	}

	/**
	 * Unlike the direct creator, this signature declares no SQLException, because every exception,
	 * including one from init, is caught inside.
	 */
	public BaseDatabaseMetaData createMetaData(BaseConnection connection, MetaDataInfo mdi) {
		BaseDatabaseMetaData metaData = null;
		try {
			metaData = (BaseDatabaseMetaData) Class.forName(metaDataClass)
					.newInstance();
			metaData.init(connection, mdi);
		} catch (Exception e) {
		}
		return metaData;
	}

	public BlobWrapper createBlob(BlobSource source) {
		BlobWrapper blob = null;
		try {
			blob = (BlobWrapper) Class.forName(blobClass).newInstance();
			blob.init(source);
		} catch (Exception e) {
		}
		return blob;
	}

	public ResultSetBase createResultSet(BaseConnection connection,
			String sql, int type, int concurrency, boolean singleColumn,
			ResultOptions resultOpts, String[] types) throws SQLException {
		ResultSetBase rs = null;
		try {
			// Kind 0 loads resultSetClass and any other value loads altResultSetClass. Both get
			// the same seven init arguments afterwards.
			if (connection.kind == 0)
				rs = (ResultSetBase) Class.forName(resultSetClass)
						.newInstance();
			else
				rs = (ResultSetBase) Class.forName(altResultSetClass)
						.newInstance();
		} catch (Exception e) {
		}
		if (rs != null)
			rs.init(connection, sql, type, concurrency, singleColumn, resultOpts,
					types);
		return rs;
	}

	public RowSetIterator createRowSetIterator(ResultSetBase rs, ColumnMapping columnMap) {
		RowSetIterator iterator = null;
		try {
			iterator = (RowSetIterator) Class.forName(rowSetIteratorClass)
					.newInstance();
			// An iterator whose init fails is returned with whatever state its constructor set.
			iterator.init(rs, columnMap);
		} catch (Exception e) {
		}
		return iterator;
	}

	public QueryResultSet createStatementSet(RowSet rowSet, ResultOptions resultOpts, ColumnSource src)
			throws SQLException {
		QueryResultSet stmtSet = null;
		try {
			// The kind comes from the row set's connection, so a row set on a kind 0 connection
			// gets statementSetClass and any other gets altStatementSetClass.
			if (rowSet.connection.kind == 0)
				stmtSet = (QueryResultSet) Class.forName(statementSetClass)
						.newInstance();
			else
				stmtSet = (QueryResultSet) Class.forName(altStatementSetClass)
						.newInstance();
		} catch (Exception e) {
		}
		if (stmtSet != null)
			stmtSet.init(rowSet, resultOpts, src);
		return stmtSet;
	}

	public ObjectHolder createObjectHolder(Object object, MessageHolder messageHolder) {
		ObjectHolder objectHolder = null;
		try {
			objectHolder = (ObjectHolder) Class.forName(objectHolderClass)
					.newInstance();
			objectHolder.init(object, messageHolder);
		} catch (Exception e) {
		}
		return objectHolder;
	}

	public RowSet createRowSet(BaseConnection connection, int resultSetType, int resultConcur)
			throws SQLException {
		RowSet rowSet = null;
		try {
			if (connection.kind == 0)
				rowSet = (RowSet) Class.forName(rowSetClass).newInstance();
			else
				rowSet = (RowSet) Class.forName(altRowSetClass).newInstance();
		} catch (Exception e) {
		}
		// Every row set built here receives false as a fourth init argument; the direct creator's
		// constructor call passes only three values.
		if (rowSet != null)
			rowSet.init(connection, resultSetType,
					resultConcur, false);
		return rowSet;
	}

	public com.dalretec.jdbcx.mysqlbase.CallableParams createCallableStatement(ParameterList parameterList,
			CallableStatement stmt) {
		com.dalretec.jdbcx.mysqlbase.CallableParams callableParams = null;
		try {
			callableParams = (com.dalretec.jdbcx.mysqlbase.CallableParams) Class.forName(callableStatementClass)
					.newInstance();
			callableParams.init(parameterList, stmt);
		} catch (Exception e) {
		}
		return callableParams;
	}

	public ParameterList createParameters(PooledConnectionHolder pooledConnection,
			MessageHolder messageHolder) {
		ParameterList parameterList = null;
		try {
			parameterList = (ParameterList) Class.forName(parametersClass)
					.newInstance();
			// Parameter lists, callable and prepared parameters, metadata helpers, pooled holders,
			// result rows and statement holders all use the init-inside-try pattern. Any of them
			// can therefore come back partly initialised without an error.
			parameterList.init(pooledConnection, messageHolder);
		} catch (Exception e) {
		}

		return parameterList;
	}

	public com.dalretec.jdbcx.mysqlbase.MetaDataHelper createDbMetaData(DatabaseMetaData metaData,
			ParameterList parameterList) {
		com.dalretec.jdbcx.mysqlbase.MetaDataHelper metaDataHelper = null;
		try {
			metaDataHelper = (com.dalretec.jdbcx.mysqlbase.MetaDataHelper) Class.forName(dbMetaDataClass)
					.newInstance();
			metaDataHelper.init(metaData, parameterList);
		} catch (Exception e) {
		}
		return metaDataHelper;
	}

	public com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder createPooledConnection(BaseConnection connection) {

		com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder pooledConnectionHolder = null;
		try {
			pooledConnectionHolder = (com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder) Class.forName(pooledConnectionClass)
					.newInstance();
			pooledConnectionHolder.init(connection);
		} catch (Exception e) {
		}
		return pooledConnectionHolder;
	}

	public com.dalretec.jdbcx.mysqlbase.PreparedParams createPreparedStatement(ParameterList parameterList,
			PreparedStatement statement) {
		com.dalretec.jdbcx.mysqlbase.PreparedParams preparedParams = null;
		try {
			preparedParams = (com.dalretec.jdbcx.mysqlbase.PreparedParams) Class.forName(preparedStatementClass)
					.newInstance();
			preparedParams.init(parameterList, statement);
		} catch (Exception e) {
		}
		return preparedParams;
	}

	public com.dalretec.jdbcx.mysqlbase.ResultRow createResultSetRow(com.dalretec.jdbcx.mysqlbase.StatementHolder stmt,
			ResultSet resultSet, ParameterList parameterList) throws SQLException {
		com.dalretec.jdbcx.mysqlbase.ResultRow resultRow = null;
		try {
			resultRow = (com.dalretec.jdbcx.mysqlbase.ResultRow) Class.forName(resultSetRowClass)
					.newInstance();
			// This overload passes the StatementHolder as well; the overload below calls the
			// two-argument init on the same resultSetRowClass.
			resultRow.init(stmt, resultSet, parameterList);
		} catch (Exception e) {
		}
		return resultRow;
	}

	public com.dalretec.jdbcx.mysqlbase.ResultRow createResultSetRow(ResultSet resultSet, ParameterList parameterList)
			throws SQLException {
		com.dalretec.jdbcx.mysqlbase.ResultRow resultRow = null;
		try {
			resultRow = (com.dalretec.jdbcx.mysqlbase.ResultRow) Class.forName(resultSetRowClass)
					.newInstance();
			resultRow.init(resultSet, parameterList);
		} catch (Exception e) {
		}
		return resultRow;
	}

	public com.dalretec.jdbcx.mysqlbase.StatementHolder createStatementHolder(ParameterList parameterList, Statement stmt) {
		com.dalretec.jdbcx.mysqlbase.StatementHolder statement = null;
		try {
			// A failed load here gives null, while a failed init gives a holder that was created
			// but not set up.
			statement = (com.dalretec.jdbcx.mysqlbase.StatementHolder) Class.forName(statementClass)
					.newInstance();
			statement.init(parameterList, stmt);
		} catch (Exception e) {
		}

		return statement;
	}

	public MessageHolder createMessages(String toParse) throws SQLException {
		MessageHolder messages = null;
		try {
			messages = (MessageHolder) Class.forName(messageClass)
					.newInstance();
		} catch (Exception e) {}
		// Both overloads load messageClass. This string overload runs init after a null check, so
		// its init errors propagate; the overload below runs init inside the try and swallows
		// them.
		if (messages != null)
			messages.init(toParse);
		return messages;
	}

	public MessageHolder createMessages(BaseMessages baseMessages, boolean clear) {
		MessageHolder messages = null;
		try {
			messages = (MessageHolder) Class.forName(messageClass)
					.newInstance();
			messages.init(baseMessages, clear);
		} catch (Exception e) {}
		return messages;
	}
}
