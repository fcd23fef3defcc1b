package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Reads the socket one whole packet at a time into its buffer, checking and decrypting it when
 * the session has integrity or encryption on. PacketReader2 takes over its leftover bytes.
 */
public class StreamPacketReader extends PacketReader {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public StreamPacketReader(NetSession session) {
        connection = session;
        try {
            stream = session.socket.getInputStream();
        } catch (Exception e) {
            // stream stays null; reading then fails as a lost connection
        }
        // Sized from the SDU at construction.
        setBufferLength(session.sduSize);
    }

    @Override
    protected void fetchPacket() throws NetException, SQLException {
        // The plain packet is left in buffer; the return value is its length.
        int plen = decryptPacket(buffer, 0, buffer.length);
        // Byte 4 of the 8-byte header is the packet type.
        packetType = buffer[4];
        position = 8;
        limit = plen;
        // The data after the header.
        remaining = plen - 8;
    }
}
