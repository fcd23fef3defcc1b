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

    /**
     * Response token types. ROW carries every column; NBCROW first sends a null bitmap with one
     * bit per column.
     */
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
    /**
     * True from a ROW or NBCROW token until the row is skipped or the response is completed.
     * skipRestOfRow does nothing otherwise.
     */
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
        // One bit per column, rounded up. For example, 9 columns need (9 + 7) >> 3 = 2 bytes.
        this.nullBitmap = new byte[(columns.length + 7) >> 3];
        // Starting at the end means no column is left to read until readRow sets currentColumn to
        // 0.
        this.currentColumn = columns.length;
    }

    public static final int COLMETADATA = 0x81;
    public static final int ERROR = 0xAA;
    public static final int RETURNSTATUS = 0x79;
    public static final int RETURNVALUE = 0xAC;
    public static final int ENVCHANGE = 0xE3;
    public static final int INFO = 0xAB;
    public static final int LOGINACK = 0xAD;

    /** INFO tokens read (server messages below error severity), chained in order. */
    public java.sql.SQLWarning warnings;
    /** Set while nextResult reads: readRow stops at the head of the next result. */
    private boolean toNextResult;
    /** What nextResult found: 1 a result set (its columns read), 0 an update count, -1 nothing more. */
    private int resultKind;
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
        // The unread columns of the current row must be passed over first, or their bytes would be
        // read as a token.
        skipRestOfRow();
        // After the final DONE nothing of this response is left to read.
        if (responseDone)
            return false;
        try {
            while (true) {
                int token = session.readUnsignedByte();
                if (token == ROW || token == NBCROW) {
                    // For NBCROW the bitmap comes first. A ROW has every column present, so the
                    // bitmap is cleared.
                    if (token == NBCROW)
                        session.readBytes(nullBitmap, 0, nullBitmap.length);
                    else
                        java.util.Arrays.fill(nullBitmap, (byte) 0);
                    currentColumn = 0;
                    inRow = true;
                    return true;
                }
                if (token == DONE || token == DONEPROC || token == DONEINPROC) {
                    // Status bits: 0x01 more follows, 0x02 error, 0x10 count valid, 0x20
                    // attention.
                    int status = session.readUnsignedShortLE();
                    session.skipBytes(2);
                    // From TDS 7.2 (level 3) the count is 8 bytes; before that it is 4.
                    long count = connection.getProtocolVersion() >= 3 ? session.readLong() : session.readIntLE();
                    if ((status & 0x10) != 0)
                        rowCount = count;
                    // before an error is thrown, so that the response is known to be read to its end
                    if ((status & 0x01) == 0)
                        responseDone = true;
                    // A stored error is thrown only at a DONE flagged with an error. Every error
                    // of the statement comes chained to the first one.
                    if (pendingError != null && (status & 0x02) != 0) {
                        SQLException e = pendingError;
                        pendingError = null;
                        throw e;
                    }
                    // DONE_ATTN: the server ended the request on the attention the driver sent
                    if ((status & 0x20) != 0)
                        throw new SQLException("The statement was canceled.", "HY008");
                    // With no result set open, a DONE that carries a count is an update count for
                    // nextResult.
                    if (toNextResult && (status & 0x10) != 0 && !resultOpen) {
                        resultKind = 0;
                        return false;
                    }
                    // A DONE that ends an open result, or the response, stops the read. Any other
                    // DONE is passed over.
                    if (responseDone || resultOpen) {
                        resultOpen = false;
                        return false;
                    }
                } else if (token == COLMETADATA) {
                    readColumnMetadata();
                    // Marks a result set as open so that its DONE ends the read.
                    resultOpen = true;
                    if (toNextResult) {
                        resultKind = 1;
                        return false;
                    }
                } else if (token == ERROR || token == INFO) {
                    // The token length is not needed, because the fields are read one by one.
                    session.readUnsignedShortLE();
                    int number = session.readIntLE();
                    int state = session.readUnsignedByte();
                    int severity = session.readUnsignedByte();
                    String text = readUsVarchar();
                    readBVarchar();                     // server name
                    readBVarchar();                     // procedure name
                    session.readIntLE();                // line number
                    // INFO becomes a warning. For ERROR, 18456 maps to 28000, severity 20 or above
                    // to 08S01, and anything else to HY000.
                    if (token == INFO) {
                        java.sql.SQLWarning w = new java.sql.SQLWarning(text, "01000", number);
                        if (warnings == null)
                            warnings = w;
                        else
                            warnings.setNextWarning(w);
                        continue;
                    }
                    // 18456: the login failed (wrong user or password)
                    SQLException e = new SQLException(text, number == 18456 ? "28000" : severity >= 20 ? "08S01" : "HY000", number);
                    // The first error is the one thrown; later errors are chained to it.
                    if (pendingError == null)
                        pendingError = e;
                    else
                        pendingError.setNextException(e);
                } else if (token == RETURNSTATUS) {
                    // The procedure's return status is 4 bytes and is not kept.
                    session.skipBytes(4);
                } else if (token == RETURNVALUE) {
                    session.readUnsignedShortLE();      // ordinal
                    readBVarchar();                     // name
                    session.readUnsignedByte();         // status
                    ParameterValue p = readColumn();
                    // The value is read at once, since a RETURNVALUE has no row to defer it to.
                    // Values land in returnValues in the order they arrive.
                    p.listener.onToken(this);
                    returnValues.add(p.value);
                } else if (token == ENVCHANGE) {
                    readEnvChange();
                } else if (token == LOGINACK) {
                    // Level: 0x70 gives 1, 0x71 gives 2, 0x72 gives 3, and 0x73 or above gives 4.
                    byte[] b = new byte[session.readUnsignedShortLE()];
                    session.readBytes(b, 0, b.length);
                    // interface, TDS version (0x72... 7.2, 0x73... 7.3), program name, program version
                    int level = (b[1] & 0xFF) >= 0x73 ? 4 : (b[1] & 0xFF) - 0x6F;
                    // The program version is the last four bytes: major, minor, then the build
                    // with its high byte first. For example, 0A 32 06 40 is 10.50.1600.
                    connection.setServerVersion(b[b.length - 4] & 0xFF, level);
                    connection.minorVersion = b[b.length - 3] & 0xFF;
                    connection.buildNumber = (b[b.length - 2] & 0xFF) << 8 | b[b.length - 1] & 0xFF;
                } else {
                    // ORDER, COLINFO, TABNAME and the like: length-prefixed
                    session.skipBytes(session.readUnsignedShortLE());
                }
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    /**
     * Reads up to the head of the next result of the response: 1 when it is a result set (its
     * columns are set), 0 when it is an update count (rowCount), -1 when no result is left. An
     * ERROR is thrown at the DONE of its statement.
     */
    public int nextResult() throws SQLException
    {
        toNextResult = true;
        resultKind = -1;
        // Cleared so that a count from an earlier result is not taken for this one.
        rowCount = -1;
        try {
            readRow(0);
        } finally {
            toNextResult = false;
        }
        return resultKind;
    }

    /** True until the final DONE of the response is read. */
    public boolean hasMoreResults()
    {
        return !responseDone;
    }

    /**
     * ENVCHANGE: the session's new packet size (4), SQL collation (7) or transaction
     * (8 begun: its descriptor goes out in the ALL_HEADERS of the next requests; 9, 10 ended).
     */
    private void readEnvChange() throws SQLException, LocalizedException
    {
        byte[] b = new byte[session.readUnsignedShortLE()];
        session.readBytes(b, 0, b.length);
        // b[0] is the change type and b[1] the length of the new value. For example, a packet size
        // of "8192" is n = 4 characters, 8 bytes from b[2].
        int n = b[1] & 0xFF;                            // chars of a text value, bytes of a binary one
        switch (b[0]) {
            case 4: connection.packetSize = Integer.parseInt(com.dalretec.sqlserverutil.Collation.UCS2.decodeString(b, 2, 2 * n)); break;
            // Only a five-byte collation is taken; a value of any other length leaves the default
            // unchanged.
            case 7: if (n == 5) connection.defaultCollation = connection.getCollation(connection.getCollationId(java.util.Arrays.copyOfRange(b, 2, 7))); break;
            // The 8-byte transaction descriptor, little-endian, follows the type and length bytes.
            case 8: sink.setLoginHeaderLong(java.nio.ByteBuffer.wrap(b, 2, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong()); break;
            case 9:
            // After a commit or rollback, descriptor 0 means no transaction.
            case 10: sink.setLoginHeaderLong(0); break;
            default: break;
        }
    }

    /**
     * One RPC parameter: no name, status (1 for output), TYPE_INFO and value.
     * The value is a Number, Boolean, String, byte[] or java.time value, or null for NULL.
     */
    void writeParameter(TdsParameter p) throws LocalizedException
    {
        // Name length 0: the parameter is matched by position.
        sink.writeByte(0);
        sink.writeByte(p.output ? 1 : 0);
        Object v = p.value;
        String type = p.typeName;
        if (type.equals("int") || type.equals("bigint") || type.equals("bit")) {
            // INTN (0x26) has width 8 for bigint and 4 for int; bit is BITN (0x68) with width 1.
            // An actual length of 0 sends NULL.
            int width = type.equals("bigint") ? 8 : type.equals("int") ? 4 : 1;
            sink.writeByte(type.equals("bit") ? 0x68 : 0x26);
            sink.writeByte(width);
            sink.writeByte(v == null ? 0 : width);
            // A Boolean becomes 1 or 0; any other value is cast to Number, so a String here throws
            // ClassCastException.
            if (v != null)
                writeLE(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).longValue(), width);
        } else if (type.equals("float") || type.equals("real")) {
            int width = type.equals("float") ? 8 : 4;
            sink.writeByte(0x6D);
            sink.writeByte(width);
            sink.writeByte(v == null ? 0 : width);
            if (v != null)
                writeLE(width == 8 ? Double.doubleToLongBits(((Number) v).doubleValue())
                    : Float.floatToIntBits(((Number) v).floatValue()), width);
        } else if (type.startsWith("decimal")) {
            java.math.BigDecimal d = (java.math.BigDecimal) v;
            int scale = p.scale;
            sink.writeByte(0x6A);
            // Maximum length is 17 bytes and precision is 38: one sign byte plus a 16-byte
            // magnitude.
            sink.writeByte(17);
            sink.writeByte(38);
            sink.writeByte(scale);
            if (d == null) {
                sink.writeByte(0);
            } else {
                // Rounded HALF_UP to the parameter's scale. For example, 12.345 at scale 2 is 1235
                // unscaled.
                java.math.BigInteger m = d.setScale(scale, java.math.RoundingMode.HALF_UP).unscaledValue();
                sink.writeByte(17);
                // Sign byte: 1 for positive or zero, 0 for negative.
                sink.writeByte(m.signum() < 0 ? 0 : 1);
                writeLE(m.abs().longValue(), 8);
                // The low 64 bits go first, then bits 64 to 127.
                writeLE(m.abs().shiftRight(64).longValue(), 8);
            }
        } else if (type.equals("date")) {
            // DATEN has no maximum-length byte, only the actual length: 3, or 0 for NULL.
            sink.writeByte(0x28);
            sink.writeByte(v == null ? 0 : 3);
            if (v != null)
                writeLE(days(((java.time.LocalDate) v)), 3);
        } else if (type.startsWith("time") || type.startsWith("datetime2")) {
            boolean date = type.startsWith("datetime2");
            sink.writeByte(date ? 0x2A : 0x29);
            // Scale 7, so the time is sent in units of 100 ns.
            sink.writeByte(7);
            if (v == null) {
                sink.writeByte(0);
            } else {
                java.time.LocalDateTime t = date ? (java.time.LocalDateTime) v
                    : ((java.time.LocalTime) v).atDate(java.time.LocalDate.of(1900, 1, 1));
                // 5 time bytes, plus 3 date bytes for datetime2.
                sink.writeByte(date ? 8 : 5);
                // For example, 12:00 is 43200 s, which is 432000000000 units of 100 ns.
                writeLE(t.toLocalTime().toNanoOfDay() / 100, 5);
                if (date)
                    writeLE(days(t.toLocalDate()), 3);
            }
        } else {
            boolean binary = type.startsWith("varbinary");
            // Text is sent as UTF-16LE, the byte form of nvarchar.
            byte[] b = v == null ? null : binary ? (byte[]) v
                : v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
            boolean max = type.endsWith("(max)");
            sink.writeByte(binary ? 0xA5 : 0xE7);
            // 8000 bytes is the largest non-max length. 0xFFFF marks a (max) type and the PLP
            // form.
            sink.writeShortLE(max ? 0xFFFF : 8000);
            if (!binary)
                sink.writeBytes(new byte[5]);           // collation: not used for UCS-2 text
            if (!max) {
                // An actual length of 0xFFFF means NULL.
                sink.writeShortLE(b == null ? 0xFFFF : b.length);
                sink.writeBytes(b);
            } else if (b == null) {
                // PLP NULL: the total length has all bits set.
                sink.writeLong(-1L);
            } else {
                // PLP: the total length, the bytes in one chunk, a zero-length chunk
                sink.writeLong(b.length);
                // An empty value sends no data chunk, only the terminating zero-length chunk.
                if (b.length > 0) {
                    sink.writeIntLE(b.length);
                    sink.writeBytes(b);
                }
                sink.writeIntLE(0);
            }
        }
    }

    private static long days(java.time.LocalDate d)
    {
        // Days since 0001-01-01, which is day 0 of date and datetime2. For example, 0001-01-02 is
        // 1.
        return d.toEpochDay() - java.time.LocalDate.of(1, 1, 1).toEpochDay();
    }

    private void writeLE(long value, int width) throws LocalizedException
    {
        // Low byte first; only the low width bytes of value are written.
        for (int i = 0; i < width; i++)
            sink.writeByte((int) (value >> (8 * i)));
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
        // BVARCHAR and US_VARCHAR lengths count characters, at two bytes each.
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
        // From TDS 7.2 the user type is 4 bytes; before that it is 2.
        if (connection.getProtocolVersion() >= 3)
            session.readIntLE();                        // user type
        else
            session.readUnsignedShortLE();
        int flags = session.readUnsignedShortLE();      // bit 0: nullable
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
                // The INTN width picks the code: 4 gives 52, 8 gives 60, anything else 58.
                code = md.length == 4 ? 52 : md.length == 8 ? 60 : 58; break;
            case 0x68: md.length = session.readUnsignedByte(); code = 72; break;
            case 0x6D: md.length = session.readUnsignedByte(); code = md.length == 4 ? 62 : 64; break;
            case 0x6E: md.length = session.readUnsignedByte(); code = 68; break;
            case 0x6F: md.length = session.readUnsignedByte(); code = md.length == 4 ? 165 : 158; break;
            case 0x6A:
            // The decimal's length byte is not kept; precision goes into md.length.
            case 0x6C: session.readUnsignedByte();
                md.length = session.readUnsignedByte();        // precision
                md.scale = session.readUnsignedByte();
                code = 159; break;
            case 0x28: code = 162; break;
            case 0x29: md.scale = session.readUnsignedByte();
                code = connection.implConnection.useTimeVariantType ? 160 : 161; break;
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
                // Length 0xFFFF marks a (max) type, which gets a code of its own. For 0xEF the
                // length in bytes is halved to characters.
                if (tdsType == 0xA7) code = md.length == 0xFFFF ? 76 : 53;
                else if (tdsType == 0xAF) code = 54;
                else if (tdsType == 0xE7) code = md.length == 0xFFFF ? 77 : 69;
                else { md.length /= 2; code = 70; }
                break;
            case 0xA5:
            case 0xAD: md.length = session.readUnsignedShortLE(); code = tdsType == 0xAD ? 163 : md.length == 0xFFFF ? 78 : 164; break;
            case 0x23:
            case 0x63:
            // text, ntext and image have a 4-byte length. image (0x22) has no collation.
            case 0x22: md.length = session.readIntLE();
                if (tdsType != 0x22) {
                    byte[] textCollation = new byte[5];
                    session.readBytes(textCollation, 0, 5);
                    md.collation = connection.getCollation(connection.getCollationId(textCollation));
                }
                // From TDS 7.2 the table name comes in parts; before that it is a single name.
                int parts = connection.getProtocolVersion() >= 3 ? session.readUnsignedByte() : 1;
                for (int p = 0; p < parts; p++)
                    readUsVarchar();                    // table name
                code = tdsType == 0x23 ? 73 : tdsType == 0x63 ? 74 : 75;
                break;
            case 0x62: md.length = session.readIntLE(); code = 169; break;
            default:
                // A type not listed cannot be read past, because its TYPE_INFO layout is unknown.
                throw connection.getExceptions().newException(7009, new String[] { "0x" + Integer.toHexString(tdsType) });
        }
        ParameterValue param = new ParameterValue(connection.implConnection.connection);
        param.typeCode = (byte) tdsType;
        param.length = md.length;
        param.scale = md.scale;
        param.flags = flags;
        param.value = connection.implConnection.createData(code, md);
        param.listener = (PacketListener) param.value;
        // Only the LOB codes get a LobReader, so their data classes must implement it.
        if (code == 73 || code == 74 || code == 75 || code == 76 || code == 77 || code == 78)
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
     * before it not read yet are read too, so that their values stay at hand (ColumnInfoData reads
     * the last column, then the ones it rewrites). SequentialRowData skips columns itself.
     */
    public ParameterValue getColumn(int column, int hostPosition) throws SQLException
    {
        // Columns are read in wire order. A column already passed is not read again; its
        // descriptor comes back with the value last read.
        while (currentColumn < column - 1) {
            // A NULL column has no bytes in the row, so only its value is cleared.
            if (isNullColumn(currentColumn))
                columns[currentColumn].value.setNull();
            else
                columns[currentColumn].listener.onToken(this);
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
        // Column n is bit n % 8 of byte n / 8, low bit first. For example, column 10 is bit 2 of
        // byte 1.
        return (nullBitmap[column >> 3] & (1 << (column & 7))) != 0;
    }

    private void skipRestOfRow() throws SQLException
    {
        if (!inRow)
            return;
        while (currentColumn < columns.length) {
            // NULL columns have no bytes to skip; onEnd passes over the rest of each column.
            if (!isNullColumn(currentColumn))
                columns[currentColumn].listener.onEnd(this);
            currentColumn++;
        }
        inRow = false;
    }

    /** Reads the rest of the result: its rows are skipped. */
    public void finishResults(int hostPosition) throws SQLException
    {
        // only the rows of a result still open: readRow past its DONE would read the next result
        while (resultOpen && readRow(hostPosition)) {
            // skipped
        }
    }

    /** Ends the response: whatever is left of it is read and dropped. */
    public void complete() throws SQLException
    {
        inRow = false;                                  // the row, if any, went with the response
        try {
            session.reset();
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
