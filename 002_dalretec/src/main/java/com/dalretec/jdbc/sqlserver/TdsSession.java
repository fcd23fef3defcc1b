/*
 * Reads the server's TDS response stream off a socket and gives callers one continuous byte stream
 * with the packet headers removed. It also offers typed little- and big-endian readers, string
 * decoding through a Collation, and InputStream/Reader views over fixed-length or chunked values.
 * readNextPacket is a state machine that fills a pooled buffer, parses each 8-byte header and sets
 * bufferLimit to the end of the payload callers may read. Every reader drains the live buffer
 * first, then bytes given back by unreadByte, then data spooled by flushBuffered, and only then
 * asks for another packet. Callers call prepareRead before reading a response and reset
 * afterwards; reset drains the rest of the message, returns buffers to the CollationCodec pool and
 * goes back to idle.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.CollationCodec;
import com.dalretec.sqlserverutil.Collation;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.sqlserverutil.SpoolBuffer;
import com.dalretec.sqlserverutil.UtilDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Socket;

/**
 * Read position lives in three sets of fields: the live buffer (buffer, readPos, bufferLimit,
 * validLength), the pushback mark saved by saveMark, and the stash saved by stashBuffer. Only one
 * set is live at a time. Setting bufferLimit to 0 is what makes readers fall through to the next
 * source.
 */
public final class TdsSession implements UtilDataProvider {
    // Revision
    private static String footprint = "$Revision: #1 $";

    // Constants
    private final int maxBufferSize = 65544;
    /**
     * Supplies and takes back the packet buffers (getBuffer/releaseBuffer). It also provides the
     * packet size and socket-timeout setting used by readNextPacket, and receives
     * setActiveRequest(null) from reset.
     */
    CollationCodec tdsSession;                      // TDS protocol session
    public Collation charCodec;                     // xlation for doing character i/o
    /**
     * Holds a single byte read from the spool, and the 8 bytes readLong assembles across packet
     * boundaries.
     */
    private byte[] scratch;                         // scratch array used to convert data types, process headers
    private Socket socket;                          // socket to read/write from/to SQL Server
    private InputStream inputStream;                // when reading from the server we use this object
    // Packet Processing
    private int packetSize;                         // network payload size for TDS protocol
    /**
     * Status byte (offset 1) of the last parsed header; bit 0x01 set means the packet ends the
     * message, so lastPacketReceived is raised once its payload is in.
     */
    private int status;                             // status of last message
    /**
     * Payload length of the current packet: the big-endian length in header bytes 2 and 3, minus
     * the 8 header bytes.
     */
    private int packetLength;                       // length of current message minus header
    /**
     * readNextPacket state, one of 1, 2, 3, 4, 8, 12, 13, 14 or 17. After a read timeout it may
     * also carry timeoutFlag.
     */
    private int state;                              // state of the packet we are reading
    /**
     * Index in buffer where the current packet's payload starts. In states 2 and 3 it briefly goes
     * negative, holding how many payload bytes were already consumed before the buffer was
     * cleared.
     */
    private int packetOffset;                       // offset for current packet in buffer
    private boolean idle;                           // true if not processing a valid request, false otherwise
    private boolean lastPacketReceived;             // true if we have received and verified entire message, false otherwise
    /**
     * Most bytes the next socket read may ask for. Cleared on each state-machine pass unless the
     * state carries timeoutFlag, so an interrupted read can resume with the same request.
     */
    private int bytesNeeded;                        // number of bytes needed to complete current request
    /**
     * Pooled reassembly buffer of 2 * packetSize + 8 bytes, enough for a full packet and the
     * header of the one after it. Null until allocateBuffer, and again after reset or stashBuffer.
     */
    private byte[] buffer;                          // buffer used for packet reassembly
    /**
     * Last-in, first-out stack of bytes given back by unreadByte when they cannot be written back
     * into buffer.
     */
    private byte[] pushbackBuffer;                  // array used to hold "unread" bytes of data
    private byte[] savedBuffer;                     // saved stream buffer, used when stashing the buffer
    /**
     * Created lazily by flushBuffered. Once it has bytes, they are read before any new packet.
     */
    private SpoolBuffer dataStream;                 // spool holding data buffered for future use
    /**
     * Bytes received into buffer so far. This can run past bufferLimit into the next packet's
     * header or payload.
     */
    private int validLength;                        // length of valid data in our buffer
    private int savedValidLength;                   // length of data that was in the buffer before unreadByte
    private int savedMark;                          // saved validLength of the stashed buffer
    /**
     * While greater than 0, the live pointers are zeroed by saveMark; the last pop calls
     * restoreMark to bring them back.
     */
    private int pushbackCount;                      // bytes of data in pushback array; 0 if null
    /**
     * Readers never move readPos beyond this. It marks the end of the payload bytes that are valid
     * for the current packet.
     */
    int bufferLimit;                                // limit for read pointer position
    int pushbackBufferLimit;                        // saved limit of buffer before pinning for unreadByte
    int savedStateLimit;                            // saved limit of the stashed buffer
    private int readPos;                            // current position offset for message reassembly
    private int pushbackReadPos;                    // saved readPos before pinning for unreadByte
    private int savedReadPos;                       // saved readPos of the stashed buffer
    /**
     * Bit ORed into state when a socket read times out. readNextPacket then keeps bytesNeeded and,
     * on the next call, clears the bit and retries the same read.
     */
    public int timeoutFlag = 0x1000;                // mask value for recovering from timeouts
    /**
     * Set with timeoutFlag on a read timeout. prepareRead sees it and resumes the interrupted
     * packet read.
     */
    public boolean timedOut;                        // true if we timed out
    /**
     * Peek buffer for readUntilMatch. It starts at 8 bytes and is replaced by a larger one when
     * more are requested.
     */
    private byte[] headerBuffer;
    private boolean isClosed = false;
    private int streamLength;
    private boolean chunkedMode;


