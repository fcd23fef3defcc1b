/*
 * Runs SQL for a DB2 connection over DRDA by turning execute, batch, describe, result and
 * generated-key calls into chained requests on two request objects: describeRequest for the query
 * path, which adds an open-query command, and execRequest for every other statement, batches and
 * procedure calls. The request last used is held in activeSection, and nextResultType,
 * getResultSet, getUpdateCount and close all read replies through it. setSession and
 * setRpcChannel, or setConnection which calls both, must run before any execution, because they
 * create the two requests that refreshDescriptors and the execute paths use. setSql resets the
 * prepare flags; prepareExecution, execute or executeBatch then write and send requests; the
 * result-reading methods consume the replies. The flags needsPrepare, firstExecution, described
 * and paramsSent, together with state and sectionInfo, carry the protocol position from one call
 * to the next.
 */
package com.dalretec.jdbc.db2;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaDecimal;
import com.dalretec.jdbc.db2.drda.DrdaPreparedStatement;
import com.dalretec.jdbc.db2.drda.DrdaInputReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaQueryRequest;
import com.dalretec.jdbc.db2.drda.DrdaSection;
import com.dalretec.jdbc.db2base.BaseArrayResults;
import com.dalretec.jdbc.db2base.BaseBatchUpdateException;
import com.dalretec.jdbc.db2base.BaseColumn;
import com.dalretec.jdbc.db2base.BaseColumns;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.BaseEmptyResults;
import com.dalretec.jdbc.db2base.SqlErrorFactory;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.BaseParameterMetadata;
import com.dalretec.jdbc.db2base.BaseParameters;
import com.dalretec.jdbc.db2base.BaseResults;
import com.dalretec.jdbc.db2base.BaseSql;
import com.dalretec.jdbc.db2base.BaseStatement;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extends BaseStatement and reads and writes its fields sql, parameterSets, warnings,
 * resultSetMode, parameterMetadata and generatedKeysRequested directly, so changes to those base
 * fields affect every method below.
 */
public class Db2ImplStatement extends BaseStatement
{
    private static String footprint = "$Revision: #3 $";

    /**
     * Protocol context of the connection, taken from implConnection.drda in both the constructor
     * and setConnection, so the two fields change together.
     */
    public DrdaContext connection;
    public DB2ImplConnection implConnection;

    /**
     * The request the last operation used; it is only ever set to describeRequest, execRequest or
     * null. Update counts, result types, result sets and reply reading go through it, so it must
     * be set before nextResultType, getUpdateCount, getResultSet or resetResultState touch it.
     */
    DrdaOverflowReader activeSection;

    /**
     * Request for non-query statements, batches and procedure calls; it is built lazily in
     * setSession or setRpcChannel and dropped by setConnection.
     */
    DrdaPreparedStatement execRequest;

    /**
     * Request for statement type 1, which is prepared and opened as a query with addOpenQuery and
     * leaves cursorOpen set.
     */
    DrdaQueryRequest describeRequest;
    
    /**
     * Result sets copied from activeSection.resultSets, either for procedure calls (type 3) or
     * when a reused section already holds its results; resultIndex picks the current one.
     */
    CacheableStatement[] results;

    /**
     * Position in results; nextResultType advances it for type 3, and resetResultState and
     * clearState put it back to 0.
     */
    int resultIndex;

    /**
     * Result handed out by getResultSet or prepareResult; it is closed and cleared before a new
     * execution by resetResultState and on close.
     */
    CacheableStatement currentResult;

    /**
     * Result-reading position: execute sets 0, executeBatch and executeEachSet leave 3, and
     * nextResultType advances it and returns it. getUpdatableState, resetResultState and close
     * treat 2 as the value under which a result still has to be fetched and closed.
     */
    int state;

    /**
     * Per-entry counts for the current batch, sized to the batch length and handed to
     * execRequest.returnCodes so the reply processor can fill them.
     */
    int[] updateCounts;

    /**
     * Update count read right after preparing a type-3 statement in describeParameters;
     * getUpdateCount returns it whenever the section's later count is smaller.
     */
    int savedCount;

    /**
     * Parameter metadata copied after a describe, one entry per parameter; batches and retries
     * copy it back into parameter sets instead of describing again. setSql clears it.
     */
    BaseParameterMetadata[] savedColumns;

    /**
     * True once refreshDescriptors has allocated a section for the current SQL; setSql and the
     * text-only execute path clear it so the next describe allocates again.
     */
    boolean described;

    boolean executed;

    /**
     * SQL sent to the server; prepareExecution may normalise it, adjustForReturnValue swaps in
     * returnSql, and the type-2 path may rebuild it with queryTail appended.
     */
    String sqlText;

    /**
     * Length of the raw text taken in setSql; stripComments only replaces characters one for one,
     * so normalising never changes it.
     */
    int sqlLength;

    /**
     * Upper bound for sqlLength: 2097152 (2 * 1024 * 1024) when serverPlatformCode is 7 or more,
     * otherwise 32765.
     */
    int maxLength;

    /**
     * Set once parameters have been described or describing was skipped; describeParameters does
     * nothing new while it is true, and setSql, clearState and the end of executeBatch clear it.
     */
    boolean paramsSent;

    /**
     * Marks a section allocated for reuse or results taken from a reused section; it is passed to
     * sqlCache.release, combined with the lack of call-prepare support.
     */
    boolean sectionReused;

    /**
     * Procedure name used for the catalog lookup; describeProcedureParameters may prefix it with
     * the package collection when it has no dot.
     */
    public String procName;

    public String pkgName;

    /**
     * True once describeProcedureParameters has run; it is set at the start of that method, so
     * even a lookup that fails with an exception is not repeated until clearState.
     */
    public boolean procMetaLoaded;

    /**
     * Text appended to the SQL of type-2 statements when serverPlatformCode is 3.
     */
    String queryTail;

    String sectionName;

    /**
     * Package section shared as sqlda by both requests after refreshDescriptors; close and the
     * text-only execute path release its section number and set it to 0.
     */
    public DrdaSection sectionInfo;

    /**
     * resultSetType and holdability are kept only to create the extra statement in
     * getGeneratedKeyColumns with the same settings.
     */
    int  resultSetType;

    int  holdability;

    public SqlErrorFactory messages;

    /**
     * True until a prepare has been sent for the current SQL; set again by setSql and by the
     * prepare-sequence checks so the next request adds a prepare.
     */
    private boolean needsPrepare;

    /**
     * True until the first request for the current SQL has been sent; the query path reads replies
     * at once on the first execution and getResultColumns prepares early while it holds.
     */
    private boolean firstExecution;

    /**
     * True after the query path opened a cursor; nextResultType then steps state without reading
     * replies, while false makes it read and interpret the next reply.
     */
    boolean cursorOpen;

    /**
     * Statement type of the SQL replaced by setSql; prepareExecution re-allocates the section when
     * the new type differs and this value is not 0.
     */
    int  previousType;

    public boolean scrollable;

    /**
     * Parameter set being sent or described; selectParamSet chooses it, and later sets inherit its
     * metadata.
     */
    public BaseParameters currentParams;

    public DrdaOutputStream rpcChannel;

    public DrdaPacketReader session;

    /**
     * Extra statement that reads the generated key; getGeneratedKeyColumns creates and executes it
     * and getGeneratedKeys reads and closes it, so the two must be called in that order.
     */
    private Db2ImplStatement identityStmt;

    /**
     * True only while execute's type-3 branch runs, so describeParameters takes its normal
     * describe path instead of calling describeProcedureParameters.
     */
    private boolean callingProc;

    /**
     * When set, parameter 1 is a slot for the procedure's integer return value that is not sent;
     * returnSql replaces the SQL and the other parameters shift down by one.
     */
    public boolean hasReturnValue;

    public String returnSql;

    /**
     * Together with a first keyword of SET, selects writeVarcharParam instead of writeStringParam
     * for parameterless text.
     */
    public boolean setStatement;

    /**
     * prepareSequence value last seen on the connection; a difference forces a new prepare when
     * trackPrepareSequence is on.
     */
    int lastSeqNo;

    /**
     * Stores the connection and options but creates no requests; setSession and setRpcChannel must
     * follow before the statement can run.
     */
    public Db2ImplStatement(DB2ImplConnection imp, int type, int ho, SqlErrorFactory msg)
        throws SQLException
    {
        implConnection = imp;
        connection = imp.drda;
        resultSetType = type;
        holdability = ho;
        this.state = 0;
        this.messages = msg;
        // Warnings collect in a DrdaReadContext built from the same message factory, and every
        // processReplies call below reports into it.
        super.warnings = new DrdaReadContext(msg);
        needsPrepare = true;
        this.firstExecution = true;
        // Platform codes of 7 and above allow 2097152 characters of SQL, the rest 32765;
        // prepareExecution compares sqlLength against this and raises error 7093 when it is
        // larger.
        if (connection.serverPlatformCode >= 7)
        {
            maxLength = 2 * 1024 * 1024;
        }
        else
        {
            maxLength = 32765;
        }
    }

    /**
     * True only when parameterSets is null; no result state is consulted.
     */
    public boolean isResultsEmpty()
    {
        return super.parameterSets == null;
    }

    /**
     * Whichever of setSession and setRpcChannel runs first creates both requests with the other
     * channel as it is at that moment; the assignments at the end of each method point existing
     * requests at the newest reader and writer.
     */
    public void setSession(DrdaPacketReader session)
    {
        this.session = session;
        if (describeRequest == null)
        {
            // sectionInfo may still be null here; refreshDescriptors later sets the sqlda of both
            // requests directly.
            describeRequest = new DrdaQueryRequest(implConnection,
                                        connection,
                                        this.session,
                                        rpcChannel,
                                        sectionInfo);
        }
        if (execRequest == null)
        {
            execRequest = new DrdaPreparedStatement(implConnection,
                                        connection,
                                        this.session,
                                        rpcChannel,
                                        this,
                                        sectionInfo);
        }
        ((DrdaInputReader) execRequest).inputStream = this.session;
        ((DrdaInputReader) describeRequest).inputStream = this.session;
    }

    /**
     * Mirror of setSession for the output side; setConnection calls setSession first, so the
     * requests it rebuilds get their output only from the assignments here.
     */
    public void setRpcChannel(DrdaOutputStream rpcChannel)
    {
        this.rpcChannel = rpcChannel;
        if (describeRequest == null)
        {
            describeRequest = new DrdaQueryRequest(implConnection,
                                        connection,
                                        this.session,
                                        this.rpcChannel,
                                        sectionInfo);
        }
        if (execRequest == null)
        {
            execRequest = new DrdaPreparedStatement(implConnection,
                                        connection,
                                        this.session,
                                        this.rpcChannel,
                                        this,
                                        sectionInfo);
        }
        ((DrdaInputReader) describeRequest).output = this.rpcChannel;
        ((DrdaInputReader) execRequest).output = this.rpcChannel;
    }

    public void setScrollable(boolean input)
    {
        this.scrollable = input;
    }

    /**
     * Delegates to execRequest, so it must already exist.
     */
    @Override
    public void clearPendingRequests() throws SQLException
    {
        execRequest.clearPending();
    }

    public void setQueryTail(String query)
    {
        queryTail = query;
    }

    /**
     * Both identity checks return the same connection flag.
     */
    @Override
    public boolean supportsIdentityLookup()
    {
        return connection.identitySupported;
    }

    @Override
    public boolean supportsIdentityColumns()
    {
        return connection.identitySupported;
    }

