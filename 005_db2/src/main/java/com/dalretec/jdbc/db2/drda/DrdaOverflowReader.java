package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2.CacheableStatement;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.BaseColumns;
import com.dalretec.jdbc.db2base.BaseParameters;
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

    public void setParameters(BaseParameters parameters) {
        this.columnSet = parameters;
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
            int start = output.beginPacket((short) 1, (short) 80, 1);
            int command = output.beginLengthField((short) 8205);
            output.writeStatementSection(sqlda, false, false);
            if (describe) {
                output.writeShort(5);
                output.writeShort(8470);
                output.writeByte(0xF1);
            }
            output.finishLengthField(command);
            output.writeLengthPrefix(start);

            start = output.beginPacket((short) 3, (short) (alone ? 0 : 64), 1);
            int text = output.beginLengthField((short) 9236);
            output.writeByte(0);
            output.writeVarcharWithConverter(sql, session.serverMixedConverter);
            output.writeByte(0xFF);
            output.finishLengthField(text);
            output.writeLengthPrefix(start);
            needsSend = true;
        } catch (DRDAProtocolException e) {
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
            output.reset();
        } catch (DRDAProtocolException ignored) {
            // the request is reported by the caller
        }
    }

    /**
     * What the replies read so far gave: 2 a result set, 3 an update count, 1 nothing more.
     */
    public int readResultType() {
        if (resultSetCount > 0) {
            return 2;
        }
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
        processReplies(new DrdaReadContext(session.errorFactory));
    }

    /** Gives the section back to the connection; a later request takes a new one. */
    public void closeSection() {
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
                    if (columns != null) {
                        described.addAll(java.util.Arrays.asList(columns));
                    }
                    for (int i = 0; i + 2 < d.length && (d[i] & 0xFF) > 0; i += d[i] & 0xFF) {
                        if ((d[i + 1] & 0xFF) == 0x76 && (d[i + 2] & 0xFF) == 0xD0) {
                            for (int j = i + 3; j + 2 < i + (d[i] & 0xFF); j += 3) {
                                described.add(describeColumn(d[j] & 0xFF, ((d[j + 1] & 0xFF) << 8) | (d[j + 2] & 0xFF)));
                            }
                        }
                    }
                    columns = described.toArray(new DrdaRequestState[described.size()]);
                    return true;
                }
                case 9243:
                    return false;
                default:
                    return super.handleReply(length, code, context);
            }
        } catch (DRDAProtocolException e) {
            throw session.errorFactory.createError(e);
        }
    }

    /**
     * A result column of the given FD:OCA type code and length (precision and scale for a
     * decimal), with the converter of its kind of character data.
     */
    private DrdaRequestState describeColumn(int typeCode, int length) {
        DrdaRequestState column = new DrdaRequestState(false, true, null, false, null, session);
        column.setStatementType(typeCode, false);
        column.section.setLengths(length, 0, 0, 0);
        if (typeCode >= 14 && typeCode <= 17) {
            column.precision = length >> 8;
            column.scale = length & 0xFF;
        }
        column.requestBuffer = typeCode >= 0x3C ? session.mixedConverter
                : typeCode >= 0x36 ? session.dbcsConverter : session.sbcsConverter;
        return column;
    }

    /** Reads the bytes that follow in this request's own reply stream. */
    public void read(byte[] buffer, int offset, int length, DrdaReadContext context) throws SQLException {
        try {
            inputStream.readBytes(buffer, offset, length);
        } catch (DRDAProtocolException e) {
            throw session.errorFactory.createError(e);
        }
    }
}