    /**
     * Only sets up state. No buffer is taken from the pool until prepareRead calls allocateBuffer.
     */
    public TdsSession(CollationCodec tdsSession, Socket socket, int packetSize, Collation charCodec) {
        this.headerBuffer = new byte[8];
        this.tdsSession = tdsSession;
        this.socket = socket;
        this.packetSize = packetSize;
        this.charCodec = charCodec;
        try {
            this.inputStream = socket.getInputStream();
        } catch (Exception e) {
        }
        this.packetLength = 0;
        // State 1 means ready to start a new packet: any leftover bytes are moved to the front
        // before a header is parsed.
        this.state = 1;
        this.packetOffset = 0;
        this.idle = true;
        this.lastPacketReceived = false;
        this.bytesNeeded = 0;
        this.scratch = new byte[256];
        this.dataStream = null;
        this.pushbackBuffer = null;
        this.pushbackCount = 0;
        this.buffer = null;
        this.readPos = 0;
        this.validLength = 0;
        this.bufferLimit = 0;
        this.savedBuffer = null;
        this.savedReadPos = 0;
        this.savedMark = 0;
        this.savedStateLimit = 0;
    }

    /**
     * Releases only the spool; the socket and any pooled buffers are left alone.
     */
    public void close() {
        if (this.dataStream != null) {
            this.dataStream.close();
        }
    }

    /**
     * Same source order as readByteStrict, but when the message is finished or the session idle it
     * does not throw. It either pulls the packet whose bytes already sit past readPos or returns
     * 0.
     */
    public final byte readByteOrZero() throws LocalizedException {
        if (this.readPos < this.bufferLimit) return this.buffer[this.readPos++];

        if (this.pushbackCount > 0) {
            // Pushback is a stack, so the most recently unread byte comes out first. Popping the
            // last one restores the buffer pointers saved by saveMark, and the next read resumes
            // from the buffer.
            if (this.pushbackCount == 1) this.restoreMark();
            return this.pushbackBuffer[--this.pushbackCount];
        }

        if (this.dataStream != null && this.dataStream.available() > 0) {
            this.dataStream.read(this.scratch, 0, 1);
            // Once the spool is empty and flushBuffered had stashed a buffer, that buffer becomes
            // live again so reading continues where spooling stopped.
            if (this.dataStream.available() == 0 && this.savedMark > 0) this.restoreStashedBuffer();
            return this.scratch[0];
        }

        // validLength greater than readPos means bytes past the finished packet are already in
        // buffer, so one more packet is parsed from them. Otherwise there is nothing left and 0 is
        // returned.
        if (this.lastPacketReceived || this.idle) {
            if (this.validLength > this.readPos) {
                this.status = 0x01; // allow 1 more packet if possible
                this.readNextPacket();
                return this.buffer[this.readPos++];
            } else {
                return 0;
            }
        }

        this.readNextPacket();
        return this.buffer[this.readPos++];
    }

    /**
     * Inline path for the common case; any boundary, pushback or spool case goes to
     * readByteStrict.
     */
    public final byte readByteFast() throws LocalizedException {
        if (this.readPos < this.bufferLimit) return this.buffer[this.readPos++];
        return this.readByteStrict();
    }

    /**
     * Masks off sign extension, so byte 0xFF comes back as 255 instead of -1.
     */
    public final short readUnsignedByte() throws LocalizedException {
        if (this.readPos < this.bufferLimit) return (short) (this.buffer[this.readPos++] & 0x00ff);
        return (short) (this.readByteStrict() & 0x00ff);
    }

    public final short readLittleEndianShort() throws LocalizedException {
        int b1, b2;
        // The fast path needs both bytes inside the current packet. Otherwise each byte goes
        // through readByteStrict, which can cross into the next packet.
        if ((this.readPos + 1) < this.bufferLimit) {
            b1 = this.buffer[this.readPos++] & 0x00ff;
            // The high byte is not masked; the cast to short drops the extra sign bits, so bytes
            // 0xFF 0xFF give -1 and 0x34 0x12 give 0x1234.
            b2 =  this.buffer[this.readPos++] << 8;
        } else {
            b1 = this.readByteStrict() & 0x00ff;
            b2 = this.readByteStrict() << 8;
        }
        return (short) (b1 | b2);
    }

    /**
     * Same as readLittleEndianShort with the byte order reversed: bytes 0x12 0x34 give 0x1234.
     */
    public final short readBigEndianShort() throws LocalizedException {
        int b1, b2;
        if ((this.readPos + 1) < this.bufferLimit) {
            b1 = this.buffer[this.readPos++] << 8;
            b2 =  this.buffer[this.readPos++] & 0x00ff;
        } else {
            b1 = this.readByteStrict() << 8;
            b2 = this.readByteStrict() & 0x00ff;
        }
        return (short) (b1 | b2);
    }

    /**
     * Both bytes are masked, so the result lies between 0 and 65535; bytes 0xFF 0xFF give 65535
     * rather than -1.
     */
    public final int readUnsignedShortLE() throws LocalizedException {
        int b1, b2;

        if ((this.readPos + 1) < this.bufferLimit) {
            b1 = this.buffer[this.readPos++] & 0x00ff;
            b2 = (this.buffer[this.readPos++] & 0x00ff) << 8;
        } else {
            b1 = this.readByteStrict() & 0x00ff;
            b2 = (this.readByteStrict() & 0x00ff) << 8;
        }
        return b1 | b2;
    }

    public final int readIntLE() throws LocalizedException {
        int b1, b2, b3, b4;

        // readPos + 3 < bufferLimit means all four bytes lie in the current packet.
        if ((this.readPos + 3) < this.bufferLimit) {
            b1 = this.buffer[this.readPos++] & 0x00ff;
            b2 = (this.buffer[this.readPos++] & 0x00ff) << 8;
            b3 = (this.buffer[this.readPos++] & 0x00ff) << 16;
            // The top byte is left unmasked because its sign bits already fill the int's sign
            // position: bytes 01 00 00 80 give 0x80000001, a negative value.
            b4 = this.buffer[this.readPos++] << 24;
        } else {
            b1 = this.readByteStrict() & 0x00ff;
            b2 = (this.readByteStrict() & 0x00ff) << 8;
            b3 = (this.readByteStrict() & 0x00ff) << 16;
            b4 = this.readByteStrict() << 24;
        }
        return b1 | b2 | b3 | b4;
    }

