package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.NetMessage;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.RowDataMessage;
import com.dalretec.jdbc.oracle.net8.ShortMessage;
import com.dalretec.jdbc.oracle.net8.StatusMessage;
import com.dalretec.jdbc.oraclebase.BaseImplStatement;

import java.io.IOException;
import java.sql.SQLException;

/**
 * One statement on an Oracle connection as its cursor sees it: the server cursor id, the column
 * defines kept from the last describe, the queue its requests go out through, the status of the
 * last call, and whether the statement can still be used.
 */
public class OracleImplStatement extends BaseImplStatement {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Requests queued on the session and sent together. */
    public static class RequestQueue {
        private final NetSession session;

        public RequestQueue(NetSession session) {
            this.session = session;
        }

        public void add(NetMessage message) {
            session.append(message);
        }

        /** Sends the queued requests as one message. */
        public void write() throws SQLException {
            session.flush();
        }

        /** Pushes what was sent out of the socket's buffers. */
        public void flush() throws SQLException {
            try {
                session.socket.getOutputStream().flush();
            } catch (IOException e) {
                throw session.errors.wrap(e);
            }
        }
    }

    public OracleImplConnection implConnection;
    public NetSession session;
    public RequestQueue requestQueue;
    /** Status of the last call made for the statement itself (close). */
    public StatusMessage status;
    public ShortMessage closeRequest;
    /** The bind values that go after a request built from cached values, null when none. */
    public RowDataMessage parameterData;
    public OracleCursor currentCursor;
    public short cursorId;
    /** One of the ResultSet TYPE_ constants. */
    public int resultSetType;
    /** Largest number of bytes a column value is read with; 0 for no limit. */
    public int maxFieldSize;
    public boolean executed;
    public boolean executing;
    public boolean arrayBindUsed;
    public boolean reusable = true;
    public boolean broken;
    /** Close the server cursor even when all rows were read. */
    public boolean alwaysCloseCursor;
    private ColumnDescriptor[] columns;

    public OracleImplStatement(OracleImplConnection connection, int resultSetType) {
        this.connection = connection;
        this.implConnection = connection;
        // The statement stays on the session it was made on; its requests and replies all go
        // through it.
        this.session = connection.netSession;
        this.requestQueue = new RequestQueue(this.session);
        this.status = new StatusMessage(connection);
        this.resultSetType = resultSetType;
    }

    /** The column defines of the last describe, null before one (getColumns is StatementBase's). */
    public ColumnDescriptor[] getDefines() {
        return columns;
    }

    /** Keeps the column defines for the next execute of the statement. */
    public void registerDefines(ColumnDescriptor[] columns) {
        this.columns = columns;
    }

    /** Queues the bind values after the request. */
    public void writeParameters(RequestQueue queue) {
        if (parameterData != null) {
            queue.add(parameterData);
        }
    }

    /** Reads the reply to a request of the statement into status. */
    public void readResponse(NetMessage request) throws SQLException {
        implConnection.execute(request, status);
    }

    /**
     * Most bytes one row takes on the wire: each column's byte size, cut to maxFieldSize when that
     * is set; -1 when a column has no bound (LONG, LONG RAW, objects) or there are no columns.
     */
    public static int computeRowLength(ColumnDescriptor[] columns, int maxFieldSize) {
        if (columns == null || columns.length == 0) {
            return -1;
        }
        long length = 0; // a long: LOB columns report Integer.MAX_VALUE, whose sum overflowed to 0
        for (ColumnDescriptor column : columns) {
            switch (column.position) {
            case 8:
            case 24:
            case 108:
            case 109:
            case 172:
                return -1;
            default:
                // The larger of the two sizes, cut to maxFieldSize, plus one per column; e.g.
                // sizes 10 and 20 with maxFieldSize 15 give 11 + 16 = 27.
                int size = Math.max(column.displaySize, column.displayWidth);
                if (maxFieldSize > 0 && size > maxFieldSize) {
                    size = maxFieldSize;
                }
                length += size + 1L;
            }
        }
        // Kept within int, so very wide rows report Integer.MAX_VALUE rather than a wrapped value.
        return (int) Math.min(length, Integer.MAX_VALUE);
    }

