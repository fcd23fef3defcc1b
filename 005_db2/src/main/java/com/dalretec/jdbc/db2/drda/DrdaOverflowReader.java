package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2.CacheableStatement;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.BaseColumns;
import com.dalretec.jdbc.db2base.BaseParameters;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * A request on a statement's section: writes the prepare (PRPSQLSTT with its SQLSTT) and the
 * describe (DSCSQLSTT) of the statement, and keeps what the replies give back: the column
 * descriptors, the result sets, the return value of a procedure call. It also reads the bytes a
 * packet reader needs once its own data runs out.
 */
public class DrdaOverflowReader extends DrdaInputReader implements IUtilCacheableArgs {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The connection whose settings the request follows. */
    public DB2ImplConnection dbConnection;
    /** The descriptors of the result's columns, in column order. */
    public DrdaRequestState[] columns;
    public DrdaRequestState requestState;
    /** The parameters of the next execution, and those still to be sent with it. */
    public BaseParameters columnSet;
    public java.util.Vector<BaseParameters> pendingParameters;
    public int[] parameterCodes;
    public CacheableStatement[] resultSets;
    public int resultSetCount;
    public BaseColumns resultMetadata;
    public int returnValue;
    public boolean retryPending;
    public boolean columnsRewritten;
    public boolean requiresChaining;
    public boolean hasLobColumns;
    public boolean reusable;
    public boolean appendLobRequested;
    public boolean resultSetScrollable;
    public boolean preferMultiRow;
    /** The first and last column whose data is large (a LOB), 0 when none. */
    public int firstLargeColumn;
    public int lastLargeColumn;
    public boolean typeRepOverride;
    public boolean resultExpected;
    public int currentRow;
    public boolean fetchPending;
    public boolean discardData;
    public boolean ownsReader;
    public boolean detached;
    public boolean streaming;
    private boolean buffered;
    private boolean deferred;

    /**
     * sqlda is the section that every command written by this request names.
     */
    public DrdaOverflowReader(DB2ImplConnection connection, DrdaContext session, DrdaPacketReader inputStream,
                              DrdaOutputStream output, DrdaSection section) {
        super(connection, session, inputStream, output);
        this.dbConnection = connection;
        this.sqlda = section;
    }

    /** Starts a new request: no packet written, no error pending. */
    public void resetRequest() {
        reset();
        needsSend = false;
    }

    /** The descriptors of the parameters of the next execution, in order. */
    public java.util.List<DrdaRequestState> requestStates = new java.util.ArrayList<DrdaRequestState>();

