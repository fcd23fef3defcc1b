/*
 * XA request of packet type 104. setArgs stores the operation code, timeout, flags, extra xid data
 * and the Xid, and write serializes them, with the connection given to the constructor deciding
 * one version-dependent field. The Xid's transaction id and branch qualifier go last, zero-padded
 * to 128 bytes. read stores the reply's compact int in status, which stays -1 until then. setArgs
 * must come before write, because write dereferences xid.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

public class XaEndMessage extends NetPacket
{
    private byte xaOp;
    private byte[] xidData;
    private Xid xid;
    public int status = -1;
    private int timeout = 60;
    private int flags;
    private OracleImplConnection connection;

    public XaEndMessage(OracleImplConnection connection)
    {
        super.messageType = 3;
        packetType = 104;
        this.connection = connection;
    }

    public void setArgs(byte xaOp, int timeout, int flags, byte[] xidData, Xid xid)
    {
        this.xaOp = xaOp;
        this.timeout = timeout;
        this.flags = flags;
        this.xidData = xidData;
        this.xid = xid;
    }

    @Override
    public void write(PacketWriter writer) throws NetException
    {
        byte marker = 1;
        writer.writeShort((short)xaOp);
        // Operation 5 sends flag 0 and length 0, and omits xidData even when it is set.
        if(xaOp == 5)
            writer.writeByte((byte)0);
        else
            writer.writeByte((byte)1);
        if(xaOp != 5 && xidData != null)
            writer.writeInt(xidData.length);
        else
            writer.writeInt(0);
        writer.writeInt(xid.getFormatId());
        byte globalTransactionId[] = xid.getGlobalTransactionId();
        byte branchQualifier[] = xid.getBranchQualifier();
        writer.writeInt(globalTransactionId.length);
        writer.writeInt(branchQualifier.length);
        writer.writeByte((byte)1);
        writer.writeInt(128);
        // Timeout comes before flags here, the reverse of XaStartMessage.
        writer.writeInt(timeout);
        writer.writeInt(flags);
        writer.writeByte(marker);
        if(xaOp != 5 && xidData != null)
        {
            writer.writeBytes(xidData, 0, xidData.length);
        }
        if(connection.serverVersion >= 1002000000L)
            writer.writeInt(0);
        writer.writeBytes(globalTransactionId, 0, globalTransactionId.length);
        writer.writeBytes(branchQualifier, 0, branchQualifier.length);
        // transaction id and branch qualifier together fill 128 bytes
        int i = 128 - (globalTransactionId.length + branchQualifier.length);
        // A 64-byte id with a 16-byte qualifier gets 48 zeros; if the two together exceed 128,
        // nothing is added.
        if(i > 0)
            writer.writeZeros(i);
    }

    @Override
    public void read(PacketReader reader)
        throws NetException, SQLException
    {
        status = reader.readCompactInt();
    }

    private static String footprint = "$Revision: #1 $";
}
