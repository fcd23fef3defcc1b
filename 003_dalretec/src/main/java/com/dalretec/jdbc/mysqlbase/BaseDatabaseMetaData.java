/*
 * Answers DatabaseMetaData for one BaseConnection from three sources. Some answers are fixed in
 * the methods; others are read from the connection's properties and its driver connection (product
 * name, server version, identifier quote, result set support), or from the MetaDataInfo handed in
 * at construction (driver name and version). Catalog queries ask the driver connection's
 * getCatalogRows with a numeric code and the call's arguments and return its result set when it
 * gives one. The remaining catalog queries and the function lists throw
 * SQLFeatureNotSupportedException with SQLState 0A000. An instance built with the no-argument
 * constructor needs init first, since the answers that read connection or info would otherwise
 * fail.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * DatabaseMetaData of a connection: what the driver and the server are, and what they support.
 * The catalog queries (tables, columns, ...) are not there yet and say so.
 */
public class BaseDatabaseMetaData extends WrapperSupport implements java.sql.DatabaseMetaData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The connection these answers describe; its properties and implConnection are read on each
     * call, so answers follow later changes.
     */
    protected BaseConnection connection;
    /**
     * Driver name and version, as BaseConnection.getMetaData builds them from its url field and
     * BaseDriver's version constants.
     */
    protected MetaDataInfo info;

    public BaseDatabaseMetaData()
    {
    }

    public BaseDatabaseMetaData(BaseConnection connection, MetaDataInfo mdi) throws SQLException
    {
        // Does only what init does, so both ways of building end in the same state.
        init(connection, mdi);
    }

    public void init(BaseConnection connection, MetaDataInfo mdi) throws SQLException
    {
        // May be called again to point the object at another connection; nothing else is reset.
        this.connection = connection;
        this.info = mdi;
    }

    public boolean allProceduresAreCallable() throws SQLException
    {
        // Neither all procedures nor all tables are claimed usable by the current user; both
        // answers are fixed.
        return false;
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        return false;
    }

    public java.lang.String getURL() throws SQLException
    {
        // Reads the "URL" connection property, null when the properties hold none; the
        // connection's url field, which holds the driver name, is not used.
        return connection.getProperties().getProperty("URL");
    }

    public java.lang.String getUserName() throws SQLException
    {
        // The "User" property as given at connect time, null when absent, not a name the server
        // reports.
        return connection.getProperties().getProperty("User");
    }

    public boolean isReadOnly() throws SQLException
    {
        // Mirrors the flag set by BaseConnection.setReadOnly, which only records it.
        return connection.isReadOnly();
    }

    public boolean nullsAreSortedHigh() throws SQLException
    {
        return false;
    }

    /**
     * Of the four null-ordering answers only nullsAreSortedLow is true.
     */
    public boolean nullsAreSortedLow() throws SQLException
    {
        return true;
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        return false;
    }

    public java.lang.String getDatabaseProductName() throws SQLException
    {
        return connection.implConnection.getDatabaseProductName();
    }

    public java.lang.String getDatabaseProductVersion() throws SQLException
    {
        // The server's version text as kept by the driver connection; getDatabaseMajorVersion and
        // getDatabaseMinorVersion derive theirs from the numeric serverVersion instead.
        return connection.implConnection.serverVersionText;
    }

    public java.lang.String getDriverName() throws SQLException
    {
        // Appends " JDBC driver" to the name in MetaDataInfo; a name of X gives "X JDBC driver".
        return info.driverName + " JDBC driver";
    }

    public java.lang.String getDriverVersion() throws SQLException
    {
        // Joins the two numbers with a dot and no padding: major 5 and minor 10 give "5.10", minor
        // 1 gives "5.1".
        return info.majorVersion + "." + info.minorVersion;
    }

    public int getDriverMajorVersion()
    {
        return info.majorVersion;
    }

    public int getDriverMinorVersion()
    {
        return info.minorVersion;
    }

    public boolean usesLocalFiles() throws SQLException
    {
        // usesLocalFiles is true while usesLocalFilePerTable is false; both are fixed answers that
        // do not look at the server.
        return true;
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        // Unquoted identifiers report neither mixed-case support nor any storage case, while
        // quoted ones report mixed-case support but again no storage case.
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        return false;
    }

    public java.lang.String getIdentifierQuoteString() throws SQLException
    {
        // The same quote string BaseConnection.setCatalog wraps and doubles in catalog names.
        return connection.implConnection.identifierQuote;
    }

    public java.lang.String getSQLKeywords() throws SQLException
    {
        // The keyword and function lists are not built; each of these five methods throws with
        // SQLState 0A000.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getSQLKeywords is not supported yet.", "0A000");
    }

    public java.lang.String getNumericFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getNumericFunctions is not supported yet.", "0A000");
    }

    public java.lang.String getStringFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getStringFunctions is not supported yet.", "0A000");
    }

    public java.lang.String getSystemFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getSystemFunctions is not supported yet.", "0A000");
    }

    public java.lang.String getTimeDateFunctions() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getTimeDateFunctions is not supported yet.", "0A000");
    }

    public java.lang.String getSearchStringEscape() throws SQLException
    {
        // The Java literal is a single backslash, the character that escapes _ and % in search
        // patterns.
        return "\\";
    }

    public java.lang.String getExtraNameCharacters() throws SQLException
    {
        // Only the dollar sign is reported usable in unquoted names beyond letters, digits and
        // underscore.
        return "$";
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        // Adding and dropping columns with ALTER TABLE are both reported unsupported, as is column
        // aliasing below.
        return false;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        return false;
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        return false;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        // Null combined with a non-null value is reported to give null.
        return true;
    }

    public boolean supportsConvert() throws SQLException
    {
        return true;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        // True for every pair of types; the arguments are not looked at.
        return true;
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        // Correlation names, expressions in ORDER BY and unrelated ORDER BY or GROUP BY columns
        // are all reported unsupported; plain GROUP BY is supported.
        return false;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        return false;
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        return false;
    }

    public boolean supportsGroupBy() throws SQLException
    {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        return false;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        return false;
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        return true;
    }

    public boolean supportsMultipleResultSets() throws SQLException
    {
        // Multiple result sets from one execution are reported supported, while
        // supportsMultipleOpenResults says they cannot be open at once.
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        // Transactions open at once on separate connections are reported unsupported.
        return false;
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        return false;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        // No SQL grammar level, ODBC or ANSI92, and no integrity enhancement facility is claimed.
        return false;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        return false;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        return false;
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        // Outer joins and limited outer joins are reported, full outer joins not.
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        return false;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        return true;
    }

    public java.lang.String getSchemaTerm() throws SQLException
    {
        // An empty term goes with the false answers of every supportsSchemasIn method below.
        return "";
    }

    public java.lang.String getProcedureTerm() throws SQLException
    {
        // Stored procedures are called procedure, and supportsStoredProcedures answers true.
        return "procedure";
    }

    public java.lang.String getCatalogTerm() throws SQLException
    {
        // Catalogs are called databases, in line with BaseConnection.setCatalog, which switches
        // with USE.
        return "database";
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        return false;
    }

    public java.lang.String getCatalogSeparator() throws SQLException
    {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        // Catalog names are reported usable in data manipulation and table definitions only.
        return true;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        return false;
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        // Positioned DELETE and UPDATE and SELECT FOR UPDATE are all reported unsupported.
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        return false;
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        // Each subquery form, in comparisons, EXISTS, IN, quantified and correlated, is reported
        // unsupported, while UNION and UNION ALL are supported.
        return false;
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        return false;
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        return false;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        return false;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        return false;
    }

    public boolean supportsUnion() throws SQLException
    {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException
    {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        // No cursor or statement is reported to stay open across commit or rollback.
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        return false;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        return false;
    }

    public int getMaxBinaryLiteralLength() throws SQLException
    {
        // Zero here and in the other getMax methods is JDBC's answer for no limit or an unknown
        // limit.
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        return 0;
    }

    public int getMaxConnections() throws SQLException
    {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException
    {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxRowSize() throws SQLException
    {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        return false;
    }

    public int getMaxStatementLength() throws SQLException
    {
        return 0;
    }

    public int getMaxStatements() throws SQLException
    {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException
    {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException
    {
        return 0;
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        // Matches the value BaseConnection's isolation field starts with.
        return java.sql.Connection.TRANSACTION_REPEATABLE_READ;
    }

    public boolean supportsTransactions() throws SQLException
    {
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        // False for every level; the argument is not looked at, even for the four levels
        // BaseConnection.setTransactionIsolation accepts.
        return false;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        // All four answers about data definition statements within transactions are false.
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        return false;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        return false;
    }

    public java.sql.ResultSet getProcedures(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String procedureNamePattern) throws SQLException
    {
        // getCatalogRows is keyed by a number, 5 here; a null answer means the driver connection
        // has no query for it, and only then is the call reported as not supported. The other
        // catalog methods that call it follow the same pattern with their own numbers.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(5, catalog, schemaPattern, procedureNamePattern);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getProcedures is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getProcedureColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String procedureNamePattern, java.lang.String columnNamePattern) throws SQLException
    {
        // Code 6, with the procedure and column name patterns passed on as given.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(6, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getProcedureColumns is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getTables(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern, java.lang.String[] types) throws SQLException
    {
        // Code 1; the types array goes to the driver connection after the three name patterns.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(1, catalog, schemaPattern, tableNamePattern, types);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getTables is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getSchemas() throws SQLException
    {
        // The no-argument form asks for code 15 with a null catalog and a null pattern, the same
        // as getSchemas(null, null) below.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(15, null, null);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getSchemas is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getCatalogs() throws SQLException
    {
        // Unlike getSchemas, catalogs are never asked of the driver connection.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getCatalogs is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getTableTypes() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getTableTypes is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern, java.lang.String columnNamePattern) throws SQLException
    {
        // Code 2, with the catalog, schema, table and column patterns in that order.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(2, catalog, schemaPattern, tableNamePattern, columnNamePattern);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getColumns is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getColumnPrivileges(java.lang.String catalog, java.lang.String schema, java.lang.String table, java.lang.String columnNamePattern) throws SQLException
    {
        // Privileges are not asked of the driver connection; both privilege methods always throw.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getColumnPrivileges is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getTablePrivileges(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getTablePrivileges is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getBestRowIdentifier(java.lang.String catalog, java.lang.String schema, java.lang.String table, int scope, boolean nullable) throws SQLException
    {
        // Code 7 passes the int scope and the boolean nullable after the names.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(7, catalog, schema, table, scope, nullable);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getBestRowIdentifier is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getVersionColumns(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws SQLException
    {
        // Code 18 for version columns, like code 16 for primary keys below, takes the catalog,
        // schema and table names only.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(18, catalog, schema, table);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getVersionColumns is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getPrimaryKeys(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws SQLException
    {
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(16, catalog, schema, table);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getPrimaryKeys is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getImportedKeys(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws SQLException
    {
        // Key relations, imported, exported and cross-referenced, are not asked of the driver
        // connection and always throw.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getImportedKeys is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getExportedKeys(java.lang.String catalog, java.lang.String schema, java.lang.String table) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getExportedKeys is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getCrossReference(java.lang.String parentCatalog, java.lang.String parentSchema, java.lang.String parentTable, java.lang.String foreignCatalog, java.lang.String foreignSchema, java.lang.String foreignTable) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getCrossReference is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getTypeInfo() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getTypeInfo is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getIndexInfo(java.lang.String catalog, java.lang.String schema, java.lang.String table, boolean unique, boolean approximate) throws SQLException
    {
        // Code 13, with the unique and approximate flags after the names.
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(13, catalog, schema, table, unique, approximate);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getIndexInfo is not supported yet.", "0A000");
    }

    /** What the driver's connection takes (DriverConnection.supportsResultSetType). */
    public boolean supportsResultSetType(int type) throws SQLException
    {
        // Asked as read-only for the given type, the same test BaseConnection uses before creating
        // a statement, so the answer matches what createStatement would take for that type with
        // CONCUR_READ_ONLY.
        return connection.implConnection.supportsResultSetType(type, java.sql.ResultSet.CONCUR_READ_ONLY);
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
    {
        // Both type and concurrency go to the driver connection unchanged.
        return connection.implConnection.supportsResultSetType(type, concurrency);
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        // None of the visibility or detection answers depend on the type argument.
        return false;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        return false;
    }

    public boolean updatesAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean deletesAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean insertsAreDetected(int type) throws SQLException
    {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        return true;
    }

    public java.sql.ResultSet getUDTs(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String typeNamePattern, int[] types) throws SQLException
    {
        // User-defined types, their super types and attributes are not described; these methods
        // always throw.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getUDTs is not supported yet.", "0A000");
    }

    public java.sql.Connection getConnection() throws SQLException
    {
        // The BaseConnection given to init, not a new one.
        return connection;
    }

    public boolean supportsSavepoints() throws SQLException
    {
        // Matches BaseConnection, whose savepoint methods all throw.
        return false;
    }

    public boolean supportsNamedParameters() throws SQLException
    {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        // Only one result of a statement is reported open at a time.
        return false;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        // Generated keys are reported unavailable, in line with BaseConnection's prepareStatement
        // overloads that drop the key arguments.
        return false;
    }

    public java.sql.ResultSet getSuperTypes(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String typeNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getSuperTypes is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getSuperTables(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getSuperTables is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getAttributes(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String typeNamePattern, java.lang.String attributeNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getAttributes is not supported yet.", "0A000");
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        return false;
    }

    public int getResultSetHoldability() throws SQLException
    {
        // The same value BaseConnection.getHoldability reports.
        return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int getDatabaseMajorVersion() throws SQLException
    {
        // Integer division keeps the part from 10000 up: a serverVersion of 50744 gives 5.
        return connection.implConnection.serverVersion / 10000;
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        // Drops the last two digits and keeps the next two: 50744 / 100 is 507, and 507 % 100 is
        // 7.
        return connection.implConnection.serverVersion / 100 % 100;
    }

    public int getJDBCMajorVersion() throws SQLException
    {
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        return 2;
    }

    public int getSQLStateType() throws SQLException
    {
        return 0;
    }

    public boolean locatorsUpdateCopy() throws SQLException
    {
        // LOB changes are reported to act on the stored value, not on a copy.
        return false;
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        return false;
    }

    public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException
    {
        // RowId support is not reported at all; the lifetime question throws.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getRowIdLifetime is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getSchemas(java.lang.String catalog, java.lang.String schemaPattern) throws SQLException
    {
        java.sql.ResultSet rows = connection.implConnection.getCatalogRows(15, catalog, schemaPattern);
        if (rows != null)
            return rows;
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getSchemas is not supported yet.", "0A000");
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        // Calling stored functions with the call escape is reported unsupported.
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        // An auto-commit failure is not reported to close all open result sets.
        return false;
    }

    public java.sql.ResultSet getClientInfoProperties() throws SQLException
    {
        // Client info properties are not listed, in line with BaseConnection's client info methods
        // keeping nothing.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getClientInfoProperties is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getFunctions(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String functionNamePattern) throws SQLException
    {
        // Functions and their columns are not asked of the driver connection and always throw.
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getFunctions is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getFunctionColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String functionNamePattern, java.lang.String columnNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getFunctionColumns is not supported yet.", "0A000");
    }

    public java.sql.ResultSet getPseudoColumns(java.lang.String catalog, java.lang.String schemaPattern, java.lang.String tableNamePattern, java.lang.String columnNamePattern) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("DatabaseMetaData.getPseudoColumns is not supported yet.", "0A000");
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        // Matches supportsGetGeneratedKeys, which is also false.
        return false;
    }
}
