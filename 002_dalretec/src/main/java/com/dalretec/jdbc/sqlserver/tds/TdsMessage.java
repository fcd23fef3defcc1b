package com.dalretec.jdbc.sqlserver.tds;

import com.dalretec.jdbc.sqlserver.ActiveRequest;
import com.dalretec.jdbc.sqlserver.ParameterValue;
import com.dalretec.jdbc.sqlserver.TdsEventSink;
import com.dalretec.jdbc.sqlserver.TdsRequestOptions;
import com.dalretec.jdbc.sqlserver.TdsSession;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * One TDS request and its response. The request goes out through the sink; the response's rows are
 * read from the session column by column, each column through its descriptor's listener.
 */
public abstract class TdsMessage implements ActiveRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static final int ROW = 0xD1;
    public static final int NBCROW = 0xD2;
    public static final int DONE = 0xFD;
    public static final int DONEPROC = 0xFE;
    public static final int DONEINPROC = 0xFF;

    public CollationCodec connection;
    public TdsSession session;
    public TdsEventSink sink;
    public int packetType;

    /** Column descriptors of the current result, in column order. */
    public ParameterValue[] columns;
    /** Null bitmap of the current row: bit n set means column n is NULL (NBCROW). */
    public byte[] nullBitmap;
    /** Columns of the current row already read or skipped. */
    public int currentColumn;
    /** Row count of the last DONE token that carried one, else -1. */
    public long rowCount = -1;
    private boolean inRow;

    public TdsMessage(CollationCodec connection, TdsSession session, TdsEventSink sink, int packetType)
    {
        this.connection = connection;
        this.session = session;
        this.sink = sink;
        this.packetType = packetType;
    }

    public abstract void send(TdsRequestOptions options) throws SQLException;

    /** Sets the columns of the result about to be read. */
    public void setColumns(ParameterValue[] columns)
    {
        this.columns = columns;
        this.nullBitmap = new byte[(columns.length + 7) >> 3];
        this.currentColumn = columns.length;
    }

    /**
     * Moves to the next row: skips what is left of the current one, then reads tokens up to a ROW or
     * NBCROW (true) or the final DONE of the result (false).
     */
    public boolean readRow(int hostPosition) throws SQLException
    {
        skipRestOfRow();
        try {
            while (true) {
                int token = session.readUnsignedByte();
                if (token == ROW || token == NBCROW) {
                    if (token == NBCROW)
                        session.readBytes(nullBitmap, 0, nullBitmap.length);
                    else
                        java.util.Arrays.fill(nullBitmap, (byte) 0);
                    currentColumn = 0;
                    inRow = true;
                    return true;
                }
                if (token == DONE || token == DONEPROC || token == DONEINPROC) {
                    int status = session.readUnsignedShortLE();
                    session.skipBytes(2);
                    long count = session.readLong();
                    if ((status & 0x10) != 0)
                        rowCount = count;
                    if ((status & 0x01) == 0)
                        return false;
                } else {
                    throw connection.getExceptions().createException(
                        new LocalizedException(1009, "Unexpected TDS token " + token));
                }
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    /**
     * The descriptor of column (1-based) of the current row with its value read; the columns
     * before it are skipped.
     */
    public ParameterValue getColumn(int column, int hostPosition) throws SQLException
    {
        while (currentColumn < column - 1) {
            if (!isNullColumn(currentColumn))
                columns[currentColumn].listener.onEnd(this);
            currentColumn++;
        }
        ParameterValue param = columns[column - 1];
        if (currentColumn == column - 1) {
            if (isNullColumn(currentColumn))
                param.value.setNull();
            else
                param.listener.onToken(this);
            currentColumn++;
        }
        return param;
    }

    final boolean isNullColumn(int column)
    {
        return (nullBitmap[column >> 3] & (1 << (column & 7))) != 0;
    }

    private void skipRestOfRow() throws SQLException
    {
        if (!inRow)
            return;
        while (currentColumn < columns.length) {
            if (!isNullColumn(currentColumn))
                columns[currentColumn].listener.onEnd(this);
            currentColumn++;
        }
        inRow = false;
    }

    /** Reads the rest of the result: its rows are skipped. */
    public void finishResults(int hostPosition) throws SQLException
    {
        while (readRow(hostPosition)) {
            // skipped
        }
    }

    /** Ends the response: whatever is left of it is read and dropped. */
    public void complete() throws SQLException
    {
        try {
            session.reset();
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
