/*
 * Message of type 3 and packet type 9 with an empty body: write adds no bytes and read consumes
 * none.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

public class PacketType9Message extends NetPacket
{
    @Override
    public void write(PacketWriter writer) throws NetException
    {
    }

    @Override
    public void read(PacketReader reader) throws NetException
    {
    }

    public PacketType9Message()
    {
        super();
        super.messageType = 3;
        packetType = 9;
    }

    private static String footprint = "$Revision: #1 $";
}
