package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleContext;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;

import javax.crypto.Cipher;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.sql.SQLException;

/**
 * The Net8 session over one socket: the negotiated framing (SDU size, two- or four-byte packet
 * lengths, compact chunk lengths), the character converters, the native encryption and integrity
 * state of both directions, and the packet writer and reader. Messages are queued and go out
 * together as one TNS DATA message; a reply is read from the start of the next data packet, after
 * its data flags.
 */
public class NetSession {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Input of the integrity checksum cipher, zero bytes. */
    public static final byte[] CHECKSUM_INPUT = new byte[64];

    public OracleConnection owner;
    public Socket socket;
    public Binder errors;

    // Framing
    public int sduSize = 8192;
    /** Packet lengths take two bytes (older protocol) instead of four. */
    public boolean twoByteLength = true;
    /** Chunk lengths of long values are compact ints instead of single bytes. */
    public boolean compactChunkLengths;
    /** Bytes that must be read before a packet length can be seen. */
    public int minRead = 8;

    // Character sets
    public CharConverter charConverter = new CharConverter("UTF-8");
    public CharConverter options = new CharConverter("UTF-8");

    // Native encryption (0 = off) and its state per direction
    public byte cryptoType;
    public Cipher cipher;
    public Cipher decryptCipher;
    public byte[] cipherIv = new byte[8];
    public byte[] cbcVector = new byte[8];
    public byte[] cbcSaved = new byte[8];

    // Native integrity (0 = off) and its state per direction
    public byte checksumType;
    public int checksumLength;
    public Cipher macEngine;
    public MessageDigest macDigest;
    public Cipher checksumCipher;
    public MessageDigest checksumDigest;
    public byte[] receivedChecksum = new byte[0];
    public byte[] computedChecksum = new byte[0];

    // Out-of-band breaks
    public boolean checkPending;
    public boolean inputPending;

    private java.util.ArrayList<NetMessage> queue = new java.util.ArrayList<NetMessage>();
    private int sequence;
    private PacketWriter writer;
    /** The reader of replies; a cursor may point it at a copy of a reply (PacketReader2). */
    public PacketReader reader;
    /** Set once a request has gone out and its reply is not yet being read. */
    private boolean replyPending;
    /** The cursor whose replies are still unread on this session; it reads them before another request. */
    public Object activeCursor;
    /** Set when a second status follows the replies of a call. */
    public boolean readExtraResult;

    public NetSession(OracleContext context) {
        this.owner = context.connection;
        this.socket = context.socket;
        this.errors = context.errors;
    }

    /**
     * A session over the same socket with the same framing and encryption state, for a cursor that
     * reads its replies through its own reader.
     */
    public NetSession(NetSession session) {
        this.owner = session.owner;
        this.socket = session.socket;
        this.errors = session.errors;
        this.sduSize = session.sduSize;
        this.twoByteLength = session.twoByteLength;
        this.compactChunkLengths = session.compactChunkLengths;
        this.minRead = session.minRead;
        this.charConverter = session.charConverter;
        this.options = session.options;
        this.cryptoType = session.cryptoType;
        this.cipher = session.cipher;
        this.decryptCipher = session.decryptCipher;
        this.cipherIv = session.cipherIv;
        this.cbcVector = session.cbcVector;
        this.cbcSaved = session.cbcSaved;
        this.checksumType = session.checksumType;
        this.checksumLength = session.checksumLength;
        this.macEngine = session.macEngine;
        this.macDigest = session.macDigest;
        this.checksumCipher = session.checksumCipher;
        this.checksumDigest = session.checksumDigest;
    }

    public PacketWriter getWriter() {
        if (writer == null) {
            writer = new PacketWriter(this);
        }
        return writer;
    }

    public PacketReader getReader() {
        if (reader == null) {
            reader = new PacketReader2(this, false);
        }
        return reader;
    }

    /** Queues the message; flush sends the queue as one request. */
    public void append(NetMessage message) {
        queue.add(message);
    }

    /**
     * Sends the queued messages as one DATA message, split into as many packets as it needs:
     * two data flag bytes, then each message as its type byte, for a function call (types 3 and
     * 17) its function code and sequence number, then its body.
     */
    public void flush() throws SQLException {
        replyPending = true;
        if (queue.isEmpty()) {
            return;
        }
        PacketWriter w = getWriter();
        w.setPacketType(6);
        w.writeUInt16(0);
        for (NetMessage message : queue) {
            w.writeByte((byte) message.messageType);
            if (message instanceof NetPacket && (message.messageType == 3 || message.messageType == 17)) {
                w.writeByte((byte) ((NetPacket) message).packetType);
                sequence = (sequence + 1) & 255;
                w.writeByte((byte) sequence);
            }
            message.write(w);
        }
        queue.clear();
        w.endPacket();
    }

    /** Queues the message; endRequest sends it. */
    public void send(NetMessage message) {
        append(message);
    }

    /** Before a request goes out: a break the server sent meanwhile is answered first. */
    public void beginRequest() throws NetException {
        handleAttention();
    }

    /** Sends the queued messages. */
    public void endRequest() throws SQLException {
        flush();
    }

    /** Drops the connection after a failure that leaves the session unusable (a timeout). */
    public void disconnect(OracleConnection connection) throws NetException {
        try {
            connection.closeConnection();
        } catch (SQLException e) {
            throw new NetException(e);
        }
    }

    /** Same as flush: sends the queued messages. */
    public void send() throws SQLException {
        flush();
    }

    /**
     * Waits for the reply and leaves the reader at its first byte, after the data flags. A break
     * from the server is answered and reported as a cancelled operation.
     */
    public void receive() throws SQLException {
        replyPending = false;
        PacketReader r = getReader();
        r.reset();
        if (r.getPacketType() == 12) {
            handleMarker();
            throw errors.createWithState(6078, "HY008");
        }
        r.skipBytes(2);
    }

    /** Reads the message body at the reader's position. */
    public void read(NetMessage message) throws SQLException {
        message.read(getReader());
    }

    /**
     * The code of the next message of the reply, receiving the reply first when a request has
     * gone out since; -1 when the reply has no more bytes.
     */
    public int nextMessageCode() throws SQLException {
        if (replyPending) {
            receive();
        } else if (reader == null || reader.remaining <= 0) {
            return -1;
        }
        return getReader().readByte() & 255;
    }

    /** Asks the server to stop the running call: a break marker. */
    public void cancelQuery() throws NetException {
        sendMarker(1);
    }

    /**
     * Answers a break the server sent: a reset marker, after which the server sends its error
     * reply.
     */
    public void handleMarker() throws NetException {
        inputPending = false;
        sendMarker(2);
    }

    /** Before a packet goes out: a break that arrived meanwhile is answered first. */
    public void handleAttention() throws NetException {
        if (inputPending) {
            handleMarker();
        }
    }

    /** A MARKER packet (type 12) of kind 1 (break) or 2 (reset). */
    private void sendMarker(int kind) throws NetException {
        byte[] packet = twoByteLength
                ? new byte[]{0, 11, 0, 0, 12, 0, 0, 0, 1, 0, (byte) kind}
                : new byte[]{0, 0, 0, 11, 12, 0, 0, 0, 1, 0, (byte) kind};
        try {
            OutputStream out = socket.getOutputStream();
            out.write(packet);
            out.flush();
        } catch (IOException e) {
            throw new NetException(1018, e.getMessage());
        }
    }
}
