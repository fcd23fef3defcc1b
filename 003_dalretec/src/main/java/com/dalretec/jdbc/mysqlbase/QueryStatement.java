package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * One SQL text as the application gave it, for a statement of the given type (0 plain, 1
 * prepared, 2 callable) and result set type; translate gives it with the JDBC escapes replaced.
 */
public class QueryStatement
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseConnection connection;
    public String sql;
    public int type, resultSetType;

    public QueryStatement()
    {
    }

    public QueryStatement(BaseConnection connection, String sqlString, int type, int resultSetType)
        throws SQLException
    {
        init(connection, sqlString, type, resultSetType);
    }

    public void init(BaseConnection connection, String sqlString, int type, int resultSetType)
        throws SQLException
    {
        // Null text is rejected with HY009 before anything is kept.
        if (sqlString == null)
            throw new SQLException("The SQL text is null.", "HY009");
        this.connection = connection;
        this.sql = sqlString;
        this.type = type;
        this.resultSetType = resultSetType;
    }

    /** The text for the server; the statement is where escapes like {call} leave what they found. */
    public String translate(StatementBase target) throws SQLException
    {
        BaseEscapeTranslator translator = connection.implConnection.getEscapeTranslator();
        // The translator is pointed at this call's target and exception factory each time, just
        // before it translates.
        translator.statement = target;
        translator.exceptions = connection.exceptions;
        return translator.translate(sql);
    }
}
