/*
 * Message of packet type 2. Its write sends the bytes 1 and 0, and its read stores a single short
 * in value, which stays -1 until a reply has been read.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class ShortValueMessage extends NetPacket
{
	public short value;

	public ShortValueMessage()
	{
		super();
        super.messageType = 3;
        super.packetType = 2;
		value = -1;
	}

    @Override
    public void write(PacketWriter writer)
	throws NetException
	{
        writer.writeByte((byte)1);
        writer.writeByte((byte)0);
	}

	@Override
	public void read(PacketReader reader)
	throws NetException, SQLException
	{
		value = reader.readShort();
	}

    private static String footprint = "$Revision: #1 $";
}
