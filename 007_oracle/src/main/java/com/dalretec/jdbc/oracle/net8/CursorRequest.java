/*
 * Sends a request on an open cursor that carries bind values: the cursor id, the bind count, the
 * fetch size and fixed fields, then the rows held in the RowBuffer. read discards the one-byte
 * reply.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.RowBuffer;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class CursorRequest extends NetPacket {
    private static String footprint = "$Revision: #1 $";
    private RowBuffer binds;
    private short cursorId;
    /**
     * Stays 300 unless setFetchSize is called.
     */
    private short fetchSize = 300;

    public CursorRequest() {
        this.messageType = 3;
        this.packetType = 129;
    }

    public void setBinds(RowBuffer binds2) {
        this.binds = binds2;
    }

    public void setFetchSize(short fetchSize2) {
        this.fetchSize = fetchSize2;
    }

    public void setCursorId(short id) {
        this.cursorId = id;
    }

    @Override
    public void write(PacketWriter writer) throws NetException {
        writer.writeShort(this.cursorId);
        writer.writeBoolean(true);
        // setBinds must be called before write; both the count and the rows written at the end
        // come from that buffer.
        writer.writeInt(this.binds.getCount());
        writer.writeShort(this.fetchSize);
        writer.writeZero();
        writer.writeZero();
        writer.writeZero();
        writer.writeByte((byte) 1);
        this.binds.write(writer);
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        reader.readByte();
    }
}
