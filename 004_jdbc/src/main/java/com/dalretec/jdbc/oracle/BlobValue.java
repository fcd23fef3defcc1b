/*
 * Holds one BLOB value as bytes in a ChunkBuffer and moves it between protocol readers, other
 * accessors and a serialized form. readValue, readDefined and readRaw each pass the reader on to
 * the ProtocolStep given to setCallback, so that callback must be set before any read. copy and
 * copyFrom give the new accessor a buffer of its own, and writeTo and readFrom store a null flag
 * followed by the bytes.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseBlobValue;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.oracleutil.ChunkBuffer;
import com.dalretec.oracleutil.NetException;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Accessor for BLOB values (type 164).
 */
public class BlobValue extends BaseBlobValue implements ValueAccessor {
    private static String footprint = "$Revision: #1 $";

    /**
     * Continues the protocol with the same reader after readValue and readRaw; it stays null until
     * setCallback, so a read before then fails.
     */
    ProtocolStep sink;

    /**
     * Takes only the context, type code and null flag from the source and starts with an empty
     * buffer; copy fills the bytes afterwards through copyFrom.
     */
    public BlobValue(BlobValue source) {
        super(source.context, source.typeCode);
        this.isNull = source.isNull;
        this.ba = new ChunkBuffer(Integer.MAX_VALUE);
    }

    public BlobValue(OracleImplConnection theConnection, BindInfo bi) {
        super(theConnection.context, 164);
        this.ba = new ChunkBuffer(Integer.MAX_VALUE);
    }

    @Override
    public boolean isDirectStream() {
        return false;
    }

    public void setCallback(ProtocolStep callback) {
        this.sink = callback;
    }

    public void readValue(PacketReader inmsg) throws NetException, SQLException {
        // Clearing first means the buffer holds only the bytes of this read.
        ba.clear();
        try {
            inmsg.transferBytes(0L, ba);
        } catch (Exception e) {
            // Any failure, checked or not, is turned into an SQLException by the connection's
            // binder.
            throw this.context.getBinder().toSqlException(e);
        }

        // An empty transfer counts as SQL null, so a zero-length BLOB reads back as null.
        isNull = ba.length() == 0;
        sink.execute(inmsg);
    }

    public void readDefined(PacketReader inmsg) throws NetException, SQLException {
        readValue(inmsg);
    }

    /**
     * Reads exactly len bytes from outmsg with readFully and keeps them as the whole value; len 0
     * gives a null value.
     */
    public void writeValue(Net8DataOutput outmsg, int len) throws NetException, SQLException {
        ba.clear();
        byte[] buf = new byte[len];
        outmsg.readFully(buf, 0, len);
        ba.writeBytes(ba.length(), buf);
        isNull = ba.length() == 0;
    }

    public void readRaw(PacketReader2 inmsg) throws NetException, SQLException {
        // Skips the length-prefixed value without storing it, so the buffer and null flag keep
        // their earlier contents.
        inmsg.skipLengthPrefixed();
        sink.execute(inmsg);
    }

    public void reset() {
    }

    @Override
    public BaseAccessor copy() throws SQLException {
        BlobValue v = new BlobValue(this);
        v.copyFrom(this);
        return v;
    }

    @Override
    public void copyFrom(BaseAccessor source) throws SQLException {
        super.copyFrom(source);

        // Bytes are copied only when the value is non-null after the base copy and the source is a
        // BLOB accessor (type 164), which keeps the cast valid.
        if (!isNull && source.getTypeCode() == 164) {
            BlobValue cf = (BlobValue)source;

            if (ba == null)
                ba = new ChunkBuffer(Integer.MAX_VALUE);
            else
                try {
                    ba.truncate(0L);
                } catch (NetException ex) {
                    throw this.context.getBinder().toSqlException(ex);
                }

            try {
                // The bytes arrive through the source's binary stream, so the two accessors do not
                // share one buffer afterwards.
                ba.writeStream(0L, source.getBinaryStream(-1, context.connection.baseConnection, context.getBinder(), false));
            } catch (Exception e) {
                throw this.context.getBinder().toSqlException(e);
            }
        }
    }

    @Override
    public void writeTo(OracleDataOutput o) throws SQLException {
        // Null flag first, then the bytes only for a non-null value; readFrom reads them back in
        // the same order.
        o.writeBoolean(isNull);
        if (!isNull) o.writeStream(ba.openStream(), false);
    }

    @Override
    public void readFrom(DefineInfo defin) throws SQLException {
        isNull = defin.readBoolean();
        if (!isNull) {
            InputStream s = defin.readStream();
            if (ba == null)
                ba = new ChunkBuffer(Integer.MAX_VALUE);
            else
                try {
                    ba.truncate(0L);
                } catch (NetException ex) {
                    throw this.context.getBinder().toSqlException(ex);
                }
            try {
                ba.writeStream(0L, s);
            } catch (Exception e) {
                throw this.context.getBinder().toSqlException(e);
            }
        }
        // Any converted value came from the old bytes, so it is dropped.
        hasConvertedValue = false;
        convertedValue = null;
    }
}
