package com.dalretec.jdbc.oracle.net8;

import java.sql.SQLException;

/**
 * Reads the messages of a reply that a cursor copied into a PacketReader2, after the transport
 * has moved on: the message codes one by one, and each message through its readFromBuffer.
 */
public class BufferedMessageReader {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public NetSession session;
    public PacketReader2 reader;

    public BufferedMessageReader(NetSession session, PacketReader2 reader) {
        this.session = session;
        this.reader = reader;
    }

    /** The code of the next message in the copy; -1 when the copy has no more bytes. */
    public int nextMessageCode() throws SQLException {
        // The copy ends only when no bytes are left to fetch and none are left in the buffer.
        if (reader.remaining <= 0 && reader.position >= reader.limit) {
            return -1;
        }
        // Masked to 0..255, so a real code is never mistaken for the -1 end mark.
        return reader.readByte() & 255;
    }

    public void read(NetMessage message) throws SQLException {
        // Messages go through readFromBuffer, the path for a copied reply, not read.
        message.readFromBuffer(reader);
    }
}