    /**
     * Builds result column metadata, preparing the query first if the statement has not run yet,
     * then stamps table and schema names and the extended-data flag on each column. Any statement
     * type other than 0, 1 or 3 on a first execution returns the argument unchanged without
     * stamping.
     */
    @Override
    public BaseColumns getResultColumns(BaseColumns results)
        throws SQLException
    {
        // Names stay empty unless tableNameReporting is 0, so columns are stamped with empty
        // strings in that mode only if no table name is found.
        String name = "";
        String schema = "";

        BaseColumns res;
        if (super.sql != null)
        {
            if (implConnection.tableNameReporting == 0)
            {
                // The table name comes from the parsed SQL and may carry one or two qualifiers.
                name = super.sql.getTableName(((DrdaCodecSettings) implConnection).baseConnection);
                if (name == null)
                {
                    name = "";
                }
                if (name != "")
                {
                    // Each of the two passes splits at the first dot, keeping the last two parts:
                    // for "DB.SCH.TAB" the first pass gives schema "DB" and name "SCH.TAB", the
                    // second schema "SCH" and name "TAB"; a plain "TAB" leaves schema empty.
                    int dotpos = name.indexOf(".");
                    if (dotpos != -1)
                    {
                        schema = name.substring(0, dotpos);
                        name = name.substring(dotpos + 1, name.length());
                    }
                    dotpos = name.indexOf(".");
                    if (dotpos != -1)
                    {
                        schema = name.substring(0, dotpos);
                        name = name.substring(dotpos + 1, name.length());
                    }
                }
            }
            // Before any execution, the statement is prepared so that metadata exists; an open
            // section is closed first and a section is allocated if none was described.
            if (firstExecution)
            {
                if (activeSection != null)
                {
                    activeSection.closeSection();
                }
                if (!described)
                {
                    refreshDescriptors();
                }
                switch (super.sql.getType())
                {
                    case 0:
                    case 3:
                    break;
                    // Type 1 is prepared through describeRequest and its replies are read with
                    // replyState 2; needsPrepare and firstExecution are cleared so execute then
                    // sends only the open-query command.
                    case 1:
                        activeSection = describeRequest;
                        activeSection.addPrepare(sqlText, true, true, false);
                        activeSection.finishRequest();
                        ((DrdaInputReader) activeSection).replyState = 2;
                        activeSection.processReplies(super.warnings);
                        needsPrepare = false;
                        firstExecution = false;
                        cursorOpen = true;
                    break;
                    default:
                        return results;
                }
            }
            // In read-only mode a reused section takes metadata from the cached result at
            // resultIndex when the current result came from the cache, otherwise from the section
            // that produced it.
            if (sectionReused && currentResult != null && super.resultSetMode == 0)
            {
                if (currentResult.fromCache)
                {
                    res = this.results[resultIndex].getMetadata();
                }
                else
                {
                    res = activeSection.getResultMetadata();
                }
            }
            else if (super.resultSetMode == 0 && activeSection != null)
            {
                res = activeSection.getResultMetadata();
            }
            else
            {
                // Updatable modes, or no active section, fall back to the metadata the caller
                // passed in.
                res = results;
            }
        }
        else
        {
            res = results;
        }
        if (res != null)
        {
            // Columns are numbered from 1 in getColumn while the loop counts from 0.
            for(int col = 0; col < res.getCount(0); col++)
            {
                if (implConnection.tableNameReporting == 0)
                {
                    res.getColumn(col+1).resultTableName = name;
                    res.getColumn(col+1).schemaName = schema;
                }
                // On platform codes below 7 with extendedLobData set, every column is flagged for
                // extended data.
                if (connection.serverPlatformCode < 7 && connection.extendedLobData)
                {
                    res.getColumn(col+1).extendedData = true;
                }
            }
        }
        return res;
    }