    /** The columns of the current result as the JDBC result set reports them, null for a count. */
    private com.dalretec.jdbc.mysqlbase.BaseColumn[] resultColumns;
    private com.dalretec.jdbc.mysqlbase.ObjectHolder metaData;
    private long updateCount = -1;

    /**
     * Parses and executes the SQL text on a new server cursor (OALL8, function 94). A query's
     * reply describes its columns (16); its rows are then fetched by an OracleCursor on that
     * cursor. Other statements give the row count of their status, and their cursor is closed.
     */
    public boolean execute(String sql) throws SQLException {
        return run(sql, null);
    }

    /** The SQL text of prepare, run by execute(values, types) with the values bound. */
    private String preparedSql;

    /**
     * Keeps the SQL text; its parameters are the ? markers outside quotes and comments, each
     * written as the server's bind variable :1, :2, ... in its place.
     */
    public int prepare(String sql) throws SQLException {
        // Each ? becomes ":n", one character longer or more, so 16 spare characters cover the
        // first markers without regrowing.
        StringBuilder text = new StringBuilder(sql.length() + 16);
        int from = 0;
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // A quoted run ends at the next same quote; a doubled quote inside it just closes one
            // run and opens the next, so no ? between them is counted. An unclosed quote or
            // comment runs to the end of the text.
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                i = end < 0 ? sql.length() : end;
            } else if (c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                // Leaves i on the closing '/', which the loop step then passes.
                i = end < 0 ? sql.length() : end + 1;
            } else if (c == '?') {
                // Numbered from 1 in the order met, e.g. "SELECT ? FROM t WHERE a = '?'" becomes
                // "SELECT :1 FROM t WHERE a = '?'" and the count is 1.
                text.append(sql, from, i).append(':').append(++count);
                from = i + 1;
            }
        }
        preparedSql = text.append(sql, from, sql.length()).toString();
        return count;
    }

    /**
     * Runs the prepared SQL with the values bound: the execute call describes each bind
     * (BindParameter in a BindParameterArray) and a row data message (7) after it carries the
     * values.
     */
    public boolean execute(Object[] values, int[] sqlTypes) throws SQLException {
        BindParameterArray binds = new BindParameterArray();
        // values, sqlTypes and outParameters, when set, must have at least values.length entries
        // each.
        for (int i = 0; i < values.length; i++) {
            if (outParameters != null && outParameters[i]) {
                outBind(binds.allocate(), sqlTypes[i]);
            } else if ((sqlTypes[i] == 54321 || sqlTypes[i] == 12345) && values[i] instanceof byte[]) {
                // a LOB's locator, as the LOB searches set it (54321 a BLOB's, 12345 a CLOB's)
                byte[] locator = (byte[]) values[i];
                BindParameter p = binds.allocate();
                p.init(sqlTypes[i] == 54321 ? 113 : 112, sqlTypes[i] == 54321 ? 0 : 1, locator.length, locator.length, 0, 0, null, null);
                p.data = locator;
                p.dataOffset = 0;
                p.dataLength = locator.length;
            } else {
                bind(binds.allocate(), values[i]);
            }
        }
        // Kept after the run so getOutValue can read the OUT values that the reply wrote into
        // these binds.
        outBinds = binds;
        outTypes = sqlTypes;
        return run(preparedSql, binds);
    }

    /** The binds of the last execute and their JDBC types, for the OUT values read after it. */
    private BindParameterArray outBinds;
    private int[] outTypes;

    public boolean takesOutParameters() {
        return true;
    }

    /**
     * An OUT parameter: its wire type from its JDBC type, flag 0x10 (no value goes out, the
     * server sends one back in the row data message of the reply).
     */
    private void outBind(BindParameter p, int sqlType) {
        int type;
        switch (sqlType) {
        case java.sql.Types.TINYINT:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.BIGINT:
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.BIT:
        case java.sql.Types.BOOLEAN:
            type = 6;
            break;
        case java.sql.Types.REAL:
            type = 100;
            break;
        case java.sql.Types.FLOAT:
        case java.sql.Types.DOUBLE:
            type = 101;
            break;
        case java.sql.Types.DATE:
            type = 12;
            break;
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
            type = 180;
            break;
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
            type = 23;
            break;
        default:
            type = 1;
        }
        // Every OUT value gets a 4000-byte buffer whatever its type.
        p.init(type, type == 1 ? 1 : 0, 4000, 4000, 0, 0, null, implConnection.charsetConverter);
        p.data = null;
        p.flags = 0x10;
    }

    /** The value an OUT parameter got in the last execute, as its JDBC type's Java value. */
    public Object getOutValue(int index) throws SQLException {
        // Index is 1-based; SQLState 07009 when there was no execute, the index is out of range,
        // the parameter was not OUT, or the reply sent no row for it.
        if (outBinds == null || index < 1 || index > outBinds.size() || (outBinds.items[index - 1].flags & 0x10) == 0
                || outBinds.items[index - 1].getRowCount() == 0) {
            throw new SQLException("Parameter " + index + " is not an OUT parameter of the last execute.", "07009");
        }
        com.dalretec.jdbc.oraclebase.BaseAccessor value = outBinds.items[index - 1].getFirstAccessor();
        if (value.isNull) {
            return null;
        }
        switch (outBinds.items[index - 1].dataType) {
        case 6:
            return value.getBigDecimal(session.errors);
        case 100:
        case 101:
            return value.getDouble(session.errors);
        case 12:
        case 180:
            // DATE and TIMESTAMP both come back as java.sql.Timestamp, parsed from the value's
            // text by Timestamp.valueOf, which throws IllegalArgumentException on text outside its
            // yyyy-mm-dd hh:mm:ss[.f] form.
            return java.sql.Timestamp.valueOf(value.getString(-1, session.errors));
        case 23:
            return value.getBytes(-1, null, session.errors);
        default:
            return value.getString(-1, session.errors);
        }
    }

    /**
     * A value in its wire form: numbers as NUMBER bytes (type 6), text as VARCHAR2 (1), dates as
     * DATE (12), timestamps as TIMESTAMP (180), bytes as RAW (23), floating point as
     * BINARY_FLOAT/DOUBLE (100, 101); NULL is an empty VARCHAR2.
     */
    private void bind(BindParameter p, Object v) throws SQLException {
        byte[] b = new byte[22];
        int n;
        int type;
        // Booleans are bound as the numbers 1 and 0, so they take the NUMBER path below.
        if (v instanceof Boolean) {
            v = ((Boolean) v) ? 1 : 0;
        }
        // A LocalDate becomes a java.sql.Date and so binds as DATE; a LocalDateTime becomes a
        // Timestamp and binds as TIMESTAMP with its nanoseconds.
        if (v instanceof java.time.LocalDate) {
            v = java.sql.Date.valueOf((java.time.LocalDate) v);
        } else if (v instanceof java.time.LocalDateTime) {
            v = java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v == null) {
            p.init(1, 1, 1, 1, 0, 0, null, implConnection.charsetConverter);
            p.data = null;
            return;
        } else if (v instanceof com.dalretec.jdbc.oraclebase.OracleStruct || v instanceof com.dalretec.jdbc.oraclebase.ArrayValue) {
            // a named type's value as its image (UdtEncoder), the type's OID in the bind
            com.dalretec.jdbc.oraclebase.BaseAccessor value = v instanceof com.dalretec.jdbc.oraclebase.OracleStruct
                    ? ((com.dalretec.jdbc.oraclebase.OracleStruct) v).getObject() : ((com.dalretec.jdbc.oraclebase.ArrayValue) v).getDatum();
            p.init(109, 0, 0, 0, 0, 0, value instanceof StructValue ? ((StructValue) value).descriptor : ((ArrayDatum) value).context, null);
            p.stream = new com.dalretec.oracleutil.ChunkBuffer();
            p.dataLength = UdtEncoder.writeValue(value, p.stream, new BindContext(implConnection));
            p.lengthValue = p.dataLength;
            return;
        } else if (v instanceof Double || v instanceof Float) {
            type = v instanceof Double ? 101 : 100;
            n = v instanceof Double ? com.dalretec.jdbc.oraclebase.DataValue.encodeBinaryDouble((Double) v, b, 0)
                    : com.dalretec.jdbc.oraclebase.DataValue.encodeBinaryFloat((Float) v, b, 0);
        } else if (v instanceof Number) {
            type = 6;
            // The decimal text of the value, e.g. Integer 42 gives "42"; Boolean has already
            // become 1 or 0 here.
            n = NumberEncoder.encodeBigDecimal(b, 0, new java.math.BigDecimal(v.toString()), implConnection, session.errors);
        } else if (v instanceof java.sql.Timestamp) {
            type = 180;
            n = com.dalretec.jdbc.oraclebase.DataValue.encodeDate((java.sql.Timestamp) v, b, 0);
            n += com.dalretec.jdbc.oraclebase.DataValue.encodeNanos(((java.sql.Timestamp) v).getNanos(), b, n);
        } else if (v instanceof java.util.Date) {
            type = 12;
            n = com.dalretec.jdbc.oraclebase.DataValue.encodeDate(new java.sql.Timestamp(((java.util.Date) v).getTime()), b, 0);
        } else if (v instanceof byte[]) {
            type = 23;
            // The bind holds the caller's array itself; an empty array gives n = 0 and a declared
            // size of 1.
            b = (byte[]) v;
            n = b.length;
        } else {
            String text = v.toString();
            // Declares room for four bytes per character, e.g. "abc" gives 12 and the empty string
            // gives 1.
            p.init(1, 1, Math.max(1, text.length() * 4), Math.max(1, text.length() * 4), 0, 0, null, implConnection.charsetConverter);
            p.stringValue = text;
            return;
        }
        // Sizes are at least 1, so a zero-length value still declares one byte.
        p.init(type, 0, Math.max(n, 1), Math.max(n, 1), 0, 0, null, null);
        p.data = b;
        p.dataOffset = 0;
        p.dataLength = n;
    }

    /** Runs SQL text, with its bind values when binds is not null. */
    private boolean run(String sql, BindParameterArray binds) throws SQLException {
        // Reads what is left of the previous cursor's reply off the shared session before the new
        // request is written, then closes that cursor, so the parts read below belong to this
        // request only.
        closeResults();
        releaseCursor();
        com.dalretec.jdbc.oracle.net8.ExecuteRequest request = new com.dalretec.jdbc.oracle.net8.ExecuteRequest(implConnection);
        request.setSqlText(sql);
        // Leading blanks and case do not matter for this test.
        String head = sql.trim().toUpperCase();
        if (head.startsWith("BEGIN") || head.startsWith("DECLARE")) {
            request.clearOptions(0x8000); // PL/SQL
        }
        // Reset on every run; otherwise a run without binds would resend the last values through
        // writeParameters.
        parameterData = null;
        if (binds != null && binds.size() > 0) {
            request.addOptions(0x8);
            request.setBinds(binds);
            parameterData = new RowDataMessage(implConnection, false, binds);
        }
        requestQueue.add(request);
        writeParameters(requestQueue);
        requestQueue.write();
        session.receive();
        com.dalretec.jdbc.oracle.net8.PacketReader reader = session.getReader();
        ColumnDescriptor[] described = null;
        for (;;) {
            // Parts are read until the status part (4), which always ends the reply; any part not
            // listed goes to handleUnexpectedMessage.
            int part = reader.readByte() & 255;
            if (part == 4) {
                status.read(reader);
                break;
            } else if (part == 8) {
                request.read(reader);
            } else if (part == 16) {
                com.dalretec.jdbc.oracle.net8.ColumnListResponse list = new com.dalretec.jdbc.oracle.net8.ColumnListResponse(implConnection);
                list.read(reader);
                described = list.getColumns();
            } else if (part == 23) {
                new com.dalretec.jdbc.oracle.net8.ServerInfoMessage(implConnection).read(reader);
            } else if (part == 7 && binds != null) {
                new RowDataMessage(implConnection, false, binds).read(reader); // the OUT values
            } else {
                implConnection.handleUnexpectedMessage();
            }
        }
        // The cursor id is kept before the error check, so a failed call still leaves its cursor
        // to be closed by the next run or by close.
        cursorId = status.getCursorId();
        if (status.errorCode != 0) {
            throw session.errors.create(6001, new String[]{status.message}, status.getSqlState(), status.errorCode);
        }
        executed = true;
        // Without a describe the call returned no rows: its status gives the count, and the cursor
        // is closed at once.
        if (described == null) {
            updateCount = status.sequenceNumber;
            releaseCursor();
            return false;
        }
        for (ColumnDescriptor d : described) {
            // a named type's values are read by its description, asked for once the reply is read
            if (d.position == 109 && d.datum instanceof OracleLob && !d.xmlType) {
                TypeDescriptor type = implConnection.describeType(d.schemaName, d.typeName);
                ((OracleLob) d.datum).setTypeDescriptor(type);
                d.setSqlType(type.sqlType);
            }
        }
        registerDefines(described);
        currentCursor = new OracleCursor(this);
        currentCursor.setStatement(this);
        currentCursor.setExceptions(session.errors);
        currentCursor.errors = session.errors;
        currentCursor.cursorId = cursorId;
        currentCursor.setBindValues(described);
        currentCursor.setFetchSize(fetchSize);
        resultColumns = new com.dalretec.jdbc.mysqlbase.BaseColumn[described.length];
        for (int i = 0; i < described.length; i++) {
            resultColumns[i] = toBaseColumn(described[i]);
        }
        metaData = com.dalretec.jdbc.mysqlbase.DriverUtil.classCreator.createObjectHolder(resultColumns, session.errors);
        return true;
    }

    /** A described column as the framework's column: its name, type, precision and value type. */
    private static com.dalretec.jdbc.mysqlbase.BaseColumn toBaseColumn(ColumnDescriptor d) {
        com.dalretec.jdbc.mysqlbase.BaseColumn c = new com.dalretec.jdbc.mysqlbase.BaseColumn();
        c.columnLabel = d.name;
        c.resultColumnName = d.name;
        c.typeName = d.dataTypeName.toUpperCase();
        c.sqlType = d.getSqlType();
        c.precision = d.getPrecision();
        c.scale = d.getScale();
        c.displaySize = d.getDisplaySize();
        c.nullable = d.nullable;
        c.searchable = true;
        c.caseSensitive = d.charData;
        c.signed = d.position == 2 || d.position == 100 || d.position == 101;
        switch (c.sqlType) {
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
            c.internalType = 2;
            break;
        case java.sql.Types.BLOB:
            c.internalType = 15;
            break;
        case java.sql.Types.CLOB:
        case java.sql.Types.NCLOB:
            c.internalType = 16;
            break;
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
            c.internalType = 8;
            break;
        case java.sql.Types.STRUCT:
        case java.sql.Types.ARRAY:
            c.internalType = 17;
            break;
        default:
            c.internalType = 10;
        }
        return c;
    }

    /** Closes the statement's server cursor (function 8) if it has one. */
    private void releaseCursor() throws SQLException {
        if (cursorId != 0 && !implConnection.isClosed()) {
            short id = cursorId;
            // Zeroed before the call, so a release that throws leaves no id that a later run or
            // close would try to close again.
            cursorId = 0;
            implConnection.releaseCursor(id);
        }
    }

    /** One result per statement. */
    public boolean nextResult() throws SQLException {
        // Always false: a statement has a single result, and after this there is no update count
        // either.
        closeResults();
        updateCount = -1;
        return false;
    }

    public com.dalretec.jdbc.mysqlbase.AbstractResultSet getResults() {
        return currentCursor;
    }

    public com.dalretec.jdbc.mysqlbase.BaseColumn[] getColumns() {
        return resultColumns;
    }

    public com.dalretec.jdbc.mysqlbase.ObjectHolder getMetaData() {
        return metaData;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public long getLastInsertId() {
        return 0;
    }

    /** The rows are done with: the cursor reads what is left of its reply. */
    public void closeResults() {
        // Only the session's active cursor still has unread reply data; a cursor that is not
        // active has nothing left here to read.
        if (currentCursor != null && session.activeCursor == currentCursor) {
            try {
                currentCursor.readResponses();
            } catch (SQLException e) {
                // the rows are not wanted any more
            }
        }
        currentCursor = null;
        resultColumns = null;
        metaData = null;
    }

    public void close() throws SQLException {
        closeResults();
        releaseCursor();
    }
}
