package com.dalretec.sqlserverutil;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Protocol trace: when a writer is set, one line per event with the socket's local port and the
 * buffer position.
 */
public final class PacketTracer
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static PrintWriter writer;

    public static void a(Socket socket, int position, String event, boolean outgoing)
    {
        // Read once into a local so a writer cleared by another thread between the test and the
        // use cannot cause a NullPointerException.
        PrintWriter w = writer;
        if (w == null) return;
        // -1 stands for no socket.
        w.println((outgoing ? "> " : "< ") + (socket == null ? -1 : socket.getLocalPort()) + " "
                  + position + " " + event);
        w.flush();
    }
}
