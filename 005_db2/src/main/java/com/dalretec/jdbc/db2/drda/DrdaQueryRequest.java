package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * The request that opens a query on a statement's section: OPNQRY with the query block size the
 * connection asks for, and the values of its parameters (SQLDTA) when it has any. newStatement is set when the statement's text changed since the last open.
 */
public class DrdaQueryRequest extends DrdaOverflowReader {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public boolean newStatement;

    public DrdaQueryRequest(DB2ImplConnection connection, DrdaContext session, DrdaPacketReader inputStream,
                            DrdaOutputStream output, DrdaSection section) {
        super(connection, session, inputStream, output, section);
    }

    /**
     * Writes OPNQRY for the section with the given correlation id; chained when another command
     * of the request follows it.
     */
    public void addOpenQuery(DrdaReadContext context, boolean chained, short correlationId) throws SQLException {
        try {
            // data holds only when the column set has at least one entry; a statement without
            // parameters sends OPNQRY alone.
            boolean data = columnSet != null && columnSet.count() > 0;
            // The chain flag is 80 whenever more of this command follows (the SQLDTA here, an
            // EXTDTA below), otherwise 64 when chained and 0 when the request ends.
            int start = output.beginPacket((short) 1, (short) (data ? 80 : chained ? 64 : 0), correlationId);
            int command = output.beginLengthField((short) 8204);
            output.writeStatementSection(sqlda, false, false);
            output.writeShort(8);
            output.writeShort(8468);
            // The query block size comes from the connection, not from the section.
            output.writeInt(dbConnection.blockSize);
            output.finishLengthField(command);
            output.writeLengthPrefix(start);
            if (data) {
                // the parameter values follow as SQLDTA: their descriptor (FDODSC), then the row
                // (FDODTA), then each LOB's bytes as EXTDTA (none for a NULL or empty one)
                java.util.List<byte[]> lobs = new java.util.ArrayList<byte[]>();
                start = output.beginPacket((short) 3, (short) 80, correlationId);
                int sqldta = output.beginLengthField((short) 9234);
                int part = output.beginLengthField((short) 16);
                writeParameterTypes();
                output.finishLengthField(part);
                part = output.beginLengthField((short) 5242);
                writeParameterRow();
                output.finishLengthField(part);
                output.finishLengthField(sqldta);
                for (DrdaRequestState state : requestStates)
                    if (state.isLob() && !state.dbInfo.isNull() && state.dbInfo.getBytes().length > 0)
                        lobs.add(state.dbInfo.getBytes());
                // With no LOB bytes the SQLDTA is the last object, so its header is rewritten at
                // start with the chained flag instead of 80; this must come before the length
                // prefix is written.
                if (lobs.isEmpty())
                    output.beginPacketAt(start, (short) 3, (short) (chained ? 64 : 0), correlationId);
                output.writeLengthPrefix(start);
                for (int i = 0; i < lobs.size(); i++) {
                    boolean last = i == lobs.size() - 1;
                    start = output.beginPacket((short) 3, (short) (!last ? 80 : chained ? 64 : 0), correlationId);
                    int extdta = output.beginLengthField((short) 5228);
                    // From protocol version 7 on, each EXTDTA carries one extra byte before the
                    // LOB bytes.
                    if (session.protocolVersion >= 7)
                        output.writeByte(0);
                    output.writeBytes(lobs.get(i));
                    output.finishLengthField(extdta);
                    output.writeLengthPrefix(start);
                }
            }
            needsSend = true;
            // Cleared here so the next open does not count the same text as changed.
            newStatement = false;
        } catch (DRDAProtocolException e) {
            try {
                // The reset comes first, and a failing reset is ignored, so the original protocol
                // error is the one raised.
                output.reset();
            } catch (DRDAProtocolException ignored) {
                // the request is reported below
            }
            throw session.errorFactory.createError(e);
        }
    }
}