    public final int readIntBE() throws LocalizedException {
        int b1, b2, b3, b4;

        if ((this.readPos + 3) < this.bufferLimit) {
            b1 = this.buffer[this.readPos++] << 24;
            b2 = (this.buffer[this.readPos++] & 0x00ff) << 16;
            b3 = (this.buffer[this.readPos++] & 0x00ff) << 8;
            b4 = this.buffer[this.readPos++] & 0x00ff;
        } else {
            b1 = this.readByteStrict() << 24;
            b2 = (this.readByteStrict() & 0x00ff) << 16;
            b3 = (this.readByteStrict() & 0x00ff) << 8;
            b4 = this.readByteStrict() & 0x00ff;
        }
        return b1 | b2 | b3 | b4;
    }    

    /**
     * Uses long masks so the full 32-bit range stays positive: bytes FF FF FF FF give 4294967295.
     */
    public final long readUnsignedIntLE() throws LocalizedException {
        long b1, b2, b3, b4;

        if ((this.readPos + 3) < this.bufferLimit) {
            b1 = this.buffer[this.readPos++] & 0x00ffL;
            b2 = (this.buffer[this.readPos++] & 0x00ffL) << 8;
            b3 = (this.buffer[this.readPos++] & 0x00ffL) << 16;
            b4 = (this.buffer[this.readPos++] & 0x00ffL) << 24;
        } else {
            b1 = this.readByteStrict() & 0x00ffL;
            b2 = (this.readByteStrict() & 0x00ffL) << 8;
            b3 = (this.readByteStrict() & 0x00ffL) << 16;
            b4 = (this.readByteStrict() & 0x00ffL) << 24;
        }
        return b1 | b2 | b3 | b4;
    }

    /**
     * Interprets the little-endian int as IEEE 754 single-precision bits.
     */
    public final float readFloat() throws LocalizedException {
        return Float.intBitsToFloat(this.readIntLE());
    }

    public final long readLong() throws LocalizedException {
        // We have to use the scratch byte array because this value may cross packet boundaries.
        this.readBytes(this.scratch, 0, 8);
        // Each half is built from four little-endian bytes. The top byte of each half is
        // sign-extended by the (long) cast.
        long b1 = (long) (scratch[0] & 0x00ff) + ((long) (scratch[1] & 0x00ff) << 8) + ((long) (scratch[2] & 0x00ff) << 16) + ((long) (scratch[3]) << 24);
        long b2 = (long) (scratch[4] & 0x00ff) + ((long) (scratch[5] & 0x00ff) << 8) + ((long) (scratch[6] & 0x00ff) << 16) + ((long) (scratch[7]) << 24);
        // Masking b1 to 32 bits keeps its sign extension out of the high word, and shifting b2 by
        // 32 drops its own. For example, bytes 01 00 00 00 00 00 00 80 give 0x8000000000000001.
        return (b1 & 0x00000000ffffffffL) | (b2 << 32);
    }

    public final double readDouble() throws LocalizedException {
        return Double.longBitsToDouble(this.readLong());
    }

    /**
     * numChars counts bytes, not characters: it is how far readPos moves and how many bytes
     * readBytes is asked for. The decoded string can be shorter.
     */
    public final String readString(int numChars) throws LocalizedException {
        int bytesConverted = 0;

        if ((this.readPos + numChars) < this.bufferLimit) {
            String xString = this.charCodec.decodeString(this.buffer, this.readPos, numChars);
            this.readPos += numChars;
            return xString;
        } else {
            // When the bytes may cross a packet boundary, they are first copied into the codec's
            // own byte buffer, which is grown to twice the byte count, and decoded from there.
            this.charCodec.ensureCapacity(numChars << 1);
            byte[] bytes = this.charCodec.getByteBuffer();
            bytesConverted += this.readBytes(bytes, 0, numChars);
            return this.charCodec.decodeString(bytes, 0, bytesConverted);
        }
    }

    /**
     * Decodes numChars bytes into chars starting at index 0 and returns how many chars were
     * produced. The byte count and the char count can differ.
     */
    final int readChars(int numChars, char[] chars)
        throws LocalizedException {
        int charsConverted = 0;

        if ((this.readPos + numChars) < this.bufferLimit) {
            charsConverted = this.charCodec.decodeChars(this.buffer, this.readPos, numChars, chars, 0);
            this.readPos += numChars;
        } else {
            // Bytes that may span packets are gathered into a codec-supplied array before
            // decoding.
            byte[] bytes = this.charCodec.allocateBytes(numChars);
            int bytesConverted = this.readBytes(bytes, 0, numChars);
            charsConverted = this.charCodec.decodeChars(bytes, 0, bytesConverted, chars, 0);
        }
        return charsConverted;
    }

    /**
     * The Reader decodes through charCodec whatever the stream from getInputStream yields, so it
     * has the same length and chunking rules.
     */
    public Reader getReader(int length, boolean chunkedMode) throws LocalizedException {
        return charCodec.createReader(this.getInputStream(length,chunkedMode));
    }

