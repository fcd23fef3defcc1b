/*
 * Builds the outgoing authentication message and parses the server's reply to it. write sends a
 * short header, a count of entries, then the optional user, the password and one entry per bind
 * parameter name, each tagged with a flag byte, followed by the session serial. read fills
 * responseColumns from the reply and keeps two integers from a trailing value list as the session
 * serial and flags. Callers read these through the getters after read, and must call
 * setCredentials and setBindParams before write.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.ColumnDescriptor;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oraclebase.OracleColumnBase;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class AuthRequest extends NetPacket {
    private static String footprint = "$Revision: #1 $";
    /**
     * Flag bytes that tag each entry; write passes the same literals, 1 for the password, 3 for
     * the user and 4 for each parameter name.
     */
    final byte passwordFlag = 1;
    final byte userFlag = 3;
    final byte paramFlag = 4;
    private static final byte[] cipherPadding = new byte[0];
    private static final byte[] cipherTrailer = new byte[0];
    private static final byte[] plainPadding = new byte[0];
    private static final byte[] plainTrailer = new byte[0];
    private ColumnDescriptor[] bindParams;
    private OracleImplConnection connection;
    private boolean encrypted = false;
    private String password;
    private short sessionFlags;
    /**
     * Starts at 300 and is sent as is until read replaces it with the value from the reply.
     */
    private short sessionSerial = 300;
    private String user;
    private ColumnDescriptor[] responseColumns;

    public void setEncrypted(boolean encrypted2) {
        this.encrypted = encrypted2;
    }

    public AuthRequest(OracleImplConnection connection2) {
        this.messageType = 3;
        this.packetType = 128;
        this.connection = connection2;
    }

    public void setCredentials(String user2, String password2) {
        this.user = user2;
        this.password = password2;
    }

    public short getSessionFlags() {
        return this.sessionFlags;
    }

    public short getSessionSerial() {
        return this.sessionSerial;
    }

    public void setBindParams(ColumnDescriptor[] bindParams2) {
        this.bindParams = bindParams2;
    }

    public ColumnDescriptor[] getResponseColumns() {
        return this.responseColumns;
    }

    @Override
    public void write(PacketWriter writer) throws NetException {
        writer.writeByte((byte) 1);
        writer.writeByte((byte) 1);
        writer.writeBoolean(true);
        // The password and each bind parameter always count, and a user adds one more; for
        // example, a user and two parameters give 4. This count must match the entries written
        // below.
        int pairCount = this.bindParams.length + 1;
        if (this.user != null) {
            pairCount++;
        }
        writer.writeInt(pairCount);
        if (this.encrypted) {
            writer.writeRaw(cipherPadding, 0, cipherPadding.length);
        } else {
            writer.writeRaw(plainPadding, 0, plainPadding.length);
        }
        if (this.user != null) {
            writeKeyValue(writer, this.user, (byte) 3);
        }
        writeKeyValue(writer, this.password, (byte) 1);
        for (int idx = 0; idx < this.bindParams.length; idx++) {
            writeKeyValue(writer, ((OracleColumnBase) this.bindParams[idx]).name, (byte) 4);
        }
        writer.writeShort(this.sessionSerial);
        writer.writeShort(this.sessionSerial);
        if (this.encrypted) {
            writer.writeRaw(cipherTrailer, 0, cipherTrailer.length);
        } else {
            writer.writeRaw(plainTrailer, 0, plainTrailer.length);
        }
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        // The reply begins with a count of column descriptors, and ColumnDescriptorFactory decodes
        // each one against the connection.
        short pairCount = reader.readShort();
        this.responseColumns = new ColumnDescriptor[pairCount];
        for (short idx = 0; idx < pairCount; idx++) {
            this.responseColumns[idx] = ColumnDescriptorFactory.readColumn(this.connection, reader);
        }
        reader.readLengthPrefixedBytes();
        int valueCount = reader.readCompactInt();
        int[] values = new int[valueCount];
        for (int idx2 = 0; idx2 < valueCount; idx2++) {
            values[idx2] = reader.readCompactInt();
        }
        // Keeps entries 1 and 3 of the value list, narrowed to short; a reply with fewer than four
        // values makes these lines throw ArrayIndexOutOfBoundsException.
        this.sessionSerial = (short) values[1];
        this.sessionFlags = (short) values[3];
    }

    /**
     * Encodes the value with the writer's character converter, then writes its byte length, the
     * bytes, a zero, a literal 1 and the flag byte.
     */
    private static void writeKeyValue(PacketWriter writer, String value, byte flags) throws NetException {
        byte[] bytes = writer.getCharConverter().encode(value);
        writer.writeInt(bytes.length);
        writer.writeBytes(bytes, 0, bytes.length);
        writer.writeZero();
        writer.writeByte((byte) 1);
        writer.writeByte(flags);
    }
}
