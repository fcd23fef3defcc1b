package com.dalretec.jdbc.sqlserver.tds;

import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserver.ActiveRequest;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.sqlserverutil.Collation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one TDS connection: the negotiated packet size, the server's version and TDS level, the
 * collations in use, the pool of packet buffers and the request being answered.
 */
public class CollationCodec
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Connection settings read while the connection runs. */
    public static class Settings
    {
        public int socketTimeout;
    }

    public final Settings settings = new Settings();
    /**
     * Stays 4096 until an ENVCHANGE of type 4 brings the size the server chose.
     */
    public int packetSize = 4096;
    /** Codec of the Unicode types. */
    public Collation charCodec = Collation.UCS2;
    /** The server's default collation, used for non-Unicode text without a collation of its own. */
    public Collation defaultCollation = new Collation("windows-1252");
    public MessageHolder exceptions;
    /** The protocol connection this state belongs to. */
    public com.dalretec.jdbc.sqlserver.SQLServerImplConnection implConnection;

    private int version;            // server major version, e.g. 10 for SQL Server 2008
    private int protocolVersion;    // TDS level: 1 = 7.0, 2 = 7.1, 3 = 7.2, 4 = 7.3 and later
    /** The rest of the server's version as LOGINACK gives it: 10.50.1600 is 10, 50 and 1600. */
    public int minorVersion, buildNumber;
    private ActiveRequest activeRequest;
    private final List<byte[]> freeBuffers = new ArrayList<byte[]>();
    private final List<Collation> collations = new ArrayList<Collation>();
    private final Map<Long, Integer> collationIds = new HashMap<Long, Integer>();
    private byte[] defaultBytes;

    public CollationCodec(MessageHolder exceptions)
    {
        this.exceptions = exceptions;
    }

    public MessageHolder getExceptions()
    {
        return exceptions;
    }

    public int getVersion()
    {
        return version;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setServerVersion(int majorVersion, int tdsLevel)
    {
        version = majorVersion;
        protocolVersion = tdsLevel;
    }

    /** A buffer of at least size bytes, from the pool when one is free. */
    public synchronized byte[] getBuffer(int size)
    {
        // First fit: the first pooled buffer that is large enough is handed out, even if it is
        // much larger than size.
        for (int i = 0; i < freeBuffers.size(); i++) {
            if (freeBuffers.get(i).length >= size)
                return freeBuffers.remove(i);
        }
        // When no pooled buffer fits, a new one is made. It joins the pool only if it is released.
        return new byte[size];
    }

    public synchronized void releaseBuffer(byte[] buffer)
    {
        // At most 8 buffers are kept; others are left to the garbage collector. A null buffer is
        // ignored.
        if (buffer != null && freeBuffers.size() < 8)
            freeBuffers.add(buffer);
    }

    public void setActiveRequest(ActiveRequest request)
    {
        activeRequest = request;
    }

    public ActiveRequest getActiveRequest()
    {
        return activeRequest;
    }

    /** Number of the five-byte TDS collation; the same bytes always get the same number. */
    public synchronized int getCollationId(byte[] collation) throws LocalizedException
    {
        // The five bytes are packed big-endian into one long key. collation must have at least 5
        // bytes.
        long key = 0;
        for (int i = 0; i < 5; i++)
            key = (key << 8) | (collation[i] & 0xFF);
        Integer id = collationIds.get(key);
        if (id == null) {
            try {
                collations.add(Collation.forTdsCollation(collation));
            } catch (RuntimeException e) {
                // Any failure to build the collation becomes error 1048 with the key in hex.
                // Nothing is stored in that case.
                throw new LocalizedException(1048, Long.toHexString(key));
            }
            // Ids are list indexes. They are handed out in order and never reused.
            id = collations.size() - 1;
            collationIds.put(key, id);
        }
        return id;
    }

    public synchronized Collation getCollation(int id)
    {
        // Only ids returned by getCollationId are valid; any other id throws
        // IndexOutOfBoundsException.
        return collations.get(id);
    }

    /** Text of bytes in the server's default collation. */
    public String decode(byte[] bytes) throws SQLException
    {
        return defaultCollation.decodeString(bytes, 0, bytes.length);
    }

    /** The bytes of the default value, or null when there is none. */
    public byte[] getDefaultBytes()
    {
        return defaultBytes;
    }
}
