/*
 * Message of type 3 and packet type 15 with an empty body: write adds no bytes and read consumes
 * none.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

public class PacketType15Message extends NetPacket
{
    public PacketType15Message()
    {
        super();
        super.messageType = 3;
        packetType = 15;
    }

    @Override
    public void write(PacketWriter writer) throws NetException
    {
    }

    @Override
    public void read(PacketReader reader) throws NetException
    {
    }

    private static String footprint = "$Revision: #1 $";
}
