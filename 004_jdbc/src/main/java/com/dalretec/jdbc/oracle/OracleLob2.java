/*
 * Serves a LOB column value as bytes, a hex string, a Blob or an InputStream. When the packet
 * buffer holds the data inline (size above zero), it is copied straight from there. Otherwise an
 * OracleLobStream locator, built lazily and cached in locator, fetches the data over the
 * connection. readValue and readFrom drop the cached locator, so a new value never reuses the
 * locator of the last one. Each locator is told whether typeCode equals 170.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.AsciiLimitStream;
import com.dalretec.mysqlutil.ByteConverter;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class OracleLob2 extends ByteValue {
    private static String footprint =
            "$Revision: #9 $";

    /**
     * Cached by getBytes and getString; getBlob always builds its own locator instead.
     */
    OracleLobStream locator;

    public OracleLob2(OracleLob2 source) {
        super(source);
    }

    public OracleLob2(int i, OracleImplConnection con, BindInfo bindinfo) {
        super(i, con, bindinfo);
    }

    @Override
    public boolean isLob() {
        return true;
    }

    @Override
    public void readValue(PacketReader packetreader)
            throws com.dalretec.oracleutil.NetException, SQLException {
        super.readValue(packetreader);
        locator = null;
    }

    @Override
    public void readFrom(DefineInfo defineinfo) throws SQLException {
        super.readFrom(defineinfo);
        locator = null;
    }

    @Override
    public BaseAccessor copy() throws SQLException {
        return new OracleLob2(this);
    }

    @Override
    public byte[] getBytes(int i, com.dalretec.oracleutil.CharConverter charconverter, Binder binder)
            throws SQLException {
        if (isNull)
            return null;
        createStreamBuffer();
        int j = packet.getSize();
        // Clearing the sign bit turns the unlimited request -1 into Integer.MAX_VALUE, so one
        // comparison handles both cases; a request of 100 stays 100.
        int limit = i & 0x7fffffff;
        byte bytes[];
        // data held inline in the buffer is copied directly, otherwise it is read through the locator
        if (j > 0) {
            int l = j <= limit ? j : limit;
            bytes = new byte[l];
            // Inline bytes begin one byte past the packet's data start.
            System.arraycopy(packet.getData(), packet.getDataStart() + 1, bytes, 0, l);
            return bytes;
        }
        if (locator == null)
            locator = new OracleLobStream(packet, (OracleImplConnection) context.connection, typeCode == 170, this);
        // The locator's long length is cast to int and then capped at the requested limit.
        int length = (int) locator.length();
        if (length > limit)
            length = limit;
        bytes = new byte[length];
        // Reading starts at position 1, the first byte of the LOB, and is skipped for an empty
        // LOB.
        if (length > 0)
            locator.readBytes(bytes, 0, 1L, length);
        return bytes;
    }

    @Override
    public String getString(int i, Binder binder) throws SQLException {
        if (isNull)
            return null;
        createStreamBuffer();
        String s = null;
        int j = packet.getSize();
        if (j > 0) {
            int k = j;
            // two characters per byte
            if (i >= 0 && k > i / 2)
                k = i / 2;
            s = ByteConverter.toHexString(java.util.Arrays.copyOfRange(packet.getData(), packet.getDataStart() + 1, packet.getDataStart() + 1 + k), k);
            // Trims only when the hex text is longer than the requested length; -1 keeps the whole
            // string.
            if (i != -1 && s.length() > i)
                s = s.substring(0, i);
            return s;
        }
        if (locator == null)
            locator = new OracleLobStream(packet, (OracleImplConnection) context.connection, typeCode == 170, this);
        int l = (int) locator.length();
        // An empty LOB yields an empty string rather than null.
        if (l == 0)
            return "";
        byte bytes[] = new byte[l];
        // Only as many bytes as readBytes reports read are turned into hex.
        s = ByteConverter.toHexString(bytes, locator.readBytes(bytes, 0, 1L, l));
        if (i != -1 && s.length() > i)
            s = s.substring(0, i);
        return s;
    }

    @Override
    public Blob getBlob(BaseConnection con, Binder binder) throws SQLException {
        if (isNull)
            return null;
        OracleImplConnection oracleimplconnection = (OracleImplConnection) con.implConnection;
        createStreamBuffer();
        // A descriptor, when present, is registered with the connection before the Blob is handed
        // out.
        if (null != packet.descriptor)
            oracleimplconnection.registerLobHandle(packet.descriptor);
        // The locator wraps packet.copy() rather than the shared packet and is not cached, so each
        // call returns a new Blob.
        OracleLobStream lobLocator = new OracleLobStream(packet.copy(), oracleimplconnection, typeCode == 170, this);
        return new com.dalretec.jdbc.mysqlbase.BlobWrapper(lobLocator);
    }

    public InputStream getBinaryStream(int i, BaseConnection con, Binder binder) throws SQLException {
        if (isNull)
            return null;
        try {
            Blob blob = getBlob(con, binder);
            Object obj = blob.getBinaryStream();
            // When limitStreams is set, the stream is wrapped in an AsciiLimitStream with limit
            // -1, and the limit is replaced by i only when a length was requested.
            if (obj != null && this.limitStreams)
            {
                if (!(obj instanceof AsciiLimitStream))
                    obj = new AsciiLimitStream(((InputStream) (obj)), -1, con, binder);
                if (i != -1)
                    ((AsciiLimitStream)obj).limit = i;
            }
            return ((InputStream) (obj));
        }
        catch (Exception exception) {
            // A SQLException passes through unchanged; any other failure becomes the binder's
            // error 6024.
            if (exception instanceof SQLException)
                throw (SQLException) exception;
            else
                throw binder.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int i, BaseConnection con, Binder binder, boolean flag) throws SQLException {
        if (isNull)
            return null;
        try
        {
            Object obj = null;
            Blob blob = getBlob(con, binder);
            // Differs from the three-argument overload only in reading the stream straight from a
            // BlobWrapper when getBlob returns one.
            if (blob instanceof com.dalretec.jdbc.mysqlbase.BlobWrapper)
                obj = ((com.dalretec.jdbc.mysqlbase.BlobWrapper) blob).getBinaryStream();
            else
                obj = blob.getBinaryStream();
            if (obj != null && this.limitStreams)
            {
                if (!(obj instanceof AsciiLimitStream))
                    obj = new AsciiLimitStream(((InputStream) (obj)), -1, con, binder);
                if (i != -1)
                    ((AsciiLimitStream)obj).limit = i;
            }
            return ((InputStream) (obj));
        }
        catch (Exception exception) {
            if (exception instanceof SQLException)
                throw (SQLException) exception;
            else
                throw binder.createException(6024);
        }
    }
}
