package com.dalretec.jdbc.sqlserver.tds;

import com.dalretec.jdbc.sqlserver.ActiveRequest;
import com.dalretec.jdbc.sqlserver.LobReader;
import com.dalretec.jdbc.sqlserver.PacketListener;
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

    public static final int COLMETADATA = 0x81;
    public static final int ERROR = 0xAA;
    public static final int RETURNSTATUS = 0x79;
    public static final int RETURNVALUE = 0xAC;

    /** Values of the RETURNVALUE tokens read (output parameters), in order. */
    public final java.util.List<com.dalretec.jdbc.sqlserverbase.BaseData> returnValues =
        new java.util.ArrayList<com.dalretec.jdbc.sqlserverbase.BaseData>();

    /** An ERROR token read but not yet reported; it is thrown at the DONE that ends its statement. */
    private SQLException pendingError;
    private boolean resultOpen;
    /** The final DONE of the response was read; nothing more comes until the next request. */
    protected boolean responseDone;

    /**
     * Moves to the next row: skips what is left of the current one, then reads tokens up to a ROW or
     * NBCROW (true), or up to the DONE that ends the current result or the response (false).
     * COLMETADATA sets the columns of the result that follows; ERROR is reported at its DONE; the
     * other tokens are passed over.
     */
    public boolean readRow(int hostPosition) throws SQLException
    {
        skipRestOfRow();
        if (responseDone)
            return false;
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
                    long count = connection.getProtocolVersion() >= 3 ? session.readLong() : session.readIntLE();
                    if ((status & 0x10) != 0)
                        rowCount = count;
                    if (pendingError != null && (status & 0x02) != 0) {
                        SQLException e = pendingError;
                        pendingError = null;
                        throw e;
                    }
                    if ((status & 0x01) == 0)
                        responseDone = true;
                    if (responseDone || resultOpen) {
                        resultOpen = false;
                        return false;
                    }
                } else if (token == COLMETADATA) {
                    readColumnMetadata();
                    resultOpen = true;
                } else if (token == ERROR) {
                    session.readUnsignedShortLE();
                    int number = session.readIntLE();
                    int state = session.readUnsignedByte();
                    int severity = session.readUnsignedByte();
                    String text = readUsVarchar();
                    readBVarchar();                     // server name
                    readBVarchar();                     // procedure name
                    session.readIntLE();                // line number
                    SQLException e = new SQLException(text, severity >= 20 ? "08S01" : "HY000", number);
                    if (pendingError == null)
                        pendingError = e;
                    else
                        pendingError.setNextException(e);
                } else if (token == RETURNSTATUS) {
                    session.skipBytes(4);
                } else if (token == RETURNVALUE) {
                    session.readUnsignedShortLE();      // ordinal
                    readBVarchar();                     // name
                    session.readUnsignedByte();         // status
                    ParameterValue p = readColumn();
                    p.listener.onToken(this);
                    returnValues.add(p.value);
                } else {
                    // ORDER, COLINFO, TABNAME, INFO, ENVCHANGE, LOGINACK and the like: length-prefixed
                    session.skipBytes(session.readUnsignedShortLE());
                }
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    private String readBVarchar() throws LocalizedException
    {
        int n = session.readUnsignedByte();
        return readUcs2(n);
    }

    private String readUsVarchar() throws LocalizedException
    {
        int n = session.readUnsignedShortLE();
        return readUcs2(n);
    }

    private String readUcs2(int chars) throws LocalizedException
    {
        byte[] b = new byte[chars * 2];
        session.readBytes(b, 0, b.length);
        return com.dalretec.sqlserverutil.Collation.UCS2.decodeString(b, 0, b.length);
    }

    /** COLMETADATA: the column count, then per column its user type, flags, TYPE_INFO and name. */
    private void readColumnMetadata() throws SQLException, LocalizedException
    {
        int count = session.readUnsignedShortLE();
        if (count == 0xFFFF)
            return;                                     // no metadata: the columns stay
        ParameterValue[] cols = new ParameterValue[count];
        for (int i = 0; i < count; i++) {
            cols[i] = readColumn();
            cols[i].name = readBVarchar();
        }
        setColumns(cols);
    }

    /** A column's user type, flags and TYPE_INFO, and the value that decodes it. */
    private ParameterValue readColumn() throws SQLException, LocalizedException
    {
        if (connection.getProtocolVersion() >= 3)
            session.readIntLE();                        // user type
        else
            session.readUnsignedShortLE();
        session.readUnsignedShortLE();                  // flags
        int tdsType = session.readUnsignedByte();
        Metadata md = new Metadata();
        int code;
        switch (tdsType) {
            case 0x30: code = 55; break;
            case 0x32: code = 71; break;
            case 0x34: code = 57; break;
            case 0x38: code = 51; break;
            case 0x7F: code = 59; break;
            case 0x3A: code = 153; break;
            case 0x3B: code = 61; break;
            case 0x3C: code = 67; break;
            case 0x3D: code = 152; break;
            case 0x3E: code = 63; break;
            case 0x7A: code = 65; break;
            case 0x26: md.length = session.readUnsignedByte();
                code = md.length == 4 ? 52 : md.length == 8 ? 60 : 58; break;
            case 0x68: md.length = session.readUnsignedByte(); code = 72; break;
            case 0x6D: md.length = session.readUnsignedByte(); code = md.length == 4 ? 62 : 64; break;
            case 0x6E: md.length = session.readUnsignedByte(); code = 68; break;
            case 0x6F: md.length = session.readUnsignedByte(); code = md.length == 4 ? 165 : 158; break;
            case 0x6A:
            case 0x6C: session.readUnsignedByte();
                md.length = session.readUnsignedByte();        // precision
                md.scale = session.readUnsignedByte();
                code = 159; break;
            case 0x28: code = 162; break;
            case 0x2A: md.scale = session.readUnsignedByte(); code = 166; break;
            case 0x2B: md.scale = session.readUnsignedByte();
                code = connection.implConnection.useOffsetVariantType ? 167 : 168; break;
            case 0xA7:
            case 0xAF:
            case 0xE7:
            case 0xEF: md.length = session.readUnsignedShortLE();
                byte[] collation = new byte[5];
                session.readBytes(collation, 0, 5);
                md.collation = connection.getCollation(connection.getCollationId(collation));
                if (tdsType == 0xA7) code = md.length == 0xFFFF ? 76 : 53;
                else if (tdsType == 0xAF) code = 54;
                else if (tdsType == 0xE7) code = md.length == 0xFFFF ? 77 : 69;
                else { md.length /= 2; code = 70; }
                break;
            case 0xAD: md.length = session.readUnsignedShortLE(); code = 163; break;
            case 0x23:
            case 0x63:
            case 0x22: md.length = session.readIntLE();
                if (tdsType != 0x22) {
                    byte[] textCollation = new byte[5];
                    session.readBytes(textCollation, 0, 5);
                    md.collation = connection.getCollation(connection.getCollationId(textCollation));
                }
                int parts = connection.getProtocolVersion() >= 3 ? session.readUnsignedByte() : 1;
                for (int p = 0; p < parts; p++)
                    readUsVarchar();                    // table name
                code = tdsType == 0x23 ? 73 : tdsType == 0x63 ? 74 : 75;
                break;
            case 0x62: md.length = session.readIntLE(); code = 169; break;
            default:
                throw connection.getExceptions().newException(7009, new String[] { "0x" + Integer.toHexString(tdsType) });
        }
        ParameterValue param = new ParameterValue(connection.implConnection.connection);
        param.typeCode = (byte) tdsType;
        param.length = md.length;
        param.scale = md.scale;
        param.value = connection.implConnection.createData(code, md);
        param.listener = (PacketListener) param.value;
        if (code == 73 || code == 74 || code == 75 || code == 76 || code == 77)
            param.lobReader = (LobReader) param.value;
        return param;
    }

    /** What COLMETADATA tells of a column. */
    static final class Metadata implements com.dalretec.jdbc.sqlserverbase.ColumnMetadata
    {
        int length;
        int scale;
        com.dalretec.sqlserverutil.Collation collation;

        public int getLength() { return length; }
        public int getBaseLength() { return scale; }
        public int getFlags() { return 0; }
        public com.dalretec.sqlserverutil.Collation getCollation(java.util.Properties properties) { return collation; }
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
