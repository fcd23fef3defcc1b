/*
 * Sends session-level requests and reads their replies. sendTransaction writes a prebuilt commit
 * or rollback packet, flushes it and reads the reply in one call. sendStart and sendStop only
 * build packets with a shared layout and leave flushing and reading to the caller. handleReply
 * deals with two reply code points itself and passes the rest to DrdaInputReader. Protocol errors
 * become SQLExceptions through the session's error factory.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

public class SessionRequest extends DrdaInputReader {
    private static String footprint = "$Revision: #1 $";
    public SessionRequest(final DB2ImplConnection connection, final DrdaContext session, final DrdaPacketReader input, final DrdaOutputStream output) {
        super(connection, session, input, output);
    }

    /**
     * The two packets differ only in their last byte, so the type given to sendTransaction selects
     * the whole packet.
     */
    private static final byte[] commitPacket =
            new byte[]{0, 10, -48, 1, 0x0, 1, 0x0, 4, 32, 14};
    private static final byte[] rollbackPacket =
            new byte[]{0, 10, -48, 1, 0, 1, 0, 4, 32, 15};

    /**
     * A type of 1 sends the commit packet, and any other value sends rollback.
     */
    public void sendTransaction(int type) throws SQLException {
        try {
            claimConnection();
            if (type == 1)
                output.writeBytes(commitPacket);
            else
                output.writeBytes(rollbackPacket);

            // The statement cache is cleared before the flush, so it is emptied even if the flush
            // or the reply read then fails.
            super.session.sqlCache.clear();
            output.flush();

            // Reads the server reply before returning, so the call blocks until the reply arrives.
            inputStream.fillBufferAndSetState();

        } catch (Exception de) {
            try {
                // Discards any partly written output so that a later request does not follow stale
                // bytes. A failing reset is ignored so that the first error is the one thrown.
                output.reset();
            } catch (com.dalretec.db2util.DRDAProtocolException dre) { /* Don't care */ }

            if (de instanceof com.dalretec.db2util.DRDAProtocolException)
                throw super.session.errorFactory.toSQLException(de);
            else
                throw (SQLException) de;
        }
    }

    public void sendStart() throws SQLException {
        int packetStart;
        int start;
        try {
            // The packet and length-field starts are kept so that finishLengthField and
            // writeLengthPrefix can fill in the lengths after the body, inner field first.
            packetStart = output.beginPacket((short) 1, (short) 0, 1);
            start = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);

            // sendStart and sendStop differ only in this byte, 3 here and 4 in sendStop. Both send
            // a four-byte XID written as -1 and the same trailing int.
            output.writeByte(3);
            output.writeShort(8); // XID len + hdrs
            output.writeShort(6145); // XID
            output.writeInt(-1);
            output.writeShort(8); // TM Info len + hdrs
            output.writeShort(6403);
            output.writeInt(0x10000000);
            output.finishLengthField(start);
            output.writeLengthPrefix(packetStart);
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw super.session.errorFactory.toSQLException(de);
        }        
    }

    public void sendStop() throws SQLException {
        int packetStart;
        int start;
        try {
            packetStart = output.beginPacket((short) 1, (short) 0, 1);
            start = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);

            output.writeByte(4);
            output.writeShort(8); // XID len + hdrs
            output.writeShort(6145); // XID
            output.writeInt(-1);
            output.writeShort(8); // TM Info len + hdrs
            output.writeShort(6403);
            output.writeInt(0x10000000);
            output.finishLengthField(start);
            output.writeLengthPrefix(packetStart);
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw super.session.errorFactory.toSQLException(de);
        }
    }

    @Override
    public boolean handleReply(int length, int codePoint, DrdaReadContext readContext) throws SQLException {
        try {
            switch (codePoint) {
                case 8469:
                    // For code point 8469, one reply byte becomes the connection state. Code point
                    // 8716 is accepted with nothing read.
                    connection.setState(inputStream.readByte());
                    return true;
                case 8716:
                    return true;
                default:
                    return super.handleReply(length, codePoint, readContext);
            }
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw super.session.errorFactory.toSQLException(de);
        }
    }
}
