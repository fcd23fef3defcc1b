package com.dalretec.jdbcx.mysqlbase;

import java.sql.SQLException;

/**
 * A result set handed out by a pooled connection's handle, with the statement it came from when there is one.
 */
public class ResultRow
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public StatementHolder statementHolder;
    public java.sql.ResultSet resultSet;
    public ParameterList parameterList;

    public ResultRow()
    {
    }

    public ResultRow(StatementHolder statementHolder, java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        init(statementHolder, resultSet, parameterList);
    }

    public void init(StatementHolder statementHolder, java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        this.statementHolder = statementHolder;
        this.resultSet = resultSet;
        this.parameterList = parameterList;
    }

    public ResultRow(java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        init(resultSet, parameterList);
    }

    public void init(java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        this.resultSet = resultSet;
        this.parameterList = parameterList;
    }
}