    /**
     * The parameters of the next execution, each with a descriptor of the DB2 type its value's
     * JDBC type maps to (setMappedType, nullable form) and the length of its FD:OCA field.
     */
    public void setParameters(BaseParameters parameters) throws SQLException {
        this.columnSet = parameters;
        requestStates.clear();
        // A null parameters value leaves the list empty. Parameter indexes start at 1.
        for (int i = 1; parameters != null && i <= parameters.count(); i++) {
            DrdaColumnAccessor value = parameters.getParameter(i);
            DrdaRequestState state = new DrdaRequestState(false, false, null, false, value, session);
            int sqlType, length;
            switch (value.sqlType) {
                // TINYINT is sent as a 4-byte integer.
                case java.sql.Types.INTEGER: case java.sql.Types.TINYINT: sqlType = 497; length = 4; break;
                case java.sql.Types.SMALLINT: sqlType = 501; length = 2; break;
                case java.sql.Types.BIGINT: sqlType = 493; length = 8; break;
                case java.sql.Types.REAL: sqlType = 481; length = 4; break;
                // REAL and FLOAT/DOUBLE share code 481 and differ only in length, 4 or 8.
                case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: sqlType = 481; length = 8; break;
                case java.sql.Types.DATE: sqlType = 385; length = 10; break;
                case java.sql.Types.TIMESTAMP: sqlType = 393; length = 26; break;
                case java.sql.Types.TIME: sqlType = 389; length = 8; break;
                case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: {
                    // the two length bytes are the precision and the scale of the value
                    java.math.BigDecimal d = value.getValueHolder() == null ? null : (java.math.BigDecimal) value.getValueHolder().getObject();
                    // A null value is described as zero. A negative scale is raised to 0, so 1E+3
                    // is described as 1000 with scale 0.
                    d = d == null ? java.math.BigDecimal.ZERO : d.scale() < 0 ? d.setScale(0) : d;
                    sqlType = 485;
                    // Precision goes in the high byte and scale in the low byte. For example,
                    // 123.45 gives 5 and 2, so the length is 0x0502 = 1282. The max covers values
                    // like 0.001, whose scale of 3 exceeds their precision of 1, giving 0x0303.
                    length = Math.max(d.precision(), d.scale()) << 8 | d.scale();
                    break;
                }
                case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
                case java.sql.Types.BLOB: sqlType = 405; length = 0; break;
                case java.sql.Types.CLOB: case java.sql.Types.NCLOB: sqlType = 409; length = 0; break;
                // Other types go as VARCHAR of up to 32672 bytes. The CLOB test only encodes
                // strings longer than length / 3 = 10890 characters, taking 3 bytes as the most
                // one character needs.
                default: sqlType = 449; length = 32672;
                    // a text whose bytes pass a VARCHAR's 32672 goes as a CLOB
                    if (value.getObject() instanceof String && ((String) value.getObject()).length() > length / 3
                            && session.serverMixedConverter.encode((String) value.getObject()).length > length) {
                        sqlType = 409;
                        length = 0;
                    }
                    break;
            }
            // The nullable form is always used, so writeParameterRow writes a null indicator
            // before every value.
            state.setMappedType(sqlType, false, length, session.mixedCcsid);
            // For a decimal, the packed precision-and-scale length is passed through unchanged.
            state.section.setLengths(length, 0, 0, 0);
            state.length = length;
            state.hasParameters = true;
            state.describeOnly = true;
            requestStates.add(state);
        }
    }

    /**
     * Writes the descriptor (FDODSC) of the parameters: the SQLDTAGRP triplet with each one's
     * type code and length, then the layout triplet of one row of that group.
     */
    protected void writeParameterTypes() throws DRDAProtocolException, SQLException {
        // a triplet's length is one byte, so at most 84 descriptors go in each triplet: the
        // SQLDTAGRP triplet, then continuation triplets (0x7F, 0x00)
        for (int first = 0; first == 0 || first < requestStates.size(); first += 84) {
            // With no parameters the loop still runs once with count 0, writing a bare 3-byte
            // SQLDTAGRP triplet.
            int count = Math.min(84, requestStates.size() - first);
            // For 84 descriptors, 3 + 3 * 84 = 255, the largest value the length byte holds.
            output.writeByte(3 + 3 * count);
            output.writeByte(first == 0 ? 0x76 : 0x7F);
            output.writeByte(first == 0 ? 0xD0 : 0x00);
            for (DrdaRequestState state : requestStates.subList(first, first + count)) {
                // a LOB's handler writes its length placeholder (the size of the length in the row)
                if (state.isLob()) {
                    // The handler must write exactly 3 bytes, since the triplet length above
                    // counts 3 for each descriptor.
                    state.section.writeHeader(output, ((DrdaCodecSettings) dbConnection).writeContext);
                    continue;
                }
                output.writeByte(state.statementType);
                output.writeShort(state.length);
            }
        }
        // This closing triplet is fixed and does not depend on the parameters.
        output.writeBytes(new byte[] { 6, 0x71, (byte) 0xE4, (byte) 0xD0, 0, 1 });
    }

