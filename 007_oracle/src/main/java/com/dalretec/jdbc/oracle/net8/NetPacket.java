/*
 * Base for messages that also carry a packetType code, which each subclass sets in its constructor
 * along with messageType.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public abstract class NetPacket extends NetMessage {
    private static String footprint = "$Revision: #1 $";

    public int packetType;

    @Override
    public abstract void read(PacketReader packetReader) throws NetException, SQLException;

    @Override
    public abstract void write(PacketWriter packetWriter) throws NetException, SQLException;
}
