package com.dalretec.stubs.net8;

/*
 * A stand-in for an Oracle database server, which cannot run here. It is written from the public
 * description of the TNS and TTC protocols and from what this repository's driver sends, and does
 * the server's part of them: it listens on 127.0.0.1, accepts a TNS CONNECT, answers the native
 * encryption negotiation, the TTC and data type negotiations, both login phases (it checks
 * the password with the session-key exchange of the 11g verifier and answers a wrong one with
 * ORA-01017) and the version call, and runs the SQL of each execute call (OALL8) on H2 in memory
 * in its Oracle mode. Replies are encoded from the request and from H2's results: describe, row
 * header, rows and status, ORA-01403 after the last row, H2's errors as ORA errors. It also
 * answers fetch, close cursor, commit, rollback, ping and logoff. The SQL's bind variables (:1,
 * :name) are H2's ? markers; a ? in the SQL is refused with ORA-00911, as the server refuses it.
 *
 * Object and collection types are H2 domains of a ROW or an ARRAY (CREATE TYPE is made one), their
 * values sent and taken as the images the driver reads and writes; the dictionary views of the
 * types, the LOB values handed out by locator (dbms_lob.instr searches them), direct-path loads and
 * XA branches are kept here too.
 *
 * Native encryption (RC4, 128-bit keys) and MD5 checksums are negotiated when the client offers
 * them, with keys from a Diffie-Hellman exchange in the negotiation; started with "encrypt" the
 * stand-in requires them.
 *
 * Run: Net8Server port user password [database [encrypt]]
 */

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class Net8Server implements Closeable {
    private static final int SDU = 8192;
    private static final SecureRandom random = new SecureRandom();

    private final ServerSocket listener;
    private final String user;
    private final String password;
    private final String database;

    /** Set when the stand-in requires native encryption and checksums of its clients. */
    private final boolean requireCrypto;

    public Net8Server(int port, String user, String password, String database) throws IOException {
        this(port, user, password, database, false);
    }

    public Net8Server(int port, String user, String password, String database, boolean requireCrypto) throws IOException {
        this.requireCrypto = requireCrypto;
        this.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.user = user;
        this.password = password;
        this.database = database;
        try {
            dictionary = DriverManager.getConnection("jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
            createDictionary(dictionary);
        } catch (SQLException e) {
            throw new IOException(e);
        }
        Thread accept = new Thread(this::acceptLoop, "net8-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** The prepared XA branches, each with the H2 connection that holds it in doubt. */
    private final Map<javax.transaction.xa.Xid, javax.sql.XAConnection> prepared =
            new java.util.concurrent.ConcurrentHashMap<javax.transaction.xa.Xid, javax.sql.XAConnection>();

    /** Keeps the database open while the stand-in runs. */
    private final Connection dictionary;

    private static final String NUMERIC_TYPES = "('NUMERIC', 'DECIMAL', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT')";

    /** Oracle's name of the H2 type of a column, field or element (t the alias of its view). */
    private static String oracleType(String t) {
        return (" CASE t.DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN 'CHARACTER' THEN 'CHAR'"
                + " WHEN 'REAL' THEN 'BINARY_FLOAT' WHEN 'DOUBLE PRECISION' THEN 'BINARY_DOUBLE'"
                + " WHEN 'BINARY VARYING' THEN 'RAW' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB'"
                + " WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB'"
                + " WHEN 'TIMESTAMP' THEN CASE WHEN t.DATETIME_PRECISION = 0 THEN 'DATE'"
                + " ELSE 'TIMESTAMP(' || t.DATETIME_PRECISION || ')' END"
                + " WHEN 'TIMESTAMP WITH TIME ZONE' THEN 'TIMESTAMP(' || t.DATETIME_PRECISION || ') WITH TIME ZONE'"
                + " ELSE CASE WHEN t.DATA_TYPE IN " + NUMERIC_TYPES + " THEN 'NUMBER' ELSE t.DATA_TYPE END END").replace("t.", t + ".");
    }

    /**
     * The dictionary views the driver's catalog calls query, ALL_TABLES and ALL_TAB_COLUMNS, over
     * H2's INFORMATION_SCHEMA, with Oracle's type names; and those of the named types, ALL_TYPES,
     * ALL_TYPE_ATTRS and ALL_COLL_TYPES: an object type is an H2 domain of a ROW, a collection
     * type one of an ARRAY, and a type's OID is the bytes of its OWNER.NAME.
     */
    private static void createDictionary(Connection db) throws SQLException {
        try (Statement st = db.createStatement()) {
            st.execute("CREATE VIEW IF NOT EXISTS ALL_TABLES AS SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME"
                    + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'");
            st.execute("CREATE VIEW IF NOT EXISTS ALL_TAB_COLUMNS AS SELECT c.TABLE_SCHEMA AS OWNER, c.TABLE_NAME, c.COLUMN_NAME,"
                    + oracleType("c") + " AS DATA_TYPE,"
                    + " COALESCE(c.CHARACTER_MAXIMUM_LENGTH, CASE WHEN c.DATA_TYPE LIKE 'TIMESTAMP%' THEN 11 ELSE 22 END) AS DATA_LENGTH,"
                    + " CASE WHEN c.DATA_TYPE IN " + NUMERIC_TYPES + " THEN c.NUMERIC_PRECISION END AS DATA_PRECISION,"
                    + " CASE WHEN c.DATA_TYPE IN " + NUMERIC_TYPES + " THEN c.NUMERIC_SCALE END AS DATA_SCALE,"
                    + " CASE c.IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS NULLABLE,"
                    + " c.ORDINAL_POSITION AS COLUMN_ID, c.COLUMN_DEFAULT AS DATA_DEFAULT"
                    + " FROM INFORMATION_SCHEMA.COLUMNS c WHERE c.TABLE_SCHEMA <> 'INFORMATION_SCHEMA'");
            st.execute("CREATE VIEW IF NOT EXISTS ALL_TYPES AS SELECT DOMAIN_SCHEMA AS OWNER, DOMAIN_NAME AS TYPE_NAME,"
                    + " CASE DATA_TYPE WHEN 'ROW' THEN 'OBJECT' ELSE 'COLLECTION' END AS TYPECODE,"
                    + " STRINGTOUTF8(DOMAIN_SCHEMA || '.' || DOMAIN_NAME) AS TYPE_OID"
                    + " FROM INFORMATION_SCHEMA.DOMAINS WHERE DATA_TYPE IN ('ROW', 'ARRAY')");
            st.execute("CREATE VIEW IF NOT EXISTS ALL_TYPE_ATTRS AS SELECT f.OBJECT_SCHEMA AS OWNER, f.OBJECT_NAME AS TYPE_NAME,"
                    + " f.FIELD_NAME AS ATTR_NAME," + oracleType("f") + " AS ATTR_TYPE_NAME, f.CHARACTER_MAXIMUM_LENGTH AS LENGTH,"
                    + " f.NUMERIC_PRECISION AS PRECISION, COALESCE(f.NUMERIC_SCALE, f.DATETIME_PRECISION) AS SCALE, f.ORDINAL_POSITION AS ATTR_NO"
                    + " FROM INFORMATION_SCHEMA.FIELDS f WHERE f.OBJECT_TYPE = 'DOMAIN'");
            st.execute("CREATE VIEW IF NOT EXISTS ALL_COLL_TYPES AS SELECT e.OBJECT_SCHEMA AS OWNER, e.OBJECT_NAME AS TYPE_NAME,"
                    + " 'VARYING ARRAY' AS COLL_TYPE," + oracleType("e") + " AS ELEM_TYPE_NAME, e.CHARACTER_MAXIMUM_LENGTH AS LENGTH,"
                    + " e.NUMERIC_PRECISION AS PRECISION, COALESCE(e.NUMERIC_SCALE, e.DATETIME_PRECISION) AS SCALE"
                    + " FROM INFORMATION_SCHEMA.ELEMENT_TYPES e WHERE e.OBJECT_TYPE = 'DOMAIN'");
            // dbms_lob.instr, on the LOBs this session handed out by locator
            st.execute("CREATE SCHEMA IF NOT EXISTS DBMS_LOB");
            st.execute("CREATE ALIAS IF NOT EXISTS DBMS_LOB.INSTR FOR \"" + Net8Server.class.getName() + ".lobInstr\"");
            // the prepared XA branches: H2 names each XID|format|branch|global, the ids in base64
            st.execute("CREATE ALIAS IF NOT EXISTS XID_PART FOR \"" + Net8Server.class.getName() + ".xidPart\"");
            st.execute("CREATE ALIAS IF NOT EXISTS XID_FORMAT FOR \"" + Net8Server.class.getName() + ".xidFormat\"");
            st.execute("CREATE VIEW IF NOT EXISTS DBA_PENDING_TRANSACTIONS AS SELECT XID_FORMAT(TRANSACTION_NAME) AS FORMATID,"
                    + " XID_PART(TRANSACTION_NAME, 3) AS GLOBALID, XID_PART(TRANSACTION_NAME, 2) AS BRANCHID"
                    + " FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME LIKE 'XID|%'");
        }
    }

    /** The session whose request runs in this thread, for the functions that read its LOBs. */
    static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();

    /**
     * dbms_lob.instr: the position of the nth match of the pattern in the LOB of a locator this
     * session handed out, from offset (1-based; chars of a CLOB, whose pattern comes in its
     * character set, AL32UTF8); 0 when there is none.
     */
    public static long lobInstr(byte[] locator, byte[] pattern, long offset, long nth) {
        Object[] lob = CURRENT.get().lobs.get(lobId(locator));
        if (lob == null || pattern == null || offset < 1 || nth < 1) {
            return 0;
        }
        if (lob[0] instanceof String) {
            String text = (String) lob[0];
            String p = new String(pattern, StandardCharsets.UTF_8);
            for (int at = text.indexOf(p, (int) offset - 1); at >= 0; at = text.indexOf(p, at + 1)) {
                if (--nth == 0) {
                    return at + 1;
                }
            }
            return 0;
        }
        byte[] b = (byte[]) lob[0];
        for (int at = (int) offset - 1; at + pattern.length <= b.length; at++) {
            if (java.util.Arrays.equals(b, at, at + pattern.length, pattern, 0, pattern.length) && --nth == 0) {
                return at + 1;
            }
        }
        return 0;
    }

    /** The id a locator of this stand-in carries (bytes 10 to 17). */
    static long lobId(byte[] locator) {
        long id = 0;
        for (int k = 0; k < 8 && locator.length >= 18; k++) {
            id = (id << 8) | (locator[10 + k] & 255);
        }
        return id;
    }

    /** The format id of an H2 XA transaction name. */
    public static int xidFormat(String name) {
        return Integer.parseInt(name.split("\\|")[1]);
    }

    /** Part index (from 0) of an H2 XA transaction name, base64url-decoded. */
    public static byte[] xidPart(String name, int index) {
        return java.util.Base64.getUrlDecoder().decode(name.split("\\|")[index]);
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void close() throws IOException {
        listener.close();
        try {
            dictionary.close();
        } catch (SQLException e) {
            // closing
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Net8Server port user password [database [encrypt]]");
            System.exit(2);
        }
        Net8Server server = new Net8Server(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "net8",
                args.length > 4 && args[4].equals("encrypt"));
        System.out.println("Net8 stand-in listening on 127.0.0.1:" + server.getPort() + " (user " + args[1] + ")");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true); // a reply's header and body go in two writes
                Thread t = new Thread(() -> new Session(socket).run(), "net8-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The bytes of a request, read in the driver's encodings. */
    static final class In {
        final byte[] b;
        int pos;

        In(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        int ub1() {
            return b[pos++] & 255;
        }

        int ub2() {
            return (ub1() << 8) | ub1();
        }

        int ub2le() {
            return ub1() | (ub1() << 8);
        }

        int ub4() {
            return (ub2() << 16) | ub2();
        }

        /** A compact int: a length byte (the high bit for negative) and that many bytes. */
        long compact() {
            int n = ub1();
            boolean negative = (n & 0x80) != 0;
            long v = 0;
            for (int i = 0; i < (n & 0x7F); i++) {
                v = (v << 8) | ub1();
            }
            return negative ? -v : v;
        }

        int integer() {
            return (int) compact();
        }

        /** Bytes after a length byte, or in chunks after 0xFE up to a zero length. */
        byte[] clr() {
            int n = ub1();
            if (n == 0 || n == 0xFD || n == 0xFF) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (n == 0xFE) {
                for (int c = ub1(); c > 0; c = ub1()) {
                    out.write(b, pos, c);
                    pos += c;
                }
            } else {
                out.write(b, pos, n);
                pos += n;
            }
            return out.toByteArray();
        }

        String text() {
            return new String(clr(), StandardCharsets.UTF_8);
        }
    }

    /** A reply, written in the encodings the driver reads. */
    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out ub1(int v) {
            buf.write(v);
            return this;
        }

        Out ub2(int v) {
            return ub1(v >> 8).ub1(v);
        }

        Out ub4(int v) {
            return ub2(v >>> 16).ub2(v);
        }

        Out raw(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        /** A compact int: 0 alone, else the count of its big-endian bytes (0x80 set if negative). */
        Out compact(long v) {
            if (v == 0) {
                return ub1(0);
            }
            long m = Math.abs(v);
            int n = 0;
            for (long t = m; t != 0; t >>>= 8) {
                n++;
            }
            ub1(v < 0 ? 0x80 | n : n);
            for (int i = n - 1; i >= 0; i--) {
                ub1((int) (m >>> (8 * i)));
            }
            return this;
        }

        Out clr(byte[] b) {
            if (b == null || b.length == 0) {
                return ub1(0);
            }
            if (b.length <= 252) {
                return ub1(b.length).raw(b);
            }
            ub1(0xFE);
            for (int off = 0; off < b.length; off += 64) {
                int n = Math.min(64, b.length - off);
                ub1(n);
                buf.write(b, off, n);
            }
            return ub1(0);
        }

        Out text(String s) {
            return clr(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
        }

        /** A length, then the bytes with their own length (an empty one is the length 0 alone). */
        Out prefixed(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            compact(b.length);
            return b.length > 0 ? clr(b) : this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }

    /** The rows of an executed query, fetched by the client. */
    static final class Cursor {
        final Statement statement;
        final ResultSet rows;
        final int[] types;
        /** The first column the client sees: 2 when the row id of the LOBs' table comes first. */
        int first = 1;
        /** The table of the LOB columns, when their row ids are known. */
        String lobTable;

        Cursor(Statement statement, ResultSet rows, int[] types) {
            this.statement = statement;
            this.rows = rows;
            this.types = types;
        }

        void close() {
            try {
                statement.close();
            } catch (SQLException e) {
                // gone either way
            }
        }
    }

    /** One client connection. */
    final class Session implements Runnable {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private Connection db;
        private final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();
        private int nextCursor = 1;
        private int packetType;
        private byte[] salt;
        private byte[] serverKey;
        private boolean loggedOn;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                if (!handshake()) {
                    return;
                }
                openDatabase();
                CURRENT.set(this);
                for (;;) {
                    byte[] message = readMessage();
                    if (message == null || !dispatch(new In(message, 0))) {
                        return;
                    }
                }
            } catch (Exception e) {
                // the client went away or sent what this stand-in doesn't read
            } finally {
                for (Cursor c : cursors.values()) {
                    c.close();
                }
                try {
                    if (db != null) {
                        db.rollback();
                        db.close();
                        xaConnection.close();
                    }
                    socket.close();
                } catch (Exception e) {
                    // closing
                }
            }
        }

        /** One TNS packet: its type in packetType, its bytes after the 8-byte header returned. */
        private byte[] readPacket() throws IOException {
            byte[] header = new byte[8];
            in.readFully(header);
            int length = ((header[0] & 255) << 8) | (header[1] & 255);
            packetType = header[4];
            byte[] body = new byte[length - 8];
            in.readFully(body);
            if (packetType == 6 && body.length > 2 && (decrypt != null || macIn != null)) {
                int end = body.length;
                if (decrypt != null) {
                    end -= 2;            // two zero bytes after the ciphertext
                    System.arraycopy(decrypt.update(body, 2, end - 2), 0, body, 2, end - 2);
                } else {
                    end -= 1;            // one zero byte after the checksum
                }
                if (macIn != null) {
                    end -= 16;
                    byte[] expected = checksum(macIn, body, 2, end - 2);
                    if (!java.util.Arrays.equals(expected, java.util.Arrays.copyOfRange(body, end, end + 16))) {
                        throw new IOException("checksum mismatch");
                    }
                }
                body = java.util.Arrays.copyOf(body, end);
            }
            return body;
        }

        /** The checksum: MD5 of the bytes and of the next 16 bytes of the direction's RC4 stream. */
        private byte[] checksum(Cipher mac, byte[] b, int off, int len) throws IOException {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(b, off, len);
                md5.update(mac.update(new byte[16]));
                return md5.digest();
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        /** The native encryption and checksum state of each direction, null while off. */
        private Cipher encrypt, decrypt, macOut, macIn;

        /** The CONNECT with its descriptor, answered with ACCEPT; then the encryption negotiation. */
        private boolean handshake() throws IOException {
            byte[] connect = readPacket();
            if (packetType != 1) {
                return false;
            }
            In c = new In(connect, 0);
            c.ub2();
            c.ub2();
            c.ub2();
            int sdu = Math.min(c.ub2(), SDU);
            c.pos = 16;
            int dataLength = c.ub2();
            int dataOffset = c.ub2();
            String descriptor = new String(connect, dataOffset - 8, dataLength, StandardCharsets.US_ASCII);
            // Only the presence of CONNECT_DATA is checked, so any service name or SID is served.
            // A listener refuses one it does not know with TNS-12514.
            if (!descriptor.toUpperCase().contains("(CONNECT_DATA=")) {
                sendRefuse("(DESCRIPTION=(ERR=12504))");
                return false;
            }
            Out accept = new Out().ub2(314).ub2(0).ub2(sdu).ub2(32767).ub2(1).ub2(0).ub2(24).ub1(0).ub1(0);
            sendPacket(2, accept.bytes());
            // the native encryption and integrity negotiation: each service the client names gets
            // the algorithm chosen for it, or none (0)
            In ano = new In(readMessage(), 0);
            if (ano.ub4() != 0xDEADBEEF) {
                return false;
            }
            ano.ub2();
            ano.ub4();
            int services = ano.ub2();
            ano.ub1();
            int[] chosen = new int[4];
            int[] serviceIds = new int[services];
            for (int i = 0; i < services; i++) {
                int service = ano.ub2();
                serviceIds[i] = service;
                int parts = ano.ub2();
                ano.ub4();
                for (int p = 0; p < parts; p++) {
                    int length = ano.ub2();
                    int type = ano.ub2();
                    for (int k = 0; type == 1 && k < length && service >= 2 && service <= 3; k++) {
                        int algorithm = ano.b[ano.pos + k];
                        if (algorithm == (service == 2 ? 10 : 1)) {
                            chosen[service] = algorithm; // RC4 128 / MD5, the ones this stand-in has
                        }
                    }
                    ano.pos += length;
                }
            }
            boolean refused = requireCrypto && (chosen[2] == 0 || chosen[3] == 0);
            java.security.KeyPair pair = null;
            javax.crypto.spec.DHParameterSpec group = null;
            try {
                if (!refused && (chosen[2] != 0 || chosen[3] != 0)) {
                    java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("DH");
                    generator.initialize(2048);
                    pair = generator.generateKeyPair();
                    group = ((javax.crypto.interfaces.DHPublicKey) pair.getPublic()).getParams();
                }
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
            Out reply = new Out();
            for (int service : serviceIds) {
                int algorithm = service >= 2 && service <= 3 && !refused ? chosen[service] : 0;
                boolean keys = service == 2 && pair != null;
                reply.ub2(service).ub2(keys ? 5 : 2).ub4(refused ? 12660 : 0).ub2(4).ub2(5).ub4(0x0B200200).ub2(1).ub2(2).ub1(algorithm);
                if (keys) {
                    for (java.math.BigInteger v : new java.math.BigInteger[]{group.getG(), group.getP(),
                            ((javax.crypto.interfaces.DHPublicKey) pair.getPublic()).getY()}) {
                        byte[] b = v.toByteArray();
                        reply.ub2(b.length).ub2(1).raw(b);
                    }
                }
            }
            byte[] body = reply.bytes();
            sendData(new Out().ub4(0xDEADBEEF).ub2(13 + body.length).ub4(0x0B200200).ub2(services).ub1(refused ? 1 : 0).raw(body).bytes());
            if (refused) {
                return false;
            }
            if (pair != null) {
                // the client's public value, then both sides key the directions from the secret
                In key = new In(readMessage(), 0);
                key.pos += 4 + 2 + 4 + 2 + 1 + 2 + 2 + 4;
                int length = key.ub2();
                key.ub2();
                try {
                    javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("DH");
                    agreement.init(pair.getPrivate());
                    agreement.doPhase(java.security.KeyFactory.getInstance("DH").generatePublic(new javax.crypto.spec.DHPublicKeySpec(
                            new java.math.BigInteger(1, java.util.Arrays.copyOfRange(key.b, key.pos, key.pos + length)),
                            group.getP(), group.getG())), true);
                    byte[] secret = agreement.generateSecret();
                    if (chosen[2] != 0) {
                        encrypt = rc4(secret, "ENC S2C");
                        decrypt = rc4(secret, "ENC C2S");
                    }
                    if (chosen[3] != 0) {
                        macOut = rc4(secret, "MAC S2C");
                        macIn = rc4(secret, "MAC C2S");
                    }
                } catch (java.security.GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            return true;
        }

        private void sendRefuse(String text) throws IOException {
            byte[] t = text.getBytes(StandardCharsets.US_ASCII);
            sendPacket(4, new Out().ub1(1).ub1(0).ub2(t.length).raw(t).bytes());
        }

        private void sendPacket(int type, byte[] body) throws IOException {
            int length = body.length + 8;
            out.write(new byte[]{(byte) (length >> 8), (byte) length, 0, 0, (byte) type, 0, 0, 0});
            out.write(body);
            out.flush();
        }

        /**
         * A DATA message: its bytes in packets of the SDU, each after its two data flag bytes;
         * with checksums on, each packet's checksum follows its bytes (then a zero byte when not
         * encrypted), and with encryption both are encrypted and two zero bytes follow.
         */
        private void sendData(byte[] message) throws IOException {
            int room = SDU - 10 - 20;
            for (int off = 0; off < message.length || off == 0; off += room) {
                int n = Math.min(room, message.length - off);
                byte[] body = java.util.Arrays.copyOfRange(message, off, off + n);
                if (macOut != null) {
                    byte[] sum = checksum(macOut, body, 0, n);
                    body = java.util.Arrays.copyOf(body, n + 16);
                    System.arraycopy(sum, 0, body, n, 16);
                }
                if (encrypt != null) {
                    body = java.util.Arrays.copyOf(encrypt.update(body), body.length + 2);
                } else if (macOut != null) {
                    body = java.util.Arrays.copyOf(body, body.length + 1);
                }
                int length = body.length + 10;
                out.write(new byte[]{(byte) (length >> 8), (byte) length, 0, 0, 6, 0, 0, 0, 0, 0});
                out.write(body);
                if (off + n >= message.length) {
                    break;
                }
            }
            out.flush();
        }

        /** The payload of DATA packets up to the one without the more-data flag (0x20). */
        private byte[] readMessage() throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (;;) {
                byte[] body;
                try {
                    body = readPacket();
                } catch (java.io.EOFException e) {
                    return null;
                }
                // A server stops the running call at a break marker and answers ORA-01013; here
                // markers are dropped.
                if (packetType != 6) {
                    continue; // a marker: this stand-in runs each call to its end
                }
                int flags = ((body[0] & 255) << 8) | (body[1] & 255);
                message.write(body, 2, body.length - 2);
                if ((flags & 0x20) == 0) {
                    return message.toByteArray();
                }
            }
        }

        /** Answers one message; false once the client logged off. */
        private boolean dispatch(In m) throws Exception {
            int type = m.ub1();
            if (type == 1) {
                // TTC negotiation: the versions the client offers, ending with 0, then its banner
                int version = 0;
                for (int v = m.ub1(); v != 0; v = m.ub1()) {
                    version = Math.max(version, Math.min(v, 6));
                }
                Out reply = new Out().ub1(1).ub1(version).ub1(0).raw("x86_64/Linux stand-in".getBytes(StandardCharsets.US_ASCII)).ub1(0);
                reply.ub1(873 & 255).ub1(873 >> 8).ub1(0).ub1(0).ub1(0); // charset (LE), flags, no pairs
                reply.ub2(0);                                              // no FDO
                reply.ub1(0).ub1(0);                                       // no capabilities
                sendData(reply.bytes());
                return true;
            }
            if (type == 2) {
                m.ub2le();
                m.ub2le();
                m.ub1();
                m.pos += m.ub1();
                m.pos += m.ub1();
                Out reply = new Out().ub1(2);
                for (int t = m.ub2(); t != 0; t = m.ub2()) {
                    m.ub2();
                    m.ub2();
                    m.ub2();
                    if (encodable(t)) {
                        reply.ub2(t).ub2(t).ub2(1).ub2(0);
                    }
                }
                sendData(reply.ub2(0).bytes());
                return true;
            }
            if (type != 3) {
                sendData(status(new Out(), 0, 0, 3106, "ORA-03106: fatal two-task communication protocol error").bytes());
                return true;
            }
            int function = m.ub1();
            m.ub1(); // sequence
            if (!loggedOn && function != 118 && function != 115) {
                sendData(status(new Out(), 0, 0, 1012, "ORA-01012: not logged on").bytes());
                return true;
            }
            switch (function) {
            case 118:
                logonPhase1(m);
                return true;
            case 115:
                logonPhase2(m);
                return true;
            case 59: {
                String banner = "Oracle Database 11g stand-in (H2 " + org.h2.engine.Constants.VERSION + ")";
                byte[] b = banner.getBytes(StandardCharsets.UTF_8);
                // The version answered is a fixed number whatever H2 runs underneath, where a
                // server reports its own release.
                Out reply = new Out().ub1(8).compact(b.length).clr(b).compact((11 << 24) | (2 << 20) | (4 << 8));
                sendData(status(reply, 0, 0, 0, null).bytes());
                return true;
            }
            case 94:
                execute(m);
                return true;
            case 96:
                lobOperation(m);
                return true;
            case 103:
                xaSwitch(m);
                return true;
            case 104:
                xaChangeState(m);
                return true;
            case 128:
                loadPrepare(m);
                return true;
            case 129:
                loadRows(m);
                return true;
            case 130:
                loadFinish(m);
                return true;
            case 5: {
                int cursor = m.integer();
                int rows = m.integer();
                fetch(cursor, rows);
                return true;
            }
            case 8: {
                Cursor c = cursors.remove(m.integer());
                if (c != null) {
                    c.close();
                }
                sendData(status(new Out(), 0, 0, 0, null).bytes());
                return true;
            }
            case 14:
                db.commit();
                sendData(status(new Out(), 0, 0, 0, null).bytes());
                return true;
            case 15:
                db.rollback();
                sendData(status(new Out(), 0, 0, 0, null).bytes());
                return true;
            case 147:
                sendData(status(new Out(), 0, 0, 0, null).bytes());
                return true;
            case 9:
                db.rollback();
                sendData(status(new Out(), 0, 0, 0, null).bytes());
                return false;
            default:
                sendData(status(new Out(), 0, 0, 3115, "ORA-03115: unsupported network datatype or representation").bytes());
                return true;
            }
        }

        /** The fields before the name-value pairs of both login phases; gives the user name. */
        private String[] loginPairs(In m, java.util.Map<String, String> pairs) {
            m.ub1();
            int userLength = m.integer();
            m.integer();                 // flags
            m.ub1();
            int count = m.integer();
            m.ub1();
            m.ub1();
            String name = userLength > 0 ? m.text() : "";
            for (int i = 0; i < count; i++) {
                m.integer();
                String key = m.text();
                m.integer();
                String value = m.text();
                m.integer();
                pairs.put(key.trim(), value);
            }
            return new String[]{name};
        }

        /**
         * Phase 1: the user. The answer is the server's session key under the password's key and
         * the salt (verifier type 6949).
         */
        private void logonPhase1(In m) throws Exception {
            Map<String, String> pairs = new HashMap<String, String>();
            String name = loginPairs(m, pairs)[0];
            if (!name.equalsIgnoreCase(user)) {
                sendData(status(new Out(), 0, 0, 1017, "ORA-01017: invalid username/password; logon denied").bytes());
                return;
            }
            salt = new byte[10];
            random.nextBytes(salt);
            serverKey = new byte[48];
            random.nextBytes(serverKey);
            byte[] encrypted = aes(Cipher.ENCRYPT_MODE, passwordKey(), serverKey, false);
            Out reply = new Out().ub1(8).ub1(1).ub1(2);
            pair(reply, "AUTH_SESSKEY", hex(encrypted), 0);
            pair(reply, "AUTH_VFR_DATA", hex(salt), 6949);
            sendData(status(reply, 0, 0, 0, null).bytes());
        }

        /** Phase 2: the client's session key and the password under the key both sides now share. */
        private void logonPhase2(In m) throws Exception {
            Map<String, String> pairs = new HashMap<String, String>();
            loginPairs(m, pairs);
            boolean valid = false;
            try {
                byte[] key = passwordKey();
                byte[] clientKey = aes(Cipher.DECRYPT_MODE, key, unhex(pairs.get("AUTH_SESSKEY")), false);
                byte[] plain = aes(Cipher.DECRYPT_MODE, comboKey(serverKey, clientKey), unhex(pairs.get("AUTH_PASSWORD")), true);
                valid = plain.length >= 16
                        && new String(plain, 16, plain.length - 16, StandardCharsets.UTF_8).equals(password);
            } catch (Exception e) {
                valid = false;
            }
            if (!valid) {
                sendData(status(new Out(), 0, 0, 1017, "ORA-01017: invalid username/password; logon denied").bytes());
                return;
            }
            loggedOn = true;
            Out reply = new Out().ub1(8).ub1(1).ub1(2);
            // The session id sent is the client's TCP port and the serial number is always 1. A
            // server sends its own session's id and serial, among more pairs than these two.
            pair(reply, "AUTH_SESSION_ID", Integer.toString(socket.getPort()), 0);
            pair(reply, "AUTH_SERIAL_NUM", "1", 0);
            sendData(status(reply, 0, 0, 0, null).bytes());
        }

        private void pair(Out reply, String key, String value, int flag) {
            reply.prefixed(key).prefixed(value).compact(flag);
        }

        private byte[] passwordKey() throws Exception {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(password.getBytes(StandardCharsets.UTF_8));
            sha.update(salt);
            byte[] key = new byte[24];
            System.arraycopy(sha.digest(), 0, key, 0, 20);
            return key;
        }

        /** Runs an OALL8's SQL: a query gets a cursor and its describe, other SQL a row count. */
        private void execute(In m) throws Exception {
            int options = m.integer();
            m.integer();                 // cursor (0: a new one)
            boolean hasSql = m.ub1() != 0;
            m.integer();                 // SQL length
            m.ub1();
            m.integer();                 // 13
            m.ub1();
            m.ub1();
            m.integer();                 // rows asked for
            m.integer();
            m.integer();
            m.ub1();
            int binds = m.integer();
            m.pos += 5;
            m.ub1();
            m.integer();                 // defines
            m.integer();
            m.ub1();
            m.ub1();
            m.ub1();
            m.integer();
            m.ub1();
            m.integer();
            m.integer();
            String sql = hasSql ? m.text() : "";
            for (int k = 0; k < 13; k++) {
                m.integer();
            }
            // the binds' descriptions, then their values in a row data message (7)
            int[] bindTypes = new int[binds];
            String[] bindObjectTypes = new String[binds];
            for (int k = 0; k < binds; k++) {
                bindTypes[k] = m.ub1();
                m.ub1();
                m.ub1();
                m.integer();
                m.compact();             // longest value
                m.pos += 2;
                if (bindTypes[k] == 109) {
                    m.integer();         // a named type's OID: its OWNER.NAME
                    bindObjectTypes[k] = new String(m.clr(), StandardCharsets.UTF_8);
                    m.integer();
                } else {
                    m.pos += 2;
                }
                m.integer();             // scale
                m.ub1();                 // precision
                m.ub1();
            }
            Object[] values = new Object[binds];
            if (binds > 0 && m.ub1() == 7) {
                for (int k = 0; k < binds; k++) {
                    if (bindTypes[k] == 112 || bindTypes[k] == 113) {
                        m.compact();     // a LOB's locator: its length, then its bytes
                    }
                    if (bindTypes[k] == 109) {
                        m.pos += 4;      // an object's image: its length, two flags, the image
                        int length = m.integer();
                        m.pos += 2;
                        values[k] = length == 0 ? null : fromImage(bindObjectTypes[k], m.clr());
                    } else {
                        values[k] = decode(bindTypes[k], m.clr());
                    }
                }
            }
            // the server's bind variables (:1, :name) are H2's ? markers; a ? is refused as the server does
            sql = h2Binds(sql);
            if (sql == null) {
                sendData(status(new Out(), 0, 0, 911, "ORA-00911: invalid character").bytes());
                return;
            }
            // a PL/SQL block that assigns a function's value to the first bind, as the driver
            // writes {? = call f(...)}: H2's CALL of the function (an alias) with the other
            // binds, its value sent back as the OUT bind's in a row data message (7)
            java.util.regex.Matcher function = java.util.regex.Pattern.compile(
                    "(?is)\\s*BEGIN\\s+\\?\\s*:=\\s*([\\w.$]+)\\s*\\((.*)\\)\\s*;\\s*END\\s*;\\s*").matcher(sql);
            if (function.matches() && binds > 0) {
                try (java.sql.PreparedStatement call = db.prepareStatement("CALL " + function.group(1) + "(" + function.group(2) + ")")) {
                    for (int k = 1; k < binds; k++) {
                        call.setObject(k, values[k]);
                    }
                    ResultSet result = call.executeQuery();
                    result.next();
                    Out reply = new Out().ub1(7).clr(encode(bindTypes[0] == 6 ? 2 : bindTypes[0], result, 1)).ub1(0).ub1(0);
                    if ((options & 0x100) != 0) {
                        db.commit();
                    }
                    rpa(reply, 0);
                    sendData(status(reply, 1, 0, 0, null).bytes());
                } catch (SQLException e) {
                    int code = oraCode(e);
                    sendData(status(new Out(), 0, 0, code, String.format("ORA-%05d: %s", code, e.getMessage())).bytes());
                }
                return;
            }
            // CREATE TYPE of an object type (an H2 domain of a ROW) or a collection type (of an ARRAY)
            String createType = "(?is)^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?TYPE\\s+(\\S+)\\s+AS\\s+";
            sql = sql.replaceFirst(createType + "OBJECT\\s*\\((.*)\\)\\s*$", "CREATE DOMAIN $1 AS ROW($2)")
                    .replaceFirst(createType + "VARRAY\\s*\\((\\d+)\\)\\s+OF\\s+(.+?)\\s*$", "CREATE DOMAIN $1 AS $3 ARRAY[$2]")
                    .replaceFirst(createType + "TABLE\\s+OF\\s+(.+?)\\s*$", "CREATE DOMAIN $1 AS $2 ARRAY");
            // a PL/SQL block of one procedure call, as the driver writes {call p(...)}, runs as
            // H2's CALL of the procedure (an H2 alias)
            java.util.regex.Matcher block = java.util.regex.Pattern.compile(
                    "(?is)\\s*BEGIN\\s+([\\w.$]+)\\s*\\((.*)\\)\\s*;\\s*END\\s*;\\s*").matcher(sql);
            // Any other PL/SQL block goes to H2 unchanged, which does not run PL/SQL, while a
            // server would run it.
            if (block.matches()) {
                sql = "CALL " + block.group(1) + "(" + block.group(2) + ")";
            }
            Statement st = binds > 0 ? db.prepareStatement(sql) : db.createStatement();
            try {
                for (int k = 0; k < binds; k++) {
                    ((java.sql.PreparedStatement) st).setObject(k + 1, values[k]);
                }
                boolean query = binds > 0 ? ((java.sql.PreparedStatement) st).execute() : st.execute(sql);
                int id = nextCursor++;
                Out reply = new Out();
                if (query) {
                    ResultSet rows = st.getResultSet();
                    ResultSetMetaData md = rows.getMetaData();
                    int first = 1;
                    String lobTable = lobTable(md);
                    if (lobTable != null) {
                        // writes through a LOB's locator reach its row by the row id: the query
                        // again with _ROWID_ first; when it can't be asked so, the LOBs are read-only
                        java.sql.PreparedStatement again = null;
                        try {
                            again = db.prepareStatement(sql.replaceFirst("(?is)^\\s*SELECT\\s+", "SELECT _ROWID_, "));
                            for (int k = 0; k < binds; k++) {
                                again.setObject(k + 1, values[k]);
                            }
                            ResultSet withIds = again.executeQuery();
                            st.close();
                            st = again;
                            rows = withIds;
                            md = rows.getMetaData();
                            first = 2;
                        } catch (SQLException e) {
                            lobTable = null;
                            if (again != null) {
                                again.close();
                            }
                        }
                    }
                    int[] types = new int[md.getColumnCount() - first + 1];
                    reply.ub1(16).compact(0).compact(0);
                    shortValue(reply, types.length);
                    reply.ub1(0);
                    for (int i = 0; i < types.length; i++) {
                        types[i] = describe(reply, md, i + first);
                    }
                    reply.compact(0).compact(0).compact(0).ub1(0).ub1(0);
                    Cursor cursor = new Cursor(st, rows, types);
                    cursor.first = first;
                    cursor.lobTable = lobTable;
                    cursors.put(id, cursor);
                    rpa(reply, id);
                    sendData(status(reply, 0, id, 0, null).bytes());
                } else {
                    long count = Math.max(st.getUpdateCount(), 0);
                    st.close();
                    if ((options & 0x100) != 0) {
                        db.commit();
                    }
                    rpa(reply, id);
                    sendData(status(reply, count, id, 0, null).bytes());
                }
            } catch (SQLException e) {
                st.close();
                int code = oraCode(e);
                sendData(status(new Out(), 0, 0, code, String.format("ORA-%05d: %s", code, e.getMessage())).bytes());
            }
        }

        /** The return parameters of an OALL8 (part 8), the cursor id third. */
        private void rpa(Out reply, int cursor) {
            reply.ub1(8).ub1(1).ub1(3).compact(0).compact(0).compact(cursor).ub1(0).ub1(0).compact(0);
        }

        /** One column of a describe, its Oracle wire type chosen from H2's type; gives that type. */
        private int describe(Out reply, ResultSetMetaData md, int i) throws SQLException {
            int precision = md.getPrecision(i);
            int scale = md.getScale(i);
            int type;
            int size;
            String named = md.getColumnType(i) == Types.ARRAY || md.getColumnType(i) == Types.OTHER ? namedTypeOf(md, i) : null;
            switch (named != null ? Types.STRUCT : md.getColumnType(i)) {
            case Types.STRUCT:           // a named type's value, as its image
                type = 109;
                size = 4000;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BOOLEAN:
                type = 2;
                size = 22;
                precision = Math.min(precision, 38);
                break;
            case Types.CHAR:
            case Types.NCHAR:
                type = 96;
                size = Math.max(1, Math.min(precision, 2000)) * 4;
                break;
            case Types.DATE:
                type = 12;
                size = 7;
                break;
            case Types.TIMESTAMP:
                type = scale == 0 ? 12 : 180;
                size = scale == 0 ? 7 : 11;
                break;
            case Types.BLOB:
                type = 113;
                size = 4000;
                break;
            case Types.CLOB:
            case Types.NCLOB:
                type = 112;
                size = 4000;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                type = 23;
                size = Math.max(1, Math.min(precision, 2000));
                break;
            case Types.REAL:
                type = 100;
                size = 4;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                type = 101;
                size = 8;
                break;
            default:
                type = 1;
                size = Math.max(1, Math.min(precision, 4000)) * 4;
            }
            boolean text = type == 1 || type == 96 || type == 112;
            reply.ub1(type).ub1(0).ub1(type == 2 ? precision : 0);
            int s = type == 2 ? scale : type == 180 ? scale : 0;
            if (type == 2 || type == 180) {
                shortValue(reply, s);
            } else {
                reply.ub1(s);
            }
            reply.compact(size).compact(0).compact(0).compact(0).ub1(0);
            shortValue(reply, text ? 873 : 0);
            reply.ub1(text ? 1 : 0).compact(text ? Math.min(precision, 4000) : 0);
            reply.ub1(md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1).ub1(0);
            reply.prefixed(md.getColumnLabel(i).toUpperCase());
            if (named == null) {
                reply.compact(0).compact(0);
            } else {                     // the type's owner and name
                reply.prefixed(named.substring(0, named.indexOf('.'))).prefixed(named.substring(named.indexOf('.') + 1));
            }
            reply.compact(0);
            return type;
        }

        /** The OWNER.NAME of the named type (an H2 domain) of a result column; null when it has none. */
        private String namedTypeOf(ResultSetMetaData md, int i) throws SQLException {
            try (java.sql.PreparedStatement q = db.prepareStatement("SELECT DOMAIN_SCHEMA || '.' || DOMAIN_NAME"
                    + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?"
                    + " AND DOMAIN_NAME IS NOT NULL")) {
                q.setString(1, md.getSchemaName(i));
                q.setString(2, md.getTableName(i));
                q.setString(3, md.getColumnName(i));
                ResultSet r = q.executeQuery();
                return r.next() ? r.getString(1) : null;
            }
        }

        /**
         * A named type by its OWNER.NAME, from the dictionary views: 0 and the wire types of an
         * object type's attributes in order, or 1 and the wire type of a collection's elements.
         */
        private int[] namedType(String name) throws SQLException {
            String[] parts = name.split("\\.", 2);
            java.util.List<Integer> types = new java.util.ArrayList<Integer>();
            for (String sql : new String[]{"SELECT 0, ATTR_TYPE_NAME FROM ALL_TYPE_ATTRS WHERE OWNER = ? AND TYPE_NAME = ? ORDER BY ATTR_NO",
                    "SELECT 1, ELEM_TYPE_NAME FROM ALL_COLL_TYPES WHERE OWNER = ? AND TYPE_NAME = ?"}) {
                try (java.sql.PreparedStatement q = db.prepareStatement(sql)) {
                    q.setString(1, parts[0]);
                    q.setString(2, parts[1]);
                    ResultSet r = q.executeQuery();
                    while (r.next()) {
                        if (types.isEmpty()) {
                            types.add(r.getInt(1));
                        }
                        String t = r.getString(2);
                        types.add(t.equals("NUMBER") ? 2 : t.equals("DATE") ? 12 : t.startsWith("TIMESTAMP") ? 180
                                : t.equals("RAW") ? 23 : t.equals("BINARY_FLOAT") ? 100 : t.equals("BINARY_DOUBLE") ? 101
                                : t.equals("CHAR") ? 96 : 1);
                    }
                }
            }
            int[] result = new int[types.size()];
            for (int k = 0; k < result.length; k++) {
                result[k] = types.get(k);
            }
            return result;
        }

        /**
         * A named type's value as its image: 0x84 (object) or 0x88 (collection), 1, 0xFE and the
         * image's length in four bytes; then an object's attributes, or a collection's flags 1 1 0,
         * its element count and elements; each a length and its bytes in the wire form, 0xFF for NULL.
         */
        private byte[] image(String name, Object value) throws SQLException {
            int[] types = namedType(name);
            Out body = new Out();
            if (types[0] == 1) {
                ResultSet elements = ((java.sql.Array) value).getResultSet();
                java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
                while (elements.next()) {
                    items.add(encode(types[1], elements, 2));
                }
                element(body.ub1(1).ub1(1).ub1(0), new byte[items.size()], true);
                for (byte[] item : items) {
                    element(body, item, false);
                }
            } else {
                ResultSet row = (ResultSet) value;
                row.next();
                for (int k = 1; k < types.length; k++) {
                    element(body, encode(types[k], row, k), false);
                }
            }
            byte[] b = body.bytes();
            return new Out().ub1(types[0] == 1 ? 0x88 : 0x84).ub1(1).ub1(0xFE).ub4(b.length + 7).raw(b).bytes();
        }

        /** One length (of b, or b's length alone when lengthOnly), then b; NULL is 0xFF. */
        private void element(Out out, byte[] b, boolean lengthOnly) {
            if (b == null) {
                out.ub1(0xFF);
                return;
            }
            if (b.length <= 250) {
                out.ub1(b.length);
            } else {
                out.ub1(0xFE).ub4(b.length);
            }
            if (!lengthOnly) {
                out.raw(b);
            }
        }

        /** A bound image (see image) as H2's value: an object as a row, a collection as an array. */
        private Object fromImage(String name, byte[] image) throws SQLException {
            int[] types = namedType(name);
            In in = new In(image, 7);
            Object[] values = new Object[types[0] == 1 ? 0 : types.length - 1];
            if (types[0] == 1) {
                in.pos += 3;
                values = new Object[length(in)];
            }
            for (int k = 0; k < values.length; k++) {
                int type = types[types[0] == 1 ? 1 : k + 1];
                int n = length(in);
                values[k] = n < 0 ? null : decode(type, java.util.Arrays.copyOfRange(in.b, in.pos, in.pos += n));
            }
            if (types[0] == 1) {
                return values;
            }
            org.h2.tools.SimpleResultSet row = new org.h2.tools.SimpleResultSet();
            for (int k = 0; k < values.length; k++) {
                int type = types[k + 1];
                row.addColumn("A" + k, type == 2 ? Types.NUMERIC : type == 12 || type == 180 ? Types.TIMESTAMP
                        : type == 23 ? Types.VARBINARY : type == 100 ? Types.REAL : type == 101 ? Types.DOUBLE : Types.VARCHAR, 0, 0);
            }
            row.addRow(values);
            return row;
        }

        /** A length in an image (see element); -1 for NULL. */
        private int length(In in) {
            int n = in.ub1();
            return n == 0xFF || n == 0xFD ? -1 : n == 0xFE ? in.ub4() : n;
        }

        /** A short as the driver reads it: 0 alone, else its byte count (0x80 when negative). */
        private void shortValue(Out reply, int v) {
            int m = Math.abs(v);
            if (v == 0) {
                reply.ub1(0);
            } else if (m < 256) {
                reply.ub1(v < 0 ? 0x81 : 1).ub1(m);
            } else {
                reply.ub1(v < 0 ? 0x82 : 2).ub2(m);
            }
        }

        /** Up to count rows of a cursor after a row header; ORA-01403 once they are all sent. */
        private void fetch(int id, int count) throws Exception {
            Cursor c = cursors.get(id);
            if (c == null) {
                sendData(status(new Out(), 0, 0, 1001, "ORA-01001: invalid cursor").bytes());
                return;
            }
            Out reply = new Out();
            reply.ub1(6).ub1(0).ub1(0).ub1(0).ub1(0).ub1(0).ub1(0).ub1(0);
            int sent = 0;
            boolean more = true;
            try {
                while (sent < Math.max(count, 1) && (more = c.rows.next())) {
                    reply.ub1(7);
                    for (int i = 0; i < c.types.length; i++) {
                        if (c.types[i] == 109) {
                            // an object's value: OID length (0) and four bytes, the image's length, flags, image
                            Object value = c.rows.getObject(i + c.first);
                            byte[] image = value == null ? null : image(namedTypeOf(c.rows.getMetaData(), i + c.first), value);
                            reply.compact(0).raw(new byte[4]).compact(image == null ? 0 : image.length).ub1(0);
                            if (image != null) {
                                reply.clr(image);
                            }
                            reply.ub1(0);
                        } else if (c.types[i] == 112 || c.types[i] == 113) {
                            byte[] locator = locator(c, c.types[i], i + c.first);
                            reply.compact(locator == null ? 0 : locator.length);
                            if (locator != null) {
                                reply.clr(locator);
                            }
                            reply.ub1(0);
                        } else {
                            reply.clr(encode(c.types[i], c.rows, i + c.first)).ub1(0);
                        }
                    }
                    sent++;
                }
            } catch (SQLException e) {
                int code = oraCode(e);
                sendData(status(reply, sent, id, code, String.format("ORA-%05d: %s", code, e.getMessage())).bytes());
                return;
            }
            if (!more || sent == 0) {
                sendData(status(reply, sent, id, 1403, "ORA-01403: no data found").bytes());
            } else {
                sendData(status(reply, sent, id, 0, null).bytes());
            }
        }

        /**
         * The LOB values handed out by locator, by the id the locator carries (bytes 10 to 17):
         * the value, and where it is stored (table, column, row id) when that is known.
         */
        private final Map<Long, Object[]> lobs = new HashMap<Long, Object[]>();

        /** The table ("SCHEMA"."TABLE") all the LOB columns of a result come from; null if none or several. */
        private String lobTable(ResultSetMetaData md) throws SQLException {
            String table = null;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                int t = md.getColumnType(i);
                if (t == Types.BLOB || t == Types.CLOB || t == Types.NCLOB) {
                    if (md.getTableName(i) == null || md.getTableName(i).isEmpty()) {
                        return null;
                    }
                    String name = "\"" + md.getSchemaName(i) + "\".\"" + md.getTableName(i) + "\"";
                    if (table != null && !table.equals(name)) {
                        return null;
                    }
                    table = name;
                }
            }
            return table;
        }
        private long nextLob = 1;

        /**
         * A locator for the LOB of a column: 40 bytes; byte 6 tells a BLOB (0x80) from a CLOB,
         * whose character set (AL32UTF8) is at bytes 20 and 21; the value is kept under its id.
         */
        private byte[] locator(Cursor c, int type, int i) throws SQLException {
            ResultSet rows = c.rows;
            Object value = type == 113 ? rows.getBytes(i) : rows.getString(i);
            if (value == null) {
                return null;
            }
            long id = nextLob++;
            lobs.put(id, new Object[]{value, c.lobTable, rows.getMetaData().getColumnName(i), c.first == 2 ? rows.getLong(1) : null});
            byte[] b = new byte[40];
            b[1] = 38;
            b[6] = (byte) (type == 113 ? 0x80 : 0);
            b[7] = 1;
            for (int k = 0; k < 8; k++) {
                b[10 + k] = (byte) (id >>> (56 - 8 * k));
            }
            b[20] = (byte) (873 >> 8);
            b[21] = (byte) 873;
            return b;
        }

        /**
         * A LOB operation (function 96) on a locator this stand-in handed out: 1 the length (bytes,
         * or chars of a CLOB), 2 a read of amount from a 1-based offset (the data as part 14),
         * 512 a free. The reply returns the locator, the data form when one was sent, and the
         * amount.
         */
        private void lobOperation(In m) throws Exception {
            boolean hasLocator = m.ub1() != 0;
            int locatorLength = m.integer();
            m.ub1();
            m.integer();
            m.ub1();
            m.ub1();
            boolean hasForm = m.ub1() != 0;
            m.ub1();
            boolean rowIds = m.ub1() != 0;
            int op = m.integer();
            m.ub1();
            m.integer();
            long offset = m.compact();
            m.integer();
            boolean amountSent = m.ub1() != 0;
            m.pos += 6;
            byte[] locator = hasLocator || locatorLength > 0 ? m.clr() : new byte[0];
            int form = hasForm ? (int) m.compact() : 0;
            long amount = amountSent ? m.compact() : 0;
            long id = lobId(locator);
            Object[] lob = lobs.get(id);
            byte[] written = op == 64 && m.pos < m.b.length && m.ub1() == 14 ? m.clr() : null;
            if (lob == null) {
                sendData(status(new Out(), 0, 0, 22275, "ORA-22275: invalid LOB locator specified").bytes());
                return;
            }
            Object value = lob[0];
            Out reply = new Out();
            int length = value instanceof byte[] ? ((byte[]) value).length : ((String) value).length();
            switch (op) {
            case 32:                     // trim to amount
            case 64: {                   // write the data at offset (from 1)
                // A trim or write needs only a known row id here, no lock on the row. A server
                // answers ORA-22920 unless the row was selected FOR UPDATE; here the code means
                // the row id is unknown.
                if ((op == 64 && written == null) || lob[3] == null) {
                    sendData(status(new Out(), 0, 0, 22920, "ORA-22920: row containing the LOB value is not locked").bytes());
                    return;
                }
                int at = (int) Math.max(offset, 1) - 1;
                if (value instanceof byte[]) {
                    byte[] b = (byte[]) value;
                    if (op == 32) {
                        value = java.util.Arrays.copyOf(b, (int) Math.min(amount, b.length));
                    } else {
                        byte[] n = java.util.Arrays.copyOf(b, Math.max(b.length, at + written.length));
                        System.arraycopy(written, 0, n, at, written.length);
                        value = n;
                        amount = written.length;
                    }
                } else {
                    String t = (String) value;
                    if (op == 32) {
                        value = t.substring(0, (int) Math.min(amount, t.length()));
                    } else {
                        String part = new String(written, StandardCharsets.UTF_8);
                        StringBuilder n = new StringBuilder(t);
                        while (n.length() < at) {
                            n.append(' ');
                        }
                        n.replace(at, Math.min(n.length(), at + part.length()), part);
                        value = n.toString();
                        amount = part.length();
                    }
                }
                lob[0] = value;
                try (java.sql.PreparedStatement update = db.prepareStatement(
                        "UPDATE " + lob[1] + " SET \"" + lob[2] + "\" = ? WHERE _ROWID_ = ?")) {
                    update.setObject(1, value);
                    update.setLong(2, (Long) lob[3]);
                    update.executeUpdate();
                }
                break;
            }
            case 1:
                amount = length;
                break;
            case 2: {
                int from = (int) Math.min(Math.max(offset, 1) - 1, length);
                int to = (int) Math.min(from + amount, length);
                byte[] data = value instanceof byte[] ? java.util.Arrays.copyOfRange((byte[]) value, from, to)
                        : ((String) value).substring(from, to).getBytes(StandardCharsets.UTF_8);
                reply.ub1(14).clr(data);
                amount = to - from;
                break;
            }
            case 512:
                lobs.remove(id);
                break;
            default:
                sendData(status(new Out(), 0, 0, 22275, "ORA-22275: LOB operation " + op + " is not supported here").bytes());
                return;
            }
            reply.ub1(8).raw(locator);
            if (hasForm) {
                shortValue(reply, form);
            }
            if (amountSent) {
                reply.compact(amount);
            }
            if (rowIds) {
                reply.ub1(0);
            }
            sendData(status(reply, 0, 0, 0, null).bytes());
        }

        /** The session's connection to H2, an XA connection, without autocommit. */
        private void openDatabase() throws SQLException {
            org.h2.jdbcx.JdbcDataSource source = new org.h2.jdbcx.JdbcDataSource();
            source.setURL("jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
            source.setUser("sa");
            xaConnection = source.getXAConnection();
            xa = xaConnection.getXAResource();
            db = xaConnection.getConnection();
            db.setAutoCommit(false);
        }

        /** The session's XA connection to H2, whose XAResource runs the branches. */
        private javax.sql.XAConnection xaConnection;
        private javax.transaction.xa.XAResource xa;

        /** The Xid of an XA call: format id, global id and branch qualifier, equal by value. */
        private javax.transaction.xa.Xid xid(int format, byte[] global, byte[] branch) {
            return new BranchXid(format, global, branch);
        }

        /**
         * XA start (operation 1) or detach (2) of a branch (function 103), run by H2's XAResource;
         * a start answers the branch's context, which the detach sends back.
         */
        private void xaSwitch(In m) throws Exception {
            int op = m.integer();
            m.ub1();
            m.integer();
            int format = m.integer();
            int globalLength = m.integer();
            int branchLength = m.integer();
            m.ub1();
            m.integer();
            int flags = m.integer();
            m.integer();                 // timeout
            m.pos += 3;
            m.ub1();
            m.integer();
            m.ub1();
            m.integer();
            if (op != 1) {
                m.clr();                 // the context
            }
            byte[] global = m.clr();
            byte[] branch = m.clr();
            javax.transaction.xa.Xid xid = xid(format, global, branch);
            try {
                Out reply = new Out().ub1(8).compact(0);
                if (op == 1) {
                    xa.start(xid, flags);
                } else {
                    xa.end(xid, flags == 0 ? javax.transaction.xa.XAResource.TMSUCCESS : flags);
                }
                // the branch's context, answered again by the detach: its ids' lengths
                byte[] context = java.nio.ByteBuffer.allocate(4).putInt(globalLength * 256 + branchLength).array();
                reply.compact(context.length).raw(context);
                sendData(status(reply, 0, 0, 0, null).bytes());
            } catch (javax.transaction.xa.XAException e) {
                sendData(xaError(e).bytes());
            }
        }

        /**
         * A branch's change of state (function 104): 1 commit (one phase with TMONEPHASE), 2
         * rollback, 3 prepare (answering 1, or 4 when read-only), 4 forget.
         */
        private void xaChangeState(In m) throws Exception {
            int op = m.integer();
            m.ub1();
            int contextLength = m.integer();
            int format = m.integer();
            m.integer();
            m.integer();
            m.ub1();
            m.integer();
            m.integer();                 // timeout
            int flags = m.integer();
            m.ub1();
            if (op != 5 && contextLength > 0) {
                m.clr();
            }
            m.integer();
            byte[] global = m.clr();
            byte[] branch = m.clr();
            javax.transaction.xa.Xid xid = xid(format, global, branch);
            int state = 0;
            javax.sql.XAConnection holder = op == 3 ? null : prepared.remove(xid);
            javax.transaction.xa.XAResource resource = xa;
            try {
                if (holder != null) {
                    resource = holder.getXAResource();
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }
            try {
                if (holder == null && ((op == 1 && (flags & javax.transaction.xa.XAResource.TMONEPHASE) == 0) || op == 4)) {
                    throw new javax.transaction.xa.XAException(javax.transaction.xa.XAException.XAER_NOTA); // not prepared
                }
                switch (op) {
                case 1:
                    resource.commit(xid, (flags & javax.transaction.xa.XAResource.TMONEPHASE) != 0);
                    break;
                case 2:
                    resource.rollback(xid);
                    break;
                case 3:
                    state = xa.prepare(xid) == javax.transaction.xa.XAResource.XA_RDONLY ? 4 : 1;
                    // a prepared branch no longer belongs to the session: its H2 connection
                    // holds it in doubt until a commit or rollback from any session, and the
                    // session goes on with a new connection
                    prepared.put(xid, xaConnection);
                    openDatabase();
                    break;
                default:
                    resource.forget(xid);
                }
                sendData(status(new Out().ub1(8).compact(state), 0, 0, 0, null).bytes());
            } catch (javax.transaction.xa.XAException e) {
                sendData(xaError(e).bytes());
            } finally {
                if (holder != null) {
                    try {
                        holder.close();
                    } catch (SQLException e) {
                        // the branch is done either way
                    }
                }
            }
        }

        private Out xaError(javax.transaction.xa.XAException e) {
            return e.errorCode == javax.transaction.xa.XAException.XAER_NOTA
                    ? status(new Out(), 0, 0, 24756, "ORA-24756: transaction does not exist")
                    : status(new Out(), 0, 0, 24763, "ORA-24763: transaction operation cannot be completed now (" + e.errorCode + ")");
        }

        /** The direct path loads under way: the INSERT of their table's columns and the columns' wire types. */
        private final Map<Integer, Object[]> loads = new HashMap<Integer, Object[]>();

        /**
         * Direct path prepare (function 128): the schema (pair flag 3), the table (1) and the
         * columns (4). The answer describes the columns and gives the rows a load call may carry
         * and the load's cursor.
         */
        private void loadPrepare(In m) throws Exception {
            m.ub1();
            m.ub1();
            m.ub1();
            int pairs = m.integer();
            String schema = null;
            String table = null;
            java.util.List<String> columns = new java.util.ArrayList<String>();
            for (int i = 0; i < pairs; i++) {
                m.integer();
                String value = m.text();
                m.ub1();
                m.ub1();
                int flag = m.ub1();
                if (flag == 3) {
                    schema = value;
                } else if (flag == 1) {
                    table = value;
                } else {
                    columns.add(value);
                }
            }
            String target = (schema != null ? schema + "." : "") + table;
            String names = String.join(", ", columns);
            try (Statement st = db.createStatement()) {
                ResultSetMetaData md = st.executeQuery("SELECT " + names + " FROM " + target + " WHERE 1 = 0").getMetaData();
                int[] types = new int[columns.size()];
                Out reply = new Out().ub1(8);
                shortValue(reply, types.length);
                for (int i = 1; i <= types.length; i++) {
                    types[i - 1] = describe(reply, md, i);
                }
                int id = nextCursor++;
                reply.compact(0).compact(4).compact(0).compact(300).compact(0).compact(id);
                StringBuilder marks = new StringBuilder();
                for (int i = 0; i < types.length; i++) {
                    marks.append(i == 0 ? "?" : ", ?");
                }
                loads.put(id, new Object[]{"INSERT INTO " + target + " (" + names + ") VALUES (" + marks + ")", types});
                sendData(status(reply, 0, id, 0, null).bytes());
            } catch (SQLException e) {
                int code = oraCode(e);
                sendData(status(new Out(), 0, 0, code, String.format("ORA-%05d: %s", code, e.getMessage())).bytes());
            }
        }

        /**
         * Direct path load (function 129): the rows of the stream, each in one piece or several
         * (flags 1 first, 2 last; a piece that is not the last cuts its last cell, which the next
         * piece goes on with), each cell a length (254 and two bytes from 250 on) and its bytes,
         * 255 for NULL. They are inserted; the status gives their count.
         */
        private void loadRows(In m) throws Exception {
            int id = m.integer();
            m.ub1();
            int rows = m.integer();
            m.integer();
            m.pos += 4;
            Object[] load = loads.get(id);
            if (load == null) {
                sendData(status(new Out(), 0, 0, 1001, "ORA-01001: invalid cursor").bytes());
                return;
            }
            int[] types = (int[]) load[1];
            m.ub1();                     // data form
            int done = 0;
            try (java.sql.PreparedStatement insert = db.prepareStatement((String) load[0])) {
                for (int r = 0; r < rows; r++) {
                    java.util.List<byte[]> cells = new java.util.ArrayList<byte[]>();
                    boolean cut = false;
                    for (;;) {
                        int flags = m.ub1();
                        int count = m.integer();
                        for (int c = 0; c < count; c++) {
                            int n = m.ub1();
                            byte[] cell = null;
                            if (n != 255) {
                                if (n == 254) {
                                    n = m.ub2();
                                }
                                cell = java.util.Arrays.copyOfRange(m.b, m.pos, m.pos + n);
                                m.pos += n;
                            }
                            if (c == 0 && cut) {
                                byte[] head = cells.remove(cells.size() - 1);
                                byte[] joined = java.util.Arrays.copyOf(head, head.length + cell.length);
                                System.arraycopy(cell, 0, joined, head.length, cell.length);
                                cell = joined;
                            }
                            cells.add(cell);
                        }
                        if ((flags & 2) != 0) {
                            break;
                        }
                        cut = true;
                    }
                    for (int c = 0; c < types.length; c++) {
                        byte[] cell = cells.get(c);
                        insert.setObject(c + 1, cell == null ? null : decode(types[c], cell));
                    }
                    insert.executeUpdate();
                    done++;
                }
                sendData(status(new Out(), done, id, 0, null).bytes());
            } catch (SQLException e) {
                int code = oraCode(e);
                sendData(status(new Out(), done, id, code, String.format("ORA-%05d: %s", code, e.getMessage())).bytes());
            }
        }

        /** Direct path finish (function 130, flags 2) commits the load's rows; other flags abort it. */
        private void loadFinish(In m) throws Exception {
            m.ub1();
            int flags = m.ub1();
            loads.remove(m.integer());
            if (flags == 2) {
                db.commit();
            } else {
                db.rollback();
            }
            sendData(status(new Out(), 0, 0, 0, null).bytes());
        }

        /** A status (part 4) as the driver reads it at TTC version 6, after the parts before it. */
        private Out status(Out reply, long rows, int cursor, int error, String message) {
            reply.ub1(4).ub1(0);                          // the leading short of version 3 on
            reply.compact(rows).compact(error);
            reply.ub1(0).ub1(0);                          // flags
            shortValue(reply, cursor);
            reply.ub1(0).ub1(0).ub1(0).ub1(0).ub1(0);     // columns, key type and flags, parse state
            reply.ub1(0).ub1(0).ub1(0);                   // parse flags, cursor type, function code
            reply.ub1(0).ub1(0).ub1(0).ub1(0).ub1(0);     // row id
            reply.compact(0).ub1(0).ub1(0).ub1(0);        // batch count, transaction, result flags, warnings
            byte[] text = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
            reply.compact(text.length).compact(0).ub1(0).ub1(0).ub1(0);
            if (error != 0) {
                reply.clr(text);
            }
            return reply;
        }
    }

    /** A branch id equal to another of the same values, as H2's XAResource compares them. */
    static final class BranchXid implements javax.transaction.xa.Xid {
        private final int format;
        private final byte[] global;
        private final byte[] branch;

        BranchXid(int format, byte[] global, byte[] branch) {
            this.format = format;
            this.global = global;
            this.branch = branch;
        }

        public int getFormatId() {
            return format;
        }

        public byte[] getGlobalTransactionId() {
            return global;
        }

        public byte[] getBranchQualifier() {
            return branch;
        }

        public boolean equals(Object o) {
            if (!(o instanceof javax.transaction.xa.Xid)) {
                return false;
            }
            javax.transaction.xa.Xid x = (javax.transaction.xa.Xid) o;
            return x.getFormatId() == format && java.util.Arrays.equals(x.getGlobalTransactionId(), global)
                    && java.util.Arrays.equals(x.getBranchQualifier(), branch);
        }

        public int hashCode() {
            return format * 31 + java.util.Arrays.hashCode(global) * 17 + java.util.Arrays.hashCode(branch);
        }
    }

    /** The wire types this stand-in sends. */
    static boolean encodable(int type) {
        switch (type) {
        case 1:
        case 2:
        case 12:
        case 23:
        case 96:
        case 100:
        case 101:
        case 180:
            return true;
        default:
            return false;
        }
    }

    /** A column value in its wire form; empty for NULL. */
    static byte[] encode(int type, ResultSet rows, int i) throws SQLException {
        switch (type) {
        case 2: {
            Object o = rows.getObject(i);
            if (o == null) {
                return null;
            }
            return number(o instanceof Boolean ? ((Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO) : rows.getBigDecimal(i));
        }
        case 12:
        case 180: {
            Timestamp t = rows.getTimestamp(i);
            if (t == null) {
                return null;
            }
            java.time.LocalDateTime d = t.toLocalDateTime();
            byte[] b = new byte[type == 12 ? 7 : 11];
            b[0] = (byte) (d.getYear() / 100 + 100);
            b[1] = (byte) (d.getYear() % 100 + 100);
            b[2] = (byte) d.getMonthValue();
            b[3] = (byte) d.getDayOfMonth();
            b[4] = (byte) (d.getHour() + 1);
            b[5] = (byte) (d.getMinute() + 1);
            b[6] = (byte) (d.getSecond() + 1);
            if (type == 180) {
                int n = d.getNano();
                b[7] = (byte) (n >>> 24);
                b[8] = (byte) (n >>> 16);
                b[9] = (byte) (n >>> 8);
                b[10] = (byte) n;
            }
            return b;
        }
        case 23:
            return rows.getBytes(i);
        case 100: {
            float f = rows.getFloat(i);
            if (rows.wasNull()) {
                return null;
            }
            int bits = Float.floatToIntBits(f);
            bits = bits < 0 ? ~bits : bits | 0x80000000;
            return new byte[]{(byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits};
        }
        case 101: {
            double d = rows.getDouble(i);
            if (rows.wasNull()) {
                return null;
            }
            long bits = Double.doubleToLongBits(d);
            bits = bits < 0 ? ~bits : bits | 0x8000000000000000L;
            byte[] b = new byte[8];
            for (int k = 0; k < 8; k++) {
                b[k] = (byte) (bits >>> (56 - 8 * k));
            }
            return b;
        }
        default: {
            String s = rows.getString(i);
            return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
        }
        }
    }

    /** A bind value from its wire form; null for an empty one. */
    static Object decode(int type, byte[] b) {
        if (b.length == 0) {
            return null;
        }
        switch (type) {
        case 2:
        case 6:
            return unnumber(b);
        case 12:
        case 180: {
            int nanos = b.length >= 11 ? ((b[7] & 255) << 24) | ((b[8] & 255) << 16) | ((b[9] & 255) << 8) | (b[10] & 255) : 0;
            return Timestamp.valueOf(java.time.LocalDateTime.of(((b[0] & 255) - 100) * 100 + (b[1] & 255) - 100,
                    b[2], b[3], b[4] - 1, b[5] - 1, b[6] - 1, nanos));
        }
        case 23:
        case 112:
        case 113:
            return b;
        case 100: {
            int bits = ((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
            return Float.intBitsToFloat(bits < 0 ? bits & 0x7FFFFFFF : ~bits);
        }
        case 101: {
            long bits = 0;
            for (int k = 0; k < 8; k++) {
                bits = (bits << 8) | (b[k] & 255);
            }
            return Double.longBitsToDouble(bits < 0 ? bits & 0x7FFFFFFFFFFFFFFFL : ~bits);
        }
        default:
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** A NUMBER's value (see number). */
    static BigDecimal unnumber(byte[] b) {
        if (b.length == 1 && (b[0] & 255) == 0x80) {
            return BigDecimal.ZERO;
        }
        boolean positive = (b[0] & 0x80) != 0;
        int exponent = ((positive ? b[0] : ~b[0]) & 0x7F) - 65;
        BigDecimal v = BigDecimal.ZERO;
        for (int k = 1; k < b.length; k++) {
            int d = b[k] & 255;
            if (!positive && d == 102) {
                break;
            }
            v = v.add(BigDecimal.valueOf(positive ? d - 1 : 101 - d).scaleByPowerOfTen(2 * (exponent - k + 1)));
        }
        return positive ? v : v.negate();
    }

    /**
     * A NUMBER: an exponent byte (base 100, 193 + exponent when positive, 62 - exponent when
     * negative), then the base-100 digits, each plus 1 (positive) or 101 minus it (negative, with
     * 102 after fewer than 20 digits); zero is 0x80 alone.
     */
    static byte[] number(BigDecimal v) {
        if (v.signum() == 0) {
            return new byte[]{(byte) 0x80};
        }
        boolean negative = v.signum() < 0;
        String plain = v.abs().stripTrailingZeros().toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        String fraction = dot < 0 ? "" : plain.substring(dot + 1);
        if (whole.equals("0")) {
            whole = "";
        }
        if (whole.length() % 2 == 1) {
            whole = "0" + whole;
        }
        if (fraction.length() % 2 == 1) {
            fraction = fraction + "0";
        }
        String digits = whole + fraction;
        int exponent = whole.length() / 2 - 1;
        int start = 0;
        while (digits.startsWith("00", start)) {
            start += 2;
            exponent--;
        }
        int end = digits.length();
        while (end > start && digits.startsWith("00", end - 2)) {
            end -= 2;
        }
        int count = Math.min((end - start) / 2, 20);
        byte[] b = new byte[1 + count + (negative && count < 20 ? 1 : 0)];
        b[0] = (byte) (negative ? 62 - exponent : 193 + exponent);
        for (int k = 0; k < count; k++) {
            int d = Integer.parseInt(digits.substring(start + 2 * k, start + 2 * k + 2));
            b[1 + k] = (byte) (negative ? 101 - d : d + 1);
        }
        if (negative && count < 20) {
            b[b.length - 1] = 102;
        }
        return b;
    }

    /**
     * The SQL with each bind variable (:1, :name) outside quotes and comments as H2's ? marker,
     * in the order they stand (a server binds SQL by position); null when a ? stands there. H2's
     * $$ texts (CREATE ALIAS) are kept as they are.
     */
    static String h2Binds(String sql) {
        StringBuilder h2 = new StringBuilder(sql.length());
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            String close = c == '\'' || c == '"' ? String.valueOf(c) : sql.startsWith("$$", i) ? "$$"
                    : sql.startsWith("--", i) ? "\n" : sql.startsWith("/*", i) ? "*/" : null;
            if (close != null) {
                int end = sql.indexOf(close, i + (close.length() == 2 ? 2 : 1));
                end = end < 0 ? sql.length() : end + close.length();
                h2.append(sql, i, end);
                i = end - 1;
            } else if (c == '?') {
                return null;
            } else if (c == ':' && i + 1 < sql.length() && Character.isLetterOrDigit(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                h2.append('?');
                while (i + 1 < sql.length() && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
                    i++;
                }
            } else {
                h2.append(c);
            }
        }
        return h2.toString();
    }

    /** H2's error as the ORA error a server gives for it. */
    static int oraCode(SQLException e) {
        switch (e.getErrorCode()) {
        case 42101:
            return 955;   // name is already used by an existing object
        case 42102:
        case 42104:
            return 942;   // table or view does not exist
        case 42122:
            return 904;   // invalid identifier
        case 23505:
            return 1;     // unique constraint violated
        case 23502:
            return 1400;  // cannot insert NULL
        case 22018:
            return 1722;  // invalid number
        case 22012:
            return 1476;  // divisor is equal to zero
        case 22001:
            return 12899; // value too large for column
        case 21002:
            return 913;   // too many values
        case 42000:
        case 42001:
            return 900;   // invalid SQL statement
        // Every H2 error not listed above becomes ORA-00604, where a server gives the error of the
        // actual cause.
        default:
            return 604;   // error occurred at recursive SQL level
        }
    }

    /** An RC4 stream of 128-bit key MD5(secret, label); RC4 encrypts and decrypts alike. */
    static Cipher rc4(byte[] secret, String label) throws java.security.GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(secret);
        md5.update(label.getBytes(StandardCharsets.US_ASCII));
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(), "ARCFOUR"));
        return c;
    }

    static byte[] aes(int mode, byte[] key, byte[] data, boolean padded) throws Exception {
        Cipher c = Cipher.getInstance(padded ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /** MD5 of the first 16 and of the last 8 of bytes 16 to 39 of the two keys XORed. */
    static byte[] comboKey(byte[] serverKey, byte[] clientKey) throws Exception {
        byte[] mixed = new byte[24];
        for (int i = 0; i < 24; i++) {
            mixed[i] = (byte) (serverKey[16 + i] ^ clientKey[16 + i]);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = new byte[24];
        md5.update(mixed, 0, 16);
        System.arraycopy(md5.digest(), 0, key, 0, 16);
        md5.update(mixed, 16, 8);
        System.arraycopy(md5.digest(), 0, key, 16, 8);
        return key;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 255));
        }
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
