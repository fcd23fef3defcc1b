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
        // Cipher, digest and vector objects are shared, not copied. RC4 and MD5 keep state, so
        // traffic through either session advances both, and both must follow the socket's order.
        // Queue, sequence, writer and reader are not copied: the new session counts its sequence
        // from 0.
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
        // Set before the empty check, so the next nextMessageCode receives a reply whether or not
        // this call sent anything.
        replyPending = true;
        if (queue.isEmpty()) {
            return;
        }
        // the rows of a cursor still unread on the session are copied off it first
        if (activeCursor instanceof com.dalretec.jdbc.oracle.OracleCursor) {
            ((com.dalretec.jdbc.oracle.OracleCursor) activeCursor).fetchRows();
        }
        PacketWriter w = getWriter();
        // Packet type 6 is DATA; the two zero bytes are its data flags.
        w.setPacketType(6);
        w.writeUInt16(0);
        for (NetMessage message : queue) {
            w.writeByte((byte) message.messageType);
            // Only function calls (types 3 and 17) carry a function code and a sequence number.
            if (message instanceof NetPacket && (message.messageType == 3 || message.messageType == 17)) {
                w.writeByte((byte) ((NetPacket) message).packetType);
                // The sequence wraps at 256: after 255 the next call gets 0.
                sequence = (sequence + 1) & 255;
                w.writeByte((byte) sequence);
            }
            message.write(w);
        }
        // Cleared before the last packet goes out, so if endPacket fails the messages are not sent
        // again.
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
        // Cleared first, so nextMessageCode does not receive the same reply twice.
        replyPending = false;
        PacketReader r = getReader();
        r.reset();
        // A MARKER instead of DATA means a break. It is answered with a reset, and the call fails
        // as cancelled.
        if (r.getPacketType() == 12) {
            handleMarker();
            throw errors.createWithState(6078, "HY008");
        }
        // Skips the two data flag bytes, so the reader stands at the first message code.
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
        // A reply to a request that went out is received before the first code is read.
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
        // Cleared before the reset goes out, so handleAttention does not answer the same break
        // twice.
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
        // An 11-byte packet: the length 11 in two or four bytes, type 12 at byte 4, then 1, 0 and
        // the kind. It goes straight to the socket, past the writer, so it is never encrypted and
        // does not mix with a packet the writer is building.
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

    /**
     * Opens the session on the socket: a TNS CONNECT (type 1) with the connect descriptor, which
     * the listener answers with ACCEPT (2), REFUSE (4), REDIRECT (5) or RESEND (11, the CONNECT
     * again). Gives null once accepted, or the address text of a REDIRECT, which the caller
     * connects to in its place. The ACCEPT gives the SDU both sides use.
     */
    public String connect(String descriptor) throws SQLException {
        byte[] data = descriptor.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // Repeats only for RESEND; every other answer returns or throws.
        for (;;) {
            PacketWriter w = getWriter();
            w.setPacketType(1);
            w.writeUInt16(314);           // version
            w.writeUInt16(300);           // lowest version the client takes
            w.writeUInt16(0);             // service options
            w.writeUInt16(sduSize);
            w.writeUInt16(32767);         // TDU
            w.writeUInt16(0x7F08);        // protocol characteristics
            w.writeUInt16(0);             // line turnaround
            w.writeUInt16(1);             // 1 in the client's byte order
            w.writeUInt16(data.length);
            w.writeUInt16(58);            // offset of the connect data
            // 8 header bytes and ten uint16 fields make 28 bytes, so 30 zeros bring the data to
            // offset 58.
            w.writeZeros(58 - 28);        // receivable data, flags, trace ids
            w.writeRaw(data, 0, data.length);
            // Plain: services are not negotiated yet.
            w.endPacketPlain();
            PacketReader r = getReader();
            r.reset();
            switch (r.getPacketType()) {
            case 2: {
                r.readShortBE();          // version
                r.readShortBE();          // service options
                int sdu = r.readShortBE() & 0xFFFF;
                // The SDU only shrinks, and a 0 is ignored. With 8192 asked, an ACCEPT of 2048
                // gives 2048, one of 16384 keeps 8192.
                if (sdu > 0 && sdu < sduSize) {
                    sduSize = sdu;
                    getWriter().setBufferSize(sdu);
                }
                // The rest of the ACCEPT is skipped.
                r.skipBytes(r.remaining);
                return null;
            }
            case 4: {
                r.readByte();             // user reason
                r.readByte();             // system reason
                int length = r.readShortBE() & 0xFFFF;
                // The REFUSE's reason text goes into the error.
                throw errors.createException(7025, new String[]{r.readString(length)}, "08001");
            }
            case 5: {
                int length = r.readShortBE() & 0xFFFF;
                return r.readString(length);
            }
            case 11:
                // The RESEND is discarded and the CONNECT goes out again.
                r.skipBytes(r.remaining);
                continue;
            default:
                throw errors.createWithState(7004, "08S01");
            }
        }
    }

    /**
     * The native encryption and integrity negotiation (a DATA packet that starts 0xDEADBEEF):
     * the encryption service (2) and the data integrity service (3), each with the client's
     * version and the algorithms it offers, 0 (none) last: RC4 with a 128-bit key (10) when
     * encrypt is set, MD5 (1) when integrity is. The server's answer names the algorithm chosen
     * for each; when one is not none, its encryption service answer also carries Diffie-Hellman
     * parameters (generator, prime, its public value), and the client sends its public value in
     * a second such packet. Both sides take their keys from the shared secret (sessionKeys) and
     * from the next packet on PacketWriter and PacketReader encrypt, decrypt and check them.
     */
    public void negotiateServices(boolean encrypt, boolean integrity) throws SQLException {
        // Each list ends with 0 (none). With a flag unset, 0 is the only offer.
        byte[][] offers = {encrypt ? new byte[]{10, 0} : new byte[]{0}, integrity ? new byte[]{1, 0} : new byte[]{0}};
        PacketWriter w = getWriter();
        w.setPacketType(6);
        w.writeUInt16(0);
        w.writeUInt32(0xDEADBEEF);
        // 13 header bytes (magic 4, length 2, version 4, services 2, flag 1), then per service 20
        // (8 service header, 8 version sub-packet, 4 offer sub-packet header) and the offer bytes.
        // Both on: 13 + 40 + 2 + 2 = 57.
        w.writeUInt16(13 + 2 * (8 + 8 + 4) + offers[0].length + offers[1].length);
        w.writeUInt32(0x0B200200);        // version
        w.writeUInt16(2);                 // services
        w.writeByte((byte) 0);
        for (int service = 2; service <= 3; service++) {
            byte[] offer = offers[service - 2];
            w.writeUInt16(service);
            w.writeUInt16(2);             // sub-packets
            w.writeUInt32(0);
            w.writeUInt16(4);             // the version, type 5
            w.writeUInt16(5);
            w.writeUInt32(0x0B200200);
            w.writeUInt16(offer.length);  // the algorithms offered, type 1 (bytes)
            w.writeUInt16(1);
            w.writeRaw(offer, 0, offer.length);
        }
        w.endPacketPlain();
        // receive skips the data flags, so the magic is next.
        receive();
        PacketReader r = getReader();
        if (r.readIntBE() != 0xDEADBEEF) {
            throw errors.createWithState(7004, "08S01");
        }
        r.readShortBE();                  // length
        r.readIntBE();                    // version
        int services = r.readShortBE();
        // The header's failure byte and every service's error are ORed; any non-zero fails the
        // login.
        int failure = r.readByte();
        java.util.ArrayList<byte[]> keyParts = new java.util.ArrayList<byte[]>();
        for (int i = 0; i < services; i++) {
            int service = r.readShortBE();
            int parts = r.readShortBE();
            int error = r.readIntBE();
            failure |= error;
            for (int p = 0; p < parts; p++) {
                int length = r.readShortBE();
                int type = r.readShortBE();
                byte[] value = new byte[length];
                r.readFully(value, 0, length);
                // A type 2 sub-packet names the chosen algorithm. Type 1 byte values of the
                // encryption service are kept in order: generator, prime, the server's public
                // value.
                if (type == 2 && service == 2) {
                    cryptoType = value[0];
                } else if (type == 2 && service == 3) {
                    checksumType = value[0];
                } else if (type == 1 && service == 2) {
                    keyParts.add(value);
                }
            }
        }
        if (failure != 0) {
            throw errors.create(7028, new String[]{"ORA-12660: encryption or crypto-checksumming parameters incompatible"}, "08001", 12660);
        }
        // Only RC4 with a 128-bit key (10) and MD5 (1) are taken.
        if ((cryptoType != 0 && cryptoType != 10) || (checksumType != 0 && checksumType != 1)) {
            throw errors.createException(7027, new String[]{cryptoType + "/" + checksumType}, "08001");
        }
        // With both off, no keys are exchanged and packets stay plain.
        if (cryptoType == 0 && checksumType == 0) {
            return;
        }
        try {
            java.math.BigInteger g = new java.math.BigInteger(1, keyParts.get(0));
            java.math.BigInteger prime = new java.math.BigInteger(1, keyParts.get(1));
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("DH");
            generator.initialize(new javax.crypto.spec.DHParameterSpec(prime, g));
            java.security.KeyPair pair = generator.generateKeyPair();
            javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("DH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(java.security.KeyFactory.getInstance("DH").generatePublic(new javax.crypto.spec.DHPublicKeySpec(
                    new java.math.BigInteger(1, keyParts.get(2)), prime, g)), true);
            byte[] mine = ((javax.crypto.interfaces.DHPublicKey) pair.getPublic()).getY().toByteArray();
            w.setPacketType(6);
            w.writeUInt16(0);
            w.writeUInt32(0xDEADBEEF);
            // 13 header bytes, 8 for one service header, 4 for the one sub-packet header, then the
            // public value.
            w.writeUInt16(13 + 8 + 4 + mine.length);
            w.writeUInt32(0x0B200200);
            w.writeUInt16(1);
            w.writeByte((byte) 0);
            w.writeUInt16(2);
            w.writeUInt16(1);
            w.writeUInt32(0);
            w.writeUInt16(mine.length);
            w.writeUInt16(1);
            w.writeRaw(mine, 0, mine.length);
            // Plain: the keys below are not in force yet.
            w.endPacketPlain();
            byte[] secret = agreement.generateSecret();
            if (cryptoType != 0) {
                // Each direction and use has its own label, so its own key. Swapping the labels
                // breaks every packet after this one.
                cipher = rc4(javax.crypto.Cipher.ENCRYPT_MODE, secret, "ENC C2S");
                decryptCipher = rc4(javax.crypto.Cipher.DECRYPT_MODE, secret, "ENC S2C");
            }
            if (checksumType != 0) {
                // The MD5 digest length.
                checksumLength = 16;
                macEngine = rc4(javax.crypto.Cipher.ENCRYPT_MODE, secret, "MAC C2S");
                checksumCipher = rc4(javax.crypto.Cipher.ENCRYPT_MODE, secret, "MAC S2C");
                macDigest = MessageDigest.getInstance("MD5");
                checksumDigest = MessageDigest.getInstance("MD5");
                receivedChecksum = new byte[16];
                computedChecksum = new byte[16];
            }
            w.reserveCryptoOverhead();
        } catch (java.security.GeneralSecurityException e) {
            throw errors.createException(7027, new String[]{e.getMessage()}, "08001");
        }
    }

    /** An RC4 cipher whose 128-bit key is MD5(secret, label), one per direction and use. */
    static Cipher rc4(int mode, byte[] secret, String label) throws java.security.GeneralSecurityException {
        // 16 digest bytes make the 128-bit RC4 key.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secret);
        md5.update(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(mode, new javax.crypto.spec.SecretKeySpec(md5.digest(), "ARCFOUR"));
        return c;
    }
}