    /**
     * Writes the values of the current parameters as one row (FDODTA): the group's indicator,
     * then per value its null indicator (the types are the nullable ones) and, unless NULL, the
     * value its handler writes.
     */
    protected void writeParameterRow() throws DRDAProtocolException, SQLException {
        output.writeByte(0);
        for (DrdaRequestState state : requestStates) {
            // Values must come in the same order as the descriptors writeParameterTypes wrote from
            // requestStates.
            output.writeByte(state.dbInfo.isNull() ? 0xFF : 0);
            if (!state.dbInfo.isNull()) {
                state.section.writeRequest(output, ((DrdaCodecSettings) dbConnection).writeContext);
            }
        }
    }


    /**
     * Writes PRPSQLSTT for the section and the statement text after it (SQLSTT), as the first
     * command of the request (correlation id 1). describe asks the server for the result's
     * descriptors (RTNSQLDA); alone says no command follows in the request, else the text is
     * chained to the next one; replace marks a prepare that replaces the section's statement,
     * which the server needs nothing more for.
     */
    public void addPrepare(String sql, boolean describe, boolean alone, boolean replace) throws SQLException {
        try {
            // beginPacket reserves the length prefix, and writeLengthPrefix fills it once the body
            // is complete, so the two calls must pair up.
            int start = output.beginPacket((short) 1, (short) 80, 1);
            int command = output.beginLengthField((short) 8205);
            output.writeStatementSection(sqlda, false, false);
            if (describe) {
                // These are five bytes: the 2-byte length, the 2-byte code and the one-byte value
                // 0xF1.
                output.writeShort(5);
                output.writeShort(8470);
                output.writeByte(0xF1);
            }
            output.finishLengthField(command);
            output.writeLengthPrefix(start);

            // When alone is false, flag 64 chains this packet to the command that follows it in
            // the same request.
            start = output.beginPacket((short) 3, (short) (alone ? 0 : 64), 1);
            int text = output.beginLengthField((short) 9236);
            // The 0 byte before the text and the 0xFF byte after it are fixed and frame the single
            // varchar.
            output.writeByte(0);
            output.writeVarcharWithConverter(sql, session.serverMixedConverter);
            output.writeByte(0xFF);
            output.finishLengthField(text);
            output.writeLengthPrefix(start);
            // needsSend is set only after both packets are complete. On failure, discardOutput
            // drops the partial packets instead.
            needsSend = true;
        } catch (DRDAProtocolException e) {
            // Partial output is dropped so a half-written packet is never sent.
            discardOutput();
            throw session.errorFactory.createError(e);
        }
    }

    /**
     * Writes DSCSQLSTT for the section, asking for the descriptors of its parameters (TYPSQLDA 1,
     * the standard input SQLDA), as the last command of the request, with the given correlation id.
     */
    public void addParameterDescribe(short correlationId) throws SQLException {
        try {
            int start = output.beginPacket((short) 1, (short) 0, correlationId);
            int command = output.beginLengthField((short) 8200);
            output.writeStatementSection(sqlda, false, false);
            output.writeShort(5);
            output.writeShort(8518);
            output.writeByte(1);
            output.finishLengthField(command);
            output.writeLengthPrefix(start);
            needsSend = true;
        } catch (DRDAProtocolException e) {
            discardOutput();
            throw session.errorFactory.createError(e);
        }
    }

    private void discardOutput() {
        try {
            // A failed reset is ignored so that the original error still reaches the caller.
            output.reset();
        } catch (DRDAProtocolException ignored) {
            // the request is reported by the caller
        }
    }

    /**
     * What the replies read so far gave: 2 a result set, 3 an update count, 1 nothing more.
     */
    public int readResultType() {
        // A result set takes precedence over an update count.
        if (resultSetCount > 0) {
            return 2;
        }
        // describeSeen alone also yields 3, even when updateCount is 0.
        return updateCount > 0 || describeSeen ? 3 : 1;
    }

    public BaseColumns getResultMetadata() {
        return resultMetadata;
    }

    /** The return value of a procedure call (returnValueAvailable says whether there is one). */
    public int getReturnValue() {
        return returnValue;
    }

