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
        this.session = connection.netSession;
        this.requestQueue = new RequestQueue(this.session);
        this.status = new StatusMessage(connection);
        this.resultSetType = resultSetType;
    }

    /** The column defines of the last describe, null before one. */
    public ColumnDescriptor[] getColumns() {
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
        int length = 0;
        for (ColumnDescriptor column : columns) {
            switch (column.position) {
            case 8:
            case 24:
            case 108:
            case 109:
            case 172:
                return -1;
            default:
                int size = Math.max(column.displaySize, column.displayWidth);
                if (maxFieldSize > 0 && size > maxFieldSize) {
                    size = maxFieldSize;
                }
                length += size + 1;
            }
        }
        return length;
    }
}
