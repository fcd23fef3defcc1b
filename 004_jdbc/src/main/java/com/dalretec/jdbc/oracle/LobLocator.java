/*
 * Keeps a large-object locator's bytes with values computed from them lazily: size and data start
 * come from parseHeader, and kind, character set id and chunk size from their getters. Each of
 * these is cached in a field where -1 means not yet computed. Constructors either copy or share
 * the caller's array, and attach a LocatorDescriptor only when isCompatible accepts the bytes for
 * the connection's server version. writeTo and readFrom move the bytes and derived values in the
 * same order, so a restored locator needs no reparse; sendRequest sends a request packet on the
 * connection's session and processes the reply.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.RequestPacket;
import com.dalretec.jdbc.oracle.net8.StatusMessage;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.oracleutil.LocatorDescriptor;

import java.sql.SQLException;

/**
 * Locator bytes together with header information derived from them on demand.
 */
public class LobLocator {

    private static String footprint = "$Revision: #10 $";

    /**
     * The copy has its own byte array; connection, charset and descriptor are shared with the
     * original.
     */
    final LobLocator copy() {
        return new LobLocator(this);
    }

    /**
     * Mirrors the copy constructor; when the source length is 0 this object keeps its own data
     * array.
     */
    final void copyFrom(LobLocator packet) {
        charset = packet.charset;
        length = packet.length;
        if (length > 0) {
            data = new byte[length];
            System.arraycopy(packet.data, 0, data, 0, length);
        }
        connection = packet.connection;
        chunked = packet.chunked;
        hasExtended = packet.hasExtended;
        lobKind = packet.lobKind;
        charsetId = packet.charsetId;
        chunkSize = packet.chunkSize;
        parsedSize = packet.parsedSize;
        dataStart = packet.dataStart;
        descriptor = packet.descriptor;
    }

    /**
     * Only the parse results are invalidated; length, kind, character set id and chunk size stay
     * as they were.
     */
    final void setData(byte[] data) {
        this.data = data;
        parsedSize = -1;
        dataStart = -1;
    }

    final byte[] getData() {
        return data;
    }

    final int getLength() {
        return length;
    }

    /**
     * Parses on first use; a header that is not recognized leaves the size at 0.
     */
    final int getSize() {
        if (parsedSize == -1)
            parseHeader();

        return parsedSize;
    }

    /**
     * The parse is triggered by parsedSize alone, and dataStart stays -1 when parseHeader returns
     * before setting it.
     */
    final int getDataStart() {
        if (parsedSize == -1)
            parseHeader();

        return dataStart;
    }

    /**
     * Resolves a converter only for kind 4 and reads the lobKind field directly, so it resolves
     * nothing while getLobKind has not run and the field is still -1.
     */
    public com.dalretec.oracleutil.CharConverter getCharset() {
        if (charset == null && lobKind == 4) {
            if (charsetId == connection.nationalCharsetId) {
                charset = connection.unicodeConverter;
            } else {
                charset = connection.charsetConverter;
            }
        }

        return charset;
    }

    public int getCharsetId() {
        if (!hasExtended)
            return 0;

        // The id is read big-endian from bytes 20 and 21 when bit 0 of byte 7 is set, otherwise
        // from bytes 32 and 33; bytes 0x03 and 0xE8 give 1000.
        if (charsetId == -1) {
            if ((data[7] & 1) == 1)
                charsetId = ((data[20] & 0xFF) << 8) + (data[21] & 0xFF);
            else
                charsetId = ((data[32] & 0xFF) << 8) + (data[33] & 0xFF);
        }

        return charsetId;
    }

    public void setCharsetId(int cs) {
        charsetId = cs;
    }

