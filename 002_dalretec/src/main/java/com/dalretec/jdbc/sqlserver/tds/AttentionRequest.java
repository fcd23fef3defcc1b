package com.dalretec.jdbc.sqlserver.tds;

import com.dalretec.jdbc.sqlserver.TdsEventSink;
import com.dalretec.jdbc.sqlserver.TdsRequestOptions;
import com.dalretec.jdbc.sqlserver.TdsSession;
import com.dalretec.mysqlutil.LocalizedException;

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
            // An attention has no body: flushPacket writes a fresh header for packet type 6 and
            // sends it at once.
            sink.packetType = this.packetType;
            sink.flushPacket();
        }
        catch (LocalizedException e)
        {
            // Write failures reach callers as SQLException.
            throw this.connection.getExceptions().createException(e);
        }
    }
}
