package com.dalretec.db2util;

import com.dalretec.sqlserverutil.PacketTracer;

import java.net.Socket;

/**
 * The DB2 driver's protocol trace: one line per event through the shared PacketTracer, when its
 * writer is set (the connection's protocol trace setting).
 */
public final class ProtocolTrace
{
    private static String footprint = "$Revision: #1 $";

    private ProtocolTrace()
    {
    }

    /** An event at a buffer position, sent (outgoing) or received. */
    public static void trace(Socket socket, int position, String event, boolean outgoing)
    {
        PacketTracer.a(socket, position, event, outgoing);
    }

    /** Bytes written at a buffer position, named by text rather than shown. */
    public static void trace(Socket socket, int position, int length, String text)
    {
        // The event is always traced as outgoing. Length 12 with text "EXCSAT data" gives the
        // event "12 bytes EXCSAT data".
        PacketTracer.a(socket, position, length + " bytes " + text, true);
    }
}
