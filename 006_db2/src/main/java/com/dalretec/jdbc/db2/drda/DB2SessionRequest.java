/*
 * Builds session-level DRDA requests on the connection's writer and handles two reply code points.
 * setAutoCommit is a full round trip: it begins a request, writes one of two fixed byte blocks,
 * updates the request state, flushes and reads the reply. close and reset each only write a sync
 * control object without an XID, and neither flushes nor reads a reply. Reply code points 8469 and
 * 8716 are handled here; all others go to ConnectionContext.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.ErrorInfo;

import java.sql.SQLException;

/**
 * Writes the session level requests: auto-commit switching and sync control requests without an XID.
 */
public class DB2SessionRequest extends ConnectionContext {

    /**
     * The two blocks differ only in their final byte. Both are written as-is, with no length
     * computed at run time.
     */
    private static final byte[] enableBytes = {0, 10, -48, 1, 0, 1, 0, 4, 32, 14};
    private static final byte[] disableBytes = {0, 10, -48, 1, 0, 1, 0, 4, 32, 15};

    private static String footprint = "$Revision: #1 $"; //$NON-NLS-1$

    public DB2SessionRequest(DB2ImplConnection connection, DrdaConfig config, DrdaReader reader, DrdaWriter writer) {
        super(connection, config, reader, writer);
    }//end constructor

    public void setAutoCommit(int commit) throws SQLException {
        try {
            beginRequest();
            // Only a commit value of 1 selects enableBytes; any other value, such as 0 or 2, sends
            // disableBytes.
            if (commit == 1)
                writer.writeBytes(enableBytes);
            else
                writer.writeBytes(disableBytes);

            // The request state is updated after the bytes are written and before the flush sends
            // them.
            connection.requestState.update();

            writer.flush();

            // The reply is read before the method returns, unlike close and reset, which only
            // write their request.
            reader.readReply();
        } catch (Exception e1) {
            // Release the request buffer and re-throw the exception.
            try {
                // The buffer is released on any failure. A Db2Exception from the release itself is
                // dropped, so the first error is the one reported.
                writer.releaseBuffer();
            } catch (Db2Exception e2) {
            }
            // A Db2Exception is converted through the connection's exception factory; any other
            // exception is rethrown as an SQLException.
            if (e1 instanceof Db2Exception) {
                throw connection.exceptions.toSQLException(e1);
            }
            throw (SQLException) e1;
        }

    }

    /**
     * Sends a sync control request of sync type 3 without an XID.
     *
     * @throws SQLException
     */
    public void close() throws SQLException {
        try {
            // Opens a DSS and then an object with code point 4181; endObject and endDss below
            // close them in the reverse order.
            int messageStorage = writer.beginDss((short) 1, (short) 0, 1);
            int sourceObject = writer.beginObject((short) 4181);

            // Each parameter is a 2-byte length, a 2-byte code point, then its data. Length 5 is 2
            // + 2 header bytes plus the one-byte sync type written next.
            writer.writeShort(5);
            writer.writeShort(4487);

            writer.writeByte(3);

            // Length 8 is the 4 header bytes plus the 4-byte int that follows.
            writer.writeShort(8);
            writer.writeShort(6145);
            writer.writeInt(-1);

            writer.writeShort(8);
            writer.writeShort(6403);
            writer.writeInt(268435456);

            writer.endObject(sourceObject);
            writer.endDss(messageStorage);
        } catch (Db2Exception e) {
            throw connection.exceptions.toSQLException(e);
        }
    }

    /**
     * Sends a sync control request of sync type 4 without an XID.
     *
     * @throws SQLException
     */
    public void reset() throws SQLException {
        try {
            int messageStorage = writer.beginDss((short) 1, (short) 0, 1);
            int sourceObject = writer.beginObject((short) 4181);

            writer.writeShort(5);
            writer.writeShort(4487);

            // The layout is the same as close; only this sync type byte differs (4 instead of 3).
            writer.writeByte(4);

            writer.writeShort(8);
            writer.writeShort(6145);
            writer.writeInt(-1);

            writer.writeShort(8);
            writer.writeShort(6403);
            writer.writeInt(268435456);

            writer.endObject(sourceObject);
            writer.endDss(messageStorage);
        } catch (Db2Exception e) {
            throw connection.exceptions.toSQLException(e);
        }
    }


    /**
     * @see ConnectionContext#handleCodePoint(int, int, ErrorInfo)
     */
    @Override
    public boolean handleCodePoint(int length, int codePoint, ErrorInfo errorInfo) throws SQLException {
        // Returns true when the code point is consumed here. 8469 carries a string that is passed
        // to serverInfo, and 8716 is accepted without reading anything. Any other code point is
        // delegated to the superclass, whose result is returned.
        try {
            switch (codePoint) {
                case 8469:
                    serverInfo.update(reader.readString());
                    break;
                case 8716:
                    break;
                default:
                    return super.handleCodePoint(length, codePoint, errorInfo);
            }
            return true;
        } catch (Db2Exception e) {
            throw connection.exceptions.toSQLException(e);
        }
    }
}//end class DB2SessionRequest
