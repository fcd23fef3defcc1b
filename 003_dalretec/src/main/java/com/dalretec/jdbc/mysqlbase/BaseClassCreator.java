package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * Builds the driver's objects; DriverUtil holds the one in use.
 */
public interface BaseClassCreator
{
    BaseConnection createConnection();

    QueryStatement createQuery(BaseConnection connection, String sqlString, int type, int resultSetType)
        throws SQLException;

    BaseDatabaseMetaData createMetaData(BaseConnection connection, MetaDataInfo mdi) throws SQLException;

    QueryResultSet createStatementSet(RowSet rowSet, ResultOptions resultOpts, ColumnSource src) throws SQLException;

    ObjectHolder createObjectHolder(Object object, MessageHolder messageHolder);

    RowSet createRowSet(BaseConnection connection, int resultSetType, int resultConcur) throws SQLException;

    MessageHolder createMessages(String toParse) throws SQLException;
}
