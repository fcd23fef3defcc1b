/*
 * Request-and-reply message of packet type 96. setArgs or init fills its fields, write serializes
 * them, and read then fills bindData and defineData in place and updates returnCode, scn and
 * rowIdLength. write first sends a presence flag and length for each optional part, then the
 * payloads in the same order, and read expects the reply in the same shape. So which fields are
 * null or zero must not change between the two calls. setArgs must run before write, which reads
 * connection.serverVersion to choose a layout at the 1000000000 and 1002000000 thresholds.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class ExecuteMessage extends NetPacket
{
    /**
     * Sent after the header and overwritten by read with the reply's bytes, so its length fixes
     * how many bytes come back.
     */
    public byte[] bindData;
    public byte[] defineData;
    public long cursorId;
    public int rowCount;
    public int bindSize;
    public boolean fetchEnabled;
    public boolean hasRowIds;
    public int mode;
    public short returnCode;
    public long scn;

    public int[] arrayCounts;

    /**
     * Updated by read only when hasRowIds is true.
     */
    public short rowIdLength = 0;

    private OracleImplConnection connection;
    public ExecuteMessage()
    {
        super();
    }

    public void setArgs(int mode, OracleImplConnection connection,byte[] bindData)
    {
        super.messageType = 3;
        super.packetType = 96;
        this.bindData = bindData;
        this.defineData = null;
        this.cursorId = 0L;
        this.rowCount = 0;
        this.bindSize = 0;
        this.fetchEnabled = true;
        this.hasRowIds = false;
        this.mode = mode;
        this.returnCode = 0;
        this.scn = 0L;
        this.arrayCounts = null;
        // Mode 2 presets cursorId to 1; every other mode starts at 0.
        if(this.mode == 2)
            cursorId = 1L;
        this.connection = connection;
    }

    /**
     * The LOB operation op (setArgs' mode) on the first len bytes of data, the locator; null data
     * sends none. As a LOB operation (OracleLobStream) the fields are: bindData the locator (read
     * back updated), cursorId the offset, scn the amount (sent when fetchEnabled, read back),
     * rowCount the LOB type and bindSize the duration of a temporary LOB, returnCode the
     * character set or data form (sent and read back when not 0), arrayCounts the options.
     */
    public void init(int op, OracleImplConnection connection, byte[] data, int len)
    {
        // Arrays.copyOf pads with zeros when len exceeds data.length.
        setArgs(op, connection, data == null ? null : java.util.Arrays.copyOf(data, len));
    }

    @Override
    public void write(PacketWriter writer)
        throws NetException
    {
        // A present array sends a boolean, false when empty, plus its length; a null one sends two
        // zero bytes.
        if(bindData != null)
        {
            writer.writeBoolean(bindData.length > 0);
            writer.writeInt(bindData.length);
        } else
        {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        }
        if(defineData != null)
        {
            writer.writeBoolean(defineData.length > 0);
            writer.writeInt(defineData.length);
        } else
        if(bindSize != 0)
        {
            writer.writeByte((byte)0);
            writer.writeInt(bindSize);
        } else
        {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        }
        // Newer servers get two zero bytes here and receive cursorId and rowCount after the array
        // counts instead.
        if(connection.serverVersion >= 1000000000L)
        {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        } else
        {
            writer.writeLong(cursorId);
            writer.writeInt(rowCount);
        }
        writer.writeBoolean(returnCode != 0);
        // The fetch flag goes here only for older servers; newer ones get it at the end of the
        // header.
        if(fetchEnabled && connection.serverVersion < 1000000000L)
            writer.writeByte((byte)1);
        else
            writer.writeByte((byte)0);
        writer.writeBoolean(hasRowIds);
        writer.writeInt(mode);
        if(arrayCounts != null)
        {
            writer.writeBoolean(arrayCounts.length > 0);
            writer.writeInt(arrayCounts.length);
        } else
        {
            writer.writeByte((byte)0);
            writer.writeByte((byte)0);
        }
        if(connection.serverVersion >= 1000000000L)
        {
            writer.writeLong(cursorId);
            writer.writeInt(rowCount);
            writer.writeBoolean(fetchEnabled);
            // Servers at 1002000000 or above get six extra zero bytes.
            if(connection.serverVersion >= 1002000000L)
                writer.writeZeros(6);
        }
        if(bindData != null)
            writer.writeBytes(bindData, 0, bindData.length);
        if(defineData != null)
            writer.writeBytes(defineData, 0, defineData.length);
        if(returnCode != 0)
            writer.writeShort(returnCode);
        // scn is sent before the array counts for older servers and after them for newer ones.
        if(fetchEnabled && connection.serverVersion < 1000000000L)
            writer.writeLong(scn);
        if(arrayCounts != null)
        {
            for(int i = 0; i < arrayCounts.length; i++)
                writer.writeInt(arrayCounts[i]);

        }
        if(fetchEnabled && connection.serverVersion >= 1000000000L)
            writer.writeLong(scn);
    }

    @Override
    public void read(PacketReader reader)
        throws NetException, SQLException
    {
        if(bindData != null)
            reader.readBytes(bindData, 0, bindData.length);
        if(defineData != null)
            reader.readBytes(defineData, 0, defineData.length);
        // returnCode is replaced from the reply only when it was nonzero, matching the flag that
        // write sent.
        if(returnCode != 0)
            returnCode = reader.readShort();
        // scn is read in compact form whenever fetchEnabled is set, whatever the server version.
        if(fetchEnabled)
            scn = reader.readCompactLong();
        if(hasRowIds)
            rowIdLength = reader.readShort();
    }

    private static String footprint = "$Revision: #1 $";
}
