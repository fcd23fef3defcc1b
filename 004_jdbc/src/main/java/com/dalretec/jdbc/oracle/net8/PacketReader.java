/*
 * Decodes the data of a connection's network packets. One packet at a time sits in buffer, and the
 * methods hand out numbers, byte strings and decoded characters from it, pulling the next packet
 * when the current one runs out. Subclasses supply fetchPacket, and the readers reach it through
 * fetchNextPacket, which turns a type 12 packet into an error and skips two leading bytes. Below
 * that, readFromStream and decryptPacket read a whole packet from stream, undo encryption and
 * checksum when the session has them, and rewrite its length. position and remaining are the
 * shared cursor; the consuming reads, except readBytes, advance both together.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oraclebase.DecodeTarget;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.oracleutil.ByteSink;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.ConversionContext;
import com.dalretec.oracleutil.Diagnostics;
import com.dalretec.oracleutil.NetException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Being abstract, it leaves fetchPacket to subclasses. Everything else works on the fields below
 * and on the NetSession in connection, which supplies the format flags, the cipher and checksum
 * state, the socket and the error factory.
 */
public abstract class PacketReader {
    private static String footprint = "$Revision: #49 $";

    /**
     * Its flags (twoByteLength, compactChunkLengths, cryptoType, checksumType) decide how bytes
     * are decoded, and it owns the socket, ciphers and errors.
     */
    protected NetSession connection;
    /**
     * Index in buffer of the next unread byte.
     */
    protected int position;
    /**
     * readBytes takes limit minus position as the bytes still available, so limit has to mark the
     * end of the current data for that method; reset clears it.
     */
    protected int limit;
    /**
     * Unread data bytes of the current packet; when it reaches zero the readers call
     * fetchNextPacket. It is public, so outside code can also move it.
     */
    public int remaining;
    protected byte[] buffer;
    protected int bufferLength;
    /**
     * Type byte of the last packet read by decryptPacket, taken from offset 4 of its header.
     */
    protected int packetType;
    /**
     * Switches the chunk loops into a mode where a chunk length of 0xfe, once a shorter chunk has
     * been seen, is replaced by the next length read.
     */
    protected boolean chunked;

    /**
     * Zero-length result shared by every call of readLengthPrefixedBytes; having no elements, it
     * cannot be altered by callers.
     */
    protected static byte[] EMPTY_BYTES = new byte[0];

    protected final int WORD_SIZE = 8;

    /**
     * In this class it is only cleared by resetMark and returned by getMark.
     */
    protected int mark = 0;

    /**
     * reset, refill and fetchNextPacket call it and then read buffer at position, so it must leave
     * position and remaining describing the new packet.
     */
    protected abstract void fetchPacket() throws NetException, SQLException;

    /**
     * Source from which readFromStream reads raw packet bytes.
     */
    protected InputStream stream;

    /**
     * Reallocates only when the length changes, and the new array starts empty, so any packet
     * bytes in buffer are lost; call it between packets.
     */
    public void setBufferLength(int len) {
        if (len != bufferLength) {
            bufferLength = len;
            buffer = new byte[bufferLength];
        }
    }

    /**
     * Reads a big-endian length field at an absolute index without moving the cursor: two bytes
     * when connection.twoByteLength is set, else four. For bytes 01 2C in two-byte mode the result
     * is 256 + 44 = 300.
     */
    public int readIntAt(int pos) {
        int i;
        if (connection.twoByteLength)
            i = ((buffer[pos] & 0xFF) << 8) + (buffer[pos + 1] & 0xFF);
        else
            i = (buffer[pos] << 24) + ((buffer[pos + 1] & 0xFF) << 16) + ((buffer[pos + 2] & 0xFF) << 8) + (buffer[pos + 3] & 0xFF);
        return i;
    }

    public void resetMark() {
        mark = 0;
    }

    public int getMark() {
        return mark;
    }

    public CharConverter getEnvironment() {
        return connection.charConverter;
    }

    public CharConverter getOptions() {
        return connection.options;
    }

    public int getPacketType() {
        return packetType;
    }

    /**
     * Fetches the next packet before reading when the current one is used up; fetchNextPacket
     * loops until remaining is nonzero, so position then points into fresh data.
     */
    public byte readByte() throws NetException, SQLException {
        byte b;
        if (remaining == 0) {
            fetchNextPacket();
        }
        b = buffer[position];
        position++;
        remaining--;
        return (b);
    }

    public void skipByte() throws NetException, SQLException {
        if (remaining == 0) {
            fetchNextPacket();
        }
        position++;
        remaining--;
    }

    /**
     * Reads a signed value of up to two bytes after an indicator byte: 0 means zero, 1 or 2 give
     * the count of big-endian bytes that follow, and -127 or -126 give the same counts with the
     * value negated. With three or more bytes left the whole value lies in this packet, so buffer
     * is indexed directly; otherwise each byte goes through readByte, which can cross into the
     * next packet.
     */
    public final short readShort() throws NetException, SQLException {
        if (remaining >= 3) {
            switch (buffer[position++]) {
                case -127:
                    remaining -= 2;
                    return (short) (-(buffer[position++] & 0xff));

                case -126:
                    remaining -= 3;
                    return (short) (-((buffer[position++] << 8) + (buffer[position++] & 0xff)));

                case 0:
                    remaining--;
                    return 0;

                case 1:
                    remaining -= 2;
                    return (short) (buffer[position++] & 0xff);

                case 2:
                    remaining -= 3;
                    // The high byte is not masked, so it keeps its sign: bytes 02 01 2C give 300,
                    // while 02 FF 00 give -256.
                    return (short) ((buffer[position++] << 8) + (buffer[position++] & 0xff));

                // An unknown indicator is reported through Diagnostics and read as zero instead of
                // throwing.
                default:
                    Diagnostics.report("Unexpected length indicator for readB2", false);
                    return 0;
            }
        } else {
            // Slow path: every byte goes through readByte, so the value may span a packet
            // boundary.
            int ib = readByte();
            switch (ib) {
                case -127:
                    return (short) (-(readByte() & 0xff));

                case -126:
                    return (short) (-((readByte() << 8) + (readByte() & 0xff)));

                case 0:
                    return 0;

                case 1:
                    return (short) (readByte() & 0xff);

                case 2:
                    return (short) ((readByte() << 8) + (readByte() & 0xff));
            }
            Diagnostics.report("Unexpected length indicator for readB2", false);
            return 0;
        }
    }

