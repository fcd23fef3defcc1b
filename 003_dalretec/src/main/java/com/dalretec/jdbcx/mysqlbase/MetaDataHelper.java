package com.dalretec.jdbcx.mysqlbase;


/**
 * Database metadata handed out by a pooled connection's handle.
 */
public class MetaDataHelper
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public java.sql.DatabaseMetaData metaData;
    public ParameterList parameterList;

    public MetaDataHelper()
    {
    }

    public MetaDataHelper(java.sql.DatabaseMetaData metaData, ParameterList parameterList)
    {
        init(metaData, parameterList);
    }

    public void init(java.sql.DatabaseMetaData metaData, ParameterList parameterList)
    {
        this.metaData = metaData;
        this.parameterList = parameterList;
    }
}
