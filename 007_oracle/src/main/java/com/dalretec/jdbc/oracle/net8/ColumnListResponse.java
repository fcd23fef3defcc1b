/*
 * Decodes a reply that lists column descriptors. read skips a leading length-prefixed block and an
 * integer, then readColumns parses the list and consumes trailing fields whose presence depends on
 * the connection's serverVersion and protocolVersion. write sends nothing, so this message is only
 * ever read.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.ColumnDescriptor;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class ColumnListResponse extends NetPacket {
    private static String footprint = "$Revision: #1 $";
    private OracleImplConnection connection;
    private ColumnDescriptor[] columns;

    public ColumnListResponse(OracleImplConnection connection2) {
        this.messageType = 3;
        this.packetType = 16;
        this.connection = connection2;
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        reader.readLengthPrefixedBytes();
        reader.readCompactInt();
        readColumns(reader);
    }

    public void readColumns(PacketReader reader) throws NetException, SQLException {
        short rows = reader.readShort();
        // With a zero or negative count, columns is not assigned, so getColumns can return null;
        // the extra byte before the descriptors is read only when there are rows.
        if (rows > 0) {
            this.columns = new ColumnDescriptor[rows];
            reader.readByte();
            for (short i = 0; i < rows; i++) {
                this.columns[i] = ColumnDescriptorFactory.readColumn(this.connection, reader);
            }
        }
        reader.readLengthPrefixedBytes();
        // trailing fields depend on the server version
        if (this.connection.serverVersion >= 1000000000L) {
            reader.readCompactInt();
            reader.readCompactInt();
            if (this.connection.serverVersion >= 1002000000L) {
                reader.skipLengthPrefixed();
                reader.skipLengthPrefixed();
                // The last field is a length followed by that many bytes, which are skipped only
                // when the length is positive.
                if (this.connection.protocolVersion > 8 && this.connection.serverVersion >= 1100000000L) {
                    long tl = reader.readCompactInt();
                    if (tl > 0L) {
                        reader.skipBytes((int) tl);
                    }
                }
            }
        }
    }

    @Override
    public void write(PacketWriter packetWriter) throws NetException {
    }

    public ColumnDescriptor[] getColumns() {
        return this.columns;
    }
}