    /**
     * Passes over a value in readShort's format, advancing past the indicator and the 0 to 2 bytes
     * it announces without building the number.
     */
    public final void skipShort() throws NetException, SQLException {
        if (remaining >= 3) {
            switch (buffer[position++]) {
                case -127:
                    remaining -= 2;
                    position++;
                    return;

                case -126:
                    remaining -= 3;
                    position += 2;
                    return;

                case 0:
                    remaining--;
                    return;

                case 1:
                    remaining -= 2;
                    position++;
                    return;

                case 2:
                    remaining -= 3;
                    position += 2;
                    return;

                default:
                    Diagnostics.report("Unexpected length indicator for readB2", false);
                    return;
            }
        }
        // Reached only with fewer than three bytes left, since every case above returns; readByte
        // and skipByte fetch the next packet as needed.
        switch (readByte()) {
            case -127:
            case 1:
                skipByte();
                return;

            case -126:
            case 2:
                skipByte();
                skipByte();
                return;

            case 0:
                return;

            default:
                Diagnostics.report("Unexpected length indicator for readB2", false);
                return;
        }
    }

    /**
     * Like readShort, but it always goes through readByte, masks the high byte and cuts the result
     * to 16 bits. A negated value wraps: indicator -127 followed by 05 gives -5, and -5 & 0xffff
     * is 65531.
     */
    public final int readUnsignedShort() throws NetException, SQLException {
        int p;
        switch (readByte()) {
            case -127:
                p = -(readByte() & 0xff);
                break;

            case -126:
                p = -(((readByte() & 0xff) << 8) + (readByte() & 0xff));
                break;

            case 0:
                p = 0;
                break;

            case 1:
                p = readByte() & 0xff;
                break;

            case 2:
                p = ((readByte() & 0xff) << 8) + (readByte() & 0xff);
                break;

            default:
                Diagnostics.report("Unexpected length indicator for readUB2", false);
                p = 0;
                break;
        }
        return p & 0xffff;
    }


    /**
     * Passes over a readUnsignedShort value; skipBytes lets the two data bytes span a packet
     * boundary.
     */
    public final void skipUnsignedShort() throws NetException, SQLException {
        switch (readByte()) {
            case -127:
            case 1:
                skipByte();
                return;

            case -126:
            case 2:
                skipBytes(2);
                return;

            case 0:
                return;

            default:
                Diagnostics.report("Unexpected length indicator for readUB2", false);
                return;
        }
    }

    /**
     * The negative and positive indicators of equal length share a case, because only the byte
     * count matters when skipping.
     */
    public void skipVariableShort() throws NetException, SQLException {
        if (remaining >= 3) {
            switch (buffer[position++]) {
                case -127:
                case 1:
                    remaining -= 2;
                    position += 1;
                    return;

                case -126:
                case 2:
                    remaining -= 3;
                    position += 2;
                    return;

                case 0:
                    remaining--;
                    return;

                default:
                    Diagnostics.report("Unexpected length indicator for skipB2", false);
                    return;
            }
        } else {
            switch (readByte()) {
                case -127:
                case 1:
                    readByte();
                    return;

                case -126:
                case 2:
                    readByte();
                    readByte();
                    return;

                case 0:
                    return;

                default:
                    Diagnostics.report("Unexpected length indicator for readB4", false);
                    return;
            }
        }
    }

