package com.dalretec.jdbc.db2base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The statement side of a DB2 statement: the SQL it runs, the parameter sets of its executions,
 * the warnings its replies raise, and the steps a JDBC statement takes through it (execute, then
 * result after result, batches, generated keys). The driver's statement implements the steps.
 */
public abstract class BaseStatement {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** What the server is asked when it cannot describe a statement's parameters itself. */
    public interface ParameterMetadata {
        void load() throws SQLException;
    }

    public DrdaCodecSettings baseConnection;
    public BaseSql sql;
    /** One parameter set per execution of a batch; null when the statement has none. */
    public Vector<BaseParameters> parameterSets;
    public DrdaReadContext warnings;
    /** 0 read-only results, otherwise updatable ones. */
    public int resultSetMode;
    public boolean generatedKeysRequested;
    public ParameterMetadata parameterMetadata;

    public abstract void setConnection(DrdaCodecSettings connection);

    protected abstract void setSql(BaseSql sql) throws SQLException;

    public abstract void execute() throws SQLException;

    public abstract void executeBatch() throws SQLException, BatchUpdateException;

    /** The kind of the next result: 1 none left, 2 rows, 3 an update count. */
    public abstract int nextResultType() throws SQLException;

    public abstract BaseResults getResultSet() throws SQLException;

    public abstract void setResultSet(BaseResults results) throws SQLException;

    public abstract int getUpdateCount() throws SQLException;

    public abstract int[] getUpdateCounts() throws SQLException;

    public abstract int getUpdatableState();

    public abstract void describeParameters(BaseParameters parameters) throws SQLException;

    public abstract BaseColumns getResultColumns(BaseColumns results) throws SQLException;

    public abstract boolean supportsIdentityLookup();

    public abstract boolean supportsIdentityColumns();

    public abstract BaseColumns getGeneratedKeyColumns() throws SQLException;

    public abstract BaseResults getGeneratedKeys() throws SQLException;

    public abstract void clearPendingRequests() throws SQLException;

    public abstract void completePendingRequest() throws SQLException;

    public abstract void close() throws SQLException;

    /** Forgets the warnings of the executions before. */
    public void clearState() throws SQLException {
        if (warnings != null) {
            warnings.warnings = null;
        }
    }
}