    /** Reads the replies of the request and drops them; their warnings go nowhere. */
    public void discardReply() throws SQLException {
        // The fresh read context collects the warnings and is discarded afterwards.
        processReplies(new DrdaReadContext(session.errorFactory));
    }

    /** Gives the section back to the connection; a later request takes a new one. */
    public void closeSection() {
        // Section number 0 means no section is held, so a second call releases nothing.
        if (sqlda != null && sqlda.sectionNumber != 0) {
            session.sqlCache.release(sqlda.sectionNumber, false);
            sqlda.sectionNumber = 0;
        }
        resultSets = null;
        resultSetCount = 0;
    }

    public boolean isBuffered() {
        return buffered;
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /**
     * The replies of an open query: OPNQRYRM opens the cursor, QRYDSC describes its columns and
     * QRYDTA brings rows, which the cursor reads from where the reply stops.
     */
    @Override
    public boolean handleReply(int length, int code, DrdaReadContext context) throws SQLException {
        try {
            switch (code) {
                case 8709:
                    // a new query: its QRYDSC describes its columns afresh
                    columns = null;
                    // columns was cleared above so that the next 9242 reply builds a fresh list
                    // instead of appending to the old query's columns.
                    needsSend = true;
                    keepOpen = true;
                    resultSetOpen = true;
                    return true;
                case 8450:
                case 8479:
                case 8521:
                case 8532:
                case 8535:
                    // the query's protocol type, cursor hold and attributes: the cursor keeps its own
                    inputStream.skipBytes(length - 4);
                    return true;
                case 9242: {
                    // FD:OCA triplets: each starts with its length, type and id; the group data
                    // triplet of SQLDTAGRP (0x76, 0xD0) gives each column's type code and length
                    byte[] d = new byte[length - 4];
                    inputStream.readBytes(d, 0, d.length);
                    java.util.List<DrdaRequestState> described = new java.util.ArrayList<DrdaRequestState>();
                    // Existing columns are kept, so several 9242 replies for one query add up.
                    if (columns != null) {
                        described.addAll(java.util.Arrays.asList(columns));
                    }
                    // Triplets are walked by their length byte. A zero length ends the walk
                    // instead of looping forever, and anything short of 3 bytes is ignored.
                    for (int i = 0; i + 2 < d.length && (d[i] & 0xFF) > 0; i += d[i] & 0xFF) {
                        if ((d[i + 1] & 0xFF) == 0x76 && (d[i + 2] & 0xFF) == 0xD0) {
                            for (int j = i + 3; j + 2 < i + (d[i] & 0xFF); j += 3) {
                                // Each entry is the type code byte followed by a big-endian 2-byte
                                // length, starting 3 bytes into the triplet.
                                described.add(describeColumn(d[j] & 0xFF, ((d[j + 1] & 0xFF) << 8) | (d[j + 2] & 0xFF)));
                            }
                        }
                    }
                    columns = described.toArray(new DrdaRequestState[described.size()]);
                    return true;
                }
                case 9243:
                    // Returning false stops reply processing here and leaves the row data in the
                    // stream for the cursor.
                    return false;
                case 9233:
                    readDescriptor(context);
                    return true;
                default:
                    return super.handleReply(length, code, context);
            }
        } catch (DRDAProtocolException e) {
            throw session.errorFactory.createError(e);
        }
    }

    /**
     * SQLDARD, the reply to a prepare that asked for the descriptors (RTNSQLDA): the SQLCA, the
     * statement's SQLDHROW, the number of columns and per column its SQLDAGRP (precision, scale,
     * length, SQLTYPE, CCSID) with SQLDOPTGRP (its name, then its UDT and extended groups, which
     * give its table and schema). The columns become the result's metadata and its descriptors
     * (setMappedType), which the query's QRYDSC then replaces with the types it sends.
     */
    private void readDescriptor(DrdaReadContext context) throws DRDAProtocolException, SQLException {
        readSqlca(context);
        // A byte of -1 (0xFF) marks the group as absent. Otherwise 12 bytes and 3 texts follow,
        // which are read and dropped.
        if (inputStream.readByte() != -1) {
            inputStream.skipBytes(12);
            for (int i = 0; i < 3; i++) {
                readText();
            }
        }
        int count = inputStream.readShort();
        resultMetadata = new BaseColumns(count);
        columns = new DrdaRequestState[count];
        for (int i = 0; i < count; i++) {
            com.dalretec.jdbc.db2base.BaseColumn meta = resultMetadata.getColumn(i + 1);
            int precision = inputStream.readShort();
            int scale = inputStream.readShort();
            // The 8-byte length is capped in describeType but cast straight to int for
            // setMappedType.
            long length = inputStream.readLong();
            int sqlType = inputStream.readShort() & 0xFFFF;
            int ccsid = inputStream.readShort() & 0xFFFF;
            String name = "";
            if (inputStream.readByte() != -1) {
                inputStream.readShort();
                // The two texts are joined, so the name is kept whichever of them holds it.
                name = readText() + readText();
                for (int k = 0; k < 4; k++) {
                    readText();
                }
                if (inputStream.readByte() != -1) {
                    inputStream.skipBytes(4);
                    for (int k = 0; k < 5; k++) {
                        readText();
                    }
                }
                if (inputStream.readByte() != -1) {
                    inputStream.skipBytes(8);
                    for (int k = 0; k < 3; k++) {
                        readText();
                    }
                    meta.resultTableName = readText() + readText();
                    meta.schemaName = readText() + readText();
                    meta.resultColumnName = readText() + readText();
                }
            }
            meta.columnLabel = name;
            // An odd code is the nullable form. describeType gets the even code, while
            // setMappedType gets the code as read.
            meta.nullable = (sqlType & 1) != 0 ? 1 : 0;
            describeType(meta, sqlType & ~1, length, precision, scale, ccsid);
            columns[i] = new DrdaRequestState(false, true, null, false, null, session);
            columns[i].setMappedType(sqlType, false, (int) length, ccsid);
            columns[i].name = name;
            // These copy the JDBC type, precision and scale that describeType settled on.
            columns[i].sqlType = meta.sqlType;
            columns[i].precision = meta.precision;
            columns[i].scale = meta.scale;
        }
    }

    /** A VCM or VCS field: 2-byte length, then the text in the mixed (or single-byte) CCSID. */
    private String readText() throws DRDAProtocolException, SQLException {
        int length = inputStream.readShort();
        // A zero or negative length reads no bytes and gives an empty string.
        if (length <= 0) {
            return "";
        }
        byte[] b = new byte[length];
        inputStream.readBytes(b, 0, length);
        return session.mixedConverter.decode(b, 0, length);
    }

    /**
     * The JDBC type, type name, precision and scale of a column of the given (non-null) SQLTYPE;
     * character data of CCSID 65535 is binary (FOR BIT DATA).
     */
    private static void describeType(com.dalretec.jdbc.db2base.BaseColumn meta, int sqlType, long length,
                                     int precision, int scale, int ccsid) {
        // The cap means a LOB length beyond int range becomes Integer.MAX_VALUE.
        int p = (int) Math.min(length, Integer.MAX_VALUE);
        int s = 0;
        int type;
        String name;
        switch (sqlType) {
            case 384: type = java.sql.Types.DATE; name = "DATE"; p = 10; break;
            case 388: type = java.sql.Types.TIME; name = "TIME"; p = 8; break;
            case 392: type = java.sql.Types.TIMESTAMP; name = "TIMESTAMP"; p = 26; s = 6; break;
            case 404: type = java.sql.Types.BLOB; name = "BLOB"; break;
            case 408: type = java.sql.Types.CLOB; name = "CLOB"; break;
            case 412: type = java.sql.Types.CLOB; name = "DBCLOB"; break;
            case 448: case 456:
                // CCSID 65535 turns character codes into their binary JDBC types.
                type = ccsid == 65535 ? java.sql.Types.VARBINARY : java.sql.Types.VARCHAR;
                name = sqlType == 456 ? "LONG VARCHAR" : "VARCHAR";
                if (sqlType == 456) {
                    type = ccsid == 65535 ? java.sql.Types.LONGVARBINARY : java.sql.Types.LONGVARCHAR;
                }
                break;
            case 452: type = ccsid == 65535 ? java.sql.Types.BINARY : java.sql.Types.CHAR; name = "CHAR"; break;
            case 464: type = java.sql.Types.VARCHAR; name = "VARGRAPHIC"; break;
            case 468: type = java.sql.Types.CHAR; name = "GRAPHIC"; break;
            case 480:
                // Length 4 is single precision. Any other length is treated as a double.
                type = length == 4 ? java.sql.Types.REAL : java.sql.Types.DOUBLE;
                name = length == 4 ? "REAL" : "DOUBLE";
                p = length == 4 ? 7 : 15;
                break;
            case 484: case 488: case 504:
                type = sqlType == 484 ? java.sql.Types.DECIMAL : java.sql.Types.NUMERIC;
                name = sqlType == 484 ? "DECIMAL" : "NUMERIC";
                p = precision;
                s = scale;
                break;
            case 492: type = java.sql.Types.BIGINT; name = "BIGINT"; p = 19; break;
            case 496: type = java.sql.Types.INTEGER; name = "INTEGER"; p = 10; break;
            case 500: type = java.sql.Types.SMALLINT; name = "SMALLINT"; p = 5; break;
            case 2436: type = java.sql.Types.BOOLEAN; name = "BOOLEAN"; p = 1; break;
            default: type = java.sql.Types.OTHER; name = "OTHER"; break;
        }
        meta.sqlType = type;
        meta.typeName = name;
        meta.precision = p;
        meta.scale = s;
        meta.displaySize = p;
        meta.signed = type == java.sql.Types.SMALLINT || type == java.sql.Types.INTEGER || type == java.sql.Types.BIGINT
                || type == java.sql.Types.REAL || type == java.sql.Types.DOUBLE || type == java.sql.Types.DECIMAL
                || type == java.sql.Types.NUMERIC;
        meta.hasScale = type == java.sql.Types.DECIMAL || type == java.sql.Types.NUMERIC || type == java.sql.Types.TIMESTAMP;
        meta.searchable = true;
        meta.caseSensitive = type == java.sql.Types.CHAR || type == java.sql.Types.VARCHAR || type == java.sql.Types.LONGVARCHAR;
    }

    /**
     * A result column of the given FD:OCA type code and length (precision and scale for a
     * decimal), with the converter of its kind of character data.
     */
    private DrdaRequestState describeColumn(int typeCode, int length) {
        DrdaRequestState column = new DrdaRequestState(false, true, null, false, null, session);
        column.setStatementType(typeCode, false);
        column.section.setLengths(length, 0, 0, 0);
        // Codes 14 to 17 hold precision in the high byte and scale in the low, the same packing
        // setParameters uses. For example, 0x0502 gives 5 and 2.
        if (typeCode >= 14 && typeCode <= 17) {
            column.precision = length >> 8;
            column.scale = length & 0xFF;
        }
        // The order of the tests matters. Codes 0x3C and up get the mixed converter, 0x36 to 0x3B
        // the double-byte one, and lower codes the single-byte one.
        column.requestBuffer = typeCode >= 0x3C ? session.mixedConverter
                : typeCode >= 0x36 ? session.dbcsConverter : session.sbcsConverter;
        return column;
    }

    /** Reads the bytes that follow in this request's own reply stream. */
    public void read(byte[] buffer, int offset, int length, DrdaReadContext context) throws SQLException {
        try {
            // This reads straight from this request's stream. A protocol failure becomes an
            // SQLException through the error factory.
            inputStream.readBytes(buffer, offset, length);
        } catch (DRDAProtocolException e) {
            throw session.errorFactory.createError(e);
        }
    }
}