    /**
     * The returned stream reads straight through this session's read methods, so every byte it
     * returns is consumed from the session. In chunked mode the data is a series of 4-byte
     * little-endian lengths, each followed by that many bytes, ended by a zero length.
     */
    public InputStream getInputStream(int length, boolean chunkedMode) throws LocalizedException {
        this.streamLength = length;
        this.chunkedMode = chunkedMode;
        return new InputStream() {
            // consumed counts bytes returned so far; chunkBase is the value of consumed when the
            // current chunk began. Both start at 0 and chunkLength starts at 0, so the first read
            // finds the chunk used up and reads the first length.
            private int consumed;
            private int limit = streamLength;
            private boolean done;
            private boolean chunked = chunkedMode;
            private int chunkLength;
            private int chunkBase;

            public int read() throws IOException {
                byte value;

                if (!this.chunked) {
                    // In fixed-length mode, at most limit bytes are handed out; after that every
                    // read returns -1.
                    if (this.consumed < this.limit) {
                        try {
                            value = readByteStrict();
                        } catch (LocalizedException ex) {
                            // The single-byte read, like the bulk read, rethrows a
                            // LocalizedException as an IOException.
                            throw ex.toIOException();
                        }
                        ++this.consumed;
                        return (((int) value) & 0xff);
                    } else {
                        if (this.done) return -1;
                        this.done = true;
                        return -1;
                    }
                }

                if (this.done) return -1;

                // The current chunk is used up when the bytes consumed since chunkBase equal its
                // length. The next four bytes are then the following chunk's length.
                if ((this.consumed - this.chunkBase) == this.chunkLength) {
                    // reader index is beyond chunk size, so the next bytes must be a chunk size
                    try {
                        this.chunkLength = readIntLE();
                        this.chunkBase = this.consumed;
                    } catch (LocalizedException ex) {
                        throw ex.toIOException();
                    }

                    // if next chunk size is zero then end of stream, so no more work to do
                    if (this.chunkLength == 0) {
                        this.done = true;
                        return -1;
                    }
                }

                // read the next byte
                try {
                    value = readByteStrict();
                } catch (LocalizedException ex) {
                    throw ex.toIOException();
                }
                ++this.consumed;
                return (((int) value) & 0xff);

            }

            public int read(byte[] bytes, int off, int len) throws IOException {
                int readCount = 0;

                if (!this.chunked) {
                    int bytesAvailable = this.limit - this.consumed;
                    // Fixed-length mode never reads past limit. With limit 10, consumed 7 and len
                    // 5, only 3 bytes are read, the stream is marked done and 3 is returned.
                    if (bytesAvailable >= len) {
                        try {
                            readBytes(bytes, off, len);
                        } catch (LocalizedException ex) {
                            throw ex.toIOException();
                        }
                        this.consumed += len;
                        return len;
                    } else {
                        if (bytesAvailable > 0) {
                            try {
                                readBytes(bytes, off, bytesAvailable);
                            } catch (LocalizedException ex) {
                                throw ex.toIOException();
                            }
                            this.consumed = this.limit;
                            this.done = true;
                            return bytesAvailable;
                        } else {
                            this.done = true;
                            return -1;
                        }
                    }
                }

                if (this.done) return -1;

                while (true) {

                    // Checked again on each loop pass, because the bulk read may finish a chunk
                    // and go on into the next one.
                    if ((this.consumed - this.chunkBase) == this.chunkLength) {
                        // reader index is beyond chunk size, so the next bytes are a chunk size
                        try {
                            this.chunkLength = readIntLE();
                            this.chunkBase = this.consumed;

                            // if next chunk size is zero then end of stream, so no more work to do
                            if (this.chunkLength == 0) {
                                this.done = true;
                                // A zero length ends the data. Bytes already copied in this call
                                // are returned; -1 only if there were none.
                                return readCount != 0 ? readCount : -1;
                            }
                        } catch (LocalizedException ex) {
                            throw ex.toIOException();
                        }
                    }

                    // The request fits inside the rest of the current chunk, so it is read in one
                    // go.
                    if (this.chunkLength >= ((this.consumed - this.chunkBase) + len)) {
                        // no need to cross chunk boundary
                        try {
                            readBytes(bytes, off, len);
                        } catch (LocalizedException ex) {
                            throw ex.toIOException();
                        }
                        this.consumed += len;
                        return readCount + len;
                    } else {
                        // reading past chunk boundary
                        int chunkBytesLeft = this.chunkLength - (this.consumed - this.chunkBase);
                        try {
                            readBytes(bytes, off, chunkBytesLeft);
                        } catch (LocalizedException ex) {
                            throw ex.toIOException();
                        }
                        this.consumed += chunkBytesLeft;
                        readCount += chunkBytesLeft;
                        len -= chunkBytesLeft;
                        off += chunkBytesLeft;
                    }
                }
            }

            // Closing skips whatever the caller did not read, so the session ends up just past
            // this value whether or not the stream was read to the end.
            public void close() throws IOException {
                if (!this.chunked) {
                    int bytesAvailable = this.limit - this.consumed;
                    if (bytesAvailable > 0){
                        try {
                            skipBytes(bytesAvailable);
                        } catch (LocalizedException ex) {
                            throw ex.toIOException();
                        }
                    }
                   this.consumed = this.limit;
                   this.done = true;
                   return;
                }

                if (this.done) return;

                // In chunked mode, first skip the rest of the current chunk, then each later chunk
                // in turn until the zero-length terminator.
                int bytesLeftInChunk = this.chunkLength - (this.consumed - this.chunkBase);
                if (bytesLeftInChunk > 0) {
                    try {
                        skipBytes(bytesLeftInChunk);
                    } catch (LocalizedException ex) {
                        throw ex.toIOException();
                    }
                    this.consumed += bytesLeftInChunk;
                }

                // now we have skip over the rest:
                for (;;) {
                    try {
                        this.chunkLength = readIntLE();
                    } catch (LocalizedException ex) {
                        throw ex.toIOException();
                    }
                    if (this.chunkLength == 0){
                        this.done = true;
                        break;
                    }
                    try {
                        skipBytes(this.chunkLength);
                    } catch (LocalizedException ex) {
                        throw ex.toIOException();
                    }
                    this.consumed += this.chunkLength;
                }
            }
        };
    }


