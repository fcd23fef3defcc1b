/*
 * Sends one SQL statement to the server: an access request is buffered first, then a packet
 * carrying the statement bytes, and finishRequest flushes both and starts reading the reply. The
 * superclass provides the shared output buffer, input stream and session. Each step resets the
 * output on failure and reports the problem as an SQLException. Replies with codepoint 8720 are
 * reported as error 7090 and skipped; all other replies go to the superclass.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

public class DrdaExecuteRequest extends DrdaSecurityManager
{
    private static String footprint = "$Revision: #1 $";

    public DrdaExecuteRequest(DB2ImplConnection connection, DrdaContext context, DrdaPacketReader reader, DrdaOutputStream writer) throws SQLException
    {
        super(connection, context, reader, writer);
    }

    /**
     * Nothing is sent here; both parts stay in the output buffer until finishRequest flushes it.
     */
    public void execute(byte[] sql)
        throws SQLException
    {
        try
        {
            writeAccessRequest(true);
        }
        catch (Exception e)
        {
            try
            {
                // Drops the partly built packet so it is not sent with a later request; a failure
                // of the reset is ignored so the original exception is the one thrown.
                output.reset();
            } catch (DRDAProtocolException dpe) {}

            if (e instanceof DRDAProtocolException)
                throw this.session.errorFactory.toSQLException(e);
            else
                throw (SQLException)e;
        }

        sendRequest(sql);
    }

    public void sendRequest(byte[] sql) throws SQLException
    {
        try
        {
            // The returned offset marks two reserved length bytes that writeLengthPrefix fills in
            // at the end.
            int ldssLenA = output.beginPacket((short) 1, (short) 0, 2);
            int lenLen = output.beginLengthField((short) 8195);

            // statement bytes prefixed by their own length and codepoint
            output.writeShort(sql.length + 4);
            // The length written before this counts the 4 bytes of length and codepoint, so a
            // 100-byte statement is announced as 104.
            output.writeShort(8451);

            output.writeBytes(sql);

            // The inner field is closed before the packet, because finishLengthField may insert 4
            // extended-length bytes that the packet length must include.
            output.finishLengthField(lenLen);

            output.writeLengthPrefix(ldssLenA);
         }
         catch (Exception e)
         {
            try
            {
                output.reset();
            } catch (DRDAProtocolException dpe) {}

            if (e instanceof DRDAProtocolException)
                throw this.session.errorFactory.toSQLException(e);
            else
                throw (SQLException)e;
         }
    }

    @Override
    public void finishRequest() throws SQLException
    {
        try
        {
            // The buffer is flushed only after the connection is claimed, and the reply is read in
            // right after the flush.
            this.claimConnection();

            output.flush();

            inputStream.fillBufferAndSetState();
        }
        catch (Exception e)
        {
            try
            {
                output.reset();
            } catch (DRDAProtocolException dpe) {}

            if (e instanceof DRDAProtocolException)
                throw this.session.errorFactory.toSQLException(e);
            else
                throw (SQLException)e;
        }
    }

    /**
     * Handles a reply object; codepoint 8720 reports error 7090 and skips the object,
     * everything else is left to the superclass.
     *
     * @param length   length of the reply object
     * @param codePoint   codepoint of the reply object
     * @param readContext context the reply is read from
     * @return true if the reply was handled
     */
    @Override
    public boolean handleReply(int length, int codePoint, DrdaReadContext readContext) throws SQLException
    {
        try
        {
            switch (codePoint)
            {
                case 8720:
                    session.errorFactory.reportError(7090);
                    // The 4 bytes subtracted are the object's length and codepoint, which were
                    // already read, so only the body is skipped.
                    inputStream.skipBytes(length - 4);
                    return true;
                default:
                    return super.handleReply(length, codePoint, readContext);
            } // switch
        } // try
        catch (DRDAProtocolException dpe)
        {
            throw this.session.errorFactory.toSQLException(dpe);
        }
    }
}
