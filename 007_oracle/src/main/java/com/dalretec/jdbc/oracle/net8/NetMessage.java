package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public abstract class NetMessage {
    private static String footprint = "$Revision: #1 $";

    public int messageType;

    public abstract void read(PacketReader packetReader) throws NetException, SQLException;

    public abstract void write(PacketWriter packetWriter) throws NetException, SQLException;

    /**
     * Reads the message from a reader holding a snapshot of the reply; the same as read unless a
     * message reads the snapshot its own way.
     */
    public void readFromBuffer(PacketReader2 packetReader) throws NetException, SQLException {
        read(packetReader);
    }
}