    /**
     * Same source order as readBytes, but bytes are dropped instead of copied. It throws 1001 if
     * the message ends or the session is idle before the count is reached.
     */
    public final void skipBytes(int bytesToSkip) throws LocalizedException {
        while (true) {
            int bytesInBuffer = this.bufferLimit - this.readPos;
            if (bytesInBuffer > 0) {
                if (bytesInBuffer >= bytesToSkip) {
                    this.readPos += bytesToSkip;
                    return;
                } else {
                    this.readPos += bytesInBuffer;
                    bytesToSkip -= bytesInBuffer;
                }
            }

            if (this.pushbackCount > 0) {
                while (bytesToSkip > 0 && this.pushbackCount > 0) {
                    --this.pushbackCount;
                    --bytesToSkip;
                }
                if (this.pushbackCount == 0) {
                    this.restoreMark();
                    // restoreMark may have brought back unread buffer bytes, so the loop starts
                    // over to skip from the buffer first.
                    if (bytesToSkip > 0) continue;
                }
            }

            if (bytesToSkip > 0 && this.dataStream != null) {
                int streamBytes = this.dataStream.available();
                if (streamBytes > 0) {
                    if (bytesToSkip <= streamBytes) {
                        this.dataStream.skip(bytesToSkip);
                        streamBytes -= bytesToSkip;
                        bytesToSkip = 0;
                    } else {
                        this.dataStream.skip(streamBytes);
                        bytesToSkip -= streamBytes;
                        streamBytes = 0;
                    }
                    // Emptying the spool brings back the stashed buffer, which may still hold
                    // bytes to skip.
                    if (streamBytes == 0 && this.savedMark > 0) {
                        this.restoreStashedBuffer();
                        if (bytesToSkip > 0) continue;
                    }
                }
            }

            if (bytesToSkip <= 0) return;
            // Only fetch another packet while the message is still in progress; otherwise fall out
            // and throw.
            if (this.lastPacketReceived || this.idle) break;
            this.readNextPacket();
        }
        throw new LocalizedException(1001, true);
    }

    /**
     * Undoes saveMark: the pointers set aside when pushback began become live again.
     */
    private final void restoreMark() {
        this.validLength = this.savedValidLength;
        this.readPos = this.pushbackReadPos;
        this.bufferLimit = this.pushbackBufferLimit;
    }

    /**
     * Zeroing the live pointers makes every reader skip the buffer and take pushback bytes until
     * the stack is empty.
     */
    private final void saveMark() {
        this.savedValidLength = this.validLength;
        this.pushbackReadPos = this.readPos;
        this.pushbackBufferLimit = this.bufferLimit;
        this.validLength = 0;
        this.readPos = 0;
        this.bufferLimit = 0;
    }

    /**
     * Same source order as readByteOrZero, but reading past the end of the message, or while idle,
     * throws 1001.
     */
    public final byte readByteStrict() throws LocalizedException {
        if (this.readPos < this.bufferLimit) return this.buffer[this.readPos++];
        if (this.pushbackCount > 0) {
            if (this.pushbackCount == 1) this.restoreMark();
            return this.pushbackBuffer[--this.pushbackCount];
        }

        if (this.dataStream != null && this.dataStream.available() > 0) {
            this.dataStream.read(this.scratch, 0, 1);
            if (this.dataStream.available() == 0 && this.savedMark > 0) this.restoreStashedBuffer();
            return this.scratch[0];
        }

        if (this.lastPacketReceived || this.idle) {
            throw new LocalizedException(1001, true);
        } else {
            this.readNextPacket();
            return this.buffer[this.readPos++];
        }
    }

    /**
     * Returns the number of bytes copied, which equals the length asked for. Otherwise it throws
     * 1001 because the message ended first. Up to a whole packet can be taken from buffer per pass
     * before the next source is tried.
     */
    public final int readBytes(byte buf[], int offset, int length)
            throws LocalizedException {
        int didRead = 0;

        while (true) {
            if (length > 0) {
                int bytesInBuffer = this.bufferLimit - this.readPos;
                if (bytesInBuffer > 0) {
                    if (length <= bytesInBuffer) {
                        // Copies under 15 bytes with a plain loop and larger runs with
                        // System.arraycopy; both paths produce the same result.
                        if (length < 15) {
                            for (int i = length - 1; i >= 0; --i) {
                                buf[offset + i] = this.buffer[this.readPos + i];
                            }
                        } else {
                            System.arraycopy(this.buffer, this.readPos, buf, offset, length);
                        }
                        this.readPos += length;
                        didRead += length;
                        return didRead;
                    } else {
                        if (bytesInBuffer < 15) {
                            for (int i = bytesInBuffer - 1; i >= 0; --i) {
                                buf[offset + i] = this.buffer[this.readPos + i];
                            }
                        } else {
                            System.arraycopy(this.buffer, this.readPos, buf, offset, bytesInBuffer);
                        }
                        this.readPos += bytesInBuffer;
                        didRead += bytesInBuffer;
                        offset += bytesInBuffer;
                        length -= bytesInBuffer;
                    }
                }
            }

            if (this.pushbackCount > 0) {
                while (length > 0 && this.pushbackCount > 0) {
                    buf[offset] = this.pushbackBuffer[--this.pushbackCount];
                    --length;
                    ++didRead;
                    ++offset;
                }
                if (this.pushbackCount == 0) {
                    this.restoreMark();
                    if (length > 0) continue;
                }
            }

            if (length > 0 && this.dataStream != null && this.dataStream.available() > 0) {
                // The spool may return fewer bytes than requested, so length and offset move by
                // the count it actually gave.
                int streamBytes = this.dataStream.read(buf, offset, length);
                length -= streamBytes;
                offset += streamBytes;
                didRead += streamBytes;
                if (this.dataStream.available() == 0 && this.savedMark > 0) {
                    this.restoreStashedBuffer();
                    if (length > 0) continue;
                }
            }
            if (length <= 0) return didRead;
            // More bytes are wanted. Read another packet if the message continues, otherwise
            // throw.
            if (this.lastPacketReceived || this.idle) break;
            this.readNextPacket();
        }
        throw new LocalizedException(1001, true);
    }