    /**
     * Opens a second statement that queries the last identity value, picking a query by platform
     * code, executes it and reads its first result type. Only when that type is 2 does it return
     * the columns, otherwise null; identityStmt stays open either way until getGeneratedKeys
     * closes it.
     */
    @Override
    public BaseColumns getGeneratedKeyColumns() throws SQLException
    {
        identityStmt = implConnection.createStatement(resultSetType, holdability);

        BaseSql smt = null;
        if (connection.serverPlatformCode == 3)
        {
            // Platform codes 3 and 8 use a single-row table query; any other code uses the VALUES
            // form, whose column is already aliased key_value.
            smt = new BaseSql(
                    "select identity_val_local() from SYSIBM.SYSDUMMY1",
                    0,
                    ((DrdaCodecSettings) implConnection).sqlOptions,
                    new Db2SqlTranslator(implConnection),
                           ((DrdaCodecSettings) implConnection).parserOptions);
        }
        else if (connection.serverPlatformCode == 8)
        {
            smt = new BaseSql(
                    "select identity_val_local() from QSYS2.SYSPACKAGE " +
                    "WHERE PACKAGE_NAME = 'DDJC360A'",
                    0,
                    ((DrdaCodecSettings) implConnection).sqlOptions,
                    new Db2SqlTranslator(implConnection),
                           ((DrdaCodecSettings) implConnection).parserOptions);
        }
        else
        {
            smt = new BaseSql(
                    "select t.* from table(values(identity_val_local())) " +
                    "as t(key_value)",
                    0,
                    ((DrdaCodecSettings) implConnection).sqlOptions,
                    new Db2SqlTranslator(implConnection),
                           ((DrdaCodecSettings) implConnection).parserOptions);
        }
        identityStmt.setSql(smt);
        identityStmt.execute();
        // This local state shadows the field of the same name and holds only the extra statement's
        // first result type.
        int state = identityStmt.nextResultType();
        // With commitAfterIdentity and auto-commit, the commit follows the identity query;
        // execute's default path cleared lastInChain on execRequest for generated keys, and it is
        // set back to true here.
        if (connection.commitAfterIdentity && implConnection.autoCommit)
        {
            implConnection.commit();
            ((DrdaInputReader) execRequest).lastInChain = true;
        }
        if (state == 2)
        {
            // For platform codes 8 and 3 the identity column gets the name and label KEY_VALUE,
            // which the VALUES query on other platforms gets from its alias.
            if (connection.serverPlatformCode == 8 || connection.serverPlatformCode == 3)
            {
                BaseColumns results = identityStmt.getResultColumns((BaseColumns) null);
                BaseColumn meta = results.getColumn(1);
                results.getColumn(1).resultColumnName = "KEY_VALUE";
                meta.columnLabel = "KEY_VALUE";
                return results;
            }
            else
            {
                return identityStmt.getResultColumns((BaseColumns) null);
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Requires getGeneratedKeyColumns to have run, since it reads identityStmt's result set. Only
     * the first row is read; no row or a null value gives empty results, otherwise a one-by-one
     * array result.
     */
    @Override
    public BaseResults getGeneratedKeys() throws SQLException
    {
        BaseResults resultSet = null;

        CacheableStatement results = (CacheableStatement) identityStmt.getResultSet();
        if (results.fetch(0))
        {
            DataValue[][] data = new DataValue[1][1];
            data[0][0] = results.requestData(1, 4);
            if (!data[0][0].isNull())
            {
                resultSet = new BaseArrayResults(data);
            }
            else
            {
                resultSet = new BaseEmptyResults();
            }
        }
        else
        {
            resultSet = new BaseEmptyResults();
        }
        // The extra statement is closed and dropped here, so a second call without a new
        // getGeneratedKeyColumns has no identityStmt.
        identityStmt.close();
        identityStmt = null;
        return resultSet;
    }

    /**
     * Fills parameter metadata by one of three routes: without describe-input support it only
     * marks parameters as sent; for a type-3 statement outside execute's call path it reads the
     * procedure catalog; otherwise it sends a parameter describe, chained after a prepare when one
     * is still needed, and copies the result into savedColumns.
     */
    @Override
    public void describeParameters(BaseParameters parameters)
        throws SQLException
    {
        // No describe is sent, so the parameters keep whatever metadata they already had.
        if (!connection.describeInputSupported)
        {
            paramsSent = true;
        }
        else if (super.sql.getType() == 3 && !callingProc)
        {
            if (!procMetaLoaded)
            {
                describeProcedureParameters(parameters);
            }
        }
        else
        {
            if (!paramsSent)
            {
                // Fresh metadata objects are installed so the describe replies have somewhere to
                // write.
                savedColumns = new BaseParameterMetadata[parameters.count()];
                for(int x = 0; x < parameters.count(); x++)
                {
                    BaseParameterMetadata col = new BaseParameterMetadata();
                    parameters.setMetadata(x, col);
                }

                if (!described)
                {
                    refreshDescriptors();
                }

                // a changed prepare sequence on the connection forces a new prepare
                if (connection.trackPrepareSequence && !needsPrepare)
                {
                    boolean modified = lastSeqNo != implConnection.prepareSequence;
                    lastSeqNo = implConnection.prepareSequence;
                    if (modified)
                    {
                        needsPrepare = true;
                    }
                }

                // interrupt starts at 1 and becomes 2 when a prepare is added ahead of the
                // describe in this request; the value is handed to addParameterDescribe.
                short interrupt = 1;
                if (needsPrepare)
                {
                    interrupt++;
                    switch (super.sql.getType())
                    {
                        // Type 1 is prepared on describeRequest and leaves cursorOpen set; every
                        // other type is prepared on execRequest with cursorOpen cleared. Both read
                        // the prepare replies at once with replyState 2 before the describe is
                        // sent.
                        case 1:
                            describeRequest.resetRequest();
                            describeRequest.setParameters(parameters);
                            activeSection = describeRequest;
                            activeSection.addPrepare(sqlText, true, true, false);
                            activeSection.finishRequest();
                            ((DrdaInputReader) activeSection).replyState = 2;
                            activeSection.processReplies(super.warnings);
                            needsPrepare = false;
                            firstExecution = false;
                            cursorOpen = true;
                        break;
                        default:
                            execRequest.resetRequest();
                            execRequest.setParameters(parameters);
                            activeSection = execRequest;
                            activeSection.addPrepare(sqlText, true, true, false);
                            activeSection.finishRequest();
                            ((DrdaInputReader) activeSection).replyState = 2;
                            activeSection.processReplies(super.warnings);
                            needsPrepare = false;
                            firstExecution = false;
                            cursorOpen = false;
                            // For type 3 the count returned by the prepare is kept, and
                            // getUpdateCount reports it when the later count is smaller.
                            if (super.sql.getType() == 3)
                            {
                                savedCount = activeSection.getUpdateCount();
                            }
                        break;
                    }
                }
                // The describe goes out as its own request on whichever section is active, and its
                // replies are read with replyState 4 into the parameters' metadata.
                activeSection.setParameters(parameters);
                activeSection.addParameterDescribe(interrupt);
                activeSection.finishRequest();
                ((DrdaInputReader) activeSection).replyState = 4;
                activeSection.processReplies(super.warnings);
            }
            // This copy runs even when paramsSent was already true, refreshing savedColumns from
            // the metadata the parameters hold now.
            for(int col = 0; col < parameters.count(); col++)
            {
                savedColumns[col] = parameters.getMetadata(col);
            }
        }
        paramsSent = true;
    }

    /**
     * Returns the current result without reading replies: an empty result when there is no SQL,
     * the procedure result at resultIndex for type 3, the section's own result sets when fewer
     * than 4 bytes remain in the reply chunk and the section already holds them, and otherwise a
     * new result bound to activeSection.
     */
    public BaseResults prepareResult() throws SQLException
    {
        if (super.sql == null)
        {
            currentResult = new CacheableStatement();
        }
        else if (super.sql.getType() == 3)
        {
            currentResult = results[resultIndex];
        }
        else if (((DrdaInputReader) activeSection).inputStream.remainingInChunk() < 4 &&
                 activeSection.resultSets != null)
        {
            results = activeSection.resultSets;
            currentResult = results[resultIndex];
            sectionReused = true;
        }
        else
        {
            if (super.resultSetMode != 0)
            {
                currentResult = new Db2ImplUpdatableResultSet(activeSection, connection);
            }
            else
            {
                currentResult = new CacheableStatement(activeSection, connection);
            }
            ((DrdaInputReader) activeSection).resultPending = false;
        }
        return currentResult;
    }

    /**
     * Like prepareResult, but reads the pending replies before creating a new result and takes
     * read-only results from the connection's object cache. Error -301 with describe-input support
     * re-runs the statement through retryExecute; error 802 still builds a result bound to the
     * section before rethrowing.
     */
    @Override
    public BaseResults getResultSet() throws SQLException
    {
        if (super.sql == null)
        {
            currentResult = new CacheableStatement();
        }
        else if (super.sql.getType() == 3)
        {
            currentResult = results[resultIndex];
        }
        else if (((DrdaInputReader) activeSection).inputStream.remainingInChunk() < 4 &&
                 activeSection.resultSets != null)
        {
            results = activeSection.resultSets;
            currentResult = results[resultIndex];
            sectionReused = true;
        }
        else
        {
            try
            {
                // Reply reading must happen before the result is built, since the result binds to
                // the section's current reply position.
                activeSection.processReplies(super.warnings);
            }
            catch(SQLException sqle)
            {
                if (sqle.getErrorCode() == -301 && connection.describeInputSupported)
                {
                    activeSection.retryPending = true;
                    state = retryExecute();
                }
                else if (sqle.getErrorCode() == 802)
                {
                    currentResult = new CacheableStatement(activeSection, connection);
                    throw sqle;
                }
                else
                {
                    throw sqle;
                }
            }
            if (super.resultSetMode != 0)
            {
                currentResult = new Db2ImplUpdatableResultSet(activeSection, connection);
            }
            else
            {
                currentResult = connection.objectCache.acquire(CacheableStatement.class, activeSection);
            }
            ((DrdaInputReader) activeSection).resultPending = false;
        }
        return currentResult;
    }

    /**
     * Reports the next result type and advances state. For type 3 the first call reads the call's
     * replies, records the return value and result sets, and commits under auto-commit when there
     * are no result sets; later calls step resultIndex through the result sets. For other types a
     * pending result is closed first, then replies are read when no cursor is open, or state
     * simply steps from 0 to 2 and then to 1 when one is.
     */
    @Override
    public int nextResultType() throws SQLException
    {
        // Once state is 1 every later call returns 1 without touching the server.
        if (state == 1)
        {
            return 1;
        }
        else if (super.sql == null)
        {
            return 2;
        }
        else if (super.sql.getType() == 3)
        {
            if (state == 0)
            {
                activeSection.processReplies(super.warnings);
                state = activeSection.readResultType();
                // The return-value slot is set to null first and only then filled when the reply
                // carried a value, so a missing value reads as SQL NULL.
                if (hasReturnValue)
                {
                    currentParams.getParameter(1).setValue(java.sql.Types.INTEGER, (Object) null);
                    if (((DrdaInputReader) activeSection).returnValueAvailable)
                    {
                        currentParams.getParameter(1).setValue(java.sql.Types.INTEGER, new Integer(activeSection.getReturnValue()));
                    }
                    currentParams.getParameter(1).sqlType = java.sql.Types.INTEGER;
                }
                // A first result type of 1 is stored as 3 so the next call takes the else branch,
                // reads more replies and reaches 1 only through the result-set count check.
                if (state == 1)
                {
                    state = 3;
                }
                if (activeSection.resultSetCount >= 1)
                {
                    results = activeSection.resultSets;
                }
                else
                {
                    try
                    {
                        // Under auto-commit a call without result sets is committed here; if the
                        // reply chunk is not finished, the rest is read with replyState 2 before
                        // committing.
                        if (implConnection.autoCommit)
                        {
                            if (((DrdaInputReader) activeSection).inputStream.isChunkFinished())
                            {
                                implConnection.commit();
                            }
                            else
                            {
                                ((DrdaInputReader) activeSection).replyState = 2;
                                activeSection.processReplies(super.warnings);
                                implConnection.commit();
                            }
                        }
                    }
                    catch (DRDAProtocolException ex)
                    {
                        throw connection.errorFactory.fromUtilException(ex);
                    }
                }
            }
            else
            {
                if (state == 3)
                {
                    activeSection.processReplies(super.warnings);
                }
                // Steps through the result sets: with resultSetCount 2 and resultIndex 0 a call
                // moves resultIndex to 1 and returns 2, and the next call finds 2 - 1 <= 1 and
                // returns 1.
                if ((activeSection.resultSetCount - 1) <= resultIndex)
                {
                    state = 1;
                }
                else
                {
                    resultIndex++;
                    state = 2;
                }
            }
        }
        else
        {
            // A result still pending from state 2 is fetched if it was never handed out, then
            // closed before the next reply is read.
            if (state == 2)
            {
                if (currentResult == null)
                {
                    currentResult = (CacheableStatement) getResultSet();
                    currentResult.setWarnings(super.warnings);
                    currentResult.attach(this);
                }
                currentResult.close();
                currentResult = null;
            }
            if (!cursorOpen)
            {
                try
                {
                    activeSection.processReplies(super.warnings);
                    // A result type of 1 straight after execute marks the query open and records 3
                    // as pending, returning 3 without changing state.
                    if (activeSection.readResultType() == 1 && state == 0)
                    {
                         ((DrdaInputReader) activeSection).queryOpened = true;
                         ((DrdaInputReader) activeSection).pendingResultType = 3;
                         return 3;
                    }
                    state = activeSection.readResultType();
                }
                catch(SQLException sqle)
                {
                    // Errors -301, -332 and -420 re-run the statement once through retryExecute
                    // when the server can describe input; any other error is rethrown.
                    if ((sqle.getErrorCode() == -301 ||
                        sqle.getErrorCode() == -332 ||
                        sqle.getErrorCode() == -420) &&
                        connection.describeInputSupported)
                    {
                        activeSection.retryPending = true;
                        state = retryExecute();
                    }
                    else
                    {
                        throw sqle;
                    }
                }
            }
            else if (state == 0)
            {
                state = 2;
            }
            else
            {
                state = 1;
            }
        }
        return state;
    }

    /**
     * Returns 1 only while a result is pending (state 2) and the result set mode is not 0.
     */
    @Override
    public int getUpdatableState()
    {
        if (state == 2 &&
            super.resultSetMode != 0)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * For type 3, the larger of savedCount and the section's count is returned: with savedCount 5
     * and a section count of 0 the result is 5. sql and activeSection must both be set.
     */
    @Override
    public int getUpdateCount() throws SQLException
    {
        if (super.sql.getType() == 3 && 
            activeSection.getUpdateCount() < savedCount)
        {
            return savedCount;
        }
        else
        {
            return activeSection.getUpdateCount();
        }
    }

    /**
     * Casts activeSection to DrdaPreparedStatement, so it expects execRequest to be active; no
     * recorded codes give an empty array.
     */
    @Override
    public int[] getUpdateCounts() throws SQLException
    {
        if (((DrdaPreparedStatement) activeSection).returnCodes == null)
        {
            return new int[0];
        }
        else
        {
            return ((DrdaPreparedStatement) activeSection).returnCodes;
        }
    }

    /**
     * Common setup before any execution; it returns false, doing nothing, when there is no SQL. It
     * closes earlier results, makes sure a section exists for the statement type, applies the
     * prepare-sequence rule, normalises the text and enforces maxLength.
     */
    private final boolean prepareExecution() throws SQLException
    {
        if (super.sql == null)
        {
            return false;
        }
        resetResultState();
        if (sectionInfo == null)
        {
            refreshDescriptors();
        }
        else
        {
            // A change of statement type since the last setSql releases the old section and
            // allocates a new one; a previousType of 0 is treated as no earlier type.
            if (super.sql.getType() != previousType &&
                        previousType != 0)
            {
                implConnection
                    .drda.sqlCache
                        .release(sectionInfo.sectionNumber,
                            sectionReused);
                refreshDescriptors();
            }
        }
    
        // With sequence tracking, a prepare is forced either under auto-commit while a transaction
        // is open, or when prepareSequence moved since lastSeqNo; lastSeqNo is updated in both
        // cases.
        if (connection.trackPrepareSequence && !needsPrepare)
        {
            boolean modified = lastSeqNo != implConnection.prepareSequence;
            lastSeqNo = implConnection.prepareSequence;
            if (implConnection.autoCommit &&
                implConnection.transactionStarted)
            {
                needsPrepare = true;
            }
            else if (modified)
            {
                needsPrepare = true;
            }
        }
    
        // Normalisation runs for any setting other than "false", compared without regard to case.
        if (!implConnection.sqlNormalization.equalsIgnoreCase("false"))
        {
            sqlText = stripComments(sqlText);
        }
        // The check uses the length from setSql: an sqlLength of 40000 on a platform code below 7
        // raises error 7093 with the arguments "40000" and "32765".
        if (sqlLength > maxLength)
        {
            String[] argv = {Integer.toString(sqlLength),
                             Integer.toString(maxLength)};
            throw connection.errorFactory.createException(7093, argv);
        }
        return true;
    }

    /**
     * Both callers pass currentParams, so copy and currentParams are the same set. With a return
     * slot, the SQL becomes returnSql and a set one shorter is built: for three parameters (return
     * slot plus two) metadata moves from indexes 1,2 to 0,1 and data from positions 2,3 to 1,2.
     * Without one, the set is returned unchanged.
     */
    private final BaseParameters adjustForReturnValue(BaseParameters copy) throws SQLException
    {
        BaseParameters newParams = null;

        if (hasReturnValue)
        {
            sqlText = returnSql;
            int paramCount = copy.count() - 1;
            newParams = new BaseParameters(copy.count()-1, messages, ((DrdaCodecSettings) implConnection).baseConnection);
            for(int x=0; x<paramCount; x++)
            {
                BaseParameterMetadata parm = copy.getMetadata(x+1);
                newParams.setMetadata(x, parm);
                // Modes follow describeProcedureParameters (1 IN, 2 INOUT, 4 OUT); each copies a
                // different data slot of getData, and any other mode copies no data.
                switch(parm.mode)
                {
                    case 1:
                        newParams.setData(x+1, 1,
                            currentParams.getData(x+2, 1));
                        break;
                    case 2:
                        newParams.setData(x+1, 4,
                            currentParams.getData(x+2, 4));
                        break;
                    case 4:
                        newParams.setData(x+1, 2,
                            currentParams.getData(x+2, 2));
                        break;
                    default:
                        break;
                }
            }
        }
        else
        {
            newParams = copy;
        }
        return newParams;
    }

    /**
     * The first set, or any set that arrives before metadata has been loaded and sent, becomes
     * currentParams. It may be described right away, depending on serverModeCode. Later sets
     * inherit the metadata of the previous current set instead of being described again.
     */
    private final void selectParamSet(int set)
        throws SQLException
    {
        // Sets that are absent or empty leave currentParams unchanged.
        if (super.parameterSets != null && super.parameterSets.elementAt(set).count() > 0)
        {
            if (currentParams == null ||
                (!procMetaLoaded && !paramsSent))
            {
                currentParams = super.parameterSets.elementAt(set);
                // Only serverModeCode 3, or 11 for statements other than type 3, describes a newly
                // chosen set at once; other modes leave describing to the execution path.
                if (connection.serverModeCode == 3 ||
                    (connection.serverModeCode == 11 &&
                    super.sql.getType() != 3))
                {
                    describeParameters(currentParams);
                }
            }
            else
            {
                // Metadata is copied position by position from the previous set, so a later set is
                // expected to have no more parameters than the current one.
                BaseParameters temp = super.parameterSets.elementAt(set);
                for (int x = 0; x < temp.count(); x++)
                {
                    temp.setMetadata(x, currentParams.getMetadata(x));
                }
                currentParams = temp;
            }
        }
    }

    /**
     * Sends a whole batch in one chained request and reads the counts back into updateCounts.
     * Without parameter sets each statement in the SQL text is sent as a separate string; several
     * parameter sets are sent as one array execute, as chained executes, or, for type 3, one call
     * per set through executeEachSet. Error -301 or -181 can re-run failed entries through
     * executeWithLocators; other errors become a BaseBatchUpdateException carrying the counts
     * received so far.
     */
    @Override
    public void executeBatch() throws SQLException, BatchUpdateException
    {
        if (!prepareExecution())
        {
            return;
        }

        int command = 0;
        boolean multiSet = false;
        int batch;
        // Batch size: with no parameter sets it is the number of statements in the SQL text; a
        // single empty set counts as one execution; anything else is a multi-set batch with one
        // entry per set.
        if (super.parameterSets == null)
        {
            batch = super.sql.getStatementCount();
        }
        else if (super.parameterSets.size() == 1 &&
                 super.parameterSets.elementAt(0).count() == 0)
        {
            batch = super.parameterSets.size();
        }
        else
        {
            multiSet = true;
            batch = super.parameterSets.size();
        }

        // The updateCounts array is filled by the reply processor as results arrive.
        // returnIndex tracks how many entries hold real values.
        updateCounts = new int[batch];

        // An empty batch returns no counts and leaves state at 1 without contacting the server.
        if (batch == 0)
        {
            this.state = 1;
            this.activeSection = execRequest;
            execRequest.returnCodes = null;
            return;
        }

        cursorOpen = false;

        // suspended and outputDrained take the values used while building a chained request, and
        // returnIndex restarts at 0 for the reply processor. The last element sets outputDrained
        // and lastInChain, and the finally block restores suspended false and outputDrained true.
        execRequest.resetRequest();
        activeSection = execRequest;
        execRequest.suspended = true;
        execRequest.outputDrained = false;
        execRequest.returnIndex = 0;
        ((DrdaInputReader) activeSection).lastInChain = false;

        if (multiSet)
        {
            // Type 1 with several parameter sets is refused with error 6090; type 3 runs one call
            // per set.
            if (super.sql.getType() == 1)
            {
                throw new BaseBatchUpdateException(
                    messages.createException(6090),
                    new int[0]);
            }
            else if (super.sql.getType() == 3)
            {
                execRequest.suspended = false;
                execRequest.outputDrained = true;
                executeEachSet();
                return;
            }
            else
            {
                // command numbers the executes in the chain; array input is chosen when the server
                // supports it, and chained input instead when the section requires chaining.
                command = 1;
                ((DrdaInputReader) execRequest).arrayInput = false;
                ((DrdaInputReader) execRequest).chainedInput = false;
                if (connection.arrayInputSupported &&
                    super.parameterSets != null &&
                    super.parameterSets.size() > 0)
                {
                    if (activeSection.requiresChaining)
                    {
                        ((DrdaInputReader) execRequest).chainedInput = true;
                    }
                    else
                    {
                        ((DrdaInputReader) execRequest).arrayInput = true;
                    }
                }
                if (((DrdaInputReader) execRequest).arrayInput)
                {
                    currentParams = super.parameterSets.elementAt(0);
                    // If the statement is prepared and the set has no parameters, or parameters
                    // are already pending, saved metadata is reused; otherwise the first set is
                    // described, which may switch the request from array to chained input.
                    if (!needsPrepare &&
                        (currentParams == null ||
                         currentParams.count() <= 0 ||
                         (activeSection.pendingParameters != null &&
                          activeSection.pendingParameters.size() != 0)))
                    {
                        if (savedColumns != null)
                        {
                            for(int x = 0; x < currentParams.count(); x++)
                            {
                                currentParams.setMetadata(x, savedColumns[x]);
                            }
                        }
                    }
                    else
                    {
                        describeParameters(currentParams);
                        needsPrepare = false;
                        execRequest.suspended = true;
                        if (activeSection.requiresChaining)
                        {
                            ((DrdaInputReader) execRequest).arrayInput = false;
                            execRequest.outputDrained = false;
                            ((DrdaInputReader) execRequest).chainedInput = true;
                        }
                        else
                        {
                            ((DrdaInputReader) execRequest).arrayInput = true;
                        }
                    }
                    // Array input sends every set in one execute numbered 1, built from the first
                    // set's metadata.
                    if (((DrdaInputReader) execRequest).arrayInput)
                    {
                        ((DrdaInputReader) execRequest).lastInChain = true;
                        execRequest.setParameters(super.parameterSets.elementAt(0));
                        execRequest.outputDrained = true;
                        execRequest.writeExecute(1, true, super.parameterSets);
                    }
                }
                if (!((DrdaInputReader) execRequest).arrayInput)
                {
                    // The prepare goes first in the chain and the execute numbers shift by one:
                    // with a prepare and three sets the executes are numbered 2, 3 and 4.
                    if (needsPrepare)
                    {
                        execRequest.addPrepare(sqlText, false, false, false);
                        execRequest.prepareChained = true;
                        needsPrepare = false;
                        command++;
                    }

                    if (!((DrdaInputReader) execRequest).chainedInput)
                    {
                        // With more than one set, platform code 3 and a major version above 8, the
                        // first set's parameters are described once before the chain with
                        // interrupt 2, saved in savedColumns, and the request switches to chained
                        // input.
                        if (super.parameterSets.size() > 1 &&
                            connection.serverPlatformCode == 3 &&
                            connection.serverMajorVersion > 8)
                        {
                            BaseParameters parms = super.parameterSets.elementAt(0);
                            execRequest.setParameters(parms);
                            if (!paramsSent)
                            {
                                savedColumns = new BaseParameterMetadata[parms.count()];
                            }
                            for(int x = 0; x < parms.count(); x++)
                            {
                                BaseParameterMetadata col = new BaseParameterMetadata();
                                parms.setMetadata(x, col);
                            }
                            execRequest.addParameterDescribe((short)2);
                            execRequest.finishRequest();
                            ((DrdaInputReader) execRequest).replyState = 4;
                            execRequest.processReplies(super.warnings);
                            for(int col = 0; col < parms.count(); col++)
                            {
                                savedColumns[col] = parms.getMetadata(col);
                            }
                            paramsSent = true;
                            execRequest.prepareChained = false;
                            execRequest.suspended = true;
                            execRequest.outputDrained = false;
                            ((DrdaInputReader) execRequest).chainedInput = true;
                        }
                    }

                    // Each set is written as its own execute; the last one closes the chain.
                    for (int x = 0; x < batch; x++)
                    {
                        if (x == batch-1)
                        {
                            ((DrdaInputReader) execRequest).lastInChain = true;
                            execRequest.outputDrained = true;
                        }
                        execRequest.setParameters(super.parameterSets.elementAt(x));
                        execRequest.writeExecute(x + command, false, super.parameterSets);
                    }
                }
            }
        }
        else
        {
            for (int x = 0; x < batch; x++)
            {
                if (x == batch - 1)
                {
                    ((DrdaInputReader) activeSection).lastInChain = true;
                    execRequest.outputDrained = true;
                 }
                super.sql.nextStatement();
                String text = super.sql.getText();
                if (!implConnection.sqlNormalization.equalsIgnoreCase("false"))
                {
                    text = stripComments(text);
                }
                // Each statement's text is limited to 32765 characters here whatever the platform,
                // and a longer one raises error 7093.
                if (text.length() > 32765)
                {
                    String[] argv = {Integer.toString(text.length()),
                                     Integer.toString(32765)};
                    throw connection.errorFactory.createException(7093, argv);
                }
                // A type-1 statement in a text batch clears the output channel, ignoring any
                // protocol error from that, and fails the batch with error 6053 and no counts.
                if (super.sql.getType() == 1)
                {
                    try
                    {
                        rpcChannel.reset();
                    }
                    catch (DRDAProtocolException ex)
                    {
                    }
                    throw new BaseBatchUpdateException(
                        messages.createException(6053),
                        new int[0]);
                }
                else
                {
                    execRequest.writeStringParam(text, x);
                }
            }
        }
        // Counts are written into updateCounts while the replies are read with replyState 0.
        execRequest.finishRequest();
        ((DrdaInputReader) execRequest).replyState = 0;
        execRequest.returnCodes = updateCounts;
        executed = true;
        try
        {
            execRequest.processReplies(super.warnings);
        }
        catch(SQLException sqle)
        {
            int code = sqle.getErrorCode();
            // -301 is re-run when retryBatchOnError is set or no retry is pending; -181 only when
            // no retry is pending. retryPending marks the section so a second failure goes to the
            // exception path instead.
            if ((code == -301 &&
                (implConnection.retryBatchOnError || retryAllowed())))
            {
                execRequest.retryPending = true;
                executeWithLocators();
                return;
            }
            else if (code == -181 && retryAllowed())
            {
                activeSection.retryPending = true;
                executeWithLocators();
                return;
            }
            else
            {
                // Counts are cut to the replies actually received: with five sets and two replies
                // the exception carries an array of length 2.
                if (execRequest.returnCodes.length > execRequest.returnIndex)
                {
                    int[] downsize = new int[execRequest.returnIndex];
                    for (int x = 0; x < execRequest.returnIndex; x++)
                    {
                        downsize[x] = execRequest.returnCodes[x];
                    }
                    execRequest.returnCodes = downsize;
                }
                throw new BaseBatchUpdateException(
                    sqle, 
                    execRequest.returnCodes);
            }
        }
        finally
        {
            // The prepare-sequence rule from prepareExecution is applied again after the replies,
            // since the batch may have changed the transaction state.
            if (connection.trackPrepareSequence && !needsPrepare)
            {
                boolean modified = lastSeqNo != implConnection.prepareSequence;
                lastSeqNo = implConnection.prepareSequence;
                if (implConnection.autoCommit &&
                    implConnection.transactionStarted)
                {
                    needsPrepare = true;
                }
                else if (modified)
                {
                    needsPrepare = true;
                }
            }
            execRequest.suspended = false;
            execRequest.outputDrained = true;
            // State 3 and cleared paramsSent leave the next batch or execute to describe its
            // parameters again.
            this.state = 3;
            paramsSent = false;
        }
    }

    /**
     * Runs a procedure call once per parameter set, each as its own request whose replies are read
     * at once; any result set fails the batch with error 6053. Each successful set records
     * SUCCESS_NO_INFO, and the finished array becomes the request's return codes. It relies on
     * prepareExecution having allocated the section first.
     */
    public void executeEachSet() throws SQLException, BatchUpdateException
    {
        int size = super.parameterSets.size();
        sectionReused = true;
        cursorOpen = false;
        BaseParameters parms;

        // updateCounts is replaced, so the array executeBatch allocated is not the one returned.
        updateCounts = new int[size];

        for(int set = 0; set < size; set++)
        {
            selectParamSet(set);

            if (!procMetaLoaded && currentParams != null)
            {
                describeProcedureParameters(currentParams);
            }

            parms = adjustForReturnValue(currentParams);

            execRequest.resetRequest();
            execRequest.setParameters(parms);
            ((DrdaInputReader) execRequest).procedureCall = true;
            execRequest.procedureName = procName;
            activeSection = execRequest;

            // With call-prepare support the first set chains a prepare and an execute numbered 2;
            // later sets, and servers without that support, send only an execute numbered 1.
            if (connection.callPrepareSupported)
            {
                if (needsPrepare)
                {
                    activeSection.addPrepare(sqlText, false, false, false);
                    needsPrepare = false;
                    ((DrdaPreparedStatement) activeSection).writeExecute(2, false, super.parameterSets);
                }
                else
                {
                    ((DrdaPreparedStatement) activeSection).writeExecute(1, false, super.parameterSets);
                }
            }
            else
            {
                ((DrdaPreparedStatement) activeSection).writeExecute(1, false, super.parameterSets);
            }
            ((DrdaInputReader) activeSection).replyState = 0;
            activeSection.finishRequest();
            executed = true;
            firstExecution = false;
            activeSection.processReplies(super.warnings);

            state = activeSection.readResultType();
            if (hasReturnValue)
            {
                // Unlike nextResultType, the return-value slot is always filled from the section
                // without checking returnValueAvailable.
                currentParams.getParameter(1).setValue(java.sql.Types.INTEGER, (Object) null);
                currentParams.getParameter(1).setValue(java.sql.Types.INTEGER, new Integer(activeSection.getReturnValue()));
                currentParams.getParameter(1).sqlType = java.sql.Types.INTEGER;
            }

            // Result type 1 is mapped to 3; a result type of 2 or any result set ends the batch.
            if (state == 1)
            {
                state = 3;
            }
            else if (state == 2 || activeSection.resultSetCount > 0)
            {
                throw new BaseBatchUpdateException(
                    messages.createException(6053),
                           new int[0]);
            }
            updateCounts[set] = java.sql.Statement.SUCCESS_NO_INFO;
        }
        ((DrdaPreparedStatement) activeSection).returnCodes = updateCounts;
    }

    /**
     * Writes the request for the current SQL and the first parameter set without reading replies,
     * except on the query path's first execution; nextResultType and getResultSet read them later.
     * Type 1 opens a query, type 2 may append queryTail, type 3 calls a procedure, and any other
     * type runs as text or as a prepared execute.
     */
    @Override
    public void execute() throws SQLException
    {
        if (!prepareExecution())
        {
            return;
        }
        selectParamSet(0);
        switch (super.sql.getType())
        {
            case 1:
                describeRequest.resetRequest();
                describeRequest.setParameters(currentParams);
                activeSection = describeRequest;
                // On the first execution, or when no columns are known, the section is closed and
                // the prepare asks for a describe with replyState 3; the open-query command is
                // numbered 2 after a prepare and 1 when sent alone.
                if (needsPrepare)
                {
                    if (firstExecution ||
                       activeSection.columns == null)
                    {
                        activeSection.closeSection();
                        activeSection.addPrepare(sqlText, true, false, true);
                        ((DrdaInputReader) activeSection).replyState = 3;
                    }
                    else
                    {
                        activeSection.addPrepare(sqlText, false, false, true);
                    }
                    ((DrdaQueryRequest) activeSection).addOpenQuery(super.warnings, false, (short) 2);
                }
                else
                {
                    ((DrdaQueryRequest) activeSection).addOpenQuery(super.warnings, false, (short) 1);
                }
                activeSection.finishRequest();
                // Only the first execution reads replies here, so column metadata, including
                // hasLobColumns, is known before the select list may be rewritten.
                if (firstExecution)
                {
                    activeSection.processReplies(super.warnings);
                    firstExecution = false;
                    // lob columns in the select list are re-selected as varchar
                    if (activeSection.hasLobColumns)
                    {
                        rewriteSelectColumns();
                    }
                }
                else
                {
                    // Later executions rewrite only if a rewrite has not been sent yet for this
                    // section.
                    if (activeSection.hasLobColumns)
                    {
                        if (!activeSection.columnsRewritten)
                        {
                            rewriteSelectColumns();
                        }
                    }
                }
                ((DrdaInputReader) activeSection).replyState = 1;
                needsPrepare = false;
                cursorOpen = true;
            break;

            case 2:
                // The text is rebuilt from the parsed SQL on each execution, so queryTail is
                // appended once, not once per run.
                if (connection.serverPlatformCode == 3 && queryTail != null)
                {
                    sqlText = super.sql.getText();
                    if (!implConnection.sqlNormalization.equalsIgnoreCase("false"))
                    {
                        sqlText = stripComments(sqlText);
                    }
                    sqlText = sqlText + " " + queryTail;
                }
                // falls through
            default:
                cursorOpen = false;
                execRequest.resetRequest();
                execRequest.setParameters(currentParams);
                activeSection = execRequest;

                // For generated keys with commitAfterIdentity the chain is left open;
                // getGeneratedKeyColumns sets lastInChain back to true after committing.
                if (connection.commitAfterIdentity && super.generatedKeysRequested)
                {
                    ((DrdaInputReader) activeSection).lastInChain = false;
                }

                // Without parameters, and unless serverModeCode is 6, the SQL text itself is sent
                // as the only parameter.
                if (currentParams == null &&
                    connection.serverModeCode != 6)
                {
                    if (super.sql.getFirstKeyword().
                        equalsIgnoreCase("SET") && setStatement)
                    {
                        ((DrdaPreparedStatement) activeSection).writeVarcharParam(sqlText, 0);
                    }
                    else
                    {
                        ((DrdaPreparedStatement) activeSection).writeStringParam(sqlText, 0);
                    }
                    activeSection.finishRequest();

                    ((DrdaInputReader) activeSection).replyState = 0;

                    // The text path does not keep the section, so it is released, its number
                    // zeroed and described cleared so that a later describe allocates a fresh one.
                    connection.sqlCache.release(
                                              sectionInfo.sectionNumber,
                                              sectionReused &&
                                              !connection.callPrepareSupported);
                    sectionInfo.sectionNumber = 0;
                    if (sectionInfo != null)
                    {
                        sectionInfo.sectionNumber = 0;
                    }
                    described = false;
                }
                else
                {
                    // With parameters the statement is prepared if needed and executed with number
                    // 2 after the prepare, otherwise 1.
                    if (needsPrepare)
                    {
                        activeSection.addPrepare(sqlText, false, false, false);
                        ((DrdaPreparedStatement) activeSection).writeExecute(2, false, super.parameterSets);
                    }
                    else
                    {
                        ((DrdaPreparedStatement) activeSection).writeExecute(1, false, super.parameterSets);
                    }
                    activeSection.finishRequest();
                    needsPrepare = false;

                    ((DrdaInputReader) activeSection).replyState = 0;
                }

            break;

            // callingProc stays true while this branch describes, so describeParameters takes the
            // parameter-describe path instead of the catalog lookup.
            case 3:
            {
                sectionReused = true;
                cursorOpen = false;
                callingProc = true;
                activeSection = execRequest;
                ((DrdaInputReader) activeSection).returnValueAvailable = false;
                BaseParameters parms = adjustForReturnValue(currentParams);

                // Metadata is looked up only once per statement and only when parameters exist.
                boolean checkForStoredProc =
                    !procMetaLoaded && currentParams != null &&
                        parms != null;
                if (checkForStoredProc)
                {
                    // The server describe gets the set without the return slot, while the catalog
                    // lookup gets the full set because it fills the return slot itself.
                    if (connection.callPrepareSupported && connection.describeInputSupported)
                    {
                        describeParameters(parms);
                    }
                    else
                    {
                        describeProcedureParameters(currentParams);
                    }
                }
                execRequest.resetRequest();
                execRequest.setParameters(parms);
                ((DrdaInputReader) execRequest).procedureCall = true;
                execRequest.procedureName = procName;
                if (connection.callPrepareSupported)
                {
                    if (needsPrepare)
                    {
                        activeSection.addPrepare(sqlText, false, false, false);
                        ((DrdaPreparedStatement) activeSection).writeExecute(2, false, super.parameterSets);
                    }
                    else
                    {
                        ((DrdaPreparedStatement) activeSection).writeExecute(1, false, super.parameterSets);
                    }
                }
                else
                {
                    ((DrdaPreparedStatement) activeSection).writeExecute(1, false, super.parameterSets);
                }
                ((DrdaInputReader) activeSection).replyState = 0;
                activeSection.finishRequest();
                needsPrepare = false;
                firstExecution = false;
                callingProc = false;
            }
            break;

        }

        // The prepare-sequence rule is applied after writing the request, so the next execution
        // knows whether to prepare again.
        if (connection.trackPrepareSequence && !needsPrepare)
        {
            boolean modified = lastSeqNo != implConnection.prepareSequence;
            lastSeqNo = implConnection.prepareSequence;
            if (implConnection.autoCommit &&
                implConnection.transactionStarted)
            {
                needsPrepare = true;
            }
            else if (modified)
            {
                needsPrepare = true;
            }
        }
        executed = true;
        // state 0 makes the next nextResultType read the first reply.
        state = 0;
    }

    /** A failed execution is run again, once, with its parameters described. */
    private boolean retryAllowed()
    {
        // A null activeSection also disallows a retry.
        return activeSection != null && !activeSection.retryPending;
    }

    /**
     * Loads procedure parameter metadata from DatabaseMetaData.getProcedureColumns instead of a
     * server describe. The name is split into catalog, schema and procedure; each catalog row is
     * mapped to a mode and SQL type and stored in parameter order, shifted by one when a return
     * slot exists; then already bound values are retyped to the described types.
     */
    public void describeProcedureParameters(BaseParameters originalParms)
        throws SQLException
    {
        procMetaLoaded = true;

        String catalog = implConnection.databaseName;
        String schema = null;
        String name = null;

        // No dot: platform code 8 uses the package collection as schema and also rewrites procName
        // with it; other platforms use the current schema, or "%" to match any schema when a
        // schema path is set.
        int index = procName.indexOf(".");
        if (index == -1)
        {
            if (connection.serverPlatformCode == 8)
            {
                schema = implConnection.packageCollection;
                name = procName;
                procName = implConnection.packageCollection + "." +procName;
            }
            else
            {
                name = procName;
                if (implConnection.schemaPath == null ||
                    implConnection.schemaPath.length() == 0)
                {
                    schema = implConnection.currentSchema;
                }
                else
                {
                    schema = "%";
                }
            }
        }
        else
        {
            // One dot gives schema and name; two dots give catalog, schema and name, so "CAT.S1.P"
            // yields catalog "CAT", schema "S1" and name "P".
            int index2 = procName.indexOf(".", index+1);
            if (index2 == -1)
            {
                schema = procName.substring(0, index);
                name = procName.substring(index+1);
            }
            else
            {
                catalog = procName.substring(0, index);
                schema = procName.substring(index+1, index2);
                name = procName.substring(index2+1);
            }
        }

        // Catalog, schema and name are upper-cased before the lookup, and "%" requests every
        // parameter of the procedure.
        ResultSet procInfo =
            ((DrdaCodecSettings) implConnection).baseConnection
                .getMetaData().getProcedureColumns(catalog.toUpperCase(),
                                                   schema.toUpperCase(),
                                                   name.toUpperCase(),
                                                   "%");

        int paramCount = originalParms.count();

        // The return slot at index 0 gets fixed integer metadata with mode 4 and is not counted
        // against catalog rows.
        if (hasReturnValue)
        {
            // the first parameter holds the procedure's return value
            paramCount--;
            BaseParameterMetadata returnCol = new BaseParameterMetadata();
            returnCol.mode = 4;
            returnCol.typeName = "INTEGER";
            returnCol.precision = 4;
            returnCol.nullable = 1;
            returnCol.sqlType = java.sql.Types.INTEGER;
            returnCol.sqlTypeName = "java.sql.Types.INTEGER";
            originalParms.setMetadata(0, returnCol);
        }

        // One catalog row is read per parameter in the order returned; no rows at all raises
        // -10013 with the procedure name and SQLState HY000, running out later raises 7074, and
        // extra rows are ignored.
        for(int counter = 0; counter < paramCount; counter++)
        {
            if (!procInfo.next())
            {
                if (counter == 0)
                {
                    String[] argv = {procName};
                    throw messages.createException(-10013,
                                                    argv,
                                                    "HY000",
                                                    -10013);
                }
                else
                {
                    throw messages.createException(7074);
                }
            }
            BaseParameterMetadata paramMeta = new BaseParameterMetadata();

            paramMeta.defined = false;
            // Column 5 is the JDBC column type of getProcedureColumns; IN, INOUT and OUT map to
            // modes 1, 2 and 4, and anything else to 0.
            switch (procInfo.getInt(5))
            {
                case DatabaseMetaData.procedureColumnIn:
                    paramMeta.mode = 1;
                break;
                case DatabaseMetaData.procedureColumnInOut:
                    paramMeta.mode = 2;
                break;
                case DatabaseMetaData.procedureColumnOut:
                    paramMeta.mode = 4;
                break;
                default:
                    paramMeta.mode = 0;
            }

            // Columns 7, 8, 10 and 12 are the JDBC type name, precision, scale and nullability;
            // length stays -1 except for the timestamp types.
            paramMeta.typeName = procInfo.getString(7).trim();
            paramMeta.length = -1;
            paramMeta.precision = procInfo.getInt(8);
            paramMeta.scale = procInfo.getInt(10);
            if (procInfo.getInt(12) == 1)
            {
                paramMeta.nullable = 1;
            }
            else
            {
                paramMeta.nullable = 0;
            }

            // The type name picks the JDBC type; several spellings are normalised (DOUBLE
            // PRECISION to DOUBLE, CHARACTER VARYING to VARCHAR, the graphic varying names to
            // VARGRAPHIC), and an unknown name leaves sqlType at its default.
            if (paramMeta.typeName.equals("BIGINT"))
            {
                paramMeta.sqlType = java.sql.Types.BIGINT;
                paramMeta.sqlTypeName = "java.sql.Types.BIGINT";
            }
            else if (paramMeta.typeName.equals("LONG VARCHAR FOR BIT DATA"))
            {
                paramMeta.sqlType = java.sql.Types.LONGVARBINARY;
                paramMeta.sqlTypeName = "java.sql.Types.LONGVARBINARY";
            }
            else if (paramMeta.typeName.equals("VARCHAR() FOR BIT DATA"))
            {
                paramMeta.sqlType = java.sql.Types.VARBINARY;
                paramMeta.sqlTypeName = "java.sql.Types.VARBINARY";
            }
            else if (paramMeta.typeName.equals("CHAR() FOR BIT DATA"))
            {
                paramMeta.sqlType = java.sql.Types.BINARY;
                paramMeta.sqlTypeName = "java.sql.Types.BINARY";
            }
            else if (paramMeta.typeName.equals("LONG VARCHAR"))
            {
                paramMeta.sqlType = java.sql.Types.LONGVARCHAR;
                paramMeta.sqlTypeName = "java.sql.Types.LONGVARCHAR";
            }
            else if (paramMeta.typeName.equals("CHAR")       ||
                     paramMeta.typeName.equals("CHARACTER"))
            {
                paramMeta.sqlType = java.sql.Types.CHAR;
                paramMeta.sqlTypeName = "java.sql.Types.CHAR";
            }
            else if (paramMeta.typeName.equals("NUMERIC"))
            {
                paramMeta.sqlType = java.sql.Types.NUMERIC;
                paramMeta.sqlTypeName = "java.sql.Types.NUMERIC";
            }
            else if (paramMeta.typeName.equals("DECIMAL"))
            {
                paramMeta.sqlType = java.sql.Types.DECIMAL;
                paramMeta.sqlTypeName = "java.sql.Types.DECIMAL";
            }
            else if (paramMeta.typeName.equals("DECFLOAT"))
            {
                paramMeta.sqlType = java.sql.Types.DECIMAL;
                paramMeta.sqlTypeName = "java.sql.Types.DECIMAL";
            }
            else if (paramMeta.typeName.equals("INTEGER"))
            {
                paramMeta.sqlType = java.sql.Types.INTEGER;
                paramMeta.sqlTypeName = "java.sql.Types.INTEGER";
            }
            else if (paramMeta.typeName.equals("SMALLINT"))
            {
                paramMeta.sqlType = java.sql.Types.SMALLINT;
                paramMeta.sqlTypeName = "java.sql.Types.SMALLINT";
            }
            else if (paramMeta.typeName.equals("FLOAT"))
            {
                paramMeta.sqlType = java.sql.Types.FLOAT;
                paramMeta.sqlTypeName = "java.sql.Types.FLOAT";
            }
            else if (paramMeta.typeName.equals("REAL"))
            {
                paramMeta.sqlType = java.sql.Types.REAL;
                paramMeta.sqlTypeName = "java.sql.Types.REAL";
            }
            else if (paramMeta.typeName.equals("DOUBLE")       ||
                     paramMeta.typeName.equals("DOUBLE PRECISION"))
            {
                paramMeta.sqlType = java.sql.Types.DOUBLE;
                paramMeta.sqlTypeName = "java.sql.Types.DOUBLE";
                paramMeta.typeName = "DOUBLE";
            }
            else if (paramMeta.typeName.equals("VARCHAR")      ||
                     paramMeta.typeName.equals("CHARACTER VARYING"))
            {
                paramMeta.sqlType = java.sql.Types.VARCHAR;
                paramMeta.sqlTypeName = "java.sql.Types.VARCHAR";
                paramMeta.typeName = "VARCHAR";
            }
            else if (paramMeta.typeName.equals("DATE"))
            {
                paramMeta.sqlType = java.sql.Types.DATE;
                paramMeta.sqlTypeName = "java.sql.Types.DATE";
            }
            else if (paramMeta.typeName.equals("TIME"))
            {
                paramMeta.sqlType = java.sql.Types.TIME;
                paramMeta.sqlTypeName = "java.sql.Types.TIME";
            }
            else if (paramMeta.typeName.equals("TIMESTAMP"))
            {
                // Timestamps take length 37 and their sqlType from column 6, the JDBC data type,
                // with the TIMESTAMP name only when that type is TIMESTAMP and the VARCHAR name
                // otherwise.
                paramMeta.length = 37;
                paramMeta.sqlType = procInfo.getInt(6);
                if (paramMeta.sqlType == java.sql.Types.TIMESTAMP)
                {
                    paramMeta.sqlTypeName = "java.sql.Types.TIMESTAMP";
                }
                else
                {
                    paramMeta.sqlTypeName = "java.sql.Types.VARCHAR";
                }
            }
            else if (paramMeta.typeName.equals("TIMESTAMP WITH TIME ZONE"))
            {
                paramMeta.length = 183;
                paramMeta.sqlType = procInfo.getInt(6);
                if (paramMeta.sqlType == java.sql.Types.TIMESTAMP)
                {
                    paramMeta.sqlTypeName = "java.sql.Types.TIMESTAMP";
                }
                else
                {
                    paramMeta.sqlTypeName = "java.sql.Types.VARCHAR";
                }
            }
            else if (paramMeta.typeName.equals("GRAPHIC VARYING") ||
                     paramMeta.typeName.equals("VARGRAPHIC")      ||
                     paramMeta.typeName.equals("VARGRAPH")        ||
                     paramMeta.typeName.equals("VARG"))
            {
                // mapsGraphicToChar chooses the CHAR family of types for graphic columns;
                // otherwise the national-character types are used.
                if (((DrdaCodecSettings) implConnection).baseConnection.mapsGraphicToChar())
                {
                    paramMeta.sqlType = java.sql.Types.VARCHAR;
                    paramMeta.sqlTypeName = "java.sql.Types.VARCHAR";
                }
                else
                {
                    paramMeta.sqlType = java.sql.Types.NVARCHAR;
                    paramMeta.sqlTypeName = "java.sql.Types.NVARCHAR";
                }
                paramMeta.typeName = "VARGRAPHIC";
            }
            else if (paramMeta.typeName.equals("GRAPHIC"))
            {
                if (((DrdaCodecSettings) implConnection).baseConnection.mapsGraphicToChar())
                {
                    paramMeta.sqlType = java.sql.Types.CHAR;
                    paramMeta.sqlTypeName = "java.sql.Types.CHAR";
                }
                else
                {
                    paramMeta.sqlType = java.sql.Types.NCHAR;
                    paramMeta.sqlTypeName = "java.sql.Types.NCHAR";
                }
            }
            else if (paramMeta.typeName.equals("LONG VARGRAPHIC")||
                     paramMeta.typeName.equals("LONGVARG"))
            {
                if (((DrdaCodecSettings) implConnection).baseConnection.mapsGraphicToChar())
                {
                    paramMeta.sqlType = java.sql.Types.VARCHAR;
                    paramMeta.sqlTypeName = "java.sql.Types.LONGVARCHAR";
                }
                else
                {
                    paramMeta.sqlType = java.sql.Types.NVARCHAR;
                    paramMeta.sqlTypeName = "java.sql.Types.LONGNVARCHAR";
                }
                paramMeta.typeName = "LONG VARGRAPHIC";
            }
            else if (paramMeta.typeName.equals("CLOB")         ||
                     paramMeta.typeName.equals("CHARACTER LARGE OBJECT"))
            {
                paramMeta.sqlType = java.sql.Types.CLOB;
                paramMeta.sqlTypeName = "java.sql.Types.CLOB";
            }
            else if (paramMeta.typeName.equals("DOUBLE-BYTE CHARACTER LARGE OBJECT"))
            {
                // parameterCodes on execRequest is grown to paramCount when missing or too short,
                // and the entry at this catalog position is set to 412.
                if (((DrdaOverflowReader) execRequest).parameterCodes == null ||
                    paramCount > ((DrdaOverflowReader) execRequest).parameterCodes.length)
                {
                    ((DrdaOverflowReader) execRequest).parameterCodes = new int[paramCount];
                }
                ((DrdaOverflowReader) execRequest).parameterCodes[counter] = 412;
                if (((DrdaCodecSettings) implConnection).baseConnection.mapsGraphicToChar())
                {
                    paramMeta.sqlType = java.sql.Types.CLOB;
                    paramMeta.sqlTypeName = "java.sql.Types.CLOB";
                }
                else
                {
                    paramMeta.sqlType = java.sql.Types.NCLOB;
                    paramMeta.sqlTypeName = "java.sql.Types.NCLOB";
                }

                paramMeta.typeName = "DBCLOB";
            }
            else if (paramMeta.typeName.equals("BLOB")      ||
                     paramMeta.typeName.equals("BINARY LARGE OBJECT"))
            {
                paramMeta.sqlType = java.sql.Types.BLOB;
                paramMeta.sqlTypeName = "java.sql.Types.BLOB";
            }
            else if (paramMeta.typeName.equalsIgnoreCase("XML"))
            {
                // XML parameters follow xmlParameterType: CLOB or BLOB when it names one of those,
                // SQLXML otherwise.
                if (implConnection.xmlParameterType == java.sql.Types.CLOB)
                {
                    paramMeta.sqlType = java.sql.Types.CLOB;
                    paramMeta.sqlTypeName = "java.sql.Types.CLOB";
                }
                else if (implConnection.xmlParameterType == java.sql.Types.BLOB)
                {
                    paramMeta.sqlType = java.sql.Types.BLOB;
                    paramMeta.sqlTypeName = "java.sql.Types.BLOB";
                }
                else
                {
                    paramMeta.sqlType = java.sql.Types.SQLXML;
                    paramMeta.sqlTypeName = "java.sql.Types.SQLXML";
                }
            }

            if (hasReturnValue)
            {
                originalParms.setMetadata(counter+1, paramMeta);
            }
            else
            {
                originalParms.setMetadata(counter, paramMeta);
            }
        }
        // For each parameter, t is its 1-based position: with a return slot, x 0 gives t 2 and
        // metadata index 1. Values with no data in slot 2 take the described sqlType and scale,
        // except binary values, which keep their own type.
        for (int x = 0; x < paramCount; x++)
        {
            int t = x + 1;
            if (hasReturnValue)
            {
                t++;
            }
            BaseParameterMetadata col = originalParms.getMetadata(t - 1);
            if (originalParms.getData(t, 2) == null)
            {
                DrdaColumnAccessor data = originalParms.getData(t, 1);
                if (data != null && data.sqlType != java.sql.Types.BINARY &&
                    data.sqlType != java.sql.Types.VARBINARY &&
                    data.sqlType != java.sql.Types.LONGVARBINARY)
                {
                    data.sqlType = col.sqlType;
                    data.scale = col.scale;
                }
            }
        }
        procInfo.close();
    }

    /**
     * Allocates a package section for the current SQL and installs it as the sqlda of both
     * requests, so both must exist. Type 3 without call-prepare support takes a reusable section
     * with package type 2 when the first set has parameters beyond the return slot, 1 when it has
     * none, and 0 when there are no sets; all other statements get package type 0. A separate
     * auxiliary section with package type 1 becomes execRequest's commit section.
     */
    private final void refreshDescriptors() throws SQLException
    {
        described = true;
        int packageType = 0;
        if (super.sql.getType() == 3 && !connection.callPrepareSupported)
        {
            sectionReused = true;
            sectionName = connection.sqlCache.allocate(true);
            if (super.parameterSets != null)
            {
                if ((hasReturnValue &&
                     super.parameterSets.elementAt(0).count() > 1)
                    ||
                    (!hasReturnValue &&
                     super.parameterSets.elementAt(0).count() > 0))
                {
                    packageType = 2;
                }
                else
                {
                    packageType = 1;
                }
            }
        }
        else
        {
            sectionName = connection.sqlCache.allocate(false);
        }
        sectionInfo =
                new DrdaSection(
                    implConnection.databaseName,
                    implConnection.packageCollection,
                    sectionName,
                    packageType,
                    null);
        ((DrdaInputReader) describeRequest).sqlda = sectionInfo;
        ((DrdaInputReader) execRequest).sqlda = sectionInfo;
        execRequest.commitSection = new DrdaSection(implConnection.databaseName,
                        implConnection.packageCollection,
                        connection.sqlCache.allocateAuxiliary(false),
                        1,
                        null);
    }

    /**
     * Records the old statement type for prepareExecution, then resets every prepare and describe
     * flag so the next execution prepares from scratch; describeRequest is told a new statement
     * follows.
     */
    @Override
    protected void setSql(BaseSql smt)
        throws SQLException
    {
        if (super.sql != null)
        {
            previousType = super.sql.getType();
        }
        super.sql = smt;
        sqlText = smt.getText();
        // Measured on the raw text before any normalisation, and checked against maxLength in
        // prepareExecution.
        sqlLength = sqlText.length();
        needsPrepare = true;
        firstExecution = true;
        described = false;
        paramsSent = false;
        savedColumns = null;
        executed = false;
        describeRequest.newStatement = true;
    }

    /**
     * Sends the connection's pending request after flushing earlier output, reads its replies,
     * then releases and drops its linked resource and the pending request.
     */
    @Override
    public void completePendingRequest() throws SQLException
    {
        implConnection.flushPending();
        implConnection.pendingRequest.setParameters(implConnection.pendingData);
        implConnection.pendingRequest.finishRequest();
        implConnection.pendingRequest.processReplies(super.warnings);
        ((DrdaInputReader) implConnection.pendingRequest).linkedResource.release();
        ((DrdaInputReader) implConnection.pendingRequest).linkedResource = null;
        implConnection.pendingRequest = null;
    }

    /**
     * Closes whatever results the last execution left: the current result, or else the procedure
     * result array, or else a pending result with no open cursor, which is first built through
     * getResultSet so its replies are read and then closed. resultIndex ends at 0 in every case.
     */
    public void resetResultState() throws SQLException
    {
        if (currentResult != null)
        {
            currentResult.close();
            currentResult = null;
        }
        else if (results != null)
        {
            // The loop counts with activeSection.resultSetCount, so activeSection must still be
            // the request that produced these results.
            for(int x = 0; x < activeSection.resultSetCount; x++)
            {
                results[x].close();
            }
            this.results = null;
            this.resultIndex = 0;
        }
        else if (this.state == 2)
        {
            if (((DrdaInputReader) activeSection).openCursor == null)
            {
                currentResult = (CacheableStatement) getResultSet();
                currentResult.setWarnings(super.warnings);
                currentResult.attach(this);
                currentResult.close();
                currentResult = null;
            }
        }
        resultIndex = 0;
    }

    /**
     * Removes the statement from the connection, releases its sections, closes results while
     * ignoring errors, commits under auto-commit where the statement type calls for it, closes the
     * active section, returns the session and clears state.
     */
    @Override
    public void close() throws SQLException
    {
        if (implConnection.statements != null && !implConnection.statements.isEmpty())
        {
            implConnection.statements.remove(this);
        }

        // refreshDescriptors sets both sqlda fields and sectionInfo to the same object, so once
        // the first release sets its section number to 0 the later releases here pass 0.
        if (this.describeRequest != null &&
            ((DrdaInputReader) this.describeRequest).sqlda != null)
        {
            implConnection.drda.sqlCache
                          .release(((DrdaInputReader) this.describeRequest).sqlda.sectionNumber,
                                sectionReused && !connection.callPrepareSupported);
            ((DrdaInputReader) this.describeRequest).sqlda.sectionNumber = 0;
        }

        if (execRequest != null &&
            ((DrdaInputReader) execRequest).sqlda != null)
        {
            implConnection.drda.sqlCache
                          .release(((DrdaInputReader) execRequest).sqlda.sectionNumber,
                                sectionReused && !connection.callPrepareSupported);
            ((DrdaInputReader) execRequest).sqlda.sectionNumber = 0;
        }

        // Errors while closing results are swallowed so the section, commit and session cleanup
        // below still run.
        try
        {
            if (currentResult != null)
            {
                try
                {
                    currentResult.close();
                }
                catch (Exception junk)
                {
                }
                if (currentResult.cursor != null)
                {
                    currentResult.cursor.release();
                }
                currentResult = null;
            }
            else if (results != null)
            {
                for(int x = 0; x < activeSection.resultSetCount; x++)
                {
                    results[x].close();
                }
                this.results = null;
                this.resultIndex = 0;
            }
            else if (this.state == 2)
            {
                currentResult = (CacheableStatement) getResultSet();
                currentResult.setWarnings(super.warnings);
                currentResult.attach(this);
                currentResult.close();
                currentResult = null;
            }
        }
        catch (Exception ex)
        {
        }

        // Under auto-commit with an open transaction and an executed statement, type 3 always
        // commits; type 1 commits unless singleResultCommit is set and there is at most one result
        // set.
        if (implConnection.autoCommit &&
            implConnection.transactionStarted && executed)
        {
            if (super.sql != null)
            {
                if (super.sql.getType() == 3)
                {
                    implConnection.commit();
                }
                else if (super.sql.getType() == 1)
                {
                    if (!implConnection.singleResultCommit || (results != null && results.length > 1))
                    {
                        implConnection.commit();
                    }
                }
                if (executed)
                {
                    implConnection
                        .drda.sqlCache
                            .release(sectionInfo.sectionNumber,
                                sectionReused &&
                                !connection.callPrepareSupported);
                    sectionInfo.sectionNumber = 0;
                }
            }
            else
            {
                implConnection
                    .drda.sqlCache
                        .release(sectionInfo.sectionNumber,
                            sectionReused &&
                            !connection.callPrepareSupported);
                sectionInfo.sectionNumber = 0;
            }
        }
        else
        {
            if (sectionInfo != null)
            {
                implConnection
                    .drda.sqlCache
                        .release(sectionInfo.sectionNumber,
                            sectionReused &&
                            !connection.callPrepareSupported);
                sectionInfo.sectionNumber = 0;
            }
        }

        if (activeSection != null)
        {
            activeSection.closeSection();
        }

        try
        {
            // Returning the session to the connection ignores any error.
            if (session != null)
            {
                connection.releaseSession(session);
                session = null;
            }
        }
        catch (Exception ex)
        {
        }
        clearState();
    }

    /**
     * Resets reading and describe flags, clears pending requests and the output channel, wrapping
     * protocol errors, and then lets BaseStatement clear its own state.
     */
    @Override
    public void clearState() throws SQLException
    {
        state = 0;
        resultIndex = 0;
        procMetaLoaded = false;
        paramsSent = false;
        try
        {
            execRequest.clearPending();
            rpcChannel.reset();
        }
        catch (DRDAProtocolException ex)
        {
            throw messages.wrap(ex);
        }

        super.clearState();
    }

    /**
     * Rebuilds a select so that LOB columns come back as character data, then chains a prepare of
     * the new text and an open-query command, numbered 2, on the active section. Requests are only
     * written here; their replies are read later by the result path.
     */
    private final void rewriteSelectColumns() throws SQLException
    {
        try
        {
            // With normalisation on, the text is parsed again with mode 4 so the select list can
            // be read column by column.
            if (!implConnection.sqlNormalization.equalsIgnoreCase("false"))
            {
                super.sql =
                    new BaseSql(this.sqlText,
                                4,
                                ((DrdaCodecSettings) implConnection).sqlOptions,
                                new Db2SqlTranslator(implConnection),
                                       ((DrdaCodecSettings) implConnection).parserOptions);
            }
            StringBuilder modifiedSql = new StringBuilder("SELECT ");

            // For "*" the described column names are listed explicitly; otherwise the parser's
            // select columns are used and matched by position with the described columns.
            if (super.sql.getSelectColumn(0).elementAt(0).equalsIgnoreCase("*"))
            {
                int colCount = activeSection.columns.length;
                for (int x = 0; x < colCount; x++)
                {
                    // Platform code 8 wraps a LOB column as VARCHAR(col), every other platform as
                    // CAST ( col AS LONG VARCHAR ), and the described column is marked as sent as
                    // varchar.
                    if (activeSection.columns[x].isLob())
                    {
                        // serverPlatformCode 8 uses the VARCHAR() function. Every other platform uses
                        // CAST ... AS LONG VARCHAR.
                        if (connection.serverPlatformCode != 8)
                        {
                            modifiedSql.append("CAST ( " +
                                activeSection.columns[x].name +
                                " AS LONG VARCHAR )");
                        }
                        else
                        {
                            modifiedSql.append("VARCHAR (" +
                                activeSection.columns[x].name +
                                ")");
                        }
                        // marks the lob column as bound with a varchar length
                        activeSection.columns[x].sentAsVarchar = true;
                    }
                    else
                    {
                        modifiedSql.append(activeSection.columns[x].name);
                    }
                    if (x < colCount-1)
                    {
                        modifiedSql.append(", ");
                    }
                }
                StringBuilder mySql = new StringBuilder(super.sql.getText());
                // Everything from the first "from" (case-insensitive, with surrounding whitespace)
                // onward is appended unchanged to the rebuilt list.
                for (int x=0; x + 6 <= mySql.length(); x++)
                {
                    // For "SELECT * FROM T" the match is at x 8, giving "SELECT CAST ( C1 AS LONG
                    // VARCHAR ) FROM T" for a LOB column C1; the bound x + 6 <= length keeps x + 5
                    // inside the text, and with no match nothing after the select list is
                    // appended.
                    if (Character.isWhitespace(mySql.charAt(x)) &&
                        mySql.substring(x+1, x+5).equalsIgnoreCase("from") &&
                        Character.isWhitespace(mySql.charAt(x+5)))
                    {
                        modifiedSql.append(mySql.substring(x));
                        break;
                    }
                }
                super.sql =
                    new BaseSql(modifiedSql.toString(),
                                0,
                                ((DrdaCodecSettings) implConnection).sqlOptions,
                                new Db2SqlTranslator(implConnection), ((DrdaCodecSettings) implConnection).parserOptions);
            }
            else
            {
                int colCount = super.sql.getSelectColumnCount();
                for (int x = 0; x < colCount; x++)
                {
                    if (activeSection.columns[x].isLob())
                    {
                        if (connection.serverPlatformCode != 8 )
                        {
                            modifiedSql.append("CAST ( ");
                            // The column's tokens are joined with nothing between them, so spacing
                            // comes only from the tokens.
                            for (int y = 0; y < super.sql.getSelectColumn(x).size(); y++)
                            {
                                modifiedSql.append(super.sql.getSelectColumn(x).elementAt(y));
                            }
                            modifiedSql.append(" AS LONG VARCHAR )");
                            activeSection.columns[x].sentAsVarchar = true;
                        }
                        else
                        {
                            modifiedSql.append("VARCHAR (");
                            for (int y = 0; y < super.sql.getSelectColumn(x).size(); y++)
                            {
                                modifiedSql.append(super.sql.getSelectColumn(x).elementAt(y));
                            }
                            modifiedSql.append(")");
                            activeSection.columns[x].sentAsVarchar = true;
                        }
                    }
                    else
                    {

                        for (int y = 0; y < super.sql.getSelectColumn(x).size(); y++)
                        {
                            modifiedSql.append(super.sql.getSelectColumn(x).elementAt(y));
                        }
                    }
                    if (x != colCount - 1)
                    {
                        modifiedSql.append(", ");
                    }
                }
                StringBuilder mySql = new StringBuilder(super.sql.getText());
                for (int x=0; x + 6 <= mySql.length(); x++)
                {
                    if (Character.isWhitespace(mySql.charAt(x)) &&
                        mySql.substring(x+1, x+5).equalsIgnoreCase("from") &&
                        Character.isWhitespace(mySql.charAt(x+5)))
                    {
                        modifiedSql.append(mySql.substring(x));
                        break;
                    }
                }
                super.sql =
                    new BaseSql(modifiedSql.toString(),
                                0,
                                ((DrdaCodecSettings) implConnection).sqlOptions,
                                new Db2SqlTranslator(implConnection),
                                       ((DrdaCodecSettings) implConnection).parserOptions);
            }
        }
        catch(SQLException sqle)
        {
            throw sqle;
        }

        // The section is marked before the prepare of the rebuilt text is written and again after
        // the request is finished.
        activeSection.columnsRewritten = true;
        String check = super.sql.getText();
        if (!implConnection.sqlNormalization.equalsIgnoreCase("false"))
        {
            check = stripComments(check);
        }
        activeSection.addPrepare(check, false, false, true);
        ((DrdaQueryRequest) activeSection).addOpenQuery(super.warnings, false, (short) 2);
        activeSection.finishRequest();
        activeSection.columnsRewritten = true;
    }

    /**
     * Re-runs the current statement after a failed reply: the reply is discarded, metadata is
     * restored from savedColumns or described anew, values are converted to the described types,
     * and execute sends the request again. Its replies are read at once and the new result type is
     * returned.
     */
    private final int retryExecute() throws SQLException
    {
        activeSection.discardReply();
        if (savedColumns != null)
        {
            for (int x = 0; x < currentParams.count(); x++)
            {
                currentParams.setMetadata(x, savedColumns[x]);
            }
        }
        else
        {
            describeParameters(currentParams);
        }
        convertParamTypes();
        execute();
        activeSection.processReplies(super.warnings);
        return activeSection.readResultType();
    }

    /**
     * Re-runs only the batch entries whose code is -3, one request each, and leaves the other
     * codes as they were. With codes [1, -3, -3, 1] entry 1 gets its metadata from savedColumns, a
     * describe, or parameterMetadata.load(); entry 2 copies metadata from set 1 when the describe
     * left paramsSent true. Each re-run converts values, prepares if needed, executes and stores
     * its update count in the new array.
     */
    private final void executeWithLocators()
        throws SQLException
    {
        int[] failed = ((DrdaPreparedStatement) activeSection).returnCodes;
        int[] succeeded = new int[failed.length];

        activeSection.discardReply();
        ((DrdaPreparedStatement) activeSection).suspended = false;
        ((DrdaPreparedStatement) activeSection).outputDrained = true;
        if (connection.trackPrepareSequence && implConnection.autoCommit &&
            implConnection.transactionStarted)
        {
            needsPrepare = true;
        }
        // entries marked -3 failed and are executed again one by one
        paramsSent = false;
        for (int x = 0; x < failed.length; x++)
        {
            if (failed[x] != -3)
            {
                succeeded[x] = failed[x];
                paramsSent = false;
            }
            else
            {
                currentParams = super.parameterSets.elementAt(x);
                if (!paramsSent)
                {
                    if (savedColumns != null)
                    {
                        for (int z = 0;
                            z < currentParams.count(); z++)
                        {
                            currentParams.setMetadata(z, savedColumns[z]);
                        }
                    }
                    else if (connection.describeInputSupported ||
                             super.parameterMetadata == null)
                    {
                        describeParameters(currentParams);
                    }
                    else
                    {
                        super.parameterMetadata.load();
                    }
                }
                else
                {
                    for (int z = 0;
                        z < currentParams.count(); z++)
                    {
                        currentParams.setMetadata(z,
                            super.parameterSets.elementAt(x-1).getMetadata(z));
                    }
                }
                convertParamTypes();
                activeSection.resetRequest();
                ((DrdaPreparedStatement) activeSection).setParameters(currentParams);
                if (needsPrepare)
                {
                    activeSection.addPrepare(sqlText, false, false, false);
                    needsPrepare = false;
                    ((DrdaPreparedStatement) activeSection).writeExecute(2, false, super.parameterSets);
                }
                else
                {
                    ((DrdaPreparedStatement) activeSection).writeExecute(1, false, super.parameterSets);
                }
                activeSection.finishRequest();
                activeSection.processReplies(super.warnings);
                ((DrdaInputReader) activeSection).replyState = 0;
                succeeded[x] = activeSection.getUpdateCount();

                // Under tracked auto-commit with an open transaction every re-run forces the next
                // one to prepare again.
                if (connection.trackPrepareSequence && implConnection.autoCommit &&
                    implConnection.transactionStarted)
                {
                    needsPrepare = true;
                }
            }
        }
        ((DrdaPreparedStatement) activeSection).returnCodes = succeeded;
    }

    /**
     * Converts each bound value toward its described parameter type before a re-run: byte values
     * are decoded to text with the alternate or default converter, or to BigDecimal with the
     * value's scale; values read with getBoolean become "t"/"f" for character targets or "1"/"0"
     * otherwise; streams are reset to the start. Any failure is turned into an SQLException by the
     * error factory.
     */
    private final void convertParamTypes() throws SQLException
    {
        for (int x = 0; x < currentParams.count(); x++)
        {
            BaseParameterMetadata col = currentParams.getMetadata(x);
            DrdaColumnAccessor input = currentParams.getData(x+1, 1);
            try
            {
                if (!input.isNull())
                {
                    switch (input.getValueType())
                    {
                        case 2:
                            switch (input.sqlType)
                            {
                                // These are the java.sql.Types codes for LONGNVARCHAR, NCHAR,
                                // NVARCHAR, LONGVARCHAR, CHAR and VARCHAR, followed by NUMERIC and
                                // DECIMAL.
                                case -16:
                                case -15:
                                case -9:
                                case -1:
                                case 1:
                                case 12:
                                    if (connection.useAlternateConverter)
                                    {
                                        input.setValue(connection.ccsidConverterAlt.decode(
                                            input.getBytes(-1, messages),
                                            0,
                                            input.getBytes(-1, messages).length));
                                        break;
                                    }
                                    input.setValue(connection.defaultConverter.decode(
                                        input.getBytes(-1, messages),
                                        0,
                                        input.getBytes(-1, messages).length));
                                    break;
                                case 2:
                                case 3:
                                    input.setValue(new BigDecimal(
                                        DrdaDecimal.decode(
                                            input.getBytes(-1, messages),
                                            input.scale)));
                                    break;
                                default:
                                    break;
                            }
                        break;
                        case 9:
                            // Only parameters described with a precision below 5 are changed;
                            // wider targets keep the value as it is.
                            if (col.precision < 5)
                            {
                                switch(col.sqlType)
                                {
                                    case -16:
                                    case -15:
                                    case -9:
                                    case -1:
                                    case 1:
                                    case 12:
                                        if (input.getBoolean(this.messages))
                                        {
                                            input.setValue("t");
                                        }
                                        else
                                        {
                                            input.setValue("f");
                                        }
                                        break;
                                    default:
                                        if (input.getBoolean(this.messages))
                                        {
                                            input.setValue("1");
                                        }
                                        else
                                        {
                                            input.setValue("0");
                                        }
                                        break;
                                }
                            }
                        break;
                        case 14:
                            // The stream is reset before its bytes are read again, so a value
                            // already sent once starts from its first byte.
                            input.getBinaryStream(-1, ((DrdaCodecSettings) implConnection).baseConnection, messages).reset();
                            switch (col.sqlType)
                            {
                                case -16:
                                case -15:
                                case -9:
                                case -1:
                                case 1:
                                case 12:
                                {
                                    byte[] temp = input.getBytes(-1, messages);
                                    input.setValue(connection.defaultConverter.decode(temp, 0, temp.length));
                                }
                                break;
                                default:
                                break;
                            }
                        break;
                        case 15:
                            input.getStream(-1, ((DrdaCodecSettings) implConnection).baseConnection, messages).reset();
                        break;
                        case 16:
                            input.getAsciiStream(-1, ((DrdaCodecSettings) implConnection).baseConnection, messages).reset();
                        break;
                        case 17:
                            input.getBinaryStream(-1, ((DrdaCodecSettings) implConnection).baseConnection, messages).reset();
                        break;
                        case 18:
                            input.getStream(-1, ((DrdaCodecSettings) implConnection).baseConnection, messages).reset();
                        break;
                        default:
                        break;
                    }
                }
                // A DOUBLE value bound to a DECFLOAT parameter keeps DOUBLE; every other value
                // takes the described sqlType.
                if (input.sqlType == java.sql.Types.DOUBLE &&
                    col.typeName.equals("DECFLOAT"))
                {
                    input.sqlType = java.sql.Types.DOUBLE;
                }
                else
                {
                    input.sqlType = col.sqlType;
                }

                // Scale is copied from the description except for timestamps, which keep their
                // own.
                if (input.sqlType != java.sql.Types.TIMESTAMP)
                {
                    input.scale = col.scale;
                }
            }
            catch (Exception ex)
            {
                throw connection.errorFactory.toSQLException(ex);
            }
        }
    }

    // Replaces tabs and line breaks with spaces, leaving string literals
    // and "--" comments untouched.
    private final String stripComments(String text) throws SQLException
    {
         // States: 0 plain text, 1 after one "-", 2 inside a "--" comment until a line break, 3
         // inside a quoted literal. Inside comments and literals nothing is replaced, and the
         // break that ends a comment stays as it is: "a\t--x\tb\nc" becomes "a --x\tb\nc". A
         // doubled quote leaves and re-enters state 3, so it stays inside the literal.
         int limit = text.length();
         int state = 0;
         StringBuilder stripped =
             new StringBuilder(text);
         for(int x = 0; x < limit; x++)
         {
             char c = stripped.charAt(x);
             switch(state)
             {
                 case 0:
                     switch(c)
                     {
                         case '-':
                             state = 1;
                         break;
                         case '\'':
                             state = 3;
                         break;
                         case '\t':
                             stripped.setCharAt(x, ' ');
                         break;
                         case '\n':
                         case '\r':
                             stripped.setCharAt(x, ' ');
                             state = 0;
                         break;
                         default:
                             state = 0;
                         break;
                     }
                 break;
                 case 1:
                     switch(c)
                     {
                         case '-':
                             state = 2;
                         break;
                         case '\t':
                             stripped.setCharAt(x, ' ');
                         break;
                         case '\n':
                         case '\r':
                             stripped.setCharAt(x, ' ');
                             state = 0;
                         break;
                         default:
                             state = 0;
                         break;
                     }
                 break;
                 case 2:
                     switch (c)
                     {
                         case '\n':
                         case '\r':
                             state = 0;
                         break;
                         default:
                             state = 2;
                         break;
                     }
                 break;
                 case 3:
                     switch (c)
                     {
                         case '\'':
                             state = 0;
                         break;
                         default:
                             state = 3;
                         break;
                     }
                 break;

             }
         }
         return stripped.toString();
    }

    /**
     * Binds the statement to a new connection and drops the old requests; setSession and then
     * setRpcChannel rebuild them on a cached session switched to big-endian and on the
     * connection's writer, and maxLength is chosen as in the constructor.
     */
    @Override
    public void setConnection(DrdaCodecSettings conn)
    {
        super.baseConnection = conn;
        implConnection = (DB2ImplConnection)conn;
        connection = implConnection.drda;
        activeSection = null;
        execRequest = null;
        describeRequest = null;
        DrdaPacketReader preader = connection.getCachedSession();
        preader.bigEndian = true;
        setSession(preader);
        setRpcChannel(implConnection.writer);
        if (connection.serverPlatformCode >= 7)
        {
            maxLength = 2 * 1024 * 1024;
        }
        else
        {
            maxLength = 32765;
        }
    }

    /**
     * The given result is reopened and becomes current. The argument must be a CacheableStatement.
     */
    @Override
    public void setResultSet(BaseResults results)
        throws SQLException
    {
        CacheableStatement result = (CacheableStatement)results;
        // The result is reopened before it becomes current, so later reads start from a reopened
        // state.
        result.reopen();
        currentResult = result;
    }

}
