/*
 * Sends the session serial and a flag byte, both set through the setters and framed by fixed
 * bytes, and discards the single byte the server replies with.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class SessionFlags extends NetPacket {
    private static String footprint = "$Revision: #1 $";

    short serialNum;

    byte flags;

    public SessionFlags() {
        this.messageType = 3;
        this.packetType = 130;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setSerialNum(short serialNum) {
        this.serialNum = serialNum;
    }

    @Override
    public void write(PacketWriter writer) throws NetException {
        // The layout on the wire is 1, the flags, the serial as a short, three zeros and then 1.
        writer.writeByte((byte) 1);
        writer.writeByte(this.flags);
        writer.writeShort(this.serialNum);
        writer.writeByte((byte) 0);
        writer.writeByte((byte) 0);
        writer.writeByte((byte) 0);
        writer.writeByte((byte) 1);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        reader.readByte();
    }
}