    public final void allocateBuffer() throws LocalizedException {
        // Sized for a full packet plus the next header: a packet size of 4096 gives 8200 bytes.
        // The first packet is read at once so bytes are ready.
        this.buffer = this.tdsSession.getBuffer((this.tdsSession.packetSize << 1) + 8);
        this.readNextPacket();
    }

    public final void prepareRead()
            throws LocalizedException {
        // A response is being read from here on, until reset ends it.
        this.idle = false;
        // After a timeout, state still carries timeoutFlag and bytesNeeded is kept, so this call
        // repeats the interrupted socket read instead of taking a fresh buffer.
        if (this.timedOut) {
            this.readNextPacket();
            this.timedOut = false;
        } else {
            if (this.buffer == null) {
                this.allocateBuffer();
            }
        }
    }

    /**
     * Leaves the socket at the start of the next message. Any part of the current message still
     * unread is read and thrown away, then buffers go back to the pool and all parsing state
     * returns to idle.
     */
    public final void reset()
            throws LocalizedException {
        // If there are unread bytes in pushback buffer then restore pointers
        if (this.pushbackCount > 0) {
            this.restoreMark();
            this.pushbackCount = 0;
        }

        // Jumping readPos to bufferLimit discards each packet's unread payload. Packets are read
        // until the last one of the message has arrived.
        if (this.validLength != 0) {
            while (true) {
                this.readPos = this.bufferLimit;
                if (this.lastPacketReceived || this.idle) {
                    break;
                }
                this.readNextPacket();
            }
            this.lastPacketReceived = false;
            // We are not at the end of the current message yet
            // Read until we are at the end of the message
            if (this.validLength > this.readPos) {
                while (true) {
                    this.readNextPacket();
                    this.readPos = this.bufferLimit;
                    if (this.validLength <= this.readPos) break;
                }
                this.tdsSession.setActiveRequest((ActiveRequest) null);
            }
        } else if (this.savedMark != 0) {
            this.restoreStashedBuffer();
            while (true) {
                this.readPos = this.bufferLimit;
                if (this.lastPacketReceived || this.idle) {
                    break;
                }
                this.readNextPacket();
            }
            this.lastPacketReceived = false;
            // We are not at the end of the current message yet
            // Read until we are at the end of the message
            if (this.validLength > this.readPos) {
                while (true) {
                    this.readNextPacket();
                    this.readPos = this.bufferLimit;
                    if (this.validLength <= this.readPos) break;
                }
                this.tdsSession.setActiveRequest((ActiveRequest) null);
            }
        }

        // Now clear buffered streams
        if (this.dataStream != null) {
            // Spooled bytes belong to the finished message and are dropped too.
            this.dataStream.clear();
        }

        if (this.buffer != null) {
            this.tdsSession.releaseBuffer(this.buffer);
            this.buffer = null;
        }

        if (this.savedBuffer != null) {
            this.tdsSession.releaseBuffer(this.savedBuffer);
            this.savedBuffer = null;
        }

        // Reset all processing state.
        this.packetLength = 0;
        this.state = 1;
        this.packetOffset = 0;
        this.idle = true;
        this.lastPacketReceived = false;
        this.bytesNeeded = 0;
        this.readPos = 0;
        this.validLength = 0;
        this.bufferLimit = 0;
        this.savedReadPos = 0;
        this.savedMark = 0;
        this.savedStateLimit = 0;
    }

    /**
     * Moves the rest of the current message off the socket into the spool. Returns true when all
     * of it is spooled and the buffer released, or when the message was already complete or the
     * session idle.
     */
    public final boolean flushBuffered() throws LocalizedException {
        if (this.lastPacketReceived || this.idle) return true;
        int offset = 0;
        if (this.dataStream == null){
            this.dataStream = new SpoolBuffer(this.packetSize, true);
        }
        // Read any pushback data first
        if (this.pushbackCount > 0) {
            while (this.pushbackCount > 0) {
                // Bytes are popped in stack order, so the spool holds them in the order they would
                // have been read.
                this.dataStream.write(this.pushbackBuffer, --this.pushbackCount, 1);
            }
            this.restoreMark();
        }
        while (true) {
            int dataLength = this.bufferLimit - this.readPos;
            int writeCount = this.dataStream.write(this.buffer, this.readPos, dataLength);
            this.readPos += writeCount;
            // A short write means the spool is full. The buffer is stashed with its read position,
            // and it is restored once the spool has been read empty, so no byte is lost or
            // reordered.
            if (writeCount != dataLength) {
                this.stashBuffer();
                break;
            }
            if (!this.lastPacketReceived && !(this.idle)) {
                this.readNextPacket();
            } else {
                this.tdsSession.releaseBuffer(this.buffer);
                this.buffer = null;
                return true;
            }
        }
        return false;
    }

    /**
     * If readPos lies strictly inside the current buffer, the byte is written back in place just
     * before it: readPos 5 with bufferLimit 10 stores it at index 4. Otherwise it goes onto the
     * pushback stack.
     */
    public final void unreadByte(byte chDat)
            throws LocalizedException {
        if (this.readPos >= this.bufferLimit || this.readPos <= 0) {
            if (this.pushbackBuffer == null) {
                this.pushbackBuffer = new byte[128];
            }
            // The stack doubles when full: 128, then 256, and so on.
            if (this.pushbackCount == this.pushbackBuffer.length) {
                byte buf[] = new byte[this.pushbackBuffer.length << 1];
                System.arraycopy(this.pushbackBuffer, 0, buf, 0, this.pushbackCount);
                this.pushbackBuffer = buf;
            }
            // The first pushed byte sets the live pointers aside so reads come from the stack
            // until it is empty.
            if (this.pushbackCount == 0) {
                this.saveMark();
            }
            this.pushbackBuffer[this.pushbackCount++] = chDat;
        } else {
            this.buffer[--this.readPos] = chDat;
        }
    }

