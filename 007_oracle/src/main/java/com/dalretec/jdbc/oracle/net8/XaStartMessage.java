/*
 * XA request of packet type 103. setArgs stores the operation code, timeout, flags and Xid, and
 * write serializes them. read stores the reply's status and a length-prefixed block of data, which
 * getData returns. xidData is assigned only by read, so writing any operation other than 1 needs
 * an earlier read on the same object, or write fails on xidData.length. For major version 11
 * servers at 1100000000 or above, write also sends flag-and-length pairs for the connection's
 * xaName and xaQualifier and appends those strings at the end.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

public class XaStartMessage extends NetPacket
{
    private byte xaOp;
    private byte[] xidData;
    private Xid xid;
    public int status = -1;
   private int timeout = 60;
    private int flags;
    OracleImplConnection connection;
    public XaStartMessage(OracleImplConnection connection)
    {
        super.messageType = 3;

        packetType = 103;
        this.connection = connection;
    }

    public void setArgs(byte xaOp, int timeout, int flags, Xid xid)
    {
     this.xaOp = xaOp;
     this.timeout = timeout;
     this.flags = flags;
     this.xid = xid;
    }

    public byte[] getData()
    {
        return xidData;
    }

    @Override
    public void write(PacketWriter writer) throws NetException
    {
        boolean hasData = false;
        writer.writeShort((short)xaOp);
        // Operation 1 sends flag 0, length 0 and no data; all others send the length of the data
        // from the previous reply and place that data after the header.
        if(xaOp == 1)
        {
            writer.writeByte((byte)0);
            writer.writeInt(0);
        } else
        {
            writer.writeByte((byte)1);
            writer.writeInt(xidData.length);
            hasData = true;
        }
        writer.writeInt(xid.getFormatId());
        byte[] globalTransactionId = xid.getGlobalTransactionId();
        byte[] branchQualifier = xid.getBranchQualifier();

        writer.writeInt(globalTransactionId.length);
        writer.writeInt(branchQualifier.length);

        writer.writeByte((byte)1);

        writer.writeInt(128);
        // Flags come before timeout here, the reverse of XaEndMessage.
        writer.writeInt(flags);
        writer.writeInt(timeout);

        writer.writeByte((byte)1);
        writer.writeByte((byte)1);
        writer.writeByte((byte)1);
        if(this.connection.majorVersion == 11 && this.connection.serverVersion >= 1100000000L)
        {
            if(this.connection.xaName != null)
            {
                writer.writeByte((byte)1);
                // The length is the String's char count, sent ahead of the string itself, which is
                // written at the end.
                writer.writeInt(this.connection.xaName.length());
            }
            else
            {
                writer.writeByte((byte)0);
                writer.writeInt(0);
            }
            if(this.connection.xaQualifier != null)
            {
                writer.writeByte((byte)1);
                writer.writeInt(this.connection.xaQualifier.length());
            }
            else
            {
                writer.writeByte((byte)0);
                writer.writeInt(0);
            }
        }
        if(hasData)
            writer.writeBytes(xidData,0, xidData.length);

        writer.writeBytes(globalTransactionId, 0,globalTransactionId.length);
        writer.writeBytes(branchQualifier, 0,branchQualifier.length);


        // transaction id and branch qualifier together fill 128 bytes
        int i = 128 - ( globalTransactionId.length + branchQualifier.length);
        // A 100-byte id with a 28-byte qualifier leaves no padding; a combined 40 bytes adds 88
        // zeros.
        if(i > 0)
            writer.writeZeros(i);
        writer.writeByte((byte)0);

        if(this.connection.majorVersion == 11 && this.connection.serverVersion >= 1100000000L)
        {
            if(this.connection.xaName != null)
                writer.writeString(this.connection.xaName);
            if(this.connection.xaQualifier != null)
                writer.writeString(this.connection.xaQualifier);
        }

    }

    @Override
    public void read(PacketReader reader)
        throws NetException, SQLException
    {
        status = reader.readCompactInt();
        // The reply's compact int sizes a new xidData array, replacing any earlier one.
        int i = reader.readCompactInt();
        xidData = new byte[i];
        reader.readBytes(xidData,0,i);
    }

    private static String footprint = "$Revision: #2 $";
}
