package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * The version call (function 59) after the login: the server's banner and its version as the
 * packed number major.minor.patch.port.update (8, 4, 8, 4 and 8 bits).
 */
public class VersionMessage extends NetPacket {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public String banner;
    public int packedVersion;

    public VersionMessage() {
        messageType = 3;
        packetType = 59;
    }

    @Override
    public void write(PacketWriter writer) throws NetException {
        // These four fields ask for up to 256 banner bytes, their length and the version number.
        writer.writeBoolean(true);        // a buffer for the banner
        writer.writeInt(256);
        writer.writeBoolean(true);        // its length is returned
        writer.writeBoolean(true);        // the version number is returned
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException {
        int length = reader.readShort();
        // A zero length gives an empty banner without reading a chunk.
        byte[] text = length > 0 ? reader.readBytesChunk(length) : new byte[0];
        banner = reader.getEnvironment().bytesToString(text, 0, text.length);
        packedVersion = reader.readCompactInt();
    }

    /** The version in the form the driver compares, such as 1102000400 for 11.2.0.4.0. */
    public long getServerVersion() {
        int v = packedVersion;
        // For 11.2.0.4.0, v = 0x0B200400: 11 × 100000000 + 2 × 1000000 + 0 + 4 × 100 + 0 =
        // 1102000400.
        return (v >>> 24) * 100000000L + ((v >>> 20) & 15) * 1000000L + ((v >>> 12) & 255) * 10000L
                + ((v >>> 8) & 15) * 100L + (v & 255);
    }
}