    /**
     * Pushes the high byte first and the low byte second, so they are read back low byte first.
     * Unreading 0x1234 lets readLittleEndianShort return 0x1234 again.
     */
    public final void writeBackShort(int b2)
            throws LocalizedException {
        byte b1 = (byte) (b2 >> 8);
        this.unreadByte(b1);
        b2 &= 0x00ff;
        this.unreadByte((byte) b2);
    }

    /**
     * Sets the live buffer aside, releasing any earlier stash first, and zeroes the live pointers
     * so reads go to the spool. savedMark greater than 0 is what the readers check before
     * restoring it.
     */
    public final void stashBuffer() {
        if (this.savedBuffer != null) {
            this.tdsSession.releaseBuffer(this.savedBuffer);
            this.savedBuffer = null;
        }
        this.savedBuffer = this.buffer;
        this.savedMark = this.validLength;
        this.savedReadPos = this.readPos;
        this.savedStateLimit = this.bufferLimit;
        this.buffer = null;
        this.validLength = 0;
        this.readPos = 0;
        this.bufferLimit = 0;
    }

    /**
     * Returns any live buffer to the pool, makes the stash live at its saved position, and clears
     * the stash so it is restored only once.
     */
    public final void restoreStashedBuffer() {
        if (this.buffer != null) {
            this.tdsSession.releaseBuffer(this.buffer);
            this.buffer = null;
        }
        this.buffer = this.savedBuffer;
        this.validLength = this.savedMark;
        this.readPos = this.savedReadPos;
        this.bufferLimit = this.savedStateLimit;
        this.savedBuffer = null;
        this.savedMark = 0;
        this.savedReadPos = 0;
        this.savedStateLimit = 0;
    }

    /**
     * Runs the state machine until at least some payload is readable or the message ends. It
     * returns with buffer[readPos..bufferLimit) as the payload callers may read. Socket reads
     * happen at the bottom of the loop whenever a state has set bytesNeeded.
     */
    private final void readNextPacket() throws LocalizedException {
        this.lastPacketReceived = false;

        while (true) {
            if ((this.state & this.timeoutFlag) == 0) {
                this.bytesNeeded = 0;
            }

            if (this.state == 1) {

                // Reset all parsing data.  We are ready for a new packet.
                if (this.bufferLimit != this.validLength) {
                    this.validLength -= this.bufferLimit;
                    System.arraycopy(this.buffer, this.bufferLimit, this.buffer, 0, this.validLength);
                } else {
                    this.validLength = 0;
                }
                this.state = 8;

            } else if (this.state == 8) {

                // We have completed the last packet and there is still more data to read
                // Confirm that we have read a header.  If we have not then issue a read.
                if (this.validLength < 9) {
                    this.bytesNeeded = this.tdsSession.packetSize - this.validLength + 8;
                    this.state = 8;
                } else {
                    this.status = this.buffer[1];
                    // The length is big-endian in header bytes 2 and 3: bytes 0x10 0x00 give 4096,
                    // so packetLength is 4088.
                    this.packetLength = ((this.buffer[2] & 0x00ff) << 8) | (this.buffer[3] & 0x00ff);
                    this.packetLength -= 8;
                    this.checkPacketLength();
                    this.packetOffset = 8;
                    this.readPos = 8;
                    this.state = 4;
                }

            } else if (this.state == 2) {

                // We read SA header but did not read enough data.
                // set state and clear buffer
                this.packetOffset = -(this.readPos - this.packetOffset);
                this.bytesNeeded = this.packetLength + this.packetOffset + 8;
                this.validLength = 0;
                this.readPos = 0;
                this.state = 4;

            } else if (this.state == 3) {

                // set state and clear buffer
                this.packetOffset = -(this.readPos - this.packetOffset);
                // Same as state 2, but the packet ends the message, so no further header is
                // requested.
                this.bytesNeeded = this.packetLength + this.packetOffset;
                this.validLength = 0;
                this.readPos = 0;
                this.state = 4;

            } else if (this.state == 4) {

                // We are waiting for the data section of the packet.  Confirm that we have read
                // the entire packet plus 1 header.  If we have read more then issue read of
                // next packet after packet just read has been absorbed.  If we have
                // read less just wait for more data.
                int bytesLeft = this.validLength - this.packetOffset;

                // Last packet of the message. If more than its payload is buffered, the limit
                // stops at the payload end and state 17 later moves the surplus down. If less, the
                // partial data is exposed and state 3 continues it. If exactly all, state 1.
                if ((this.status & 0x01) == 0x01) {
                    if (bytesLeft > this.packetLength) {
                        this.packetOffset += this.packetLength;
                        this.bufferLimit = this.packetOffset;
                        this.lastPacketReceived = true;
                        this.state = 17;

                        return;

                    } else if (bytesLeft < this.packetLength) {

                        this.bufferLimit = this.validLength;
                        this.state = 3;

                        return;
                    } else {
                        this.bufferLimit = this.validLength;
                        this.lastPacketReceived = true;
                        this.state = 1;

                        return;
                    }

                } else if (bytesLeft < (this.packetLength + 8)) {
                    if (bytesLeft >= this.packetLength) {
                        this.packetOffset += this.packetLength;
                        this.bufferLimit = this.packetOffset;
                        this.state = 1;

                        return;
                    } else {
                        this.bufferLimit = this.validLength;
                        this.state = 2;

                        return;
                    }
                } else {
                    // The payload and the whole next header are in the buffer, so the header is
                    // absorbed in state 12.
                    this.packetOffset += this.packetLength;
                    this.state = 12;
                }

            } else if (this.state == 12) {

                // Parses the header that sits right after the previous payload, at packetOffset.
                this.status = this.buffer[this.packetOffset + 1];
                this.packetLength = ((this.buffer[this.packetOffset + 2] & 0x00ff) << 8) | (this.buffer[this.packetOffset + 3] & 0x00ff);
                this.packetLength -= 8;
                this.checkPacketLength();

                // See if another SA header needs to be absorbed
                if (this.validLength > this.packetOffset + 8) {
                    System.arraycopy(this.buffer, this.packetOffset + 8, this.buffer, this.packetOffset, this.validLength - (this.packetOffset + 8));
                    this.state = 4;
                } else if ((this.status & 0x01) == 0x01) {
                    this.state = 14;
                } else {
                    this.state = 13;
                }
                this.validLength -= 8;

            } else if (this.state == 13) {

                // We have completed the last packet and need to determine if
                // we can accept another one.  If we have not then stop and
                // flush the data.  If we can, then continue on and try to read
                // the next packet header.
                this.bytesNeeded = this.packetLength + 8;
                if (this.bytesNeeded > (this.buffer.length - this.validLength)) {
                    this.bufferLimit = this.validLength;
                    this.state = 2;

                    return;
                } else {
                    this.state = 4;
                }

            } else if (this.state == 14) {

                // We have completed the last packet and need to determine if
                // we can accept another one.  If we have not then stop and
                // flush the data.  If we can, then continue on and try to read
                // the next packet.
                this.bytesNeeded = this.packetLength;
                if (this.bytesNeeded > (this.buffer.length - this.validLength)) {
                    this.bufferLimit = this.validLength;
                    this.state = 3;

                    return;
                } else {
                    this.state = 4;
                }

            } else if (this.state == 17) {
                // Moves the bytes after the last packet's payload to the front, then parses them
                // as the next header.
                System.arraycopy(this.buffer, this.packetOffset, this.buffer, 0, this.validLength - this.packetOffset);
                this.validLength -= this.packetOffset;
                this.state = 8;

                continue;

            } else if ((this.state & this.timeoutFlag) != 0) {
                this.state &= ~this.timeoutFlag;
            }

            // read and check for errors
            if (this.bytesNeeded > 0) {
                try {
                    // Reads at most bytesNeeded bytes, appended after validLength. End of stream
                    // is reported as 1001.
                    int didRead = this.inputStream.read(this.buffer, this.validLength, this.bytesNeeded);
                    if (didRead == -1) {
                        throw new LocalizedException(1001, true);
                    }
                    this.validLength += didRead;
                    continue;

                } catch (InterruptedIOException ioe) {
                    int soTimeoutValue = -1;
                    try {
                        soTimeoutValue = this.socket.getSoTimeout();
                    } catch (Exception nce) {
                    }
                    // A timeout while the socket still uses the configured socket timeout is
                    // raised as 1069. Any other timeout sets timedOut and timeoutFlag and raises
                    // 1029, so prepareRead can resume this read.
                    if (soTimeoutValue == this.tdsSession.settings.socketTimeout) {
                        throw new LocalizedException(1069);
                    } else {
                        this.timedOut = true;
                        this.state |= this.timeoutFlag;
                        throw new LocalizedException(1029);
                    }
                } catch (IOException ioe) {
                    // Connection failures recognised by their message text are raised as 1032 with
                    // that text; any other I/O error becomes 1001.
                    if (ioe.getMessage().indexOf("recv failed") != -1
                            || ioe.getMessage().indexOf("Connection reset") != -1) {
                        throw new LocalizedException(1032, ioe.getMessage(), true);
                    }
                    throw new LocalizedException(1001, true);
                }
            }
        }
    }

