package com.dalretec.jdbc.mysqlbase;

/**
 * Ties a query to the column mapping of its result, so that columns are found by name.
 */
public class ResultMapper
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public QueryStatement query;
    public ColumnMapping columnMapping;

    /**
     * Built empty, both fields stay null until init is called.
     */
    public ResultMapper()
    {
    }

    public ResultMapper(QueryStatement query, ColumnMapping columnMapping)
    {
        init(query, columnMapping);
    }

    public void init(QueryStatement query, ColumnMapping columnMapping)
    {
        this.query = query;
        this.columnMapping = columnMapping;
    }
}
