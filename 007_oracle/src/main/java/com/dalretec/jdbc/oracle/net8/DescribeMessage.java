/*
 * Message of type 3 and packet type 67. Its write sends a fixed sequence of ints and bytes that
 * does not depend on any field, and its read takes a short count, then reads and discards that
 * many compact ints.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class DescribeMessage extends NetPacket
{
    public DescribeMessage()
    {
        super.messageType = 3;
        packetType = 67;
    }

    @Override
    public void write(PacketWriter writer)
    throws NetException
    {
        writer.writeInt(0);
        writer.writeInt(3);
        writer.writeByte((byte)1);
        writer.writeInt(3);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)1);
        writer.writeInt(3);
        writer.writeByte((byte)1);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)0);
        writer.writeByte((byte)0);
        writer.writeInt(0);
        writer.writeByte((byte)0);
        writer.writeInt(7);
        writer.writeInt(0);
        writer.writeInt(0);
    }

    @Override
    public void read(PacketReader reader)
    throws NetException, SQLException
    {
        // A zero or negative count reads nothing further.
        short count = reader.readShort();
        int i = 0;
        for(; i < count; i++)
        {
            reader.readCompactInt();
        }

    }

    private static String footprint = "$Revision: #1 $";
}
