package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.BaseColumn;
import com.dalretec.jdbc.mysqlbase.DriverUtil;
import com.dalretec.jdbc.mysqlbase.ObjectHolder;
import com.dalretec.jdbc.mysqlbase.StatementBase;
import com.dalretec.jdbc.sqlserver.tds.TdsRequest;

import java.sql.SQLException;

/**
 * A statement on a SQL Server connection: sends its SQL as a batch (TdsRequest) and reads the
 * results of the response one after another, a result set (COLMETADATA and rows) or an update
 * count (DONE). The rows are read from the socket as they are asked for, through a TdsSession of
 * the statement's own; a request of another statement on the connection first spools what is left
 * of this one (TdsSession.flushBuffered), so its rows can still be read.
 */
final class SQLServerStatement extends StatementBase
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final SQLServerImplConnection conn;
    private TdsRequest request;
    private BaseColumn[] columns;
    /** A catalog statement's function (ColumnInfoData), arguments and JDBC column labels; 0 and null for a query. */
    private final int catalogFunction;
    private final com.dalretec.jdbc.sqlserverbase.BaseImplResultSet.Arguments arguments;
    private final String[] labels;
    private SQLServerResultSet results;
    private ObjectHolder metaData;
    private long updateCount = -1;

    SQLServerStatement(SQLServerImplConnection conn)
    {
        this.conn = conn;
        connection = conn;
        catalogFunction = conn.nextCatalogFunction;
        arguments = conn.nextArguments;
        labels = conn.nextLabels;
    }

    public boolean execute(String sql) throws SQLException
    {
        return run(sql, null);
    }

    /** The prepared text; its ? markers become sp_executesql's parameters. */
    private String preparedSql;

    /** Nothing goes to the server until the statement runs: gives the number of ? markers. */
    public int prepare(String sql) throws SQLException
    {
        preparedSql = sql;
        // its results come from sp_executesql, forward-only whatever type was asked for (no cursor)
        resultSetType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
        return TdsRequest.nameMarkers(sql, new StringBuilder());
    }

    /** Runs the prepared text through sp_executesql with each value in the type its JDBC type names. */
    public boolean execute(Object[] values, int[] sqlTypes) throws SQLException
    {
        com.dalretec.sqlserverutil.ParameterList list = new com.dalretec.sqlserverutil.ParameterList();
        for (int i = 0; i < values.length; i++) {
            com.dalretec.jdbc.sqlserver.tds.TdsParameter p = parameter(values[i], sqlTypes[i]);
            p.output = outParameters != null && outParameters[i];
            list.add(p);
        }
        outValues = null;
        // a procedure call with output parameters: their server types from the procedure's metadata
        if (outParameters != null && preparedSql.trim().regionMatches(true, 0, "EXEC", 0, 4)) {
            takeSocket();
            discard();
            if (session == null)
                session = new com.dalretec.jdbc.sqlserver.TdsSession(conn.tdsConnection, conn.socket,
                    conn.tdsConnection.packetSize, conn.tdsConnection.charCodec);
            new StoredProcParamLoader(conn.exceptions, conn.tdsConnection, session, conn.sink, preparedSql, list, false)
                .fetchParameters();
        }
        return run(preparedSql, list);
    }

    /** A value as the TdsParameter TdsRequest writes: its server type and its Java form for it. */
    static com.dalretec.jdbc.sqlserver.tds.TdsParameter parameter(Object v, int sqlType) throws SQLException
    {
        // Binary values over 8000 bytes become varbinary(max), and other values over 4000
        // characters of text become nvarchar(max). For example, a 5000-character string is sent as
        // nvarchar(max).
        String type;
        switch (sqlType) {
            case java.sql.Types.BIT: case java.sql.Types.BOOLEAN: type = "bit"; break;
            case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: type = "int"; break;
            case java.sql.Types.BIGINT: type = "bigint"; break;
            case java.sql.Types.REAL: type = "real"; break;
            case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: type = "float"; break;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: type = "decimal"; break;
            case java.sql.Types.DATE: type = "date"; break;
            case java.sql.Types.TIME: type = "time(7)"; break;
            case java.sql.Types.TIMESTAMP: type = "datetime2(7)"; break;
            case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.BLOB: type = v != null && ((byte[]) v).length > 8000 ? "varbinary(max)" : "varbinary(8000)"; break;
            default: type = v != null && v.toString().length() > 4000 ? "nvarchar(max)" : "nvarchar(4000)"; break;
        }
        com.dalretec.jdbc.sqlserver.tds.TdsParameter p = new com.dalretec.jdbc.sqlserver.tds.TdsParameter(v, type);
        if (v instanceof Boolean && !type.equals("bit"))
            p.value = (Boolean) v ? 1 : 0;
        // A negative scale is raised to 0, so 1E+3 is sent as 1000 in decimal(38,0). Only the type
        // name's scale is capped at 38; 12.345 gives decimal(38,3).
        if (type.equals("decimal")) {
            java.math.BigDecimal d = v == null ? null : v instanceof java.math.BigDecimal ? (java.math.BigDecimal) v
                : new java.math.BigDecimal(v.toString());
            if (d != null && d.scale() < 0)
                d = d.setScale(0);
            p.value = d;
            p.scale = d == null ? 0 : Math.min(38, d.scale());
            p.typeName = "decimal(38," + p.scale + ")";
        } else if (v instanceof String && (type.equals("int") || type.equals("bigint") || type.equals("float")
            || type.equals("real") || type.equals("bit"))) {
            // Text for a numeric or bit type is trimmed and parsed as a BigDecimal. Text that
            // isn't a number throws NumberFormatException.
            p.value = new java.math.BigDecimal(((String) v).trim());
        } else if (v != null && type.equals("date")) {
            // Text without a space is read as a date; text with one is read as a timestamp and cut
            // to its date.
            p.value = v instanceof java.sql.Date ? ((java.sql.Date) v).toLocalDate()
                : v instanceof java.time.LocalDate ? v
                : v.toString().trim().indexOf(' ') < 0 ? java.sql.Date.valueOf(v.toString().trim()).toLocalDate()
                : java.sql.Timestamp.valueOf(v.toString()).toLocalDateTime().toLocalDate();
        } else if (v != null && type.startsWith("time(")) {
            p.value = v instanceof java.sql.Time ? ((java.sql.Time) v).toLocalTime()
                : v instanceof java.time.LocalTime ? v : java.time.LocalTime.parse(v.toString());
        } else if (v != null && type.startsWith("datetime2")) {
            p.value = v instanceof java.sql.Timestamp ? ((java.sql.Timestamp) v).toLocalDateTime()
                : v instanceof java.time.LocalDateTime ? v : v instanceof java.util.Date
                ? new java.sql.Timestamp(((java.util.Date) v).getTime()).toLocalDateTime()
                : java.sql.Timestamp.valueOf(v.toString()).toLocalDateTime();
        }
        return p;
    }

    private boolean run(String sql, com.dalretec.sqlserverutil.ParameterList parameters) throws SQLException
    {
        if (conn.isClosed())
            throw conn.exceptions.createException(6166, "08003");
        // This statement's own earlier response is dropped. Another statement's response is
        // spooled so that its rows stay readable.
        if (conn.busy == this)
            discard();
        else if (conn.busy != null)
            conn.busy.spool();
        warnings = null;                                // a statement's warnings are those of its last run
        if (session == null)
            session = new com.dalretec.jdbc.sqlserver.TdsSession(conn.tdsConnection, conn.socket,
                conn.tdsConnection.packetSize, conn.tdsConnection.charCodec);
        else
            discard();
        // Parameterised runs never open a cursor. Any other run that isn't forward-only and
        // read-only goes through a server cursor.
        if (parameters == null && (resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY
            || concurrency != java.sql.ResultSet.CONCUR_READ_ONLY))
            return openCursor(sql);
        request = new TdsRequest(conn.tdsConnection, session, conn.sink);
        request.setSql(sql);
        // busy is set before the request is sent, so that cancel, called from the timer thread,
        // sees this statement as the owner.
        conn.busy = this;
        java.util.TimerTask timeout = null;
        // The timer thread is shared and daemon, so it never keeps the JVM alive. The task is
        // cancelled in the finally block, so a timeout can fire only while the request is sent and
        // the head of the first result is read.
        if (queryTimeout > 0) {
            timeout = new java.util.TimerTask() {
                public void run()
                {
                    try {
                        SQLServerStatement.this.cancel();
                    } catch (SQLException e) {
                        // the request ended meanwhile
                    }
                }
            };
            TIMER.schedule(timeout, queryTimeout * 1000L);
        }
        boolean rows;
        try {
            request.execute(1, parameters);             // reads the first packet of the response
            rows = readResult();
        } finally {
            if (timeout != null)
                timeout.cancel();
        }
        // a batch without a result of its own (DDL, SET) counts as an update of no rows
        if (!rows && updateCount == -1)
            updateCount = 0;
        return rows;
    }

    /** Reads the head of the next result: true for a result set, whose rows follow. */
    private boolean readResult() throws SQLException
    {
        columns = null;
        results = null;
        metaData = null;
        updateCount = -1;
        if (request == null)
            return false;
        int kind;
        try {
            kind = request.nextResult();
            takeWarnings(request);
        } catch (SQLException e) {
            // When the error ends the response, the socket and the return values are released
            // here; otherwise the later results can still be read.
            if (!request.hasMoreResults())
                discard();
            throw e;
        }
        if (kind == 0) {
            updateCount = request.rowCount;
            return false;
        }
        // A negative kind means the response has ended. discard releases the socket and keeps its
        // return values for getOutValue.
        if (kind < 0) {
            discard();
            return false;
        }
        // A catalog call can have more labels than the server sends columns. The extra columns are
        // nullable nvarchar placeholders, which ColumnInfoData fills. Server columns past the
        // labels are dropped.
        columns = new BaseColumn[labels != null ? labels.length : request.columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (i < request.columns.length) {
                columns[i] = new SQLServerColumn(conn, request.columns[i]);
            } else {                                    // made up by ColumnInfoData
                columns[i] = new BaseColumn();
                columns[i].sqlType = java.sql.Types.VARCHAR;
                columns[i].typeName = "nvarchar";
                columns[i].nullable = 1;
            }
            if (labels != null)
                columns[i].columnLabel = labels[i];
        }
        results = new SQLServerResultSet(conn, request, catalogFunction, arguments);
        metaData = DriverUtil.classCreator.createObjectHolder(columns, conn.exceptions);
        return true;
    }

    public boolean nextResult() throws SQLException
    {
        // Closing reads and drops the rest of the rows, so the next result's head is at the front
        // of the stream.
        if (results != null)
            results.close();
        return readResult();
    }

    private static final java.util.Timer TIMER = new java.util.Timer("sqlserver-query-timeout", true);

    /**
     * Sends the attention (AttentionRequest, packet type 6) while this statement's response is
     * being read; the server ends the response with DONE_ATTN, which the reading thread throws
     * as a cancel error (HY008). The connection stays usable. The attention, one 8-byte header,
     * goes out through a packet writer of its own on the socket: cancel may run on the timeout
     * timer's thread while the statement's thread writes the next request into conn.sink.
     */
    public void cancel() throws SQLException
    {
        // request is read once, because the statement's own thread may set it to null at any time.
        TdsRequest r = request;
        if (r != null && conn.busy == this && r.hasMoreResults())
            new com.dalretec.jdbc.sqlserver.tds.AttentionRequest(conn.tdsConnection, conn.session,
                new TdsEventSink(conn.socket, conn.sink.codec, false, false)).send(null);
    }

    /**
     * A scrollable or updatable result: a server cursor over the query (sp_cursoropen), static for
     * an insensitive type, keyset for a sensitive one, with optimistic concurrency by values when
     * updatable. Its last column, the row status, is not one of the result's.
     */
    private boolean openCursor(String sql) throws SQLException
    {
        com.dalretec.jdbc.sqlserver.tds.TdsCursor cursor =
            new com.dalretec.jdbc.sqlserver.tds.TdsCursor(conn.tdsConnection, session, conn.sink, resultSetType);
        // The last argument depends only on concurrency, so a forward-only but updatable statement
        // also gets a cursor here.
        cursor.open(sql, resultSetType == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE ? 1 : 8,
            concurrency == java.sql.ResultSet.CONCUR_UPDATABLE ? 4 : 1);
        // The last cursor column is the row status, so it is left out of the result's columns.
        columns = new BaseColumn[cursor.columns.length - 1];
        for (int i = 0; i < columns.length; i++)
            columns[i] = new SQLServerColumn(conn, cursor.columns[i]);
        results = new SQLServerResultSet(conn, cursor, this);
        metaData = DriverUtil.classCreator.createObjectHolder(columns, conn.exceptions);
        updateCount = -1;
        return true;
    }

    /** Makes this statement the one whose response is on the socket, spooling another's first. */
    void takeSocket() throws SQLException
    {
        if (conn.busy != null && conn.busy != this)
            conn.busy.spool();
        conn.busy = this;
    }

    /** The RETURNVALUE values of the last response, one per output parameter in their order. */
    private java.util.List<com.dalretec.jdbc.sqlserverbase.BaseData> outValues;

    public boolean takesOutParameters()
    {
        return true;
    }

    /** An output parameter's value, once the response is read to its end. */
    public Object getOutValue(int index) throws SQLException
    {
        // Drains every remaining result until the end of the response, where discard collects the
        // RETURNVALUE values.
        if (request != null)
            while (nextResult() || updateCount != -1) {
                // the output values come after the results
            }
        // k counts the output parameters before the 1-based index. With outParameters {false,
        // true, true} and index 3, k is 1, which is the second returned value.
        int k = 0;
        for (int i = 0; i < index - 1; i++)
            if (outParameters[i])
                k++;
        if (outValues == null || k >= outValues.size())
            throw new SQLException("Parameter " + index + " has no output value.", "07009");
        return outValues.get(k).getValue();
    }

    /** Moves the INFO messages read so far (SQLWarnings) from the request to the statement's chain. */
    private void takeWarnings(TdsRequest r)
    {
        if (r == null || r.warnings == null)
            return;
        if (warnings == null)
            warnings = r.warnings;
        else
            warnings.setNextWarning(r.warnings);
        // Cleared so that the same warnings are never chained twice; readResult and discard both
        // call this.
        r.warnings = null;
    }

    /** The statement's own reader of the socket. */
    private com.dalretec.jdbc.sqlserver.TdsSession session;

    /** Reads the rest of the response into the session's spool, leaving the socket to another statement. */
    void spool() throws SQLException
    {
        try {
            if (session != null)
                session.flushBuffered();
        } catch (com.dalretec.mysqlutil.LocalizedException e) {
            throw conn.exceptions.createException(e);
        }
        if (conn.busy == this)
            conn.busy = null;
    }

    /** Reads and drops what is left of the response; rows not read yet can't be read any more. */
    void discard() throws SQLException
    {
        // The server cursor can be closed only while the connection is open, and it is closed
        // before the request is given up.
        if (results != null && results.cursor != null && !results.closed && !conn.isClosed())
            results.close();
        if (results != null)
            results.closed = true;
        TdsRequest r = request;
        // The request is set to null first, so a concurrent cancel finds no response to interrupt.
        request = null;
        takeWarnings(r);
        // The return values are copied before the request is closed. An empty list leaves the
        // earlier outValues in place.
        if (r != null && !r.returnValues.isEmpty())
            outValues = new java.util.ArrayList<com.dalretec.jdbc.sqlserverbase.BaseData>(r.returnValues);
        if (conn.busy == this)
            conn.busy = null;
        if (r != null && !conn.isClosed())
            r.close();
    }

    public AbstractResultSet getResults()
    {
        return results;
    }

    public BaseColumn[] getColumns()
    {
        return columns;
    }

    public ObjectHolder getMetaData()
    {
        return metaData;
    }

    public long getUpdateCount()
    {
        return updateCount;
    }

    public long getLastInsertId()
    {
        return 0;
    }

    public void closeResults()
    {
    }

    public void close() throws SQLException
    {
        discard();
    }
}
