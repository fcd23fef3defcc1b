package com.dalretec.jdbc.oracle;

/**
 * A catalog call of the Oracle DatabaseMetaData: which function it serves (2 getColumns, 9 the
 * privileges, 21 the procedure columns, ...), the connection, and the cursor of the catalog query
 * whose rows the metadata result set reads.
 */
public class MetaDataStatement {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleImplConnection connection;
    public int metaDataFunction;
    public OracleCursor cursor;

    /**
     * The cursor stays open while the metadata result set reads it; closing that result set closes
     * it.
     */
    public MetaDataStatement(OracleImplConnection connection, int metaDataFunction, OracleCursor cursor) {
        this.connection = connection;
        this.metaDataFunction = metaDataFunction;
        this.cursor = cursor;
    }
}