    /**
     * Reads an unsigned value of up to four big-endian bytes after an indicator byte that gives
     * their count, 0 to 4. Five bytes is the largest form, so with five left the fast path indexes
     * buffer directly. Bytes 03 01 00 00 give 1 << 16 = 65536. With indicator 4 and a top byte of
     * 0x80 or more, the int result comes out negative.
     */
    public final int readCompactInt() throws NetException, SQLException {
        if (remaining >= 5) {
            switch (buffer[position++]) {
                case 0:
                    remaining--;
                    return 0;

                case 1:
                    remaining -= 2;
                    return buffer[position++] & 0xff;

                case 2:
                    remaining -= 3;
                    return ((buffer[position++] & 0xff) << 8) + (buffer[position++] & 0xff);

                case 3:
                    remaining -= 4;
                    return ((buffer[position++] & 0xff) << 16) | ((buffer[position++] & 0xff) << 8) | (buffer[position++] & 0xff);

                case 4:
                    remaining -= 5;
                    return ((buffer[position++] & 0xff) << 24) | ((buffer[position++] & 0xff) << 16) | ((buffer[position++] & 0xff) << 8) | (buffer[position++] & 0xff);

                // Negative indicators are not part of this format; they land here and yield zero.
                default:
                    Diagnostics.report("Unexpected length indicator for readB4", false);
                    return 0;
            }
        } else {
            switch (readByte()) {
                case 0:
                    return 0;

                case 1:
                    return readByte() & 0xff;

                case 2:
                    return ((readByte() & 0xff) << 8) + (readByte() & 0xff);

                case 3:
                    return ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);

                case 4:
                    return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
            }

            Diagnostics.report("Unexpected length indicator for readB4", false);
            return 0;
        }
    }

    /**
     * Passes over a readCompactInt value, using the same fast and slow paths.
     */
    public final void skipCompactInt() throws NetException, SQLException {
        if (remaining >= 5) {
            switch (buffer[position++]) {
                case 0:
                    remaining--;
                    return;

                case 1:
                    remaining -= 2;
                    position++;
                    return;

                case 2:
                    remaining -= 3;
                    position += 2;
                    return;

                case 3:
                    remaining -= 4;
                    position += 3;
                    return;

                case 4:
                    remaining -= 5;
                    position += 4;
                    return;

                default:
                    Diagnostics.report("Unexpected length indicator for skipB4", false);
                    return;
            }

        } else {
            switch (readByte()) {
                case 0:
                    return;

                case 1:
                    readByte();
                    return;

                case 2:
                    readByte();
                    readByte();
                    return;

                case 3:
                    readByte();
                    readByte();
                    readByte();
                    return;

                case 4:
                    readByte();
                    readByte();
                    readByte();
                    readByte();
                    return;
            }

            Diagnostics.report("Unexpected length indicator for readB4", false);
            return;
        }
    }

    /**
     * Reads a signed value of up to four bytes, with -127 to -124 as the negated forms of
     * indicators 1 to 4. The four-byte cases widen each byte to long before shifting, so 04 FF FF
     * FF FF gives 4294967295 rather than -1.
     */
    public final long readCompactLong() throws NetException, SQLException {
        switch (readByte()) {
            case -127:
                return -(readByte() & 0xff);

            case -126:
                return -(((readByte() & 0xff) << 8) + (readByte() & 0xff));

            case -125:
                return -(((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff));

            case -124:
                return -(((long) (readByte() & 0xff) << 24)
                                | ((long) (readByte() & 0xff) << 16)
                                | ((long) (readByte() & 0xff) << 8)
                                | (readByte() & 0xff));

            case 0:
                return 0;

            case 1:
                return readByte() & 0xff;

            case 2:
                return ((readByte() & 0xff) << 8) + (readByte() & 0xff);

            case 3:
                return ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);

            case 4:
                return ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff);

        }

        Diagnostics.report("Unexpected length indicator for readB4", false);
        return 0;
    }

    /**
     * Passes over a readCompactLong value, treating each negative indicator like its positive
     * partner of the same length.
     */
    public final void skipSignedCompactInt() throws NetException, SQLException {
        if (remaining >= 5) {
            switch (buffer[position++]) {
                case -127:
                case 1:
                    remaining -= 2;
                    position++;
                    return;

                case -126:
                case 2:
                    remaining -= 3;
                    position += 2;
                    return;

                case -125:
                case 3:
                    remaining -= 4;
                    position += 3;
                    return;

                case -124:
                case 4:
                    remaining -= 5;
                    position += 4;
                    return;

                case 0:
                    remaining--;
                    return;

                default:
                    Diagnostics.report("Unexpected length indicator for skipSB4", false);
                    return;
            }

        } else {
            switch (readByte()) {
                case 1:
                case -127:
                    readByte();
                    return;

                case 2:
                case -126:
                    readByte();
                    readByte();
                    return;

                case -125:
                case 3:
                    readByte();
                    readByte();
                    readByte();
                    return;

                case 4:
                case -124:
                    readByte();
                    readByte();
                    readByte();
                    readByte();
                    return;

                case 0:
                    return;
            }

            Diagnostics.report("Unexpected length indicator for readB4", false);
            return;
        }
    }

    /**
     * Extends readCompactLong to eight bytes: indicators 1 to 8 give the count of big-endian
     * bytes, and -127 to -120 give the same counts negated. Each byte is widened to long before
     * shifting so that shifts of 32 and more keep their bits; 05 01 00 00 00 00 gives 1 << 32 =
     * 4294967296. Every byte goes through readByte, so the value may cross packets.
     */
    public final long readSignedCompactLong() throws NetException, SQLException {

        switch (readByte()) {
            case -127:
                return -(readByte() & 0xff);

            case -126:
                return -(((readByte() & 0xff) << 8) + (readByte() & 0xff));

            case -125:
                return -(((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff));

            case -124:
                return -(((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff));


            case -123:
                return -(((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff));


            case -122:
                return -(((long) (readByte() & 0xff) << 40)
                        | ((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff));


            case -121:
                return -(((long) (readByte() & 0xff) << 48)
                        | ((long) (readByte() & 0xff) << 40)
                        | ((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff));


            case -120:
                return -(((long) (readByte() & 0xff) << 56)
                        | ((long) (readByte() & 0xff) << 48)
                        | ((long) (readByte() & 0xff) << 40)
                        | ((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff));


            case 0:
                return 0;

            case 1:
                return readByte() & 0xff;

            case 2:
                return ((readByte() & 0xff) << 8) + (readByte() & 0xff);

            case 3:
                return ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);

            case 4:
                return ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff);

            case 5:
                return ((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff);

            case 6:
                return ((long) (readByte() & 0xff) << 40)
                        | ((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff);

            case 7:
                return ((long) (readByte() & 0xff) << 48)
                        | ((long) (readByte() & 0xff) << 40)
                        | ((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff);

            case 8:
                return ((long) (readByte() & 0xff) << 56)
                        | ((long) (readByte() & 0xff) << 48)
                        | ((long) (readByte() & 0xff) << 40)
                        | ((long) (readByte() & 0xff) << 32)
                        | ((long) (readByte() & 0xff) << 24)
                        | ((long) (readByte() & 0xff) << 16)
                        | ((long) (readByte() & 0xff) << 8)
                        | (readByte() & 0xff);

        }

        Diagnostics.report("Unexpected length indicator for readS8", false);
        return 0;
    }

    /**
     * Copies len bytes into b: first whatever lies between position and limit, then the rest
     * straight from stream through readFromStream, outside the packet framing. It counts available
     * bytes by limit rather than remaining and leaves remaining unchanged, which callers mixing it
     * with the other readers have to allow for.
     */
    public void readBytes(byte[] b, int offset, int len) throws NetException, SQLException {
        int clen = limit - position;
        if (len <= clen) {
            // Copies below 15 bytes use a plain loop and longer ones System.arraycopy; the result
            // is the same.
            if (len < 15) {
                while (len > 0) {
                    b[offset++] = buffer[position++];
                    len--;
                }
            } else {
                System.arraycopy(buffer, position, b, offset, len);
                position += len;
            }
        } else {
            if (clen < 15) {
                int n = clen;
                while (n > 0) {
                    b[offset++] = buffer[position++];
                    n--;
                }
            } else {
                System.arraycopy(buffer, position, b, offset, clen);
                position += clen;
                offset += clen;
            }
            // offset already points past the buffered part, so the stream fills only the remaining
            // len - clen bytes.
            readFromStream(b, offset, len - clen);
        }
    }

    /**
     * Copies exactly len bytes, crossing as many packets as needed. It drains the current packet,
     * fetches the next and calls itself for the rest, so each packet spanned adds one level of
     * recursion. For len 100 with 40 left, it copies 40, fetches, then reads 60 from the new
     * packet.
     */
    public void readFully(byte[] b, int offset, int len) throws NetException, SQLException {
        if (len <= remaining) {
            if (len < 15) {
                while (len > 0) {
                    b[offset++] = buffer[position++];
                    len--;
                    remaining--;
                }
            } else {
                System.arraycopy(buffer, position, b, offset, len);
                position += len;
                remaining -= len;
            }
        } else {
            // remaining is set to zero right after this, so the loop need not decrement it.
            if (remaining < 15) {
                int l = remaining;
                while (l > 0) {
                    b[offset++] = buffer[position++];
                    l--;
                }
            } else {
                System.arraycopy(buffer, position, b, offset, remaining);
                position += remaining;
                offset += remaining;
            }
            len -= remaining;
            remaining = 0;
            fetchNextPacket();
            readFully(b, offset, len);
        }
    }

    /**
     * Advances len bytes without copying, fetching a packet each time the current one runs out; a
     * len of zero or less does nothing.
     */
    public void skipBytes(int len) throws NetException, SQLException {
        while (len > 0) {
            if (len <= remaining) {
                position += len;
                remaining -= len;
                len = 0;
            } else {
                position += remaining;
                len -= remaining;
                remaining = 0;
                fetchNextPacket();
            }
        }
    }

    /**
     * The fixed-width reads take no indicator and never fetch, so the caller must know the bytes
     * lie in the current packet.
     */
    public short readShortBE() {
        remaining -= 2;
        return (short) (((buffer[position++] & 0xff) << 8) + (buffer[position++] & 0xff));
    }

    /**
     * Low byte first: bytes 2C 01 give 300.
     */
    public short readShortLE() {
        remaining -= 2;
        return (short) (((buffer[position++] & 0xff)) + ((buffer[position++] & 0xff) << 8));
    }

    /**
     * Little-endian four bytes: 01 00 00 00 gives 1.
     */
    public int readIntLE() {
        remaining -= 4;
        return ((buffer[position++] & 0xff))
                + ((buffer[position++] & 0xff) << 8)
                + ((buffer[position++] & 0xff) << 16)
                + ((buffer[position++] & 0xff) << 24);
    }

    /**
     * Big-endian four bytes: 00 00 01 00 gives 256.
     */
    public int readIntBE() {
        remaining -= 4;
        return ((buffer[position++] & 0xff) << 24)
                + ((buffer[position++] & 0xff) << 16)
                + ((buffer[position++] & 0xff) << 8)
                + (buffer[position++] & 0xff);
    }

    /**
     * Reads len bytes across packets and decodes them as Cp1252, falling back to the platform
     * default charset if the JVM lacks that encoding.
     */
    public String readString(int len) throws NetException, SQLException {
        String s;
        byte[] buf = new byte[len];
        readFully(buf, 0, len);
        try {
            s = new String(buf, 0, len, "Cp1252");

        } catch (UnsupportedEncodingException e) {
            s = new String(buf, 0, len);
        }
        return s;
    }

    /**
     * Reads a length-prefixed byte string into b[0]; the single slot of b acts as an in-out
     * reference, so a grown array reaches the caller. The first byte decides the form: 0, 0xfd and
     * 0xff mean no data and return -1; 0xfe starts a run of chunks, each with its own length and
     * ended by a zero length; any other value is the length of one block. The return value is the
     * number of bytes stored from index 0.
     */
    public int readLengthPrefixedInto(byte[][] b) throws NetException, SQLException {
        int offset;
        int len;

        // The length byte is read in place when available, otherwise through readByte, which
        // fetches the next packet.
        if (remaining >= 1) {
            len = (buffer[position++] & 0xff);
            remaining--;
        } else {
            len = readByte() & 0xff;
        }

        if (len == 0xfe) {
            boolean first = true;
            offset = 0;
            // Chunk lengths are compact ints when connection.compactChunkLengths is set and single
            // unsigned bytes otherwise; the same choice applies to every later chunk length and to
            // the terminating zero.
            if (connection.compactChunkLengths) {
                len = readCompactInt();
            } else {
                len = readByte() & 0xff;
            }
            while (len > 0) {
                // In chunked mode, a length of 0xfe after the first shorter chunk is read as a
                // prefix, and the next length read replaces it; the first length below 0xfe clears
                // first.
                if (chunked) {
                    if (len == 0xfe && !first) {
                        if (connection.compactChunkLengths) {
                            len = readCompactInt();
                        } else {
                            len = readByte() & 0xff;
                        }
                    }
                    if (len < 0xfe) {
                        first = false;
                    }

                }
                // Grows b[0] before copying when the chunk would reach its end. A buffer under 255
                // bytes grows to exactly offset + len, and a larger one to at least eight times
                // its size. For a 300-byte buffer, offset 0 and a 400-byte chunk, the new size is
                // max(400, 2400) = 2400. The old contents are copied over, so earlier chunks
                // survive.
                if (offset + len >= b[0].length) {
                    byte[] newBuf = new byte[(b[0].length < 0xff) ? offset + len : Math.max(offset + len, b[0].length << 3)];

                    System.arraycopy(b[0], 0, newBuf, 0, b[0].length);
                    b[0] = newBuf;
                }
                int sublen = len;
                boolean done = false;
                // Copies the chunk in pieces, fetching the next packet whenever the current one
                // ends before the chunk does.
                while (!done) {
                    int chunk = ((sublen < remaining) ? sublen : remaining);
                    System.arraycopy(buffer, position, b[0], offset, chunk);
                    position += chunk;
                    offset += chunk;
                    remaining -= chunk;
                    if ((sublen -= chunk) == 0) {
                        done = true;
                    } else {
                        fetchNextPacket();
                    }
                }
                // Reads the next chunk length; zero ends the loop.
                if (connection.compactChunkLengths) {
                    len = readCompactInt();
                } else {
                    len = readByte() & 0xff;
                }
            }
            return offset;
        } else if ((len == 0) || (len == 0xfd) || (len == 0xff)) {
            return -1;
        } else {
            // Single-block form: b[0] is replaced only when it is too small, so a larger caller
            // array is reused and its tail left as it was.
            offset = 0;
            if (len > b[0].length) {
                b[0] = new byte[len];
            }
            if (len <= remaining) {
                System.arraycopy(buffer, position, b[0], offset, len);
                position += len;
                remaining -= len;
                offset += len;
            } else {
                System.arraycopy(buffer, position, b[0], offset, remaining);
                position += remaining;
                offset += remaining;
                len -= remaining;
                remaining = 0;
                fetchNextPacket();
                System.arraycopy(buffer, position, b[0], offset, len);
                position += len;
                remaining -= len;
                offset += len;
            }

            return offset;
        }
    }

    /**
     * Decodes the same way as readLengthPrefixedInto but writes into a fixed array b starting at
     * boff and never reallocates, so b must have room for the whole value from boff on. Returns
     * the bytes written, or -1 for 0, 0xfd and 0xff.
     */
    public int readLengthPrefixedRange(byte[] b, int boff, int maxLen) throws NetException, SQLException {
        int offset = 0;
        int len;
        if (remaining >= 1) {
            len = (buffer[position++] & 0xff);
            remaining--;
        } else {
            len = readByte() & 0xff;
        }
        if (len == 0xfe) {
            boolean first = true;
            if (connection.compactChunkLengths) {
                len = readCompactInt();
            } else {
                len = readByte() & 0xff;
            }
            while (len > 0) {
                if (chunked) {
                    if (len == 0xfe && !first) {
                        if (connection.compactChunkLengths) {
                            len = readCompactInt();
                        } else {
                            len = readByte() & 0xff;
                        }
                    }
                    if (len < 0xfe) {
                        first = false;
                    }

                }
                int sublen = len;
                boolean done = false;
                while (!done) {
                    int chunk = ((sublen < remaining) ? sublen : remaining);
                    // offset counts from zero and boff shifts every copy, so the return value is a
                    // length, not an end index.
                    System.arraycopy(buffer, position, b, offset + boff, chunk);
                    position += chunk;
                    offset += chunk;
                    remaining -= chunk;
                    if ((sublen -= chunk) == 0) {
                        done = true;
                    } else {
                        fetchNextPacket();
                    }
                }
                if (connection.compactChunkLengths) {
                    len = readCompactInt();
                } else {
                    len = readByte() & 0xff;
                }
            }
            return offset;
        } else if ((len == 0) || (len == 0xfd) || (len == 0xff)) {
            return -1;
        } else {
            // Single-block form, split over at most two packets as in readLengthPrefixedInto.
            if (len <= remaining) {
                System.arraycopy(buffer, position, b, offset + boff, len);
                position += len;
                remaining -= len;
                offset += len;
            } else {
                System.arraycopy(buffer, position, b, offset + boff, remaining);
                position += remaining;
                offset += remaining;
                len -= remaining;
                remaining = 0;
                fetchNextPacket();
                System.arraycopy(buffer, position, b, offset + boff, len);
                position += len;
                remaining -= len;
                offset += len;
            }
            return offset;
        }
    }

    /**
     * Returns a new array holding the decoded bytes, or an empty one for 0, 0xfd and 0xff. maxLen
     * sizes the first buffer only in the chunked form; a single block gets an array of exactly its
     * length.
     */
    public byte[] readBytesChunk(int maxLen) throws NetException, SQLException {
        int len;
        if (remaining >= 1) {
            len = (buffer[position++] & 0xff);
            remaining--;
        } else {
            len = readByte() & 0xff;
        }
        int offset = 0;
        byte[] b = null;

        if (len == 0xfe) {
            b = new byte[maxLen];
            boolean first = true;
            if (connection.compactChunkLengths) {
                len = readCompactInt();
            } else {
                len = readByte() & 0xff;
            }
            while (len > 0) {
                if (chunked) {
                    if (len == 0xfe && !first) {
                        if (connection.compactChunkLengths) {
                            len = readCompactInt();
                        } else {
                            len = readByte() & 0xff;
                        }
                    }

                    if (len < 0xfe) {
                        first = false;
                    }
                }
                // When a chunk would overflow, the buffer grows to at least eight times maxLen,
                // and maxLen follows the new size. Starting at maxLen 100, chunks of 64 and 64
                // reach 128, so the buffer becomes max(128, 800) = 800 bytes and is later cut to
                // 128.
                if (offset + len > maxLen) {
                    byte[] newBuf = new byte[Math.max(offset + len, maxLen << 3)];

                    // Copying maxLen bytes moves the whole old array, because maxLen matches
                    // b.length throughout this loop.
                    System.arraycopy(b, 0, newBuf, 0, maxLen);
                    maxLen = newBuf.length;
                    b = newBuf;
                }
                int sublen = len;
                boolean done = false;
                while (!done) {
                    int chunk = ((sublen < remaining) ? sublen : remaining);
                    System.arraycopy(buffer, position, b, offset, chunk);
                    position += chunk;
                    offset += chunk;
                    remaining -= chunk;
                    if ((sublen -= chunk) == 0) {
                        done = true;
                    } else {
                        fetchNextPacket();
                    }
                }
                if (connection.compactChunkLengths) {
                    len = readCompactInt();
                } else {
                    len = readByte() & 0xff;
                }
            }
            // Trims the result to the bytes actually read, so its length is the value's length.
            if (b.length != offset) {
                byte[] temp = new byte[offset];
                System.arraycopy(b, 0, temp, 0, offset);
                b = temp;
            }
            return b;
        } else if ((len == 0) || (len == 0xfd) || (len == 0xff)) {
            return new byte[]{};
        } else {
            offset = 0;
            b = new byte[len];
            if (len <= remaining) {
                System.arraycopy(buffer, position, b, offset, len);
                position += len;
                remaining -= len;
                offset += len;
            } else {
                System.arraycopy(buffer, position, b, offset, remaining);
                position += remaining;
                offset += remaining;
                len -= remaining;
                remaining = 0;
                fetchNextPacket();
                System.arraycopy(buffer, position, b, offset, len);
                position += len;
                remaining -= len;
                offset += len;
            }
            return b;
        }
    }

    /**
     * Skips a length-prefixed value: nothing follows 0, 0xfd and 0xff, other lengths are one
     * block, and 0xfe is followed by chunk after chunk until a zero length.
     */
    public void skipLengthPrefixed() throws NetException, SQLException {
        int len;
        len = readByte() & 0xff;
        switch (len) {
            case 0:
            case 0xfd:
            case 0xff:
                break;
            case 0xfe:
                if (connection.compactChunkLengths) {
                    len = readCompactInt();
                } else {
                    len = readByte() & 0xff;
                }
                while (len > 0) {
                    skipBytes(len);
                    if (connection.compactChunkLengths) {
                        len = readCompactInt();
                    } else {
                        len = readByte() & 0xff;
                    }
                }
                break;
            default:
                skipBytes(len);
                break;
        }
    }

    /**
     * Reads a compact int and, if it is not zero, the length-prefixed data that follows. The int
     * serves only as the starting capacity handed to readBytesChunk, not as the data's own length.
     * So 01 05 03 41 42 43 reads 5, then a block of three bytes, and returns a 3-byte array.
     */
    public byte[] readLengthPrefixedBytes() throws NetException, SQLException {
        int len;
        len = readCompactInt();
        if (len == 0) {
            return EMPTY_BYTES;
        }
        return readBytesChunk(len);
    }

    /**
     * A zero compact int means no value follows; any other value is followed by a length-prefixed
     * value that skipLengthPrefixed passes over.
     */
    public void skipNullableBytes() throws NetException, SQLException {
        int b = readCompactInt();
        if (b == 0) {
            // There is no length to skip
        } else {
            skipLengthPrefixed();
        }
    }

    /**
     * Drops what is left of the current packet by clearing the cursor, then loads a new packet;
     * unlike fetchNextPacket it neither checks the type nor skips the two leading bytes.
     */
    public void reset() throws NetException, SQLException {
        limit = 0;
        position = 0;
        remaining = 0;
        fetchPacket();
    }

    /**
     * Loads the next packet without clearing the cursor first, leaving fetchPacket to set position
     * and remaining.
     */
    public void refill() throws NetException, SQLException {
        fetchPacket();
    }

    /**
     * Called by every reader that runs out of data. A packet of type 12 makes the connection
     * handle it, and the current read then fails with an SQLException. The loop repeats while
     * remaining is zero after the two skipped bytes, so a packet with no further data is passed
     * over.
     */
    protected void fetchNextPacket() throws NetException, SQLException {
        do {
            fetchPacket();
            if (packetType == 12) {
                connection.handleMarker();
                throw connection.errors.createWithState(6078, "HY008");
            }
            // Skip the two bytes that precede the payload.
            position += 2;
            remaining -= 2;
        } while (remaining == 0);
    }

    // Sends a 10-byte marker packet (packet type 6).
    public boolean sendMarker() {
        // Bytes 0 and 1 hold the length 10 in big-endian order and byte 4 the type, the offset
        // from which decryptPacket takes packetType. The marker goes straight to the socket,
        // outside any encryption or checksum.
        byte[] marker = new byte[10];
        marker[0] = 0;
        marker[1] = 10;
        marker[2] = 0;
        marker[3] = 0;
        marker[4] = 6;
        marker[5] = 0;
        marker[6] = 0;
        marker[7] = 0;
        marker[8] = 0;
        marker[9] = 0;

        try {
            connection.socket.getOutputStream().write(marker);
            connection.socket.getOutputStream().flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams a length-prefixed value into a ByteSink instead of an array, passing byteOffset with
     * each write as that piece's position within the value. The forms match
     * readLengthPrefixedInto. Each write covers at most one packet's bytes, so a 500-byte chunk
     * with 200 bytes left in this packet and 300 in the next gives writes at offsets 0 and 200.
     */
    public void transferBytes(long byteOffset, ByteSink t) throws NetException, SQLException {
        short len;
        if (remaining >= 1) {
            len = (short) (buffer[position++] & 0xff);
            remaining--;
        } else {
            len = (short) (readByte() & 0xff);
        }
        int ss;
        int chunkLen;
        switch (len) {
            case 0:
            case 0xfd:
            case 0xff:
                return;

            case 0xfe:
                boolean first = true;
                if (connection.compactChunkLengths) {
                    chunkLen = readCompactInt();
                } else {
                    chunkLen = readByte() & 0xff;
                }
                // Chunked form; chunk lengths and the chunked flag are handled as in
                // readLengthPrefixedInto.
                while (chunkLen != 0) {
                    if (chunked) {
                        if (chunkLen == 0xfe && !first) {
                            if (connection.compactChunkLengths) {
                                chunkLen = readCompactInt();
                            } else {
                                chunkLen = readByte() & 0xff;
                            }
                        }
                        if (chunkLen < 0xfe) {
                            first = false;
                        }
                    }
                    ss = chunkLen;
                    while (ss > 0) {
                        if (ss <= remaining) {
                            t.write(byteOffset, buffer, position, ss);
                            byteOffset += ss;
                            position += ss;
                            remaining -= ss;
                            ss = 0;
                        } else {
                            t.write(byteOffset, buffer, position, remaining);
                            byteOffset += remaining;
                            ss -= remaining;
                            position += remaining;
                            remaining = 0;
                            fetchNextPacket();
                        }
                    }
                    if (connection.compactChunkLengths) {
                        chunkLen = readCompactInt();
                    } else {
                        chunkLen = readByte() & 0xff;
                    }
                }
                break;

            // A single block may span two packets; the second write starts at the offset right
            // after the first.
            default:
                ss = len;
                if (len <= remaining) {
                    t.write(byteOffset, buffer, position, len);
                    position += len;
                    remaining -= len;
                } else {
                    t.write(byteOffset, buffer, position, remaining);
                    byteOffset += remaining;
                    position += remaining;
                    ss -= remaining;
                    remaining = 0;
                    fetchNextPacket();
                    t.write(byteOffset, buffer, position, ss);
                    position += ss;
                    remaining -= ss;
                }
                break;
        }
    }

    /**
     * Decodes a length-prefixed value into characters through target, using one conversion context
     * from env for the whole value. target.decode returns how far the output offset moves and sets
     * bytesProcessed[0] to the input bytes it used; the cursor advances by that count rather than
     * by what was offered. The forms of the length byte match transferBytes.
     */
    public void decodeInto(DecodeTarget target, CharConverter env) throws Exception {
        short len;
        ConversionContext cmContext = env.acquireContext();
        // One-slot array through which decode reports the input bytes it consumed.
        int[] bytesProcessed = new int[1];

        long theOffset = 0;

        if (remaining >= 1) {
            len = (short) (buffer[position++] & 0xff);
            remaining--;
        } else {
            len = (short) (readByte() & 0xff);
        }
        int ss;
        int chunkLen;
        switch (len) {
            case 0:
            case 0xfd:
            case 0xff:
                return;

            case 0xfe:
                boolean first = true;
                if (connection.compactChunkLengths) {
                    chunkLen = readCompactInt();
                } else {
                    chunkLen = readByte() & 0xff;
                }
                while (chunkLen != 0) {
                    if (chunked) {
                        if (chunkLen == 0xfe && !first) {
                            if (connection.compactChunkLengths) {
                                chunkLen = readCompactInt();
                            } else {
                                chunkLen = readByte() & 0xff;
                            }
                        }
                        if (chunkLen < 0xfe) {
                            first = false;
                        }
                    }
                    ss = chunkLen;
                    while (ss > 0) {
                        if (ss <= remaining) {
                            // Even when the whole rest fits in this packet, the cursor moves only
                            // by what decode used, which may be less than ss.
                            theOffset += target.decode(theOffset, buffer, position, ss,
                                    cmContext, bytesProcessed);
                            position += bytesProcessed[0];
                            remaining -= bytesProcessed[0];
                            ss = 0;
                        } else {
                            theOffset += target.decode(theOffset, buffer, position, remaining,
                                    cmContext, bytesProcessed);
                            // A character may be split across packets, so only the consumed bytes count.
                            ss -= bytesProcessed[0];
                            position += bytesProcessed[0];
                            remaining = 0;
                            fetchNextPacket();
                        }
                    }
                    if (connection.compactChunkLengths) {
                        chunkLen = readCompactInt();
                    } else {
                        chunkLen = readByte() & 0xff;
                    }
                }
                break;

            default:
                ss = len;
                if (len <= remaining) {
                    theOffset += target.decode(theOffset, buffer, position, len,
                            cmContext, bytesProcessed);
                    position += bytesProcessed[0];
                    remaining -= bytesProcessed[0];
                } else {
                    theOffset += target.decode(theOffset, buffer, position, remaining,
                            cmContext, bytesProcessed);
                    position += bytesProcessed[0];
                    ss -= bytesProcessed[0];
                    remaining = 0;
                    fetchNextPacket();
                    theOffset += target.decode(theOffset, buffer, position, ss,
                            cmContext, bytesProcessed);
                    position += bytesProcessed[0];
                    remaining -= bytesProcessed[0];
                }
                break;
        }

        // An empty convert call with its last argument true ends the conversion before the context
        // goes back to env.
        cmContext.convert(null, 0, 0, null,
                0, 0, true);
        env.releaseContext(cmContext);
    }


    // Reads len bytes from the stream, in blocks as large as possible.
    public int readFromStream(byte[] b, int offset, int len) throws NetException, SQLException {
        // count is the total read so far and s the size of the last read; the loop runs until
        // count reaches len, and count is returned.
        int s = 0;
        int count;
        for (count = 0; count < len; count += s) {
            try {
                s = stream.read(b, offset + count, len - count);
            } catch (InterruptedIOException ie) {
                // On a timeout with the configured socket timeout, send a marker and retry the read.
                int soTimeout = -1;
                try {
                    soTimeout = connection.socket.getSoTimeout();
                } catch (Exception e) {
                    // soTimeout stays -1
                }
                // A timeout is retried only when the socket's timeout equals the configured read
                // timeout. If it differs, including when getSoTimeout failed and left -1, the read
                // fails with SQLException SOCKETTIMEOUT.
                if (soTimeout != connection.owner.options.readTimeout) {
                    throw new SQLException("SOCKETTIMEOUT");
                }

                // Up to five retries, each sending a marker and reading again. Another timeout
                // repeats the loop, while a failed marker or a used-up count closes the connection
                // through its owner.
                boolean stop = false;
                int retries = 5;
                while (!stop) {
                    if (sendMarker() && retries > 0) {
                        try {
                            s = stream.read(b, offset + count, len - count);
                            stop = true;
                        } catch (InterruptedIOException ie2) {
                            // retry
                        } catch (IOException ioe) {
                            connection.owner.closeConnection();
                        }
                    } else {
                        connection.owner.closeConnection();
                    }
                    retries--;
                }
            } catch (IOException e) {
                // Other I/O errors close the connection through its owner.
                connection.owner.closeConnection();
            }
            // A read of zero bytes becomes error 7004 from the connection's error factory.
            if (s == 0) {
                throw connection.errors.create(7004);
            }
            // End of stream, signalled by -1, closes the connection.
            if (s == -1) {
                connection.owner.closeConnection();
            }
        }
        return count;
    }


    // Reads one packet, decrypts it and verifies its checksum when these are enabled.
    // Returns the resulting packet length, which is also written back into the header.
    final int decryptPacket(byte[] b, int offset, int len) throws NetException, SQLException {
        int plen;

        // The length field is read first, in two or four bytes by twoByteLength, and checked; then
        // the rest is read, so b from offset holds exactly one packet of plen bytes, header
        // included.
        if (connection.twoByteLength) {
            readFromStream(b, offset, 2);
            plen = ((b[offset] & 0xff) << 8) + (b[offset + 1] & 0xff);
            checkPacketLength(b, offset, plen);
            readFromStream(b, offset + 2, plen - 2);

        } else {
            readFromStream(b, offset, 4);
            plen = ((b[offset] & 0xff) << 24)
                    + ((b[offset + 1] & 0xff) << 16)
                    + ((b[offset + 2] & 0xff) << 8)
                    + (b[offset + 3] & 0xff);
            checkPacketLength(b, offset, plen);
            readFromStream(b, offset + 4, plen - 4);
        }

        // Byte 4 of the header is the type in both header sizes.
        packetType = b[offset + 4];

        // Packets without payload are returned as read.
        if (plen <= 10 || (plen == 11 && packetType == 12))
        {
            return plen;
        }

        // With encryption, the encrypted region runs from byte 10 to just before a trailing byte
        // that must be zero; any mismatch throws error 7082.
        if (connection.cryptoType != 0) {
            // The payload starts after the 10-byte header.
            int start = 10 + offset;
            int end = plen - 1 + offset;
            int elen;

            if (b[end] != 0) {
                throw connection.errors.createWithState(7082, "HY008");
            }
            // A block size above zero means a block cipher; otherwise the data is handled as a
            // stream.
            int blockSize = connection.cipher.getBlockSize();

            if (blockSize > 0) {
                // For a block cipher, the byte before the trailer is the pad count plus one.
                // Example: plen 36 at offset 0 has the zero at index 35 and the pad byte at 34;
                // bytes 10 to 33 (24 bytes) are decrypted, a pad byte of 4 gives padLength 3, and
                // end becomes 31, so plen is 31.
                end--;
                int padLength = (byte) (b[end] - 1);
                if (padLength >= blockSize) {
                    throw connection.errors.createWithState(7082, "HY008");
                }
                elen = end - start;
                // Both branches require the encrypted length to be a multiple of 8: a length that
                // is not a multiple of 8 cannot be a multiple of 16 either, so the second test
                // fails exactly when the first would.
                if (blockSize == 8) {
                    if ((elen & 7) > 0) {

                        throw connection.errors.createWithState(7082, "HY008");
                    }
                } else if ((elen & 0xf) > 0 && (elen & 7) > 0) {
                    throw connection.errors.createWithState(7082, "HY008");
                }
                try {
                    switch (connection.cryptoType) {
                        case 12:
                        case 11:
                        case 2:
                            // CBC: decrypt each 8-byte block and XOR it with the previous ciphertext block.
                            for (int iv = start; iv < end; iv += 8) {
                                for (int i = 0; i < 8; i++) {
                                    // Each ciphertext block is saved before the in-place decrypt,
                                    // because it becomes the next chaining vector. cbcVector lives
                                    // on the connection, so the chain runs on from one packet to
                                    // the next and packets must be decrypted in arrival order.
                                    connection.cbcSaved[i] = b[iv + i];
                                }
                                connection.decryptCipher.doFinal(b, iv, 8, b, iv);
                                for (int i = 0; i < 8; i++) {
                                    b[iv + i] ^= connection.cbcVector[i];
                                    connection.cbcVector[i] = connection.cbcSaved[i];
                                }
                            }
                            break;

                        default:
                            // Other crypto types decrypt the whole region in one doFinal call.
                            connection.decryptCipher.doFinal(b, start, elen, b, start);
                            break;
                    }

                } catch (Exception e) {
                    // Cipher failures are wrapped in error 7088 carrying the exception's message.
                    throw connection.errors.createWithArgs(7088, new String[]{e.getMessage()});
                }
                // Cuts off the padding, so the decrypted data ends padLength bytes earlier.
                end -= padLength;
            } else {
                // Stream form: a second zero byte must come before the trailer, and the region
                // before it is decrypted in place.
                end--;
                if (b[end] != 0) {
                    throw connection.errors.createWithState(7082, "HY008");
                }
                try {
                    connection.decryptCipher.update(b, start, end - start, b, start);
                } catch (Exception e) {
                    throw connection.errors.createWithArgs(7088, new String[]{e.getMessage()});
                }
            }
            // plen now ends where the decrypted data ends.
            plen = end - offset;
        }

        int newPlen = plen;

        if (connection.checksumType != 0) {
            if (connection.cryptoType == 0 && b[10 + offset] == 0xde &&
                    packetType == 6 &&
                    newPlen >= 11) {
                return newPlen;
            } else {
                // Without encryption a trailing zero byte is still required and dropped here; with
                // encryption it was removed above.
                if (connection.cryptoType == 0) {
                    newPlen -= 1;
                    if (b[offset + newPlen] != 0) {
                        throw connection.errors.createWithState(7082, "HY008");
                    }
                }
                // The packet must hold the 10-byte header plus the checksum, else error 7082.
                if (newPlen < 10 + connection.checksumLength) {
                    throw connection.errors.createWithState(7082, "HY008");
                }
                // The checksum trails the payload; compare it with one computed over the payload.
                newPlen -= connection.checksumLength;
                // Saves the received checksum before checksumCipher.update writes its output over
                // those same bytes of b. The digest then covers the data and that output, and its
                // result must equal the saved copy.
                System.arraycopy(b, offset + newPlen, connection.receivedChecksum, 0, connection.checksumLength);
                try {
                    connection.checksumCipher.update(NetSession.CHECKSUM_INPUT, 0, connection.checksumLength, b, offset + newPlen);
                    connection.checksumDigest.update(b, offset + 10, newPlen - 10 + connection.checksumLength);
                    connection.checksumDigest.digest(connection.computedChecksum, 0, connection.computedChecksum.length);
                } catch (Exception e) {
                    throw connection.errors.createWithArgs(7087, new String[]{e.getMessage()});
                }
                if (!Arrays.equals(connection.receivedChecksum, connection.computedChecksum)) {
                    throw connection.errors.createWithState(7082, "HY008");
                }
            }
        }

        // The final length is written back into the header in the width it was read, so whoever
        // parses the header later sees the length left after padding and checksum were removed.
        if (connection.twoByteLength) {
            b[offset] = (byte) (newPlen >> 8);
            b[offset + 1] = (byte) newPlen;
        } else {
            b[offset] = (byte) (newPlen >> 24);
            b[offset + 1] = (byte) (newPlen >> 16);
            b[offset + 2] = (byte) (newPlen >> 8);
            b[offset + 3] = (byte) newPlen;
        }
        return newPlen;
    }

    // A packet must hold at least its length field and type byte, and must fit in the buffer.
    private void checkPacketLength(byte[] b, int offset, int plen) throws SQLException {
        // The upper bound keeps the second readFromStream call inside b, since plen bytes in all
        // are read from offset.
        if (plen < 5 || plen > b.length - offset) {
            throw connection.errors.createWithState(7082, "HY008");
        }
    }

}
