package com.dalretec.jdbc.sqlserver.tds;

import com.dalretec.jdbc.sqlserver.TdsEventSink;
import com.dalretec.jdbc.sqlserver.TdsRequestOptions;
import com.dalretec.jdbc.sqlserver.TdsSession;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * A server cursor, moved through the cursor procedures sent as RPC requests (packet type 3):
 * sp_cursoropen (2), sp_cursorfetch (7), sp_cursor (1) for updates, deletes and inserts, and
 * sp_cursorclose (9). After a fetch that found a row, the session stands on that row.
 * resultSetType is the JDBC type: 1003 forward only, 1004 scroll insensitive, 1005 scroll
 * sensitive.
 */
public class TdsCursor extends TdsMessage
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Fetch types of sp_cursorfetch. FETCH_INFO returns no row; it gives the position and row
     * count as output parameters.
     */
    static final int FETCH_FIRST = 0x01;
    static final int FETCH_NEXT = 0x02;
    static final int FETCH_PREV = 0x04;
    static final int FETCH_LAST = 0x08;
    static final int FETCH_ABSOLUTE = 0x10;
    static final int FETCH_RELATIVE = 0x20;
    static final int FETCH_INFO = 0x80;

    private int handle;
    private final int resultSetType;
    /** Row of the fetch buffer the next sp_cursor call works on (1 is the fetched row). */
    private int bufferRow = 1;
    /** Position and row count from the last FETCH_INFO. */
    private int infoRow;
    private int infoCount;

    public TdsCursor(CollationCodec connection, TdsSession session, TdsEventSink sink, int resultSetType)
    {
        super(connection, session, sink, 3);
        this.resultSetType = resultSetType;
    }

    public void send(TdsRequestOptions options) throws SQLException
    {
        try {
            // send only flushes. startRpc and the parameter writers have already put the whole
            // request into the sink, and options are not used.
            sink.flushPacket();
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    /** Opens the cursor over sql; scroll option 1 keyset, 2 dynamic, 4 forward only, 8 static. */
    public void open(String sql, int scrollOption, int concurrency) throws SQLException
    {
        try {
            startRpc(2);
            // Output parameter for the cursor handle; it comes back as the first RETURNVALUE.
            intParameter(0, true);
            stringParameter(sql);
            // Scroll option and concurrency are sent as output parameters, so the server can hand
            // back the values it actually used.
            intParameter(scrollOption, true);
            intParameter(concurrency, true);
            // Output parameter for the row count.
            intParameter(0, true);
            respond();
            while (readRow(0)) {
                // sp_cursoropen sends the columns and no rows
            }
            // The handle stays 0 when no output value came back.
            handle = returnValues.isEmpty() ? 0 : returnValues.get(0).getInt(connection.getExceptions());
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void setRowPosition(int cursorMode, int rowNum)
    {
        // Only mode 0 moves bufferRow; other modes leave it unchanged.
        if (cursorMode == 0)
            bufferRow = rowNum;
    }

    public int queryResultSetType() throws SQLException
    {
        return resultSetType;
    }

    /**
     * Each call costs a FETCH_INFO round trip.
     */
    public int queryRowCount() throws SQLException
    {
        info();
        return infoCount;
    }

    public int computeFetchLimit(int hostPosition) throws SQLException
    {
        // Always the whole row count, whatever hostPosition is.
        return queryRowCount();
    }

    /** Moves by rows rows from the current row. */
    public boolean fetch(int rows, int hostPosition, int scrollType) throws SQLException
    {
        return fetchRows(FETCH_RELATIVE, rows);
    }

    public boolean fetchNext(int hostPosition, int scrollType) throws SQLException
    {
        return fetchRows(FETCH_NEXT, 0);
    }

    public boolean fetchPrevious(int hostPosition, int scrollType) throws SQLException
    {
        return fetchRows(FETCH_PREV, 0);
    }

    public boolean fetchFirst(int hostPosition, int scrollType) throws SQLException
    {
        return fetchRows(FETCH_FIRST, 0);
    }

    public boolean fetchLast(int hostPosition, int scrollType) throws SQLException
    {
        return fetchRows(FETCH_LAST, 0);
    }

    public boolean fetchAbsolute(int position, int hostPosition, int scrollType) throws SQLException
    {
        return fetchRows(FETCH_ABSOLUTE, position);
    }

    public void positionBeforeFirst(int hostPosition) throws SQLException
    {
        // Absolute 0 lands before the first row. No row comes back, so the result is ignored.
        fetchRows(FETCH_ABSOLUTE, 0);
    }

    public void positionAfterLast(int hostPosition) throws SQLException
    {
        // One past the count lands after the last row. This costs two round trips: FETCH_INFO,
        // then the fetch.
        fetchRows(FETCH_ABSOLUTE, queryRowCount() + 1);
    }

    public int currentRowNumber(int hostPosition) throws SQLException
    {
        info();
        return infoRow;
    }

    public boolean atFirstRow(int hostPosition) throws SQLException
    {
        info();
        // An empty cursor is never at its first row.
        return infoRow == 1 && infoCount > 0;
    }

    public boolean atLastRow(int hostPosition) throws SQLException
    {
        info();
        return infoCount > 0 && infoRow == infoCount;
    }

    public boolean hasNoRows(int hostPosition) throws SQLException
    {
        info();
        return infoCount == 0;
    }

    public boolean atValidRow(int hostPosition) throws SQLException
    {
        info();
        // Row 0 (before the first) and count + 1 (after the last) are not valid rows.
        return infoRow >= 1 && infoRow <= infoCount;
    }

    /** Dynamic cursors do not say how many rows are still to come. */
    public boolean tracksPendingRows()
    {
        return false;
    }

    public boolean pendingRowsRemain()
    {
        return false;
    }

    /** The row status column sp_cursorfetch adds after the columns. */
    public int statusColumn()
    {
        return columns.length;
    }

    /** sp_cursor: operation 1 update, 2 delete, 4 insert, on the row the cursor stands on. */
    public void modifyRow(int operation, BaseData[] values, int hostPosition, int scrollType) throws SQLException
    {
        try {
            startRpc(1);
            intParameter(handle, false);
            intParameter(operation, false);
            // An insert works on no fetched row, so it sends row 0. Update and delete use
            // bufferRow.
            intParameter(operation == 4 ? 0 : bufferRow, false);
            stringParameter("");
            if (values != null) {
                for (BaseData value : values)
                    stringParameter(value == null ? null : value.getString(-1, connection.getExceptions()));
            }
            respond();
            while (readRow(0)) {
                // no rows come back
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    /** sp_cursorfetch; true when a row came back, the session then standing on it. */
    private boolean fetchRows(int fetchType, int rowNumber) throws SQLException
    {
        try {
            startRpc(7);
            intParameter(handle, false);
            intParameter(fetchType, false);
            intParameter(rowNumber, false);
            // One row per fetch, so the session stands on exactly that row.
            intParameter(1, false);
            respond();
            // Only up to the first row. The rest of the response is dropped by complete() in the
            // next startRpc.
            return readRow(0);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    /** sp_cursorfetch with FETCH_INFO: the current row number and the row count come back. */
    private void info() throws SQLException
    {
        try {
            startRpc(7);
            intParameter(handle, false);
            intParameter(FETCH_INFO, false);
            // Row number and count are output parameters. They are read from returnValues only
            // after the response has been read to its end; if either is missing, get throws.
            intParameter(0, true);
            intParameter(0, true);
            respond();
            while (readRow(0)) {
                // none
            }
            infoRow = returnValues.get(0).getInt(connection.getExceptions());
            infoCount = returnValues.get(1).getInt(connection.getExceptions());
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    /** Ends the last response and starts an RPC to the procedure with the given id. */
    private void startRpc(int procedureId) throws SQLException, LocalizedException
    {
        complete();                                     // also forgets the row the last fetch stood on
        // Cleared so that index 0 holds this call's first output value.
        returnValues.clear();
        sink.packetType = packetType;
        // A name length of 0xFFFF means a procedure id follows instead of a name.
        sink.writeShortLE(0xFFFF);
        sink.writeShortLE(procedureId);
        sink.writeShortLE(0);                           // option flags
    }

    /** An int parameter: no name, status (1 = output), INTN(4), the value. */
    private void intParameter(int value, boolean output) throws LocalizedException
    {
        TdsParameter p = new TdsParameter(value, "int");
        p.output = output;
        writeParameter(p);
    }

    /** An nvarchar parameter (NULL for null); longer than 4000 characters it goes in chunks. */
    private void stringParameter(String value) throws LocalizedException
    {
        // nvarchar(4000) cannot hold more than 4000 characters, so longer text goes as
        // nvarchar(max) in PLP form. Null goes as nvarchar(4000) NULL.
        writeParameter(new TdsParameter(value, value != null && value.length() > 4000 ? "nvarchar(max)" : "nvarchar(4000)"));
    }

    /** Sends the request and starts reading the response. */
    private void respond() throws SQLException, LocalizedException
    {
        send(null);
        // Reset before reading; the final DONE of this response sets it again.
        responseDone = false;
        // This cursor is the connection's active request until close clears it.
        connection.setActiveRequest(this);
        session.prepareRead();
    }

    /** sp_cursorclose. */
    public void close() throws SQLException
    {
        try {
            startRpc(9);
            intParameter(handle, false);
            respond();
            while (readRow(0)) {
                // none
            }
            // Drops anything left after the last DONE before the connection is released.
            complete();
            connection.setActiveRequest(null);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
