/*
 * Holds one float column value read from the protocol stream. readValue and readDefined pull a
 * length-prefixed field into a four-byte buffer, hand the reader to the callback step set through
 * setCallback, then either decode the bytes or mark the value null. readRaw skips the field
 * without decoding but still runs the callback, so setCallback must come before any read.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.FloatData;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;

import java.sql.SQLException;

public class OracleFloat extends FloatData implements ValueAccessor {
    private static String footprint =
            "$Revision: #1 $";

    /**
     * Reused for every value, so each read overwrites the bytes of the previous one before
     * decoding.
     */
    byte buffer[] = new byte[4];
    ProtocolStep sink;

    public OracleFloat(OracleImplConnection con, BindInfo bindinfo) {
        super(((OracleConnection) con).context, 160);
    }

    public void setCallback(ProtocolStep is) {
        sink = is;
    }

    public void reset() {
    }

    public void readValue(PacketReader packetreader)
            throws com.dalretec.oracleutil.NetException, SQLException {
        int i = packetreader.readLengthPrefixedRange(buffer, 0, buffer.length);
        // The callback runs on every read, for null and non-null values alike, before the value
        // itself is set.
        sink.execute(packetreader);

        // a negative length marks a null value
        if (this.isNull = i < 0) {
            this.value = 0f;
        } else {
            this.value = NumberDecoder.decodeFloat(buffer);
        }
    }

    public void readDefined(PacketReader packetreader)
        throws com.dalretec.oracleutil.NetException, SQLException {
        readValue(packetreader);
    }

    public void writeValue(Net8DataOutput net8dataoutput, int i)
            throws com.dalretec.oracleutil.NetException, SQLException {
        net8dataoutput.readFully(buffer, 0, i);
        // Here a length of zero also counts as null, whereas readValue treats only negative
        // lengths as null.
        isNull = i <= 0;
        if (isNull)
            value = 0f;
        else
            value = NumberDecoder.decodeFloat(buffer);
    }

    public void readRaw(PacketReader2 packetreader2)
            throws com.dalretec.oracleutil.NetException, SQLException {
        packetreader2.skipLengthPrefixed();
        sink.execute(packetreader2);
    }
}
