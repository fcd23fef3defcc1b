package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.NetMessage;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.ServerInfoMessage;
import com.dalretec.jdbc.oracle.net8.StatusMessage;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleDatum;
import com.dalretec.oracleutil.CharConverter;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The Oracle connection as its values and messages see it: scratch buffers shared by the values
 * of the connection and the time zone work of the timestamp values.
 */
public class OracleImplConnection extends OracleConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The Net8 session of this connection. */
    public NetSession netSession;
    /** Server version as a number, such as 1102000000 for 11.2. */
    public long serverVersion;
    /** TTC protocol version the server agreed to (ProtocolMessage). */
    public int protocolVersion;
    /** Flags of the server from the protocol negotiation (ProtocolMessage). */
    public int serverFlags;
    /** Chars of LOBs in fixed-width forms are passed through the connection's converter. */
    public boolean convertEnabled;
    /** LOB data is written in raw packets after lobPacketHeader rather than as a bind value. */
    public boolean directLobWrite;
    public byte[] lobPacketHeader;
    /** Chunk size of the LOBs of this connection, in bytes or chars. */
    public int lobChunkSize = 4000;
    /** Major version of the server (11 for 11.2) and the XA names sent with XA calls to it. */
    public int majorVersion;
    public String xaName;
    public String xaQualifier;
    /** Character set ids: the database's, the national one and the client's (873 = AL32UTF8). */
    public int databaseCharsetId = 873;
    public int nationalCharsetId = 2000;
    public int clientCharsetId = 873;
    /**
     * Matches the default 873 (AL32UTF8) set above.
     */
    public CharConverter charsetConverter = new CharConverter("UTF-8");
    /** Converter of the national character set (AL16UTF16). */
    public CharConverter unicodeConverter = new CharConverter("UTF-16BE");
    /**
     * How the text inside an XMLTYPE image is read: as VARCHAR (default), as LONG text, or as RAW
     * bytes, by the header of its payload.
     */
    public AttributeDescriptor defaultDescriptor = textDescriptor(1, charsetConverter);
    /**
     * Field initializers run in declaration order, so charsetConverter is already set when these
     * descriptors take it; declared below them it would still be null here.
     */
    public AttributeDescriptor longDescriptor = textDescriptor(8, charsetConverter);
    public AttributeDescriptor rawDescriptor = textDescriptor(23, null);
    /** The user-defined types described on this connection, by schema.name. */
    public java.util.HashMap<String, TypeDescriptor> typeDescriptors = new java.util.HashMap<String, TypeDescriptor>();
    /** Settings: FLOAT columns reported with their own precision, NUMBER precision mode (1 = 38). */
    public boolean floatAsDecimal;
    public int numberPrecisionMode;
    /** DATE columns reported as TIMESTAMP; TIMESTAMP WITH TIME ZONE reported as TIMESTAMP. */
    public boolean dateAsTimestamp;
    public boolean timestampTzAsTimestamp;
    /** Longest character bind sent inline; longer ones go after the others. */
    public int maxCharBindLength = 4000;
    /** Lengths of character binds are counted in bytes rather than chars. */
    public boolean useBytesLength;
    /** Largest LOB prefetch the server accepts in an execute. */
    public int maxCursorSize;
    /** SQL text goes out length-prefixed (variable length encoding). */
    public boolean lengthPrefixed = true;
    /** Buffer size of values read through a locator or a stream. */
    public int defaultBufferSize = 4096;
    /** Statements keep their server cursor for the next execute. */
    public boolean cacheStatements;
    /** Bytes of each LOB that come with its row; -1 when LOB data isn't prefetched. */
    public int lobPrefetchSize = -1;
    /** Set when the server sends an extra flags value before each status. */
    public boolean extendedStatus;
    /** Set when queries run through the execute request (OALL8) rather than the bind request. */
    public boolean useExtendedExecute;
    /** Scratch chars for formatting values; the text is copied out before it is reused. */
    public char[] charBuffer = new char[128];
    /** Scratch for building number strings. */
    public StringBuilder numberBuffer = new StringBuilder(64);
    /** Calendar of the session time zone, used to show values kept in UTC. */
    public Calendar formatCalendar = Calendar.getInstance();
    /** Calendar in UTC, holding the fields of the latest value decoded. */
    public Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /** When set, suffixChars (such as a time zone name) follow formatted timestamps. */
    public boolean hasSuffix;
    public char[] suffixChars = new char[0];

    /**
     * A TIMESTAMP WITH TIME ZONE value names its zone by region when the high bit of byte 11 is
     * set. The region table is not at hand, so the offset of the session time zone at the
     * value's instant is written in its place, in the hour+20, minute+60 form of bytes 11 and 12.
     */
    public void adjustTimeZoneBytes(byte[] bytes) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // The year bytes hold century and year, each plus 100 (120, 124 for 2024); the month byte
        // is 1-based while Calendar's month is 0-based; hour, minute and second are stored plus 1.
        utc.set(((bytes[0] & 255) - 100) * 100 + (bytes[1] & 255) - 100, bytes[2] - 1, bytes[3],
                bytes[4] - 1, bytes[5] - 1, bytes[6] - 1);
        // The offset at the value's own instant, so the daylight saving of that date applies.
        int offsetMinutes = formatCalendar.getTimeZone().getOffset(utc.getTimeInMillis()) / 60000;
        // Java division truncates, so both parts carry the sign: -330 minutes gives bytes 15 and
        // 30, +330 gives 25 and 90.
        bytes[11] = (byte) (offsetMinutes / 60 + 20);
        bytes[12] = (byte) (offsetMinutes % 60 + 60);
    }

    /** The offset of the session time zone from UTC now, in minutes. */
    private int zoneOffsetMinutes() {
        // Taken at the current instant, so daylight saving applies as of now and not as of any
        // value.
        return formatCalendar.getTimeZone().getOffset(System.currentTimeMillis()) / 60000;
    }

    /** Hours of the session time zone's offset from UTC. */
    public int getZoneHourOffset() {
        return zoneOffsetMinutes() / 60;
    }

    /** Minutes of the session time zone's offset from UTC beyond the whole hours. */
    public int getZoneMinuteOffset() {
        return zoneOffsetMinutes() % 60;
    }

    /** A local timestamp (its fields in the JVM's zone) as the same fields in UTC for the session zone. */
    public OracleDatum toSessionTimeZone(OracleDatum t) {
        // Moves t by the JVM zone's offset minus the session zone's, both taken at t's instant:
        // with the session zone two hours east of the JVM's, 12:00 becomes 10:00.
        java.sql.Timestamp s = new java.sql.Timestamp(t.getTime() - formatCalendar.getTimeZone().getOffset(t.getTime())
                + TimeZone.getDefault().getOffset(t.getTime()));
        // new Timestamp(long) keeps only milliseconds; setNanos puts back the full fraction.
        s.setNanos(t.getNanos());
        return new OracleDatum(s);
    }

    /** A timestamp (its fields in the JVM's zone) as the same instant's fields in the session zone. */
    public OracleDatum toLocalTimeZone(OracleDatum t) {
        // The reverse move: with the session zone two hours east of the JVM's, 10:00 becomes
        // 12:00.
        java.sql.Timestamp s = new java.sql.Timestamp(t.getTime() + formatCalendar.getTimeZone().getOffset(t.getTime())
                - TimeZone.getDefault().getOffset(t.getTime()));
        s.setNanos(t.getNanos());
        return new OracleDatum(s);
    }

    /**
     * Timestamp text with a zone, yyyy-mm-dd hh:mm:ss[.f] [+|-]hh:mm: the timestamp of its fields;
     * zone[0] and zone[1] get the zone's hours and minutes (both negative west of UTC). Without a
     * zone the session zone's offset is given.
     */
    public OracleDatum parseTimestampWithZone(String text, int[] zone) throws java.sql.SQLException {
        String t = text.trim();
        // The date's own dashes sit before index 10, so sign > 10 leaves them out, and a zone
        // needs a colon after its sign: "2024-01-02 10:00:00 -05:30" gives zone -5 and -30.
        int sign = Math.max(t.lastIndexOf('+'), t.lastIndexOf('-'));
        if (sign > 10 && t.indexOf(':', sign) > 0) {
            String[] hm = t.substring(sign + 1).trim().split(":");
            int s = t.charAt(sign) == '-' ? -1 : 1;
            zone[0] = s * Integer.parseInt(hm[0]);
            zone[1] = s * Integer.parseInt(hm[1]);
            // The text passed on no longer holds the zone.
            t = t.substring(0, sign).trim();
        } else {
            zone[0] = getZoneHourOffset();
            zone[1] = getZoneMinuteOffset();
        }
        return OracleDatum.fromString(t, context);
    }

    /** A reply part the driver does not know: the rest of the reply cannot be read. */
    public void handleUnexpectedMessage() throws java.sql.SQLException {
        // 08S01 is the SQL state of a communication link failure.
        throw context.errors.createException(6001, new String[]{"unexpected reply data"}, "08S01");
    }

    /**
     * The most bytes one char takes in the character set of the given id: AL16UTF16 (2000) 2,
     * UTF8 (871) 3, AL32UTF8 (873) 4, the single-byte sets 1.
     */
    public static int getMaxBytesPerChar(int charsetId) {
        switch (charsetId) {
        case 2000:
            return 2;
        case 871:
            return 3;
        case 873:
            return 4;
        default:
            return 1;
        }
    }

    private static AttributeDescriptor textDescriptor(int type, CharConverter charset) {
        AttributeDescriptor d = new AttributeDescriptor();
        d.flags = type;
        // Type 23 maps to VARBINARY, 8 to LONGVARCHAR, anything else to VARCHAR.
        d.sqlType = type == 23 ? java.sql.Types.VARBINARY : type == 8 ? java.sql.Types.LONGVARCHAR : java.sql.Types.VARCHAR;
        d.charset = charset;
        // The largest size a short holds, 32767.
        d.maxSize = Short.MAX_VALUE;
        return d;
    }

    /** The described type of the given schema and name; null when it has not been described. */
    public TypeDescriptor lookupTypeDescriptor(String schema, String name) {
        return typeDescriptors.get(schema + "." + name);
    }

    /**
     * The description of a named type, an object or a collection type, from the dictionary views
     * ALL_TYPES, ALL_TYPE_ATTRS and ALL_COLL_TYPES, kept in typeDescriptors by OWNER.NAME; with no
     * owner, the first type of the name. ORA-04043 when there is no such type.
     */
    public TypeDescriptor describeType(String owner, String name) throws java.sql.SQLException {
        TypeDescriptor type = lookupTypeDescriptor(owner, name);
        if (type != null) {
            return type;
        }
        java.util.List<Object[]> found = dictionary("SELECT OWNER, TYPECODE, TYPE_OID FROM ALL_TYPES WHERE OWNER LIKE ? AND TYPE_NAME = ?"
                + " ORDER BY OWNER", owner == null ? "%" : owner, name);
        if (found.isEmpty()) {
            throw context.errors.create(6001, new String[]{"ORA-04043: object " + name + " does not exist"}, "42000", 4043);
        }
        // The owner found is used from here on, so the attribute query and the cache key name the
        // real owner.
        owner = (String) found.get(0)[0];
        boolean collection = "COLLECTION".equals(found.get(0)[1]);
        type = collection ? new ArrayTypeDescriptor() : new StructTypeDescriptor();
        type.schemaName = owner;
        type.ownerName = owner;
        type.typeName = name;
        type.description = name;
        type.defaultValue = (byte[]) found.get(0)[2]; // the OID, sent with each bind of the type
        for (Object[] part : dictionary(collection
                ? "SELECT ELEM_TYPE_NAME, LENGTH, PRECISION, SCALE FROM ALL_COLL_TYPES WHERE OWNER = ? AND TYPE_NAME = ?"
                : "SELECT ATTR_TYPE_NAME, LENGTH, PRECISION, SCALE FROM ALL_TYPE_ATTRS WHERE OWNER = ? AND TYPE_NAME = ? ORDER BY ATTR_NO",
                owner, name)) {
            String t = (String) part[0];
            AttributeDescriptor a = new AttributeDescriptor();
            a.description = t;
            // Attribute type names map to the wire codes createValue decodes; every TIMESTAMP form
            // is 180, and any other name, VARCHAR2 among them, is 1.
            a.flags = t.equals("NUMBER") ? 6 : t.equals("DATE") ? 12 : t.startsWith("TIMESTAMP") ? 180 : t.equals("RAW") ? 23
                    : t.equals("BINARY_FLOAT") ? 100 : t.equals("BINARY_DOUBLE") ? 101 : t.equals("CHAR") ? 96 : 1;
            a.sqlType = a.flags == 6 ? java.sql.Types.NUMERIC : a.flags == 12 ? java.sql.Types.DATE : a.flags == 180 ? java.sql.Types.TIMESTAMP
                    : a.flags == 23 ? java.sql.Types.VARBINARY : a.flags == 100 ? java.sql.Types.REAL : a.flags == 101 ? java.sql.Types.DOUBLE
                    : a.flags == 96 ? java.sql.Types.CHAR : java.sql.Types.VARCHAR;
            // The dictionary gives LENGTH as text; a missing length counts as 4000. The cast keeps
            // only the low 16 bits.
            a.maxSize = (short) (part[1] == null ? 4000 : Integer.parseInt((String) part[1]));
            // Without a PRECISION the size stands in for it; without a SCALE the scale is 0.
            a.precision = part[2] == null ? a.maxSize : Integer.parseInt((String) part[2]);
            a.scale = part[3] == null ? 0 : Integer.parseInt((String) part[3]);
            a.charset = charsetConverter;
            a.charsetForm = 1;
            // ALL_COLL_TYPES holds one row per collection type, so elementType is set once; object
            // attributes are added in ATTR_NO order.
            if (collection) {
                ((ArrayTypeDescriptor) type).elementType = a;
            } else {
                ((StructTypeDescriptor) type).attributes.add(a);
            }
        }
        // Cached under the real owner, so a later lookup with that owner skips the dictionary.
        typeDescriptors.put(owner + "." + name, type);
        return type;
    }

    /** The rows of a dictionary query with the values bound, as text; a RAW column as bytes. */
    private java.util.List<Object[]> dictionary(String sql, String... values) throws java.sql.SQLException {
        OracleImplStatement statement = new OracleImplStatement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY);
        java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>();
        try {
            statement.prepare(sql);
            statement.execute(values, new int[values.length]);
            ColumnDescriptor[] columns = statement.currentCursor.getBindValues();
            while (statement.currentCursor.nextRow(columns.length)) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) {
                    BaseAccessor v = statement.currentCursor.getColumnData(i + 1, 0);
                    // A column with position 23 is read as bytes, the others as text; SQL NULL
                    // stays null.
                    row[i] = v.isNull ? null : columns[i].position == 23 ? v.getBytes(-1, null, context.errors) : v.getString(-1, context.errors);
                }
                rows.add(row);
            }
        } finally {
            // The statement is closed even when the query fails.
            statement.close();
        }
        return rows;
    }

    /**
     * A value of a named type (Connection.createStruct, createArrayOf): an object's attributes or
     * a collection's elements as values of the type's description, encoded when it is bound.
     */
    public Object createTypedValue(String typeName, Object[] values, boolean collection) throws java.sql.SQLException {
        int dot = typeName.indexOf('.');
        TypeDescriptor type = describeType(dot < 0 ? null : typeName.substring(0, dot), typeName.substring(dot + 1));
        // An object type asked for as a collection, or a collection type asked for as an object,
        // is refused.
        if (type.isArray != collection) {
            throw context.errors.create(6001, new String[]{"ORA-00932: inconsistent datatypes: " + typeName}, "42000", 932);
        }
        BaseAccessor[] items = new BaseAccessor[values.length];
        for (int i = 0; i < values.length; i++) {
            // A java.util.Date becomes a Timestamp, whose toString gives the JDBC form yyyy-mm-dd
            // hh:mm:ss.f rather than Date's own.
            Object v = values[i] instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) values[i]).getTime()) : values[i];
            MetaDataValue item = new MetaDataValue(1);
            // Each element or attribute is held as text; null stays SQL NULL.
            item.setString(v == null ? null : v.toString());
            items[i] = item;
        }
        if (collection) {
            return new com.dalretec.jdbc.oraclebase.ArrayValue(baseConnection, new ArrayDatum((ArrayTypeDescriptor) type, items, baseConnection));
        }
        StructValue struct = new StructValue((StructTypeDescriptor) type, false, baseConnection);
        // Values fill the attributes in order; more values than struct.columns throws
        // IndexOutOfBoundsException.
        System.arraycopy(items, 0, struct.columns, 0, items.length);
        return new com.dalretec.jdbc.oraclebase.OracleStruct(baseConnection, struct);
    }

    public boolean isFloatAsDecimal() {
        return floatAsDecimal;
    }

    public int getNumberPrecisionMode() {
        return numberPrecisionMode;
    }

    /**
     * The value holder that decodes values of the given wire type for a column or parameter.
     * Types without a value class in this driver are refused with error 7009.
     */
    public BaseAccessor createValue(int type, BindInfo info, int size) throws java.sql.SQLException {
        switch (type) {
        case 1:
        case 96:
            return new RawColumnValue(this, info);
        case 2:
        case 6: // VARNUM, the NUMBER attributes of object images
            return new NumericValueBase(2, this, info);
        case 23:
            return new OracleRawValue(this, info, size);
        case 12:
            return new OracleDateAccessor2(this, info);
        case 180:
            return new OracleTimestampValue(this, info);
        case 181:
            return new OracleTimestampTzAccessor(this, info);
        case 231:
            return new OracleDateAccessor(this, info);
        case 182:
            return new IntervalYearToMonth(this, info);
        case 183:
            return new IntervalDayToSecond(this, info);
        case 100:
            return new OracleFloat(this, info);
        case 101:
            return new BinaryDoubleValue(this, info);
        case 104:
        case 208:
            return new OracleRowIdValue(this, info);
        case 112:
            return new ClobColumnValue(this, info);
        case 113:
            return new OracleLob2(type, this, info);
        case 109: // a named type's value (172); its statement gives it its type's description
            return new OracleLob(this, info);
        default:
            // Error 7009 names the type number refused.
            throw context.errors.createException(7009, new String[]{Integer.toString(type)});
        }
    }

    /**
     * Reads the reply to a call: the call's own return data (part 8) goes to the request, server
     * information (part 23) is taken in, and the status (part 4) ends the reply. Returns the
     * status's error code, 0 for success.
     */
    public int processResponse(NetMessage request, StatusMessage status) throws java.sql.SQLException {
        PacketReader reader = netSession.getReader();
        for (;;) {
            // The part's type byte, read unsigned.
            int part = reader.readByte() & 255;
            switch (part) {
            case 4:
                status.read(reader);
                // Only the status ends the loop; parts 8 and 23 may come any number of times
                // before it.
                return status.errorCode;
            case 8:
                request.read(reader);
                break;
            case 23:
                new ServerInfoMessage(this).read(reader);
                break;
            default:
                // handleUnexpectedMessage always throws, so an unknown part ends the read.
                handleUnexpectedMessage();
            }
        }
    }

    /**
     * Connects and logs in: the connect descriptor of the URL's host, port and SID or service
     * name (or of a tnsnames.ora entry, TNSNamesFile and TNSServerName, whose addresses are
     * tried in turn), TNS CONNECT and ACCEPT, the native encryption negotiation, the TTC and data
     * type negotiations, the two login phases and the version call.
     */
    public void open(java.util.Properties properties) throws java.sql.SQLException {
        // A missing User or Password is sent as an empty string.
        String user = properties.getProperty("User", "");
        java.util.ArrayList descriptions = new java.util.ArrayList();
        String tnsFile = properties.getProperty("TNSNamesFile");
        if (tnsFile != null) {
            String entry = properties.getProperty("TNSServerName");
            // A tnsnames entry may give several descriptions; each is tried below.
            com.dalretec.jdbc.oracle.tns.TnsNamesReader.load(entry, tnsFile, context.errors).resolve(0, descriptions, entry, context.errors);
        } else {
            descriptions.add(new com.dalretec.jdbc.oracle.tns.TnsDescription(properties.getProperty("ServerName"),
                    properties.getProperty("PortNumber"), properties.getProperty("ServiceName"),
                    properties.getProperty("SID"), properties.getProperty("ServerType"), null, 0, false, context.errors));
        }
        java.sql.SQLException failure = null;
        // Descriptions are tried in order; the first that connects is kept, and when all fail the
        // last failure is thrown.
        for (Object description : descriptions) {
            try {
                connect((com.dalretec.jdbc.oracle.tns.TnsDescription) description, user);
                closed = false; // an earlier address that dropped the connection marked it closed
                failure = null;
                break;
            } catch (java.sql.SQLException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
        // A level is required only when its property reads "required", in any case; absent or any
        // other value, it is not.
        netSession.negotiateServices("required".equalsIgnoreCase(properties.getProperty("EncryptionLevel")),
                "required".equalsIgnoreCase(properties.getProperty("DataIntegrityLevel")));
        com.dalretec.jdbc.oracle.net8.ProtocolMessage protocol = new com.dalretec.jdbc.oracle.net8.ProtocolMessage();
        // The protocol negotiation must be answered with type 1, the data type negotiation with
        // type 2.
        exchange(protocol, 1);
        protocolVersion = protocol.protocolVersion;
        serverFlags = protocol.serverFlags;
        // The server's character set replaces the default 873.
        databaseCharsetId = protocol.serverCharset;
        exchange(new com.dalretec.jdbc.oracle.net8.DataTypeMessage(), 2);
        login(user, properties.getProperty("Password", ""));
        com.dalretec.jdbc.oracle.net8.VersionMessage version = new com.dalretec.jdbc.oracle.net8.VersionMessage();
        call(version);
        serverVersion = version.getServerVersion();
        ((com.dalretec.jdbc.mysqlbase.DriverConnection) this).serverVersion = (int) (serverVersion / 10000);
        serverVersionText = version.banner;
        // 1102000000 / 100000000 is 11.
        majorVersion = (int) (serverVersion / 100000000L);
        // Autocommit starts on: each execute carries the commit option.
        options.extendedMode = true;
    }

    /**
     * The socket and the TNS CONNECT of one description; a REDIRECT moves to the address it gives
     * with the same connect data.
     */
    private void connect(com.dalretec.jdbc.oracle.tns.TnsDescription description, String user) throws java.sql.SQLException {
        // At most 8 redirects; each closes the socket and connects again to the address the
        // redirect gives.
        for (int hops = 0; hops < 8; hops++) {
            com.dalretec.jdbc.oracle.tns.TnsAddress address = description.getAddress();
            try {
                context.socket = new java.net.Socket(address.getHost(), address.getPort());
            } catch (java.io.IOException e) {
                // 08001 is the SQL state of a connection that could not be made.
                throw context.errors.createException(7025, new String[]{address.getHost() + ":" + address.getPort() + ": " + e.getMessage()}, "08001");
            }
            netSession = new NetSession(context);
            String redirect = netSession.connect(description.format(new com.dalretec.jdbc.oracle.tns.ConnectId(user)));
            // No redirect: the server accepted the connect.
            if (redirect == null) {
                return;
            }
            try {
                context.socket.close();
            } catch (java.io.IOException e) {
                // a new socket follows
            }
            description = new com.dalretec.jdbc.oracle.tns.TnsDescription(description, redirect);
        }
        throw context.errors.createException(7025, new String[]{"too many redirects"}, "08001");
    }

    /** Sends a negotiation message and reads the server's answer, a message of the same type. */
    private void exchange(NetMessage message, int replyType) throws java.sql.SQLException {
        netSession.append(message);
        netSession.flush();
        netSession.receive();
        // The answer's first byte is its type, which must be the one expected.
        if ((netSession.getReader().readByte() & 255) != replyType) {
            handleUnexpectedMessage();
        }
        message.read(netSession.getReader());
    }

    /** Sends a function call and reads its reply; a server error is raised as its ORA error. */
    private void call(NetMessage message) throws java.sql.SQLException {
        netSession.append(message);
        netSession.flush();
        StatusMessage status = newRpcResponse();
        // A non-zero error code is raised with the status's message, SQL state and code.
        if (execute(message, status) != 0) {
            throw context.errors.create(6001, new String[]{status.message}, status.getSqlState(), status.errorCode);
        }
    }

    /**
     * The two login phases: the user and the client's names (function 118), which the server
     * answers with its session key and the password's salt; then the password encrypted under
     * both session keys (SessionKeyCrypto) with the client's session key (function 115). A wrong
     * password gives ORA-01017.
     */
    private void login(String user, String password) throws java.sql.SQLException {
        String machine;
        try {
            machine = java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.io.IOException e) {
            // The host name is left out when it can't be found.
            machine = null;
        }
        com.dalretec.jdbc.oracle.net8.AuthSessionMessage auth = new com.dalretec.jdbc.oracle.net8.AuthSessionMessage(
                user.toCharArray(), false, 0, machine, "JDBC Connect Client", Long.toString(ProcessHandle.current().pid()), null, null);
        call(auth);
        // Only the 11g verifier is taken; any other verifier, none at all, or no session key fails
        // with 7026 and SQL state 28000.
        if (auth.getSessionKey() == null || !auth.hasVfrData || auth.vfrDataLength != com.dalretec.jdbc.oracle.net8.SessionKeyCrypto.VERIFIER_11G) {
            throw context.errors.createException(7026, new String[]{Integer.toString(auth.vfrDataLength)}, "28000");
        }
        String[] values;
        try {
            values = com.dalretec.jdbc.oracle.net8.SessionKeyCrypto.clientValues(auth.getSessionKey(), auth.vfrData, password);
        } catch (java.security.GeneralSecurityException e) {
            throw context.errors.createException(7026, new String[]{e.getMessage()}, "28000");
        }
        // values[0] is the client's session key, values[1] the encrypted password, both sent as
        // ASCII bytes.
        auth.setClientSessionKey(values[0].getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        auth.setPassword(values[1].getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // The same message goes again as the second phase, now carrying the key and the password.
        call(auth);
    }

    /** Commit (function 14) or rollback (function 15) of the session's transaction. */
    public boolean endTransaction(boolean commit) throws java.sql.SQLException {
        call(commit ? new com.dalretec.jdbc.oracle.net8.EmptyMessage() : new com.dalretec.jdbc.oracle.net8.PacketType15Message());
        return true;
    }

    /**
     * Autocommit is the commit option (0x100) of each execute call (options.extendedMode); turned
     * on, it commits what is pending.
     */
    public boolean setAutoCommit(boolean on) throws java.sql.SQLException {
        if (on) {
            // Turning autocommit on first commits what is pending; turning it off commits nothing.
            endTransaction(true);
        }
        options.extendedMode = on;
        return true;
    }

    /** Oracle has no catalogs. */
    public String getCatalog() {
        return null;
    }

    /** The dictionary queries of the catalog calls, in the column order of DatabaseMetaData. */
    private static final String TABLES_QUERY = "SELECT NULL AS TABLE_CAT, OWNER AS TABLE_SCHEM, TABLE_NAME,"
            + " 'TABLE' AS TABLE_TYPE, NULL AS REMARKS, NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME,"
            + " NULL AS SELF_REFERENCING_COL_NAME, NULL AS REF_GENERATION FROM ALL_TABLES"
            + " WHERE OWNER LIKE ? AND TABLE_NAME LIKE ? ORDER BY OWNER, TABLE_NAME";
    private static final String COLUMNS_QUERY = "SELECT NULL AS TABLE_CAT, OWNER AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME,"
            + " DECODE(DATA_TYPE, 'NUMBER', 3, 'VARCHAR2', 12, 'NVARCHAR2', -9, 'CHAR', 1, 'NCHAR', -15, 'DATE', 93,"
            + " 'RAW', -3, 'BLOB', 2004, 'CLOB', 2005, 'NCLOB', 2011, 'BINARY_FLOAT', 7, 'BINARY_DOUBLE', 8, 'LONG', -1, 1111) AS DATA_TYPE,"
            + " DATA_TYPE AS TYPE_NAME, DECODE(DATA_TYPE, 'NUMBER', NVL(DATA_PRECISION, 38), 'DATE', 7, DATA_LENGTH) AS COLUMN_SIZE,"
            + " 0 AS BUFFER_LENGTH, DATA_SCALE AS DECIMAL_DIGITS, 10 AS NUM_PREC_RADIX,"
            + " DECODE(NULLABLE, 'N', 0, 1) AS NULLABLE, NULL AS REMARKS, DATA_DEFAULT AS COLUMN_DEF,"
            + " 0 AS SQL_DATA_TYPE, 0 AS SQL_DATETIME_SUB, DATA_LENGTH AS CHAR_OCTET_LENGTH,"
            + " COLUMN_ID AS ORDINAL_POSITION, DECODE(NULLABLE, 'N', 'NO', 'YES') AS IS_NULLABLE"
            + " FROM ALL_TAB_COLUMNS WHERE OWNER LIKE ? AND TABLE_NAME LIKE ? AND COLUMN_NAME LIKE ?"
            + " ORDER BY OWNER, TABLE_NAME, COLUMN_ID";

    /**
     * getTables (function 1) and getColumns (function 2): the dictionary query with the schema,
     * table and column patterns bound (% for none), its rows read through OracleMetaDataResultSet, which reports TIMESTAMP
     * columns by their type and precision.
     */
    public java.sql.ResultSet getCatalogRows(int function, Object... arguments) throws java.sql.SQLException {
        String sql = function == 1 ? TABLES_QUERY : function == 2 ? COLUMNS_QUERY : null;
        if (sql == null) {
            // Functions other than 1 and 2 give null.
            return null;
        }
        OracleImplStatement statement = new OracleImplStatement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY);
        statement.prepare(sql);
        // getTables binds the schema and table patterns, getColumns the column pattern too;
        // arguments[0] is not bound.
        Object[] values = new Object[function == 1 ? 2 : 3];
        for (int i = 0; i < values.length; i++) {
            // A null pattern becomes "%", which matches every name.
            values[i] = arguments[i + 1] == null ? "%" : arguments[i + 1];
        }
        statement.execute(values, new int[values.length]);
        // The result set reads the statement's cursor and closes it when it is closed.
        OracleMetaDataResultSet rows = new OracleMetaDataResultSet(new MetaDataStatement(this, function, statement.currentCursor));
        com.dalretec.jdbc.mysqlbase.BaseConnection connection = (com.dalretec.jdbc.mysqlbase.BaseConnection) sqlConnection;
        com.dalretec.jdbc.mysqlbase.RowSet rowSet = com.dalretec.jdbc.mysqlbase.DriverUtil.classCreator.createRowSet(connection,
                java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
        rowSet.setSource(rows, statement.getColumns(), statement.getMetaData());
        return com.dalretec.jdbc.mysqlbase.DriverUtil.classCreator.createStatementSet(rowSet,
                new com.dalretec.jdbc.mysqlbase.ResultOptions(), null);
    }

    /**
     * The XA branches started on this connection, each with its start call (function 103), whose
     * reply holds the branch's context that the detach sends back.
     */
    private final java.util.HashMap<String, com.dalretec.jdbc.oracle.net8.XaStartMessage> branches =
            new java.util.HashMap<String, com.dalretec.jdbc.oracle.net8.XaStartMessage>();

    private static String branchKey(javax.transaction.xa.Xid xid) {
        // The ids' contents, not the array objects, make the key, so equal Xid values from
        // different objects find the same branch.
        return xid.getFormatId() + "/" + java.util.Arrays.toString(xid.getGlobalTransactionId()) + "/"
                + java.util.Arrays.toString(xid.getBranchQualifier());
    }

    /** XA start (function 103, operation 1) of a branch; the flags are XAResource's. */
    public void xaStart(javax.transaction.xa.Xid xid, int flags, int timeout) throws java.sql.SQLException {
        com.dalretec.jdbc.oracle.net8.XaStartMessage start = new com.dalretec.jdbc.oracle.net8.XaStartMessage(this);
        start.setArgs((byte) 1, timeout, flags, xid);
        call(start);
        // The start message is kept because its reply holds the context that xaEnd and
        // xaChangeState send back.
        branches.put(branchKey(xid), start);
        // no commit option on the execute calls while the session works for a branch
        autoCommitOutsideBranch = options.extendedMode;
        options.extendedMode = false;
    }

    /** The autocommit setting to go back to when the branch is detached. */
    private boolean autoCommitOutsideBranch;

    /** XA end: the branch is detached from the session (function 103, operation 2, with its context). */
    public void xaEnd(javax.transaction.xa.Xid xid, int flags, int timeout) throws java.sql.SQLException {
        com.dalretec.jdbc.oracle.net8.XaStartMessage start = branches.get(branchKey(xid));
        // A branch not started on this connection can't be ended here.
        if (start == null) {
            throw context.errors.create(6001, new String[]{"ORA-24756: transaction does not exist"}, "HY000", 24756);
        }
        start.setArgs((byte) 2, timeout, flags, xid);
        call(start);
        // The autocommit setting from before xaStart comes back.
        options.extendedMode = autoCommitOutsideBranch;
    }

    /**
     * A branch's change of state (function 104): 1 commit, 2 rollback, 3 prepare, 4 forget. Gives
     * the state the server reports (after a prepare 4 for a read-only branch).
     */
    public int xaChangeState(int operation, javax.transaction.xa.Xid xid, int flags, int timeout) throws java.sql.SQLException {
        com.dalretec.jdbc.oracle.net8.XaStartMessage start = branches.get(branchKey(xid));
        com.dalretec.jdbc.oracle.net8.XaEndMessage change = new com.dalretec.jdbc.oracle.net8.XaEndMessage(this);
        // A branch not started on this connection, one from xaRecover for instance, is sent
        // without a context.
        change.setArgs((byte) operation, timeout, flags, start == null ? null : start.getData(), xid);
        call(change);
        // After a prepare the branch stays known so its commit or rollback can send its context;
        // the other operations end it.
        if (operation != 3) {
            branches.remove(branchKey(xid));
        }
        return change.status;
    }

    /** The prepared branches the server holds (the dictionary's pending transactions). */
    public javax.transaction.xa.Xid[] xaRecover() throws java.sql.SQLException {
        java.util.ArrayList<javax.transaction.xa.Xid> found = new java.util.ArrayList<javax.transaction.xa.Xid>();
        for (Object[] row : dictionary("SELECT FORMATID, GLOBALID, BRANCHID FROM DBA_PENDING_TRANSACTIONS")) {
            // The dictionary gives FORMATID as text and the RAW ids as bytes.
            final int format = Integer.parseInt((String) row[0]);
            final byte[] global = (byte[]) row[1];
            final byte[] branch = (byte[]) row[2];
            found.add(new javax.transaction.xa.Xid() {
                public int getFormatId() { return format; }
                // Copies, so a caller can't change the stored ids.
                public byte[] getGlobalTransactionId() { return global.clone(); }
                public byte[] getBranchQualifier() { return branch.clone(); }
            });
        }
        return found.toArray(new javax.transaction.xa.Xid[found.size()]);
    }

    /** A statement of this connection, run through OracleImplStatement and OracleCursor. */
    public com.dalretec.jdbc.mysqlbase.StatementBase createStatement() throws java.sql.SQLException {
        return new OracleImplStatement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY);
    }

    /** Oracle's escape translator (a BaseEscapeTranslator). */
    public com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator getEscapeTranslator() {
        return new OracleSqlTranslator(this);
    }

    /** Logs off (function 9) when a session is open, then closes the socket. */
    public void close() throws java.sql.SQLException {
        // A second close does nothing.
        if (closed) {
            return;
        }
        // Marked closed before the logoff, so a failed logoff still leaves the connection closed.
        closed = true;
        try {
            if (netSession != null) {
                com.dalretec.jdbc.oracle.net8.PacketType9Message logoff = new com.dalretec.jdbc.oracle.net8.PacketType9Message();
                netSession.append(logoff);
                netSession.flush();
                execute(logoff, new StatusMessage(this));
            }
        } finally {
            // The socket is closed whether or not the logoff succeeds.
            try {
                if (context.socket != null) {
                    context.socket.close();
                }
            } catch (java.io.IOException e) {
                // the session is over either way
            }
        }
    }

    /** A LOB operation message (function 96). */
    public com.dalretec.jdbc.oracle.net8.ExecuteMessage newLobOperation() {
        return new com.dalretec.jdbc.oracle.net8.ExecuteMessage();
    }

    /** The status of a call, for readResponse. */
    public StatusMessage newRpcResponse() {
        return new StatusMessage(this);
    }

    /** A message of the given type that carries bind values (14: LOB data). */
    public com.dalretec.jdbc.oracle.net8.RowDataMessage newDataPacket(int type) {
        com.dalretec.jdbc.oracle.net8.RowDataMessage message = new com.dalretec.jdbc.oracle.net8.RowDataMessage(this);
        message.reset(type);
        return message;
    }

    /** A buffer of defaultBufferSize bytes for copying a stream to the server. */
    public byte[] getReadBuffer() {
        // A new buffer for each call, so callers never share one.
        return new byte[defaultBufferSize];
    }

    /**
     * Reads the reply to a call up to its status (part 4, read, returned) or up to LOB data
     * (part 14, returned with the data unread, the status follows it); the call's return data
     * (part 8) goes to the request and server information (23) is taken in.
     */
    public int readResponse(NetMessage request, StatusMessage status) throws java.sql.SQLException {
        PacketReader reader = netSession.getReader();
        for (;;) {
            int part = reader.readByte() & 255;
            switch (part) {
            case 4:
                status.read(reader);
                // Returns the part type, 4 or 14; after 14 the LOB data and then the status are
                // left for the caller to read.
                return 4;
            case 14:
                return 14;
            case 8:
                request.read(reader);
                break;
            case 23:
                new ServerInfoMessage(this).read(reader);
                break;
            default:
                handleUnexpectedMessage();
            }
        }
    }

    /** The server-side handles of the LOBs handed to the application, until they are freed. */
    public java.util.HashSet<com.dalretec.oracleutil.LocatorDescriptor> lobHandles = new java.util.HashSet<com.dalretec.oracleutil.LocatorDescriptor>();

    public void registerLobHandle(com.dalretec.oracleutil.LocatorDescriptor descriptor) {
        // A HashSet keeps one entry per equal descriptor.
        lobHandles.add(descriptor);
    }

    /** The status of the last call, shared by the statements that don't keep their own. */
    public StatusMessage lastResponse = new StatusMessage(this);
    /** The request sent last. */
    public NetMessage lastRequest;
    /** Set when a call timed out and the session was dropped. */
    public boolean timedOut;
    /** Kilobytes of rows a direct path load packs before it sends them. */
    public int fetchBufferKb = 64;

    /**
     * The columns of a table (columns "*" for all), as a query of them describes them; null when
     * the table doesn't exist (ORA-942). The query runs with no rows asked for and its cursor is
     * closed.
     */
    public ColumnDescriptor[] describeTable(String table, String columns) throws java.sql.SQLException {
        com.dalretec.jdbc.oracle.net8.ExecuteRequest describe = new com.dalretec.jdbc.oracle.net8.ExecuteRequest(this);
        describe.setSqlText("SELECT " + columns + " FROM " + table);
        // Array size 0: the server describes the query's columns and sends no rows.
        describe.setArraySize(0);
        netSession.append(describe);
        netSession.flush();
        netSession.receive();
        PacketReader reader = netSession.getReader();
        StatusMessage status = newRpcResponse();
        ColumnDescriptor[] described = null;
        for (;;) {
            int part = reader.readByte() & 255;
            switch (part) {
            case 16:
                com.dalretec.jdbc.oracle.net8.ColumnListResponse list = new com.dalretec.jdbc.oracle.net8.ColumnListResponse(this);
                list.read(reader);
                described = list.getColumns();
                break;
            case 8:
                describe.read(reader);
                break;
            case 23:
                new ServerInfoMessage(this).read(reader);
                break;
            case 4:
                status.read(reader);
                // The cursor is closed before any error is raised, so a failed describe leaves
                // none open.
                if (status.getCursorId() != 0) {
                    releaseCursor(status.getCursorId());
                }
                // ORA-942, no such table, gives null instead of an exception.
                if (status.errorCode == 942) {
                    return null;
                }
                if (status.errorCode != 0) {
                    throw context.errors.create(6001, new String[]{status.message}, status.getSqlState(), status.errorCode);
                }
                // Null when no column list (part 16) came.
                return described;
            default:
                handleUnexpectedMessage();
            }
        }
    }

    /**
     * True when a column is of a type that the direct path load of servers before 9.2 doesn't take
     * (LONG, LONG RAW, LOBs, objects); such tables are loaded with INSERT statements.
     */
    public static boolean requiresLegacy(ColumnDescriptor[] columns) {
        for (ColumnDescriptor column : columns) {
            switch (column.position) {
            case 8:
            case 24:
            case 108:
            case 109:
            case 112:
            case 113:
                return true;
            }
        }
        return false;
    }

    /** A direct path load into a table of this connection. */
    public com.dalretec.jdbc.oraclebase.BaseStatement createBulkLoad() {
        return new BulkLoadStatement(this);
    }

    /** A statement's direct path load is done with its cursor: the load is finished (function 2). */
    public void releaseCursor(BulkLoadStatement load) throws java.sql.SQLException {
        // cursorOpened is cleared only once the finish call returns.
        load.sendFunction((byte) 2);
        load.cursorOpened = false;
    }

    /** How many open cursors hold each LOB locator they fetched. */
    public java.util.HashMap<com.dalretec.oracleutil.LocatorDescriptor, Integer> lobReferences = new java.util.HashMap<com.dalretec.oracleutil.LocatorDescriptor, Integer>();

    /** A cursor holds the locator count more times. */
    public void registerLob(com.dalretec.oracleutil.LocatorDescriptor descriptor, int count) {
        // Adds count to the locator's tally, or starts the tally at count.
        lobReferences.merge(descriptor, count, Integer::sum);
    }

    /** A cursor no longer holds the locator; it is forgotten once no cursor does. */
    public void releaseLob(com.dalretec.oracleutil.LocatorDescriptor descriptor) {
        Integer held = lobReferences.get(descriptor);
        // The tally never drops to 0: at 1 the locator is removed instead.
        if (held != null && held > 1) {
            lobReferences.put(descriptor, held - 1);
        } else {
            lobReferences.remove(descriptor);
        }
    }

    /** Frees the LOB of the locator on the server when it was handed out as a handle. */
    public void freeLob(byte[] locator) throws java.sql.SQLException {
        com.dalretec.oracleutil.LocatorDescriptor descriptor = new com.dalretec.oracleutil.LocatorDescriptor(locator, locator.length);
        // Only locators handed out as handles are freed; any other is left alone.
        if (lobHandles.contains(descriptor)) {
            freeDescriptor(descriptor);
        }
    }

    /** Closes a server cursor that its statement no longer uses (a close call, 8). */
    public void releaseCursor(short cursorId) throws java.sql.SQLException {
        com.dalretec.jdbc.oracle.net8.ShortMessage close = new com.dalretec.jdbc.oracle.net8.ShortMessage(cursorId);
        netSession.append(close);
        netSession.flush();
        execute(close, newRpcResponse());
    }

    public CharConverter getCharsetConverter() {
        return charsetConverter;
    }

    /** Hands a LOB's server-side handle back to the server (a free temporary LOB call, 512). */
    public void freeDescriptor(com.dalretec.oracleutil.LocatorDescriptor descriptor) throws java.sql.SQLException {
        // Removed from lobHandles before the call, so it is gone even when the free fails.
        lobHandles.remove(descriptor);
        com.dalretec.jdbc.oracle.net8.ExecuteMessage free = newLobOperation();
        free.init(512, this, descriptor.locator, descriptor.locator.length);
        netSession.append(free);
        netSession.flush();
        netSession.receive();
        readResponse(free, newRpcResponse());
    }

    /** Waits for the reply to the request sent and reads it; returns the status's error code. */
    public int execute(NetMessage request, StatusMessage status) throws java.sql.SQLException {
        // The request must already be appended and flushed; this only reads the reply.
        netSession.receive();
        return processResponse(request, status);
    }
}