    /**
     * Rejects a header length under 8 or a packet that would not fit in the buffer, raising 1001
     * before any payload is copied.
     */
    private void checkPacketLength() throws LocalizedException {
        if (this.packetLength < 0 || this.packetLength + 8 > this.buffer.length) {
            throw new LocalizedException(1001, true);
        }
    }

    // peek forward utility
    public final boolean readUntilMatch(int bytesToRead, byte[] matchArray) throws LocalizedException {
        // Peeks ahead: reads bytesToRead bytes and is true if the last of them equals any byte in
        // matchArray. All bytes read are then given back, so the stream position is unchanged;
        // running out of data gives false.
        int i;
        int didRead = 0;
        boolean bReturn = false;

        if (this.headerBuffer.length < bytesToRead) {
            this.headerBuffer = new byte[bytesToRead];
        }

        try {
            while (didRead < bytesToRead) {
                this.headerBuffer[didRead] = this.readByteStrict();
                didRead++;
            }
            if (didRead == bytesToRead) {
                for (i = 0; i < matchArray.length; i++) {
                    if (this.headerBuffer[bytesToRead - 1] == matchArray[i]) {
                        bReturn = true;
                    }
                }
            }
        } catch (LocalizedException ex) {
            bReturn = false;
        } finally {
            // Unreading in reverse order puts the bytes back so they are read again in their
            // original order.
            for (i = didRead - 1; i >= 0; i--) {
                this.unreadByte(this.headerBuffer[i]);
            }
        }
        return bReturn;
    }

    /**
     * If the next byte is in the current buffer, it is compared without moving readPos. Otherwise
     * one byte is read and given back with unreadByte; end of data gives false.
     */
    public final boolean matchesNextByte(byte matchByte) throws LocalizedException {
        if (this.readPos < this.bufferLimit) {
            return (this.buffer[this.readPos] == matchByte);
        } else {
            boolean bReturn = false;
            byte readForward = 0;
            boolean haveByte = false;
            try {
                readForward = this.readByteStrict();
                haveByte = true;
                if (readForward == matchByte) {
                    bReturn = true;
                }
            } catch (LocalizedException ex) {
                bReturn = false;
            } finally {
                if (haveByte) {
                    this.unreadByte(readForward);
                }
            }
            return bReturn;
        }
    }

    /**
     * Swaps in a new socket and its input stream for later packet reads. A failure to get the
     * stream is raised as 1018 with the exception's text.
     */
    public void setSocket(Socket newSocket) throws LocalizedException {
        try {
            this.socket = newSocket;
            this.inputStream = this.socket.getInputStream();
        } catch (Exception ex) {
            throw new LocalizedException(1018, ex.toString());
        }
    }
}
