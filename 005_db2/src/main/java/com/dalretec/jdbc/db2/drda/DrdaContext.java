/*
 * Holds the per-connection state of a DRDA link to the server: the socket, the character
 * converters, the client identity strings built at connect time and the feature flags that decide
 * what the statement layer may ask for. The constructor reads connection properties, builds
 * identity strings from the driver version and the local host, opens a plain or SSL socket and
 * registers a factory per pooled class with objectCache. Once serverProductId, serverOsId and the
 * version fields are set, configureServer picks a platform code, a mode code and the feature flags
 * and then derives alignmentFlag; adjustProtocol reads the mode code it leaves behind. initCcsid
 * must run before initConverters, which reads the CCSID fields initCcsid fills, and packet readers
 * made by newSession carry whatever ebcdicConverter holds at that moment. Readers are pooled
 * through getCachedSession and releaseSession.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.ConverterRegistry;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.SocketFactory;
import com.dalretec.db2util.StatementCache;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilCacheableObjectCacheManager;
import com.dalretec.db2util.UtilInstanceCreator;
import com.dalretec.jdbc.db2.CacheableStatement;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.Db2ImplStatement;
import com.dalretec.jdbc.db2.SqlCache;
import com.dalretec.jdbc.mysqlbase.BaseDatabaseMetaData;
import com.dalretec.jdbc.mysqlbase.BaseDriver;
import com.dalretec.jdbc.mysqlbase.MetaDataInfo;
import com.dalretec.jdbc.db2base.DataValueFactory;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaSupport;
import com.dalretec.jdbc.db2base.SqlErrorFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;

public class DrdaContext {
    private static String footprint = "$Revision: #1 $";
    /**
     * Connection to the server. The constructor and reconnect replace it and closeSocket closes
     * it; if opening the new one fails, reconnect leaves it null.
     */
    public Socket socket;
    public DrdaPacketReader session;
    /**
     * Raw socketBufferSize property, read as kilobytes; null when the property is absent.
     */
    private String socketBufferSizeText;
    /**
     * Send and receive buffer size in bytes, applied to every socket opened here: 65536 without
     * the property, otherwise the property times 1024 with a floor of 32768. So "16" gives 16384,
     * which is raised to 32768, and "128" gives 131072. The shift is done in int, so very large
     * values wrap.
     */
    public int socketBufferSize;
    /**
     * Copied from the connection properties; when true, the constructor also sets
     * DDTDBG.PROTOCOLTRACEEBCDIC to "true" on those properties.
     */
    boolean protocolTrace;
    public SqlErrorFactory errorFactory;
    public ConverterRegistry converterRegistry;
    /**
     * Converter for CCSID 500, set by initCcsid and handed to each packet reader built by
     * newSession or newSessionWith; readers built before initCcsid runs receive null.
     */
    public CcsidConverter ebcdicConverter;
    /**
     * The three CCSID fields are copied in initCcsid from serverCcsid, utf16Ccsid and utf8Ccsid,
     * and initConverters then reads them to build the three client-side converters.
     */
    public int sbcsCcsid;
    public int dbcsCcsid;
    public int mixedCcsid;
    /**
     * Built by initConverters; sbcsConverter follows the connection's clientCodepage when that is
     * set, otherwise sbcsCcsid.
     */
    public CcsidConverter sbcsConverter;
    public CcsidConverter dbcsConverter;
    public CcsidConverter mixedConverter;
    public boolean dataSentFlag = false;
    public CcsidConverter sbcsConverterAlt;
    public CcsidConverter dbcsConverterAlt;
    public CcsidConverter mixedConverterAlt;
    /**
     * -1 until initCcsid runs. Afterwards it holds the CCSID the server reported when a converter
     * exists for it, 1252 when none does, and 1208 or 1252 when no CCSID was reported.
     */
    public int serverCcsid = -1;
    public int utf16Ccsid = 1200;
    public int utf8Ccsid = 1208;
    /**
     * Server-side converters built by initCcsid from serverCcsid, utf16Ccsid and utf8Ccsid, in
     * that order.
     */
    public CcsidConverter serverSbcsConverter;
    public CcsidConverter serverDbcsConverter;
    public CcsidConverter serverMixedConverter;
    /**
     * First byte of a single space encoded by the matching server converter, taken in initCcsid;
     * for an encoding that needs more than one byte, only the leading byte is kept.
     */
    byte sbcsSpaceByte;
    byte dbcsSpaceByte;
    byte mixedSpaceByte;
    /**
     * Overwritten with defaultCcsid in initCcsid and then used by initConverters to build
     * defaultConverter.
     */
    public int mixedCcsidAlt = 1208;
    /**
     * Built by initCcsid from defaultCcsid, together with the server converters.
     */
    public CcsidConverter ccsidConverterAlt;
    public int defaultCcsid = 1208;
    public CcsidConverter defaultConverter;
    public int requestCounter = 0;
    /**
     * Protocol level in force: 10 when no ProtocolVersion property is set, the property value when
     * it is 6 to 10, and 5 after adjustProtocol sees mode code 7 or 8. A constructor that returns
     * normally never leaves it at -1.
     */
    public int protocolVersion = -1;
    public int rowsetSize = 0;
    public int fetchSize = 0;
    public int commitCount = 0;
    public int batchCount = 0;
    /**
     * Stays 8 unless the TCPIPLevel property equals exactly 5; any other number leaves 8, and a
     * non-numeric value throws NumberFormatException out of the constructor.
     */
    public int tcpIpLevel = 8;
    public int serverOsLevel = 0;
    public int serverVersionMajor = 0;
    /**
     * The parsed ProtocolVersion property. It stays -1 when the property is absent, while
     * protocolVersion then becomes 10, so the two fields can differ.
     */
    public int protocolVersionNumber = -1;
    public String serverName = null;
    public String serverProductId = null;
    public String serverVersionString = null;
    public String clientId = null;
    public String serverType = null;
    public String serverOsId = null;
    public String driverPrefix = null;
    /**
     * Version digits placed in clientIdentifier and applicationId; built in the constructor from
     * the driver's major and minor versions.
     */
    public String driverVersion = null;
    /**
     * Eight characters from the first four bytes of the local address, or "7F000001" when the
     * local host cannot be resolved.
     */
    public String hostAddressHex = null;
    /**
     * clientIdentifier, then the 18-character hostName, then DrdaDefaults.emptyText2 and twelve
     * spaces, in that order.
     */
    public String fullClientId = null;
    /**
     * Local host name padded with spaces or cut to exactly 18 characters; it becomes "localhost",
     * padded, when the lookup fails.
     */
    public String hostName = null;
    /**
     * driverPrefix followed by driverVersion, for example "DDT06100".
     */
    public String clientIdentifier = null;
    /**
     * When an application name is set, it starts with that name forced to 20 characters, so the
     * driverVersion that follows always begins at the same position.
     */
    public String applicationId = null;
    /**
     * Set by configureServer from serverOsId: true for QTDSQL370, QTDSQL400 and QTDSQLASC, false
     * for every other value.
     */
    public boolean ebcdicFlag;
    public DB2ImplConnection connection;
    /**
     * 0 until configureServer runs, then a code from 1 to 9 picked from serverProductId. Codes 3
     * and 8 select their own capability profiles and every other code takes the shared profile;
     * isLinuxServer is true for every code except 0, 3 and 8.
     */
    public int serverPlatformCode = 0;
    /**
     * Derived once at the end of configureServer and returned by isAlignmentRequired; false before
     * that.
     */
    public boolean alignmentFlag;
    /**
     * Major and minor server versions, read by configureServer and the supportsLevel methods; this
     * class never assigns them.
     */
    public int serverMajorVersion = 0;
    public int serverMinorVersion = 0;
    public String serverRelease;
    /**
     * Server mode number chosen by configureServer from platform code and version. adjustProtocol
     * lowers protocolVersion when it is 7 or 8, and a platform code 8 server with a major version
     * below 5 leaves it unchanged.
     */
    public int serverModeCode = 0;
    /**
     * In configureServer, only supportsSimpleKeys, useStaticSql, supportsMultiRow and
     * supportsDecimal34 of these flags are ever set to false. The rest are never turned off there,
     * so their constructor defaults hold unless a profile raises them.
     */
    public boolean supportsLongNames;
    public boolean supportsExtended;
    public boolean supportsBlobs;
    public boolean supportsScrollable;
    public boolean supportsPackage;
    public boolean supportsRowset;
    /**
     * The constructor assigns no value, so it is false until a configureServer profile turns it
     * on.
     */
    public boolean supportsCursorHold;
    public boolean supportsSimpleKeys;
    public boolean supportsPartialBinds;
    public boolean supportsLobs;
    public boolean supportsUnicodeDecl;
    public boolean reservedFeature;
    public boolean useStaticSql;
    public boolean supportsLargeOffsets;
    public boolean supportsFetchBlock;
    public boolean supportsMultiRow;
    public boolean supportsDecimal34;
    public boolean supportsRowIds;
    public boolean supportsGraphic;
    public boolean supportsXml;
    public boolean useExtendedLength;
    /**
     * True from the constructor and only ever set to true by this class. With protocolVersion 7 or
     * more, alignmentFlag therefore comes out false unless another caller clears this flag.
     */
    public boolean supportsBlockFetch;
    public boolean supportsLongRowLength;
    public boolean supportsTimestampPrecision;
    public SqlCache sqlCache;
    public CodepageConverter rowsetCache;
    /**
     * Raw sendStreamAsBlob property. sendStreamAsBlob is true only when this text equals "true",
     * ignoring case, and DrdaSupport.isAvailable() returns true.
     */
    public String sendStreamAsBlobText;
    public boolean sendStreamAsBlob;
    public boolean supportsBiDi;
    public DrdaSecurityContext lockManager;
    public boolean closedFlag;
    /**
     * The constructor first sets it false and then true for SSL; after that, both the constructor
     * and reconnect only ever set it to true. Once SSL is chosen, every later reconnect opens an
     * SSL socket even if the property has changed.
     */
    public boolean sslEnabled;
    public UtilByteArrayCache byteArrayCache;
    public StatementCache preparedCache;
    /**
     * Pool of per-context objects. registerCreators gives it one factory per pooled class, and
     * getCachedSession and releaseSession use it for packet readers.
     */
    public UtilCacheableObjectCacheManager objectCache;
    /** Makes the values the type handlers return for fetched columns. */
    public DataValueFactory valueFactory;
    public DrdaCompressor compressionSettings;
    public boolean reportLobBatchRows;
    public boolean useAlternateConverter;
    /** Packed decimals of the 006 data types (DataTypeColumnValue) read and written. */
    public DrdaDecimal decimalConverter = new DrdaDecimal();
    /** Zoned decimals (NUMERIC) of the 006 data types read. */
    public DrdaZonedDecimal decimalCodec = new DrdaZonedDecimal();
    /** DECFLOAT values of the 006 data types written. */
    public DrdaDecFloat decFloatCodec = new DrdaDecFloat();
    /** A DECIMAL parameter of more than 31 digits is described as DECFLOAT, else as DOUBLE. */
    public boolean useLongFallback;
    /** The 006 data types made for this context, by DRDA type code. */
    private final DrdaDataTypes[] datatypeCache = new DrdaDataTypes[208];
    /**
     * What the statement layer may ask of the server. No server profile in configureServer sets
     * them yet; they keep these values.
     */
    public boolean describeInputSupported = true;
    public boolean callPrepareSupported = true;
    public boolean identitySupported = true;
    public boolean arrayInputSupported;
    public boolean extendedLobData;
    public boolean trackPrepareSequence = true;
    public boolean commitAfterIdentity;
    public boolean supportsAttributes;
    /**
     * Digit tables for hostAddressHex, filled in the static block; hexDigitsAlt is used only for
     * the first character.
     */
    private static final char[] hexDigitsUpper;
    private static final char[] hexDigitsAlt;

    /**
     * Runs its steps in a fixed order: caches and default flags, identity strings, stream and
     * buffer options, protocol level, socket, then converter registry and creators. Every property
     * is read and checked before the socket is opened; the buffer size is applied to the socket
     * only after it connects.
     */
    public DrdaContext(final DB2ImplConnection connection, final String host, final String port, final SqlErrorFactory errorFactory) throws SQLException {
        this.byteArrayCache = new UtilByteArrayCache();
        this.preparedCache = new StatementCache();
        this.objectCache = new UtilCacheableObjectCacheManager();
        this.errorFactory = errorFactory;
        // Unlike most flags, supportsSimpleKeys, supportsBlockFetch and useStaticSql start out
        // true; configureServer may later turn the first and last off.
        this.supportsLongNames = false;
        this.supportsExtended = false;
        this.supportsBlobs = false;
        this.supportsScrollable = false;
        this.supportsPackage = false;
        this.supportsRowset = false;
        this.supportsSimpleKeys = true;
        this.supportsPartialBinds = false;
        this.useExtendedLength = false;
        this.supportsBlockFetch = true;
        this.supportsLobs = false;
        this.supportsUnicodeDecl = false;
        // CodepageConverter and, further down, SqlCache receive this context while its socket,
        // connection field and converters are still unassigned.
        this.rowsetCache = new CodepageConverter(this);
        this.useStaticSql = true;
        this.supportsLargeOffsets = false;
        this.supportsFetchBlock = false;
        this.sslEnabled = false;
        this.supportsTimestampPrecision = false;
        this.supportsMultiRow = false;
        this.driverPrefix = "DDT";
        // Two metadata objects are built only to read the driver's major and minor versions; both
        // need the connection viewed as DrdaCodecSettings.
        final int driverMajorVersion = new BaseDatabaseMetaData(((DrdaCodecSettings) connection).baseConnection, new MetaDataInfo(null, BaseDriver.MAJOR_VERSION, BaseDriver.MINOR_VERSION)).getDriverMajorVersion();
        final int driverMinorVersion = new BaseDatabaseMetaData(((DrdaCodecSettings) connection).baseConnection, new MetaDataInfo(null, BaseDriver.MAJOR_VERSION, BaseDriver.MINOR_VERSION)).getDriverMinorVersion();
        // This is string concatenation, not addition: major 6 and minor 1 give "0"+"6"+"1"+"0" =
        // "0610", and the next step appends one more "0", giving "06100". Major 6 and minor 12
        // give "06120" with nothing appended.
        this.driverVersion = "0" + driverMajorVersion + driverMinorVersion + "0";
        if (driverMinorVersion < 10) {
            this.driverVersion += "0";
        }
        this.clientIdentifier = this.driverPrefix + this.driverVersion;
        try {
            // Resolving the local host may throw UnknownHostException; the catch then substitutes
            // fixed name and address text, so the identity strings are built either way.
            final InetAddress localHost = InetAddress.getLocalHost();
            this.hostName = localHost.getHostName();
            final byte[] address = localHost.getAddress();
            // Local address as eight hex characters; the first one uses the alternate digit set
            final char[] v = new char[8];
            v[0] = DrdaContext.hexDigitsAlt[address[0] >> 4 & 0xF];
            v[1] = DrdaContext.hexDigitsUpper[address[0] & 0xF];
            v[2] = DrdaContext.hexDigitsUpper[address[1] >> 4 & 0xF];
            v[3] = DrdaContext.hexDigitsUpper[address[1] & 0xF];
            v[4] = DrdaContext.hexDigitsUpper[address[2] >> 4 & 0xF];
            v[5] = DrdaContext.hexDigitsUpper[address[2] & 0xF];
            v[6] = DrdaContext.hexDigitsUpper[address[3] >> 4 & 0xF];
            v[7] = DrdaContext.hexDigitsUpper[address[3] & 0xF];
            this.hostAddressHex = new String(v);
        }
        catch (UnknownHostException ex) {
            this.hostName = "localhost";
            this.hostAddressHex = "7F000001";
        }
        // Padding to at least 18 characters keeps the substring below from failing. A 25-character
        // name is cut to its first 18, and an empty one becomes 18 spaces.
        while (this.hostName.length() < 18) {
            this.hostName += " ";
        }
        this.hostName = this.hostName.substring(0, 18);
        this.fullClientId = this.clientIdentifier + this.hostName;
        this.fullClientId += DrdaDefaults.emptyText2 + "            ";
        // The connection's applicationName is rewritten in place to exactly 20 characters, so
        // later readers of that field see the padded form. A null or empty name is left untouched
        // and the fallback prefix below is used instead.
        if (connection.applicationName != null && !connection.applicationName.isEmpty()) {
            while (connection.applicationName.length() < 20) {
                connection.applicationName += " ";
            }
            connection.applicationName = connection.applicationName.substring(0, 20);
            // For example, a 7-character name gains 13 spaces before driverVersion,
            // clientIdentifier, a dot and hostAddressHex are appended.
            this.applicationId = connection.applicationName + this.driverVersion + this.clientIdentifier + "." + this.hostAddressHex;
        }
        else {
            this.applicationId = DrdaDefaults.emptyText2 + "            " + this.driverVersion + this.clientIdentifier + "." + this.hostAddressHex;
        }
        // An absent property, or DrdaSupport.isAvailable() returning false, both leave
        // sendStreamAsBlob false regardless of the property text.
        this.sendStreamAsBlobText = ((DrdaCodecSettings) connection).properties.getProperty("sendStreamAsBlob");
        if (this.sendStreamAsBlobText == null) {
            this.sendStreamAsBlob = false;
        }
        else if (DrdaSupport.isAvailable()) {
            this.sendStreamAsBlob = this.sendStreamAsBlobText.equalsIgnoreCase("true");
        }
        else {
            this.sendStreamAsBlob = false;
        }
        this.sqlCache = new SqlCache(this, connection);
        // The property is parsed with parseInt, so non-numeric text throws NumberFormatException
        // out of the constructor rather than an SQLException.
        this.socketBufferSizeText = ((DrdaCodecSettings) connection).properties.getProperty("socketBufferSize");
        if (this.socketBufferSizeText == null) {
            this.socketBufferSize = 65536;
        }
        else {
            this.socketBufferSize = Integer.parseInt(this.socketBufferSizeText) << 10;
            if (this.socketBufferSize < 32768) {
                this.socketBufferSize = 32768;
            }
        }
        if (((DrdaCodecSettings) connection).properties.getProperty("TCPIPLevel") != null && Integer.valueOf(((DrdaCodecSettings) connection).properties.getProperty("TCPIPLevel")) == 5) {
            this.tcpIpLevel = 5;
        }
        // Without ProtocolVersion the level defaults to 10; with it, only 6 to 10 are accepted.
        // "5" matches no case and "abc" is swallowed by the empty catch; in both cases
        // protocolVersion is still -1, so error 7138 is thrown with the given text and SQLSTATE
        // 08001.
        final String protocolVersionText = ((DrdaCodecSettings) connection).properties.getProperty("ProtocolVersion");
        if (protocolVersionText == null) {
            this.protocolVersion = 10;
        }
        else {
            try {
                this.protocolVersionNumber = Integer.valueOf(protocolVersionText);
                switch (this.protocolVersionNumber) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        this.protocolVersion = this.protocolVersionNumber;
                        break;
                    }
                }
            }
            catch (Exception ex2) {}
            if (this.protocolVersion == -1) {
                throw this.errorFactory.create(7138, new String[] { protocolVersionText }, "08001");
            }
        }
        this.protocolTrace = ((DrdaCodecSettings) connection).properties.isProtocolTraceEnabled();
        if (this.protocolTrace) {
            ((DrdaCodecSettings) connection).properties.setProperty("DDTDBG.PROTOCOLTRACEEBCDIC", "true");
        }
        // getProperty must return non-null here, because equalsIgnoreCase is called on its result
        // directly; any value other than "SSL", in any letter case, keeps the plain socket.
        if (((DrdaCodecSettings) connection).properties.getProperty("encryptionMethod").equalsIgnoreCase("SSL")) {
            this.sslEnabled = true;
        }
        // Integer.parseInt(port) runs inside this try, so a non-numeric port is reported like a
        // failed connect: error 6001 carrying the exception message, with SQLSTATE 08001.
        try {
            if (this.sslEnabled) {
                this.socket = SocketFactory.createSslSocket(host, Integer.parseInt(port), ((DrdaCodecSettings) connection).properties.getSocketOptions());
            }
            else {
                this.socket = SocketFactory.createSocket(host, Integer.parseInt(port), ((DrdaCodecSettings) connection).properties.getSocketOptions());
            }
        }
        catch (Exception ex3) {
            throw this.errorFactory.create(6001, new String[] { ex3.getMessage() }, "08001");
        }
        // Buffer-size failures are ignored and the socket keeps its own sizes. If setting the
        // receive size throws, the send size is not attempted.
        try {
            this.socket.setReceiveBufferSize(this.socketBufferSize);
            this.socket.setSendBufferSize(this.socketBufferSize);
        }
        catch (Exception ex4) {}
        this.connection = connection;
        // All later converter lookups in initCcsid and initConverters go through this registry.
        this.converterRegistry = new ConverterRegistry(10, ((DrdaCodecSettings) connection).baseConnection.getConverterOptions());
        this.valueFactory = new DataValueFactory(((DrdaCodecSettings) connection).baseConnection);
        // Runs last. Its creators hold this context and read fields such as ebcdicConverter when
        // they are called, not when they are registered.
        this.registerCreators();
    }

    /** The 006 data type of a DRDA type code, made once; null for a code none reads. */
    public DrdaDataTypes getDatatype(int code) {
        // code must lie from 0 to 207, otherwise the array access throws
        // ArrayIndexOutOfBoundsException. A null from createDatatype is not remembered, so the
        // next call for that code asks again.
        if (datatypeCache[code] == null) {
            datatypeCache[code] = DataTypeColumnValue.createDatatype(this, code);
        }
        return datatypeCache[code];
    }

    private void registerCreators() {
        // Held in a local so that every anonymous creator captures the same context. Most creators
        // ignore their arguments and build the object around this context; only the DrdaColumn and
        // CacheableStatement creators build from the arguments they receive.
        final DrdaContext context = this;
        context.objectCache.registerCreator(DataTypeColumnValue.class, new UtilInstanceCreator<DataTypeColumnValue>() {
            @Override
            public DataTypeColumnValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DataTypeColumnValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaInteger.class, new UtilInstanceCreator<DrdaInteger>() {
            @Override
            public DrdaInteger create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaInteger(context);
            }
        });
        context.objectCache.registerCreator(DrdaIntegerValue.class, new UtilInstanceCreator<DrdaIntegerValue>() {
            @Override
            public DrdaIntegerValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaIntegerValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaSmallInt.class, new UtilInstanceCreator<DrdaSmallInt>() {
            @Override
            public DrdaSmallInt create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaSmallInt(context);
            }
        });
        context.objectCache.registerCreator(DrdaSmallIntValue.class, new UtilInstanceCreator<DrdaSmallIntValue>() {
            @Override
            public DrdaSmallIntValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaSmallIntValue(context);
            }
        });
        context.objectCache.registerCreator(DoubleValue.class, new UtilInstanceCreator<DoubleValue>() {
            @Override
            public DoubleValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DoubleValue(context);
            }
        });
        context.objectCache.registerCreator(DoubleType.class, new UtilInstanceCreator<DoubleType>() {
            @Override
            public DoubleType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DoubleType(context);
            }
        });
        context.objectCache.registerCreator(FloatType2.class, new UtilInstanceCreator<FloatType2>() {
            @Override
            public FloatType2 create(final IUtilCacheableArgs utilCacheableArgs) {
                return new FloatType2(context);
            }
        });
        context.objectCache.registerCreator(FloatType.class, new UtilInstanceCreator<FloatType>() {
            @Override
            public FloatType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new FloatType(context);
            }
        });
        context.objectCache.registerCreator(DecimalType.class, new UtilInstanceCreator<DecimalType>() {
            @Override
            public DecimalType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DecimalType(context);
            }
        });
        context.objectCache.registerCreator(DrdaBigInt.class, new UtilInstanceCreator<DrdaBigInt>() {
            @Override
            public DrdaBigInt create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBigInt(context);
            }
        });
        context.objectCache.registerCreator(DrdaBigIntValue.class, new UtilInstanceCreator<DrdaBigIntValue>() {
            @Override
            public DrdaBigIntValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBigIntValue(context);
            }
        });
        context.objectCache.registerCreator(DateValue.class, new UtilInstanceCreator<DateValue>() {
            @Override
            public DateValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DateValue(context);
            }
        });
        context.objectCache.registerCreator(DateType.class, new UtilInstanceCreator<DateType>() {
            @Override
            public DateType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DateType(context);
            }
        });
        context.objectCache.registerCreator(TimeValue.class, new UtilInstanceCreator<TimeValue>() {
            @Override
            public TimeValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new TimeValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaCharType.class, new UtilInstanceCreator<DrdaCharType>() {
            @Override
            public DrdaCharType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaCharType(context);
            }
        });
        context.objectCache.registerCreator(DrdaVarchar.class, new UtilInstanceCreator<DrdaVarchar>() {
            @Override
            public DrdaVarchar create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaVarchar(context);
            }
        });
        context.objectCache.registerCreator(BinaryType.class, new UtilInstanceCreator<BinaryType>() {
            @Override
            public BinaryType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new BinaryType(context);
            }
        });
        context.objectCache.registerCreator(FixedCharBytesType.class, new UtilInstanceCreator<FixedCharBytesType>() {
            @Override
            public FixedCharBytesType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new FixedCharBytesType(context);
            }
        });
        context.objectCache.registerCreator(DrdaVarBinaryType.class, new UtilInstanceCreator<DrdaVarBinaryType>() {
            @Override
            public DrdaVarBinaryType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaVarBinaryType(context);
            }
        });
        context.objectCache.registerCreator(DrdaVarbinary.class, new UtilInstanceCreator<DrdaVarbinary>() {
            @Override
            public DrdaVarbinary create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaVarbinary(context);
            }
        });
        context.objectCache.registerCreator(LongVarBinaryType.class, new UtilInstanceCreator<LongVarBinaryType>() {
            @Override
            public LongVarBinaryType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LongVarBinaryType(context);
            }
        });
        context.objectCache.registerCreator(DrdaBinaryStreamValue.class, new UtilInstanceCreator<DrdaBinaryStreamValue>() {
            @Override
            public DrdaBinaryStreamValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBinaryStreamValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaEncodedString.class, new UtilInstanceCreator<DrdaEncodedString>() {
            @Override
            public DrdaEncodedString create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaEncodedString(context);
            }
        });
        context.objectCache.registerCreator(DrdaCharValue.class, new UtilInstanceCreator<DrdaCharValue>() {
            @Override
            public DrdaCharValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaCharValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaBitCharVarType.class, new UtilInstanceCreator<DrdaBitCharVarType>() {
            @Override
            public DrdaBitCharVarType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBitCharVarType(context);
            }
        });
        context.objectCache.registerCreator(LongVarBinaryValue.class, new UtilInstanceCreator<LongVarBinaryValue>() {
            @Override
            public LongVarBinaryValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LongVarBinaryValue(context);
            }
        });
        context.objectCache.registerCreator(LongVarCharAltType.class, new UtilInstanceCreator<LongVarCharAltType>() {
            @Override
            public LongVarCharAltType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LongVarCharAltType(context);
            }
        });
        context.objectCache.registerCreator(DrdaVarcharReaderValue.class, new UtilInstanceCreator<DrdaVarcharReaderValue>() {
            @Override
            public DrdaVarcharReaderValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaVarcharReaderValue(context);
            }
        });
        context.objectCache.registerCreator(VarCharType.class, new UtilInstanceCreator<VarCharType>() {
            @Override
            public VarCharType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new VarCharType(context);
            }
        });
        context.objectCache.registerCreator(GraphicType.class, new UtilInstanceCreator<GraphicType>() {
            @Override
            public GraphicType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new GraphicType(context);
            }
        });
        context.objectCache.registerCreator(DrdaBooleanCharType.class, new UtilInstanceCreator<DrdaBooleanCharType>() {
            @Override
            public DrdaBooleanCharType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBooleanCharType(context);
            }
        });
        context.objectCache.registerCreator(BinaryValue.class, new UtilInstanceCreator<BinaryValue>() {
            @Override
            public BinaryValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new BinaryValue(context);
            }
        });
        context.objectCache.registerCreator(LongVarGraphicType.class, new UtilInstanceCreator<LongVarGraphicType>() {
            @Override
            public LongVarGraphicType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LongVarGraphicType(context);
            }
        });
        context.objectCache.registerCreator(DrdaClobValue.class, new UtilInstanceCreator<DrdaClobValue>() {
            @Override
            public DrdaClobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaClobValue(context);
            }
        });
        context.objectCache.registerCreator(BytesColumnValue.class, new UtilInstanceCreator<BytesColumnValue>() {
            @Override
            public BytesColumnValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new BytesColumnValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaBooleanCharValue.class, new UtilInstanceCreator<DrdaBooleanCharValue>() {
            @Override
            public DrdaBooleanCharValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBooleanCharValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaBitCharType.class, new UtilInstanceCreator<DrdaBitCharType>() {
            @Override
            public DrdaBitCharType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBitCharType(context);
            }
        });
        context.objectCache.registerCreator(VarBinaryValue.class, new UtilInstanceCreator<VarBinaryValue>() {
            @Override
            public VarBinaryValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new VarBinaryValue(context);
            }
        });
        context.objectCache.registerCreator(LongVarCharType.class, new UtilInstanceCreator<LongVarCharType>() {
            @Override
            public LongVarCharType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LongVarCharType(context);
            }
        });
        context.objectCache.registerCreator(DrdaCharReaderValue.class, new UtilInstanceCreator<DrdaCharReaderValue>() {
            @Override
            public DrdaCharReaderValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaCharReaderValue(context);
            }
        });
        context.objectCache.registerCreator(VarBinaryType.class, new UtilInstanceCreator<VarBinaryType>() {
            @Override
            public VarBinaryType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new VarBinaryType(context);
            }
        });
        context.objectCache.registerCreator(FixedBytesType.class, new UtilInstanceCreator<FixedBytesType>() {
            @Override
            public FixedBytesType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new FixedBytesType(context);
            }
        });
        context.objectCache.registerCreator(DrdaLongVarBinaryType.class, new UtilInstanceCreator<DrdaLongVarBinaryType>() {
            @Override
            public DrdaLongVarBinaryType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaLongVarBinaryType(context);
            }
        });
        context.objectCache.registerCreator(DrdaBytesValue.class, new UtilInstanceCreator<DrdaBytesValue>() {
            @Override
            public DrdaBytesValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBytesValue(context);
            }
        });
        context.objectCache.registerCreator(VarcharStreamType.class, new UtilInstanceCreator<VarcharStreamType>() {
            @Override
            public VarcharStreamType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new VarcharStreamType(context);
            }
        });
        context.objectCache.registerCreator(ClobValue.class, new UtilInstanceCreator<ClobValue>() {
            @Override
            public ClobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new ClobValue(context);
            }
        });
        context.objectCache.registerCreator(LongVarcharStreamType.class, new UtilInstanceCreator<LongVarcharStreamType>() {
            @Override
            public LongVarcharStreamType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LongVarcharStreamType(context);
            }
        });
        context.objectCache.registerCreator(BlobValue.class, new UtilInstanceCreator<BlobValue>() {
            @Override
            public BlobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new BlobValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaLobLocator.class, new UtilInstanceCreator<DrdaLobLocator>() {
            @Override
            public DrdaLobLocator create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaLobLocator(context);
            }
        });
        context.objectCache.registerCreator(ServerClobValue.class, new UtilInstanceCreator<ServerClobValue>() {
            @Override
            public ServerClobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new ServerClobValue(context);
            }
        });
        context.objectCache.registerCreator(StreamingLobColumn.class, new UtilInstanceCreator<StreamingLobColumn>() {
            @Override
            public StreamingLobColumn create(final IUtilCacheableArgs utilCacheableArgs) {
                return new StreamingLobColumn(context);
            }
        });
        context.objectCache.registerCreator(LongVarcharValue.class, new UtilInstanceCreator<LongVarcharValue>() {
            @Override
            public LongVarcharValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LongVarcharValue(context);
            }
        });
        context.objectCache.registerCreator(LobLocatorValue.class, new UtilInstanceCreator<LobLocatorValue>() {
            @Override
            public LobLocatorValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new LobLocatorValue(context);
            }
        });
        context.objectCache.registerCreator(NullableClobLocatorValue.class, new UtilInstanceCreator<NullableClobLocatorValue>() {
            @Override
            public NullableClobLocatorValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new NullableClobLocatorValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaBlobValue.class, new UtilInstanceCreator<DrdaBlobValue>() {
            @Override
            public DrdaBlobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaBlobValue(context);
            }
        });
        context.objectCache.registerCreator(NullableClobValue.class, new UtilInstanceCreator<NullableClobValue>() {
            @Override
            public NullableClobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new NullableClobValue(context);
            }
        });
        context.objectCache.registerCreator(DbClobValue.class, new UtilInstanceCreator<DbClobValue>() {
            @Override
            public DbClobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DbClobValue(context);
            }
        });
        context.objectCache.registerCreator(NullableMixedClobValue.class, new UtilInstanceCreator<NullableMixedClobValue>() {
            @Override
            public NullableMixedClobValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new NullableMixedClobValue(context);
            }
        });
        context.objectCache.registerCreator(IntegerColumnValue.class, new UtilInstanceCreator<IntegerColumnValue>() {
            @Override
            public IntegerColumnValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new IntegerColumnValue(context);
            }
        });
        context.objectCache.registerCreator(DecimalPrecisionValue.class, new UtilInstanceCreator<DecimalPrecisionValue>() {
            @Override
            public DecimalPrecisionValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DecimalPrecisionValue(context);
            }
        });
        context.objectCache.registerCreator(FixedBinaryValue.class, new UtilInstanceCreator<FixedBinaryValue>() {
            @Override
            public FixedBinaryValue create(final IUtilCacheableArgs utilCacheableArgs) {
                return new FixedBinaryValue(context);
            }
        });
        context.objectCache.registerCreator(DrdaNumericType.class, new UtilInstanceCreator<DrdaNumericType>() {
            @Override
            public DrdaNumericType create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaNumericType(context);
            }
        });
        context.objectCache.registerCreator(DrdaChar.class, new UtilInstanceCreator<DrdaChar>() {
            @Override
            public DrdaChar create(final IUtilCacheableArgs utilCacheableArgs) {
                return new DrdaChar(context);
            }
        });
        context.objectCache.registerCreator(DrdaColumn.class, new UtilInstanceCreator<DrdaColumn>() {
            @Override
            public DrdaColumn create(final IUtilCacheableArgs utilCacheableArgs) {
                // The arguments must be a DrdaOverflowReader, or the cast throws
                // ClassCastException. The new column takes that reader's connection, session,
                // input stream, output and sqlda.
                final DrdaInputReader drdaOverflowReader = (DrdaOverflowReader)utilCacheableArgs;
                return new DrdaColumn(drdaOverflowReader.connection, drdaOverflowReader.session, drdaOverflowReader.inputStream, drdaOverflowReader.output, drdaOverflowReader.sqlda);
            }
        });
        context.objectCache.registerCreator(DrdaPacketReader.class, new UtilInstanceCreator<DrdaPacketReader>() {
            @Override
            public DrdaPacketReader create(final IUtilCacheableArgs utilCacheableArgs) {
                // Readers the pool creates come from newSession, so each carries ebcdicConverter
                // as it stands at creation time.
                return context.newSession();
            }
        });
        context.objectCache.registerCreator(CacheableStatement.class, new UtilInstanceCreator<CacheableStatement>() {
            @Override
            public CacheableStatement create(final IUtilCacheableArgs utilCacheableArgs) {
                // The tests run in order. Arguments that are a CacheableStatement are cast to
                // Db2ImplStatement and their prepareResult is returned; a DrdaColumn comes next;
                // anything else is taken as a DrdaOverflowReader. An SQLException in any branch
                // makes the creator return null instead of throwing.
                if (utilCacheableArgs instanceof CacheableStatement) {
                    final Db2ImplStatement db2ImplStatement = (Db2ImplStatement)utilCacheableArgs;
                    try {
                        return (CacheableStatement)db2ImplStatement.prepareResult();
                    }
                    catch (SQLException ex) {
                        return null;
                    }
                }
                if (utilCacheableArgs instanceof DrdaColumn) {
                    final DrdaColumn drdaColumn = (DrdaColumn)utilCacheableArgs;
                    try {
                        return new CacheableStatement(drdaColumn, ((DrdaInputReader)drdaColumn).session);
                    }
                    catch (SQLException ex2) {
                        return null;
                    }
                }
                final DrdaOverflowReader drdaOverflowReader = (DrdaOverflowReader)utilCacheableArgs;
                try {
                    return new CacheableStatement(drdaOverflowReader, ((DrdaInputReader)drdaOverflowReader).session);
                }
                catch (SQLException ex3) {
                    return null;
                }
            }
        });
    }

    public void reconnect() throws SQLException {
        // Replaces only the socket. The old one is closed with errors ignored, and a new one is
        // opened to the connection's host and port with the same buffer size. Converters, feature
        // flags and pooled readers are left as they are; on a failed connect the socket stays null
        // and error 6001 with SQLSTATE 08001 is thrown.
        if (this.socket != null) {
            try {
                this.socket.close();
            }
            catch (Exception ex2) {}
            this.socket = null;
        }
        // Can turn SSL on but never off: a true sslEnabled from earlier survives even if the
        // property no longer says SSL. As in the constructor, the property must be non-null.
        if (((DrdaCodecSettings) this.connection).properties.getProperty("encryptionMethod").equalsIgnoreCase("SSL")) {
            this.sslEnabled = true;
        }
        try {
            if (this.sslEnabled) {
                this.socket = SocketFactory.createSslSocket(this.connection.host, Integer.parseInt(this.connection.port), ((DrdaCodecSettings) this.connection).properties.getSocketOptions());
            }
            else {
                this.socket = SocketFactory.createSocket(this.connection.host, Integer.parseInt(this.connection.port), ((DrdaCodecSettings) this.connection).properties.getSocketOptions());
            }
        }
        catch (Exception ex3) {
            throw this.errorFactory.create(6001, new String[] { ex3.getMessage() }, "08001");
        }
        try {
            this.socket.setReceiveBufferSize(this.socketBufferSize);
            this.socket.setSendBufferSize(this.socketBufferSize);
        }
        catch (Exception ex4) {}
    }

    public DrdaPacketReader getCachedSession() {
        // Readers the pool creates come from the DrdaPacketReader creator registered above, which
        // calls newSession.
        return this.objectCache.acquire(DrdaPacketReader.class);
    }

    public void releaseSession(final DrdaPacketReader drdaPacketReader) {
        // Returns the reader to objectCache with null arguments, for a later getCachedSession to
        // hand out.
        this.objectCache.release(drdaPacketReader, null);
    }

    public DrdaPacketReader newSession() {
        // Built with the current ebcdicConverter, which stays null until initCcsid has run.
        return new DrdaPacketReader(this.ebcdicConverter, this);
    }

    public DrdaPacketReader newSessionWith(final ByteBuffer byteBuffer, final int n) throws SQLException {
        try {
            // Builds a reader over the given buffer and n; a DRDAProtocolException from the
            // reader's constructor is wrapped by errorFactory into an SQLException.
            return new DrdaPacketReader(byteBuffer, n, this.ebcdicConverter, this);
        }
        catch (DRDAProtocolException ex) {
            throw this.errorFactory.wrap(ex);
        }
    }

    public void initCcsid(final int serverCcsid) throws SQLException {
        // Steps: the CCSID 500 converter for ebcdicConverter, then the server single-byte
        // converter, then the utf16Ccsid, utf8Ccsid and defaultCcsid converters, then the CCSID
        // fields and space bytes. For example, initCcsid(37) with a converter for 37 ends with
        // sbcsCcsid 37, dbcsCcsid 1200, mixedCcsid 1208 and mixedCcsidAlt 1208. Any
        // DRDAProtocolException not handled inside, including one from a fallback lookup, becomes
        // an SQLException with SQLSTATE 08001.
        try {
            this.ebcdicConverter = this.converterRegistry.getConverter(Integer.toString(500));
            if (serverCcsid != -1) {
                final String string = Integer.toString(serverCcsid);
                try {
                    this.serverSbcsConverter = this.converterRegistry.getConverter(string);
                    this.serverCcsid = serverCcsid;
                }
                catch (DRDAProtocolException ex) {
                    ((DrdaCodecSettings) this.connection).readContext.addWarning(7136, new String[] { string });
                    this.serverSbcsConverter = this.converterRegistry.getConverter("1252");
                    this.serverCcsid = 1252;
                }
            }
            // This tests the field, not the argument. With argument -1 on a first call, it picks
            // 1208 when supportsMixedCcsid returns true and 1252 otherwise; a value left by an
            // earlier call is kept.
            if (this.serverCcsid == -1) {
                if (this.supportsMixedCcsid()) {
                    this.serverSbcsConverter = this.converterRegistry.getConverter(Integer.toString(1208));
                    this.serverCcsid = 1208;
                }
                else {
                    this.serverSbcsConverter = this.converterRegistry.getConverter("1252");
                    this.serverCcsid = 1252;
                }
            }
            this.serverDbcsConverter = this.converterRegistry.getConverter(Integer.toString(this.utf16Ccsid));
            this.serverMixedConverter = this.converterRegistry.getConverter(Integer.toString(this.utf8Ccsid));
            this.ccsidConverterAlt = this.converterRegistry.getConverter(Integer.toString(this.defaultCcsid));
            this.sbcsCcsid = this.serverCcsid;
            this.dbcsCcsid = this.utf16Ccsid;
            this.mixedCcsid = this.utf8Ccsid;
            this.mixedCcsidAlt = this.defaultCcsid;
            // Each space byte is index 0 of the encoded single space, so each of the three server
            // converters must return at least one byte for it.
            final String s = " ";
            this.sbcsSpaceByte = this.serverSbcsConverter.encode(s)[0];
            this.dbcsSpaceByte = this.serverDbcsConverter.encode(s)[0];
            this.mixedSpaceByte = this.serverMixedConverter.encode(s)[0];
        }
        catch (DRDAProtocolException ex2) {
            throw this.errorFactory.wrapWithState(ex2, "08001");
        }
    }

    public void initConverters() throws SQLException {
        try {
            // Reads the CCSID fields filled by initCcsid, so it must run after it; before that,
            // sbcsCcsid is 0 and the lookup is for "0". A non-null clientCodepage replaces
            // sbcsCcsid for the single-byte converter, and any failed lookup becomes an
            // SQLException with SQLSTATE 08001.
            if (this.connection.clientCodepage != null) {
                this.sbcsConverter = this.converterRegistry.getConverter(this.connection.clientCodepage);
            }
            else {
                this.sbcsConverter = this.converterRegistry.getConverter(Integer.toString(this.sbcsCcsid));
            }
            // CCSID 1382 is looked up as "1383". initCcsid sets dbcsCcsid to utf16Ccsid, so this
            // branch is reached only when one of those fields was set to 1382 elsewhere.
            if (this.dbcsCcsid == 1382) {
                this.dbcsConverter = this.converterRegistry.getConverter("1383");
            }
            else {
                this.dbcsConverter = this.converterRegistry.getConverter(Integer.toString(this.dbcsCcsid));
            }
            this.mixedConverter = this.converterRegistry.getConverter(Integer.toString(this.mixedCcsid));
            this.defaultConverter = this.converterRegistry.getConverter(Integer.toString(this.mixedCcsidAlt));
        }
        catch (DRDAProtocolException ex) {
            throw this.errorFactory.wrapWithState(ex, "08001");
        }
    }

    public void adjustProtocol() throws SQLException {
        // Mode codes 7 and 8 come only from the shared profile with major version 6 or 7, so this
        // must follow configureServer. It sets protocolVersion to 5, below the 6 to 10 the
        // constructor accepts, and does not recompute alignmentFlag.
        if (this.serverModeCode == 7 || this.serverModeCode == 8) {
            this.protocolVersion = 5;
        }
    }

    public boolean supportsMixedCcsid() {
        // Decides, through the connection, between 1208 and 1252 as the server CCSID when
        // initCcsid has no CCSID to use.
        return this.connection.isUtf8Preferred();
    }

    public void configureServer() {
        // The connection's prepareServerSettings runs first. serverProductId then picks
        // serverPlatformCode, with any unrecognised id treated like QDB2/NT as code 1, and
        // serverOsId picks ebcdicFlag. Both ids must be non-null, or equalsIgnoreCase throws
        // NullPointerException.
        this.connection.prepareServerSettings();
        if (this.serverProductId.equalsIgnoreCase("QDB2/NT")) {
            this.serverPlatformCode = 1;
        }
        else if (this.serverProductId.equalsIgnoreCase("QDB2/LINUX")) {
            this.serverPlatformCode = 4;
        }
        else if (this.serverProductId.equalsIgnoreCase("QDB2/LINUXX8664")) {
            this.serverPlatformCode = 9;
        }
        else if (this.serverProductId.equalsIgnoreCase("QDB2/LINUX390")) {
            this.serverPlatformCode = 7;
        }
        else if (this.serverProductId.equalsIgnoreCase("QDB2/6000") || this.serverProductId.equalsIgnoreCase("QDB2/AIX64")) {
            this.serverPlatformCode = 2;
        }
        else if (this.serverProductId.equalsIgnoreCase("QDB2/SUN")) {
            this.serverPlatformCode = 5;
        }
        else if (this.serverProductId.equalsIgnoreCase("QDB2/HPUX")) {
            this.serverPlatformCode = 6;
        }
        else if (this.serverProductId.equalsIgnoreCase("QDB2")) {
            this.serverPlatformCode = 3;
        }
        else if (this.serverProductId.equalsIgnoreCase("QAS")) {
            this.serverPlatformCode = 8;
        }
        else {
            this.serverPlatformCode = 1;
        }
        if (this.serverOsId.equalsIgnoreCase("QTDSQL370")) {
            this.ebcdicFlag = true;
        }
        else if (this.serverOsId.equalsIgnoreCase("QTDSQL400")) {
            this.ebcdicFlag = true;
        }
        else if (this.serverOsId.equalsIgnoreCase("QTDSQLX86")) {
            this.ebcdicFlag = false;
        }
        else if (this.serverOsId.equalsIgnoreCase("QTDSQLASC")) {
            this.ebcdicFlag = true;
        }
        else if (this.serverOsId.equalsIgnoreCase("QTDSQLVAX")) {
            this.ebcdicFlag = false;
        }
        else {
            this.ebcdicFlag = false;
        }
        // Platform code 8 profile: simple keys off and cursor hold on for every version, then the
        // version picks the rest. A major version below 5 matches no branch, so serverModeCode
        // keeps its earlier value and supportsDecimal34 is not touched.
        if (this.serverPlatformCode == 8) {
            this.supportsSimpleKeys = false;
            this.supportsCursorHold = true;
            // For major 5, minor 1 gives mode 2 with useStaticSql off, minor 2 gives mode 3 and
            // minor 3 gives mode 11. Any other minor, 0 included, gets the fullest major-5 profile
            // as mode 12. supportsDecimal34 stays off for all of them.
            if (this.serverMajorVersion == 5) {
                this.supportsDecimal34 = false;
                if (this.serverMinorVersion == 1) {
                    this.serverModeCode = 2;
                    this.supportsPackage = true;
                    this.useStaticSql = false;
                    this.supportsFetchBlock = true;
                }
                else if (this.serverMinorVersion == 2) {
                    this.serverModeCode = 3;
                    this.supportsExtended = true;
                    this.supportsBlobs = true;
                    this.supportsLongNames = true;
                    this.useExtendedLength = true;
                    this.supportsPackage = true;
                    this.useStaticSql = true;
                    this.supportsFetchBlock = true;
                }
                else if (this.serverMinorVersion == 3) {
                    this.serverModeCode = 11;
                    this.supportsExtended = true;
                    this.supportsBlobs = true;
                    this.supportsLongNames = true;
                    this.useExtendedLength = true;
                    this.supportsPackage = true;
                    this.supportsBlockFetch = true;
                    this.supportsLobs = true;
                    this.supportsRowIds = true;
                    this.supportsXml = true;
                    this.supportsGraphic = true;
                    this.supportsScrollable = true;
                    this.useStaticSql = true;
                    this.supportsFetchBlock = true;
                    this.supportsMultiRow = true;
                }
                else {
                    this.serverModeCode = 12;
                    this.supportsExtended = true;
                    this.supportsBlobs = true;
                    this.supportsLongNames = true;
                    this.useExtendedLength = true;
                    this.supportsPackage = true;
                    this.supportsBlockFetch = true;
                    this.supportsLobs = true;
                    this.supportsRowIds = true;
                    this.supportsXml = true;
                    this.supportsGraphic = true;
                    this.supportsScrollable = true;
                    this.useStaticSql = true;
                    this.supportsUnicodeDecl = true;
                    this.supportsLongRowLength = true;
                    this.supportsFetchBlock = true;
                    this.supportsMultiRow = true;
                }
            }
            else if (this.serverMajorVersion == 6) {
                this.serverModeCode = 15;
                this.supportsDecimal34 = false;
                this.supportsExtended = true;
                this.supportsBlobs = true;
                this.supportsLongNames = true;
                this.useExtendedLength = true;
                this.supportsPackage = true;
                this.supportsBlockFetch = true;
                this.supportsLobs = true;
                this.supportsRowIds = true;
                this.supportsXml = true;
                this.supportsGraphic = true;
                this.supportsScrollable = true;
                this.useStaticSql = true;
                this.supportsUnicodeDecl = true;
                this.supportsLongRowLength = true;
                this.supportsFetchBlock = true;
                this.supportsLargeOffsets = true;
                this.supportsMultiRow = true;
            }
            else if (this.serverMajorVersion >= 7) {
                this.serverModeCode = 16;
                this.supportsDecimal34 = true;
                this.supportsExtended = true;
                this.supportsBlobs = true;
                this.supportsLongNames = true;
                this.useExtendedLength = true;
                this.supportsPackage = true;
                this.supportsBlockFetch = true;
                this.supportsLobs = true;
                this.supportsRowIds = true;
                this.supportsXml = true;
                this.supportsGraphic = true;
                this.supportsScrollable = true;
                this.useStaticSql = true;
                this.supportsUnicodeDecl = true;
                this.supportsLongRowLength = true;
                this.supportsFetchBlock = true;
                this.supportsLargeOffsets = true;
                this.supportsMultiRow = true;
            }
            // Applied after the version branches, so every platform code 8 server, the 5.1 profile
            // included, is marked scrollable.
            this.supportsScrollable = true;
        }
        else if (this.serverPlatformCode == 3) {
            this.supportsLongNames = true;
            this.supportsExtended = true;
            this.supportsPackage = true;
            this.supportsCursorHold = true;
            this.supportsFetchBlock = true;
            this.supportsDecimal34 = false;
            if (this.serverMajorVersion == 6) {
                this.serverModeCode = 5;
            }
            else if (this.serverMajorVersion == 7) {
                this.serverModeCode = 6;
            }
            else if (this.serverMajorVersion == 8) {
                this.serverModeCode = 10;
                this.supportsPartialBinds = true;
                this.useExtendedLength = true;
                this.supportsScrollable = true;
                this.supportsRowset = true;
                this.supportsUnicodeDecl = true;
                this.supportsMultiRow = false;
            }
            else if (this.serverMajorVersion == 9) {
                this.serverModeCode = 14;
                this.supportsPartialBinds = true;
                this.useExtendedLength = true;
                this.supportsScrollable = true;
                this.supportsRowset = true;
                this.supportsUnicodeDecl = true;
                this.supportsLargeOffsets = true;
                this.supportsTimestampPrecision = true;
                this.supportsMultiRow = false;
            }
            else {
                this.supportsDecimal34 = true;
                this.serverModeCode = 17;
                this.supportsPartialBinds = true;
                this.useExtendedLength = true;
                this.supportsScrollable = true;
                this.supportsRowset = true;
                this.supportsUnicodeDecl = true;
                this.supportsLargeOffsets = true;
                this.supportsTimestampPrecision = true;
                this.supportsMultiRow = false;
            }
        }
        else {
            // Shared profile for every platform code other than 3 and 8: the connection's
            // applyUnixWindowsSettings runs first and supportsDecimal34 starts off. Major 6 gives
            // mode 7, 7 gives mode 8 and 8 gives mode 9; 9, or any other major including lower
            // ones, gives mode 13.
            this.connection.applyUnixWindowsSettings();
            this.supportsDecimal34 = false;
            if (this.serverMajorVersion == 6) {
                this.serverModeCode = 7;
            }
            else if (this.serverMajorVersion == 7) {
                this.serverModeCode = 8;
                this.supportsCursorHold = true;
                this.supportsFetchBlock = true;
            }
            else if (this.serverMajorVersion == 8) {
                this.serverModeCode = 9;
                this.supportsLongNames = true;
                this.supportsExtended = true;
                this.supportsBlobs = true;
                this.supportsScrollable = true;
                this.supportsRowset = true;
                this.supportsCursorHold = true;
                this.supportsSimpleKeys = false;
                this.supportsLobs = true;
                this.supportsUnicodeDecl = true;
                this.supportsBiDi = true;
                this.supportsLongRowLength = true;
                this.supportsFetchBlock = true;
                this.supportsMultiRow = true;
            }
            else if (this.serverMajorVersion == 9) {
                this.serverModeCode = 13;
                this.supportsLongNames = true;
                this.supportsExtended = true;
                this.supportsBlobs = true;
                this.supportsScrollable = true;
                this.supportsRowset = true;
                this.supportsCursorHold = true;
                this.supportsSimpleKeys = false;
                this.supportsLobs = true;
                this.supportsUnicodeDecl = true;
                this.supportsBiDi = true;
                this.supportsLongRowLength = true;
                this.supportsFetchBlock = true;
                // Minor thresholds: 9.5 turns on useExtendedLength and supportsTimestampPrecision
                // but keeps supportsBiDi; 9.7 also turns supportsBiDi off and supportsDecimal34
                // on; 9.1 gets neither change.
                if (this.serverMinorVersion >= 5) {
                    this.useExtendedLength = true;
                    this.supportsTimestampPrecision = true;
                }
                if (this.serverMinorVersion > 5) {
                    this.supportsBiDi = false;
                    this.supportsDecimal34 = true;
                }
                this.supportsMultiRow = true;
            }
            else {
                this.serverModeCode = 13;
                this.supportsLongNames = true;
                this.supportsExtended = true;
                this.supportsBlobs = true;
                this.supportsScrollable = true;
                this.supportsRowset = true;
                this.supportsCursorHold = true;
                this.supportsSimpleKeys = false;
                this.supportsLobs = true;
                this.supportsUnicodeDecl = true;
                this.supportsBiDi = true;
                this.supportsLongRowLength = true;
                this.supportsFetchBlock = true;
                // The same minor thresholds as major 9 apply to every major outside 6 to 9: 10.5
                // gains extended length and timestamp precision, 10.6 also loses BiDi and gains
                // supportsDecimal34, and 11.1 gains neither.
                if (this.serverMinorVersion >= 5) {
                    this.useExtendedLength = true;
                    this.supportsTimestampPrecision = true;
                }
                if (this.serverMinorVersion > 5) {
                    this.supportsBiDi = false;
                    this.supportsDecimal34 = true;
                }
                this.supportsMultiRow = true;
            }
        }
        // Below protocol level 7 the flag follows useExtendedLength, otherwise supportsBlockFetch.
        // Level 6 without extended length gives true, and level 10 with block fetch gives false.
        // It uses protocolVersion as it stands at this point.
        this.alignmentFlag = ((this.protocolVersion < 7 && !this.useExtendedLength) || (this.protocolVersion >= 7 && !this.supportsBlockFetch));
    }

    public Socket getSocket() {
        return this.socket;
    }

    public void closeSocket() {
        // Only IOException is caught, so a null socket, as left by a failed reconnect, makes this
        // throw NullPointerException. The field keeps its reference after closing.
        try {
            this.socket.close();
        }
        catch (IOException ex) {}
    }

    public boolean isLinuxServer() {
        // True for platform codes 1, 2, 4, 5, 6, 7 and 9, every code configureServer assigns
        // except 3 and 8. It is false for 0, so it reports false before configureServer has run.
        return this.serverPlatformCode == 2 || this.serverPlatformCode == 6 || this.serverPlatformCode == 4 || this.serverPlatformCode == 7 || this.serverPlatformCode == 9 || this.serverPlatformCode == 1 || this.serverPlatformCode == 5;
    }

    public boolean supportsLevelNine() {
        // Needs version 9.5 or later: 9.5 and 10.0 pass, 9.1 fails.
        return this.isLinuxServer() && (this.serverMajorVersion > 9 || (this.serverMajorVersion == 9 && this.serverMinorVersion >= 5));
    }

    public boolean supportsLevelNineAlt() {
        // Ignores the minor version, so 9.1 passes here but not in supportsLevelNine.
        return this.isLinuxServer() && this.serverMajorVersion >= 9;
    }

    public boolean supportsLevelEight() {
        // Needs version 8.2 or later: 8.1 fails, while 8.2 and 9.0 pass.
        return this.isLinuxServer() && (this.serverMajorVersion > 8 || (this.serverMajorVersion == 8 && this.serverMinorVersion >= 2));
    }

    public boolean supportsLevelEightAlt() {
        // Any major version 8 or later passes, 8.1 included.
        return this.isLinuxServer() && this.serverMajorVersion >= 8;
    }

    public boolean supportsLevelSeven() {
        // Any major version 7 or later passes, as long as isLinuxServer is true.
        return this.isLinuxServer() && this.serverMajorVersion >= 7;
    }

    /**
     * Whether the replies of a request may be read while the request is still going out; no
     * server profile allows it, so a request whose reply is incomplete is sent again.
     */
    public boolean isPipelined() {
        return false;
    }

    public boolean isAlignmentRequired() {
        return this.alignmentFlag;
    }

    static {
        // hexDigitsAlt keeps the A to F entries of hexDigitsUpper at positions 10 to 15 and holds
        // G to P at positions 0 to 9, so a first nibble of 0 to 9 yields a letter instead of a
        // digit.
        hexDigitsUpper = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        hexDigitsAlt = new char[] { 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'A', 'B', 'C', 'D', 'E', 'F' };
    }
}
