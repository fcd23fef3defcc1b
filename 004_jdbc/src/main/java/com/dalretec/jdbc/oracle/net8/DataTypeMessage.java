package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Data type negotiation (message type 2), after the TTC negotiation: the client's character
 * sets (AL32UTF8 and AL16UTF16), its capabilities, then each wire type it takes with the type
 * it wants it converted to and its representation, ended by a zero. The server answers with
 * the types it will send in that form, ended the same way.
 */
public class DataTypeMessage extends NetMessage {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The wire types the driver's values decode (OracleImplConnection.createValue). */
    private static final int[] TYPES = {1, 2, 8, 12, 23, 24, 96, 100, 101, 104, 112, 113, 180, 181, 182, 183, 208, 231};

    public DataTypeMessage() {
        // Message type 2 is data type negotiation; flush writes no function code or sequence for
        // it.
        messageType = 2;
    }

    @Override
    public void write(PacketWriter writer) throws NetException {
        // Little-endian, unlike the type entries below, which use writeUInt16.
        writer.writeUInt16LE(873);
        writer.writeUInt16LE(2000);
        writer.writeByte((byte) 0);
        writer.writeByte((byte) 0);       // compile-time capabilities: none
        writer.writeByte((byte) 0);       // run-time capabilities: none
        // Four uint16 per type; the server's answer has the same shape, which read relies on.
        for (int type : TYPES) {
            writer.writeUInt16(type);
            // Each type is asked for in its own form: the wire type and the type to convert to are
            // the same.
            writer.writeUInt16(type);
            writer.writeUInt16(1);
            writer.writeUInt16(0);
        }
        // The zero type that ends the list; read stops at the same mark.
        writer.writeUInt16(0);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        for (;;) {
            // Big-endian, read byte by byte; a zero type ends the answer, so the three fields
            // after it are not read.
            int type = readUInt16(reader);
            if (type == 0) {
                return;
            }
            readUInt16(reader);
            readUInt16(reader);
            readUInt16(reader);
        }
    }

    private static int readUInt16(PacketReader reader) throws NetException, SQLException {
        return ((reader.readByte() & 255) << 8) | (reader.readByte() & 255);
    }
}
