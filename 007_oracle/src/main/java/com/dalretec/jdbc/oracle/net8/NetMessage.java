package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.StreamException;

import java.sql.SQLException;

public abstract class NetMessage {
    private static String footprint = "$Revision: #1 $";

    public int messageType;

    public abstract void read(PacketReader packetReader) throws StreamException, SQLException;

    public abstract void write(PacketWriter packetWriter) throws StreamException, SQLException;
}
