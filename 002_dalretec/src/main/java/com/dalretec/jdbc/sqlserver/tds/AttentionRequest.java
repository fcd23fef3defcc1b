package com.dalretec.jdbc.sqlserver.tds;

import com.dalretec.jdbc.sqlserver.TdsEventSink;
import com.dalretec.jdbc.sqlserver.TdsRequestOptions;
import com.dalretec.jdbc.sqlserver.TdsSession;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

public final class AttentionRequest extends TdsMessage {

    /** Source revision footprint. */
    private static String footprint =
        "$Revision: #1 $";

    public AttentionRequest(
            CollationCodec collationCodec, TdsSession session,
            TdsEventSink eventSink )
    {
        super(collationCodec, session, eventSink, 6 );
    }

    @Override
    public void send(TdsRequestOptions requestOptions) throws SQLException
    {
        try
        {
            // The request body is only the packet type byte. flushPacket sends it at once rather
            // than waiting for more data.
            this.connection.writeByte(this.packetType);
            sink.flushPacket();
        }
        catch (DriverException e)
        {
            // Write failures reach callers as SQLException.
            throw this.connection.exceptionFactory.toSqlException(e);
        }
    }
}