    public int getLobKind() {
        if (!hasExtended)
            return 0;

        if (lobKind == -1) {
            // Byte 6 with its top bit set masks to -128 and leads to kinds 1 to 3 chosen by server
            // version; any byte 6 without it gives kind 4.
            if ((data[6] & ~0x7f) == -128) {

                // Two exact server versions decide by serverFlags 0x0100; other versions below
                // 1000000000 give kind 3; newer ones decide by bit 0x40 of byte 7.
                if (connection.serverVersion == 801070000
                        || connection.serverVersion == 801060000) {
                    if (connection.serverFlags == 0x0100)
                        lobKind = 1;
                    else
                        lobKind = 2;
                } else {
                    if (connection.serverVersion < 1000000000)
                        lobKind = 3;
                    else {
                        if ((data[7] & 0x40) == 0x40)
                            lobKind = 1;
                        else
                            lobKind = 2;

                    }
                }
            } else {
                lobKind = 4;
            }
        }

        return lobKind;
    }

    public int getChunkSize() {
        if (!hasExtended)
            return 0;

        // Uses the lobKind field as it stands, so getLobKind should run first; while it is -1 the
        // last branch gives 2. Kind 4 also sets charset as a side effect.
        if (chunkSize == -1) {
            if (lobKind == 4) {
                if (charsetId == connection.nationalCharsetId) {
                    charset = connection.unicodeConverter;
                } else {
                    charset = connection.charsetConverter;
                }
                chunkSize = charset.maxCharBytes();
            } else if (lobKind == 3) {
                chunkSize = 3;
            } else {
                chunkSize = 2;
            }
        }

        return chunkSize;
    }

    protected void parseHeader() {
        // Setting 0 first caches a failed parse so it is not retried.
        parsedSize = 0;

        if (getLobKind() == 4) {
            getCharsetId();
            // A kind-4 locator whose character set is neither the database nor the national one is
            // left at size 0.
            if (charsetId != connection.databaseCharsetId && charsetId != connection.nationalCharsetId) {
                return;
            }
        }

        if (chunked)
            return;

        if (length <= 92)
            return;

        int beginIndex;

        // Example: 200 bytes, last packet, byte 92 zero gives beginIndex 93 and dataStart 95; the
        // size is accepted only if byte 95 is 0x01 and the two bytes at 93 hold 104, that is 200 -
        // 95 - 1.
        if (isLastPacket()) {
            if (data[92] == (byte) 0x21)
                return;

            if (data[92] == 0)
                beginIndex = 93;
            else
                beginIndex = 94;

            dataStart = beginIndex + 2;
        } else {
            beginIndex = 94;
            dataStart = 101;
        }

        if (dataStart >= length || data[dataStart] != (byte) 0x01)
            return;

        int nLen = (data[beginIndex] << 8) + (data[beginIndex + 1] & 0xFF);
        if (nLen != length - dataStart - 1)
            return;

        parsedSize = nLen;
        return;
    }

    /**
     * Fields stay at Java defaults, so parsedSize is 0 and getSize returns 0 without parsing until
     * readFrom or copyFrom fills them.
     */
    LobLocator(OracleImplConnection connection) {
        this.connection = connection;
    }

    LobLocator(LobLocator packet) {
        charset = packet.charset;
        length = packet.length;
        if (length > 0) {
            data = new byte[length];
            System.arraycopy(packet.data, 0, data, 0, length);
        }
        connection = packet.connection;
        chunked = packet.chunked;
        hasExtended = packet.hasExtended;
        lobKind = packet.lobKind;
        charsetId = packet.charsetId;
        chunkSize = packet.chunkSize;
        parsedSize = packet.parsedSize;
        dataStart = packet.dataStart;
        descriptor = packet.descriptor;
    }

    /** A locator whose chars are in the given character set, not chunked. */
    LobLocator(byte[] data, boolean copyData, boolean hasExtended,
            com.dalretec.oracleutil.CharConverter charset, OracleImplConnection connection) {
        this(data, copyData, hasExtended, false, connection);
        this.charset = charset;
    }

