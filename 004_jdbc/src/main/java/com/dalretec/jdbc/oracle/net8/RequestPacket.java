package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.NetException;

/**
 * A function call whose body is ready-made request bytes, sent as they are; the call returns no
 * data of its own.
 */
public class RequestPacket extends NetPacket {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private byte[] body;
    private int length;

    /** Makes this the call of the given function with the first length bytes of body. */
    public void init(int function, OracleImplConnection connection, byte[] body, int length) {
        // Type 3 makes flush write the function code and a sequence number before the body.
        messageType = 3;
        packetType = function;
        this.body = body;
        this.length = length;
    }

    @Override
    public void write(PacketWriter writer) throws NetException {
        // Only the first length bytes; the rest of body is not sent.
        writer.writeRaw(body, 0, length);
    }

    @Override
    public void read(PacketReader reader) throws NetException {
    }
}