    /**
     * With copyData false the caller's array is shared and later changes to it show through;
     * length is the array's full length.
     */
    LobLocator(byte[] data, boolean copyData, boolean hasExtended,
            boolean chunked, OracleImplConnection connection) {
        length = data.length;
        if (copyData && length > 0) {
            this.data = new byte[length];
            System.arraycopy(data, 0, this.data, 0, length);
        } else
            this.data = data;

        this.connection = connection;
        this.hasExtended = hasExtended;
        this.chunked = chunked;
        parsedSize = -1;
        dataStart = -1;
        lobKind = -1; // not initialized
        charsetId = -1;
        chunkSize = -1;
        if (isCompatible(data, connection.serverVersion))
            descriptor = new LocatorDescriptor(this.data, length);
    }

    /**
     * Shares the caller's array without copying and uses only its first length bytes.
     */
    LobLocator(byte[] data, int length, boolean hasExtended,
            boolean chunked, OracleImplConnection connection) {
        this.data = data;
        this.length = length;
        this.connection = connection;
        this.hasExtended = hasExtended;
        this.chunked = chunked;
        parsedSize = -1;
        dataStart = -1;
        lobKind = -1;
        charsetId = -1;
        chunkSize = -1;
        if (isCompatible(data, connection.serverVersion))
            descriptor = new LocatorDescriptor(this.data, this.length);
    }

    /**
     * True only when byte 7 is exactly 0x80, read as -128 in a signed byte.
     */
    public boolean isLastPacket() {
        return data[7] == -128;
    }

    /**
     * The getters force the header parse and lazy fields before writing; readFrom reads the same
     * order back.
     */
    public void writeTo(OracleDataOutput output) throws SQLException {
        output.writeInt(length);
        output.write(data, 0, length);
        output.writeInt(getSize());
        output.writeInt(getDataStart());
        output.writeBoolean(hasExtended);

        if (hasExtended) {
            output.writeInt(getLobKind());
            output.writeInt(getCharsetId());
            output.writeInt(getChunkSize());
        }
    }

    /**
     * The array is reused only when its length matches; connection, charset, chunked and
     * descriptor are left as they were, and the cached values are taken as written.
     */
    public void readFrom(DefineInfo input) throws SQLException {
        length = input.readInt();
        if (data == null || data.length != length)
            data = new byte[length];

        input.readFully(data, 0, length);
        parsedSize = input.readInt();
        dataStart = input.readInt();

        if (input.readBoolean()) {
            hasExtended = true;
            lobKind = input.readInt();
            charsetId = input.readInt();
            chunkSize = input.readInt();
        } else {
            hasExtended = false;
            lobKind = -1;
            charsetId = -1;
            chunkSize = -1;
        }
    }

    private byte[] data;
    private boolean chunked;
    private int length;
    private boolean hasExtended;
    private int parsedSize;
    private int dataStart;
    private int lobKind;
    private int charsetId;
    private int chunkSize;
    OracleImplConnection connection;
    com.dalretec.oracleutil.CharConverter charset;
    public LocatorDescriptor descriptor = null;

    /**
     * Null or under 6 bytes fails, as does bit 4 of byte 5; servers below 1100000000 accept
     * anything else, newer ones also require the top bit of byte 4.
     */
    public static boolean isCompatible(byte[] data, long version) {
        if (data == null || data.length < 6)
            return false;
        if ((data[5] & 4) == 4) {
            return false;
        }
        if (version < 1100000000) {
            return true;
        }
        if ((data[4] & 0x80) != 0x80) {
            return false;
        }
        return true;
    }

    /**
     * Sends a request to the server; SQL errors are ignored.
     */
    public static void sendRequest(byte[] request, OracleImplConnection connection)  {
        RequestPacket packet = new RequestPacket();
        StatusMessage response = new StatusMessage(connection);
        packet.init(273, connection, request, request.length);
        NetSession comm = connection.netSession;
        try {
            comm.append(packet);
            comm.flush();
            comm.receive();
            connection.processResponse(packet, response);
        } catch (SQLException ignore) {}
    }
}
