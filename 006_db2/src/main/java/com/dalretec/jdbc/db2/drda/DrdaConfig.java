/*
 * Holds the per-connection state of a DRDA session with a DB2 server: the socket, the character
 * encoders, the client and server identity, and the capability flags that the rest of the driver
 * reads. The constructor builds the client identity strings from the driver version and the local
 * host address. It then reads connection properties for buffer size, protocol version, tracing and
 * SSL, opens the socket and registers object-cache factories. Later calls to detectServerType turn
 * the server platform and version into a platform code, a product code and feature flags, and
 * initCcsid followed by initCcsidText builds the encoders from CCSID numbers. Readers and data
 * type handlers are created through this object and receive it, so they share its converter and
 * flags; data type handlers are cached per type index in a lazily filled array.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.CharEncoderTable;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilCacheableObjectCacheManager;
import com.dalretec.db2util.UtilInstanceCreator;
import com.dalretec.db2util.UtilSocketFactory;
import com.dalretec.jdbc.db2.DB2ConnectionHelper;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.DB2Request;
import com.dalretec.jdbc.db2.DB2RequestBase;
import com.dalretec.jdbc.db2.drda.datatypes.BinaryType;
import com.dalretec.jdbc.db2.drda.datatypes.BinaryType2;
import com.dalretec.jdbc.db2.drda.datatypes.BlobLocatorType;
import com.dalretec.jdbc.db2.drda.datatypes.BlobType;
import com.dalretec.jdbc.db2.drda.datatypes.CharType;
import com.dalretec.jdbc.db2.drda.datatypes.CharType2;
import com.dalretec.jdbc.db2.drda.datatypes.ClobLocatorType;
import com.dalretec.jdbc.db2.drda.datatypes.ClobType;
import com.dalretec.jdbc.db2.drda.datatypes.ClobType3;
import com.dalretec.jdbc.db2.drda.datatypes.DB2BigIntType;
import com.dalretec.jdbc.db2.drda.datatypes.DB2BinaryType;
import com.dalretec.jdbc.db2.drda.datatypes.DB2ClobType;
import com.dalretec.jdbc.db2.drda.datatypes.DB2FixedCharType;
import com.dalretec.jdbc.db2.drda.datatypes.DB2LongVarcharType;
import com.dalretec.jdbc.db2.drda.datatypes.DB2VarcharMixedType;
import com.dalretec.jdbc.db2.drda.datatypes.DB2VarcharType;
import com.dalretec.jdbc.db2.drda.datatypes.DateType;
import com.dalretec.jdbc.db2.drda.datatypes.DecFloatType;
import com.dalretec.jdbc.db2.drda.datatypes.DecimalType;
import com.dalretec.jdbc.db2.drda.datatypes.DoubleType;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaBlob;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaCharForBitData;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaCharType;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaClobLocator;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDecimalType;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaVarcharMixedType;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaVarcharType;
import com.dalretec.jdbc.db2.drda.datatypes.FixedGraphic;
import com.dalretec.jdbc.db2.drda.datatypes.IntegerType;
import com.dalretec.jdbc.db2.drda.datatypes.LongVarBinary;
import com.dalretec.jdbc.db2.drda.datatypes.LongVarChar;
import com.dalretec.jdbc.db2.drda.datatypes.LongVargraphicType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableBigIntType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableBinaryType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableClobLocatorType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableClobType3;
import com.dalretec.jdbc.db2.drda.datatypes.NullableDecimalType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableDoubleType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableDrdaCharForBitData;
import com.dalretec.jdbc.db2.drda.datatypes.NullableDrdaCharType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableDrdaDecimalType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableDrdaVarcharType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableFixedGraphic;
import com.dalretec.jdbc.db2.drda.datatypes.NullableIntegerType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableLongVarBinary;
import com.dalretec.jdbc.db2.drda.datatypes.NullableLongVarChar;
import com.dalretec.jdbc.db2.drda.datatypes.NullableLongVargraphicType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableOpaqueType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableRealType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableRowIdType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableSbcsClobType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableSmallIntType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableTimeType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableTimestampType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableVarBinaryType;
import com.dalretec.jdbc.db2.drda.datatypes.NullableXmlType;
import com.dalretec.jdbc.db2.drda.datatypes.NumericType;
import com.dalretec.jdbc.db2.drda.datatypes.OpaqueType;
import com.dalretec.jdbc.db2.drda.datatypes.RealType;
import com.dalretec.jdbc.db2.drda.datatypes.RowIdType;
import com.dalretec.jdbc.db2.drda.datatypes.SbcsClobType;
import com.dalretec.jdbc.db2.drda.datatypes.SmallIntType;
import com.dalretec.jdbc.db2.drda.datatypes.SmallIntType2;
import com.dalretec.jdbc.db2.drda.datatypes.TimeType;
import com.dalretec.jdbc.db2.drda.datatypes.TimestampType;
import com.dalretec.jdbc.db2.drda.datatypes.VarBinaryType;
import com.dalretec.jdbc.db2.drda.datatypes.VarcharBitDataType;
import com.dalretec.jdbc.db2.drda.datatypes.VarcharType;
import com.dalretec.jdbc.db2.drda.datatypes.VargraphicType;
import com.dalretec.jdbc.db2.drda.datatypes.XmlType;
import com.dalretec.jdbc.db2base.BaseDatabaseMetaData;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.BaseFeatures;
import com.dalretec.jdbc.db2base.SQLExceptionFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * Instances are mutable and expose most fields publicly. The value of any flag or encoder at a
 * given moment depends on which of the constructor, detectServerType, initCcsid, initCcsidText and
 * adjustProtocolVersion have already run.
 */
public class DrdaConfig {
    private static String footprint = "$Revision: #12 $";

    /** Connection on which to write data.
     */
    public Socket socket;
    
    /** DRDA reader session. */
    public DrdaReader session;
    
    /** Text of the socketBufferSize property. */
    private String socketBufferSizeText;
    /** Socket send and receive buffer size in bytes. */
    public int socketBufferSize;
    /** Flag indicating if protocol tracing is on. */
    boolean traceEbcdic;
    
    /** SQL errors exception allocator. */
    public SQLExceptionFactory sqlErrors;
    
    /** Code page converter table.  */
    public CharEncoderTable codePageTable;
    /** CCSID converter. */
    public CharEncoder ccsidConverter;
    /** CCSID for SBCS data. */
    public int ccsid;
    /** CCSID for Unicode (DBCS) data. */
    public int ccsidUnicode;
    /** CCSID for MIXED (SBCS+DBCS) data. */
    public int ccsidMixed;
    /** Text representation of the SBCS CCSID. */
    public String ccsidText;
    /** CCSID SBCS Encoder. */
    public CharEncoder ccsidEncoder;
    /** Text representation of the Unicode CCSID. */
    public String ccsidUnicodeText;
    /** Encoder for the Unicode CCSID. */
    public CharEncoder ccsidUnicodeEncoder;
    /** Text representation of the MIXED CCSID. */
    public String ccsidMixedText;
    /** Encoder for the MIXED CCSID. */
    public CharEncoder ccsidMixedEncoder;
    /** Text representation of the SBCS CCSID version for override data. */
    public String ccsidOverrideText;
    /** SBCS CCSID Encoder for override data. */
    public CharEncoder ccsidOverrideEncoder;
    public boolean ccsidFixed = false;
    
    /** Default SBCS CCSID converter. */
    public CharEncoder ccsidDefaultEncoder;
    /** Legacy SBCS character encoder. */
    public CharEncoder ccsidLegacyEncoder;
    /** Fallback SBCS character encoder. */
    public CharEncoder ccsidFallbackEncoder;
    
    /**  SBCS CCSID */
    public int ccsidSbcs = -1;
    /**  Unicode CCSID */
    public int ccsidUnicodeDefault = 1200;
    /**  MIXED CCSID */
    public int ccsidMixedDefault = 1208;
    
    /**  Legacy SBCS CCSID */
    public String ccsidLegacyText;
    /** SBCS CCSID encoder for the common case. */
    public CharEncoder ccsidSbcsEncoder;
    /** Text representation of the Unicode CCSID version for the common case. */
    public String ccsidUnicodeDefaultText;
    /** Unicode CCSID encoder for the common case. */
    public CharEncoder ccsidUnicodeDefaultEncoder;
    /** Text representation of the MIXED CCSID version for the common case. */
    public String ccsidMixedDefaultText;
    /** MIXED CCSID encoder for the common case. */
    public CharEncoder ccsidMixedDefaultEncoder;
    /** The SBCS encoding of a blank (space) character. */
    byte sbcsSpaceByte;
    /** The Unicode encoding of a blank (space) character. */
    byte unicodeSpaceByte;
    /** The Mixed encoding of a blank (space) character. */
    byte mixedSpaceByte;
    /** CCSID for bit data */
    public int ccsidBit = 1208;
    /** Text representation of the default CCSID for bit data */
    public String ccsidBitDefaultText;
    /** Default CCSID for bit data encoder */
    public CharEncoder ccsidBitDefaultEncoder;
    /** Initial CCSID for bit data */
    public int ccsidBitDefault = 1208;
    /** Text representation of the CCSID for bit data */
    public String ccsidBitText;
    /** CCSID for bit data encoder */
    public CharEncoder ccsidBitEncoder;
    
    /** Pending execution requests */
    public int pendingRequests = 0;
    
    /**
     * Holds -1 only during construction: the constructor either sets a value from 6 to 10 or
     * throws, and adjustProtocolVersion can later lower it to 5.
     */
    public int protocolVersion = -1;
    /** Maximum requests to batch. */
    public int maxRequests = 0;
    /** Maximum reponses to batch. */
    public int maxResponses = 0;
    /** Minimum reponses to batch. */
    public int minResponses = 0;
    /** Minimum requests to batch. */
    public int minRequests = 0;
    /** Suggested TCP/IP support for the connection.  Initially, this is 8. */
    public int tcpipLevel = 8;
    /** Number of ERRORCODE exception objects received during the request. */
    public int errorCount = 0;
    /** Number of SQLWARN exception objects received during the request. */
    public int warningCount = 0;
    /**
     * Raw integer from the ProtocolVersion property. It keeps the parsed number even when that
     * number falls outside 6 to 10 and was rejected, and it stays -1 when the property is absent
     * or is not numeric.
     */
    public int protocolVersionParsed=-1;

    /**
     * The server description strings start null. detectServerType compares serverPlatform against
     * fixed names without a null check, so serverPlatform must be filled before that method runs.
     */
    public String serverName = null;
    public String serverPlatform = null;
    public String serverProduct = null;
    public String serverLevel = null;
    public String serverHost = null;
    /**
     * Set to DDT in the constructor and used as the leading part of productId.
     */
    public String productTag = null;
    /**
     * Built in the constructor from the driver major and minor versions; the worked example is at
     * that step.
     */
    public String driverVersion = null;
    /**
     * Eight characters that encode the first four bytes of the local address; the first character
     * comes from the letter table instead of the digit table.
     */
    public String hostAddressHex = null;
    /**
     * Made of productId, then hostName padded to 18 characters, then the product name followed by
     * twelve spaces.
     */
    public String clientName = null;
    /**
     * Exactly 18 characters once the constructor finishes, padded with spaces or truncated.
     */
    public String hostName = null;
    public String productId = null;
    /**
     * Made of either the product name plus twelve spaces, or the 20-character client application
     * name, followed by driverVersion, productId, a dot and hostAddressHex.
     */
    public String qualifiedId = null;
    /**
     * Assigned near the end of the constructor, so it is still null while the constructor builds
     * constants and helper.
     */
    public DB2ImplConnection connection;
    public boolean sqlFlag = false;
    /**
     * Stays 0 until detectServerType assigns a value from 1 to 9; isDb2Host and every version
     * check below depend on it.
     */
    public int platformCode = 0;
    /**
     * Major and minor server versions, read by detectServerType and by the supportsVersion
     * methods; this class never writes them.
     */
    public int serverMajor = 0;
    public int serverMinor = 0;
    public String productText;
    /**
     * Chosen by detectServerType from the platform and version; adjustProtocolVersion tests it for
     * 7 and 8.
     */
    public int productCode = 0;
    /**
     * The constructor resets most capability flags and detectServerType then switches them per
     * server. supportsScrollCursors is not reset in the constructor, so it starts false.
     */
    public boolean supportsWideRows;
    public boolean supportsDescriptors;
    public boolean supportsUnicodeStrings;
    public boolean supportsSchemaQueries;
    public boolean supportsPackageCache;
    public boolean supportsRowsetFetch;
    public boolean supportsScrollCursors;
    /**
     * Flag indicating whether the driver should use the default CCSID, or if an
     * explicit CCSID should be specified when sending data to the server.
     */
    public boolean usesDefaultCcsid;
    /**
     * Set true only for platform code 3, at every major version except 6 and 7.
     */
    public boolean supportsBatch;
    /**
     * Set true for platform code 8 from version 5.3, and for platforms other than 3 and 8 from
     * major version 8.
     */
    public boolean supportsStatementCache;
    /**
     * Flag indicating if the server supports the use of UPDATE SECTION.
     */
    public boolean supportsSectionUpdate;
    public boolean supportsRowLimit;
    /** Flag indicating if the server supports PREPARE (Describe Descriptors) objects. */
    public boolean supportsPrepare;
    /** Flag indicating if the server supports callable statements. */
    public boolean supportsCallableStatements;
    /** Flag indicating if the server supports scrollable result sets. */
    public boolean supportsScrollableResults;
    /** Flag indicating if the server supports fetch orientation requests from the client. */
    public boolean supportsFetchOrientation;
    /** Flag indicating if the driver can send requests larger than 32K. */
    public boolean supportsLargeFetch;
    /** Flag indicating if the server supports data types larger than 32K. */
    public boolean supportsLobLength;
    /** Flag indicating if the server support WITH RR (Record Locking). */
    public boolean supportsRecordLocks;
    /**
     * Only the platform code 8 branches of detectServerType set this flag, and the constructor
     * does not reset it.
     */
    public boolean supportsRowId;
    /** Flag indicating if the server supports Execute Batch. */
    public boolean supportsExecuteBatch;
    /** Flag indicating if the server supports Generated Keys */
    public boolean supportsGeneratedKeys;
    /** Flag indicating if named parameters and ? can be mixed. */
    public boolean supportsNamedParams;
    /** Flag indicating if the boolean type is supported. */
    public boolean supportsBooleanType;
    /**
     * Set true for platform code 8 at version 5 with a minor other than 1, 2 or 3, and at version
     * 6 and above. It is also set for platforms other than 3 and 8 from major version 8.
     */
    public boolean supportsTimestampNoZone;
    /** Flag indicating if Large Identifiers can be used. */
    public boolean supportsLargeIdentifiers;
    /** Connection helper. */
    public DB2ConnectionHelper helper;
    /** Data type index constants. */
    public DrdaConstants constants;
    /** Value of the sendStreamAsBlob property. */
    public String sendStreamAsBlobText;
    /** Flag indicating if streams should be sent as BLOBs. */
    public boolean sendStreamAsBlob;
    /**
     * Written only in the branch for platforms other than 3 and 8. It is true at major 8 and at
     * 9.0 to 9.5, and false for 9.x with a minor above 5 and for 10 and above.
     */
    public boolean supportsCatalogs;
    public DrdaLocator clobLocator;
    public  boolean connectionClosed;
    /** Flag indicating if SSL is used for connections to the server. */
    public boolean useSsl;
    /** Internal object cache for the DRDA connection. */
    public UtilCacheableObjectCacheManager objectCache =
        new UtilCacheableObjectCacheManager();
    /** Global data types cache. */
    private DrdaDataTypes [] datatypeCache = 
        new DrdaDataTypes[208];
    public boolean cacheEnabled = true;
    /**
     * Indexed by a 4-bit nibble, so the values 0 to 15 map to the ordinary hex digits.
     */
    private static final char[] hexDigitsAscii = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /** Hex digits with 0-9 replaced by the letters G-P. */
    private static final char[] hexDigitsEbcdic = {'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'A', 'B', 'C', 'D', 'E', 'F'};
    public boolean initialized;
    public boolean disposed;
    
    /**
     * Runs in this order: capability defaults, identity strings, properties, socket, encoder
     * table, cache factories. A ProtocolVersion that is not 6 to 10, or a socket that cannot be
     * opened, ends construction with an SQLException and SQLState 08001. A non-numeric
     * socketBufferSize or TCPIPLevel instead lets NumberFormatException escape.
     */
    public DrdaConfig(DB2ImplConnection connection, String host, String port, 
            SQLExceptionFactory sqlErros)
    throws SQLException
    {

        // sqlErrors is assigned first because the protocol-version and socket failures below throw
        // through it.
        this.sqlErrors = sqlErros;
        this.supportsWideRows = false;
        this.supportsDescriptors = false;
        this.supportsUnicodeStrings = false;
        this.supportsSchemaQueries = false;
        this.supportsPackageCache = false;
        this.supportsRowsetFetch = false;
        this.usesDefaultCcsid = true;
        this.supportsBatch = false;
        this.supportsNamedParams = false;
        this.supportsBooleanType = true;
        this.supportsStatementCache = false;
        this.supportsSectionUpdate = false;
        // DrdaConstants receives this partly built object; at this point only sqlErrors and the
        // flags set above have values.
        this.constants = new DrdaConstants(this);
        this.supportsPrepare = true;
        this.supportsCallableStatements = false;
        this.supportsLobLength = false;
        this.supportsScrollableResults = false;
        this.useSsl = false;
        this.supportsLargeIdentifiers = false;
        this.supportsFetchOrientation = false;
        this.supportsRecordLocks = true;
        this.productTag = "DDT";
        // Two metadata objects are built only to read the driver major and minor versions from the
        // implementation connection.
        int partOne = (new BaseDatabaseMetaData(((BaseDriverContext)connection).implConnection, null).getDriverMajorVersion());
        int partTwo = (new BaseDatabaseMetaData(((BaseDriverContext)connection).implConnection, null).getDriverMinorVersion());
        // Example: major 5 and minor 2 give 0520, and because the minor is below 10 a 0 is
        // appended to make 05200. Major 5 and minor 12 give 05120 with nothing appended, so both
        // cases yield five characters while the major has one digit.
        this.driverVersion = "0"+partOne+partTwo+"0";
        if (partTwo<10){
        	this.driverVersion = this.driverVersion+"0";
        }
        // With the example above, productId becomes DDT05200.
        this.productId = this.productTag+this.driverVersion;
        
        // Grab information from the local host
        
        try
        {
            // getLocalHost can throw UnknownHostException; the catch below then sets fixed values
            // for both the name and the address text.
            InetAddress localHost = InetAddress.getLocalHost();
            this.hostName = localHost.getHostName();
            
            // Only the first four bytes are read below; an IPv4 address has exactly four.
            byte[] address = localHost.getAddress();

            // The first digit is written as a letter
            char[] chars = new char[8];
            // Each byte is split into a high and a low nibble, and the mask after the shift drops
            // the sign extension of negative bytes, so byte 0xC0 (-64) gives nibbles 12 and 0. The
            // high nibble of the first byte uses the letter table, so 0xC0 becomes C0 and 0x0A
            // becomes GA, and the text never starts with a digit from the computed path.
            chars[0] = hexDigitsEbcdic[(address[0] >> 4) & 0x0f];
            chars[1] = hexDigitsAscii[(address[0] >> 0) & 0x0f];

            chars[2] = hexDigitsAscii[(address[1] >> 4) & 0x0f];
            chars[3] = hexDigitsAscii[(address[1] >> 0) & 0x0f];

            chars[4] = hexDigitsAscii[(address[2] >> 4) & 0x0f];
            chars[5] = hexDigitsAscii[(address[2] >> 0) & 0x0f];

            chars[6] = hexDigitsAscii[(address[3] >> 4) & 0x0f];
            chars[7] = hexDigitsAscii[(address[3] >> 0) & 0x0f];
            this.hostAddressHex = new String(chars);
            
        }
        catch (UnknownHostException uhe)
        {
            this.hostName = "localhost";
            this.hostAddressHex = "7F000001";
        }
     
        // Pads with spaces to at least 18 characters, then cuts to 18. A 5-character name gets 13
        // spaces, and a 30-character name loses its last 12 characters.
        while (this.hostName.length()<18){
        	this.hostName = this.hostName.concat(" ");
        }
        this.hostName = this.hostName.substring(0,18);
        this.clientName = this.productId+this.hostName;
        this.clientName = this.clientName.concat(DrdaDefaults.productName+"            ");
        
        // A null or empty client application name is replaced by the product name followed by
        // twelve spaces.
        if(connection.clientApplicationName == null || connection.clientApplicationName.length() == 0){
	        this.qualifiedId = DrdaDefaults.productName+"            "+this.driverVersion+this.productId+"."+this.hostAddressHex;
        }else{
            // The padded or truncated value is written back into the connection's own field, so
            // later readers of clientApplicationName see the 20-character form.
            while (connection.clientApplicationName.length()<20){
            	connection.clientApplicationName = connection.clientApplicationName.concat(" ");
            }
            connection.clientApplicationName = connection.clientApplicationName.substring(0,20);
        	this.qualifiedId = connection.clientApplicationName+this.driverVersion+this.productId+"."+this.hostAddressHex;
        }
        // sendStreamAsBlob becomes true only when the property is present, BaseFeatures allows it
        // and its text equals true ignoring case; every other combination leaves it false.
        this.sendStreamAsBlobText = ((BaseDriverContext)connection).properties.getProperty("sendStreamAsBlob");
        if (this.sendStreamAsBlobText == null)
        {
            this.sendStreamAsBlob = false;
        }
        else if (BaseFeatures.allowsStreamAsBlob())
        {
            this.sendStreamAsBlob = sendStreamAsBlobText.equalsIgnoreCase("true");
        }
        else
        {
            this.sendStreamAsBlob = false;
        }
        
        // The helper is created before the socket is opened and before this.connection is
        // assigned.
        helper = new DB2ConnectionHelper(this, connection);
        
        /* The socketBufferSize property is given in kilobytes. The default is 64K.
         * Also, 32K is the minimum.
         */
        this.socketBufferSizeText = ((BaseDriverContext)connection).properties.getProperty("socketBufferSize");
        // Worked values: 128 becomes 131072 bytes, and 16 becomes 16384, which is then raised to
        // 32768. There is no upper limit here.
        if (this.socketBufferSizeText == null)
        {
            this.socketBufferSize = 65536;
        }
        else
        {
            this.socketBufferSize = Integer.parseInt(socketBufferSizeText) << 10;
            
            // The floor applies only to a value from the property; the 65536 default is already
            // above it.
            if (this.socketBufferSize < 32768)
                this.socketBufferSize = 32768;
        }
        
        // Only the value 5 changes tcpipLevel; any other number keeps the default 8, and text that
        // is not an integer throws NumberFormatException.
        if(((BaseDriverContext)connection).properties.getProperty("TCPIPLevel")!=null){
            if (Integer.valueOf(((BaseDriverContext)connection).properties.getProperty("TCPIPLevel")).intValue() == 5) 
                this.tcpipLevel = 5;
        }
        /*
         * Allow the user to force a protocol version.  If not set, then use
         * version 10.
         */
        
        String protocolVersionText = ((BaseDriverContext)connection).properties.getProperty("ProtocolVersion");
        
        /* Default is 10. */
        if (protocolVersionText == null)
        {
            // When the property is absent, version 10 is used without any check.
            this.protocolVersion = 10;
        }
        else
        {
            try
            {
                // Values 6 to 10 are accepted. Any other number, or text that fails to parse,
                // leaves protocolVersion at -1 and leads to error 7138 below.
                protocolVersionParsed = Integer.valueOf(protocolVersionText).intValue();
                
                switch (protocolVersionParsed)
                {
                    case 10:
                    case 9:
                    case 8:
                    case 7:
                    case 6:
                        this.protocolVersion = protocolVersionParsed;
                        break;
                    default:
                        // Skip.
                }
            }
            catch (Exception f)
            {
                // Skip
            }
            
            // A value of -1 here means the property was given but not accepted, because the absent
            // case has already set 10.
            if (this.protocolVersion == -1)
            {
            	String errMsg[]=new String[1];
            	errMsg[0] = protocolVersionText;
            	// The exception carries the original property text, not the parsed number.
            	throw sqlErrors.createException(7138,errMsg,"08001");
            }
        }
        
        // When protocol tracing is on, the connection properties also get
        // DDTDBG.PROTOCOLTRACEEBCDIC set to true.
        traceEbcdic = ((BaseDriverContext)connection).properties.isProtocolTraceOn();
        if (traceEbcdic) ((BaseDriverContext)connection).properties.setProperty("DDTDBG.PROTOCOLTRACEEBCDIC", "true");
        
        // Only the text SSL, ignoring case, selects an SSL socket. The property value is
        // dereferenced directly, so the code expects encryptionMethod to be present.
        if(((BaseDriverContext)connection).properties.getProperty("encryptionMethod").equalsIgnoreCase("SSL")){
        	useSsl=true;
        }
        
        // Both socket paths pass the full connection properties to the factory. Any exception,
        // including a port that is not numeric, is reported as error 6001 with SQLState 08001 and
        // the exception's message.
        try
        {
        	if (useSsl){
        		this.socket = UtilSocketFactory.createSslSocket(
        				host, Integer.parseInt(port),((BaseDriverContext)connection).properties.toProperties());
        	}else{
        		this.socket = UtilSocketFactory.createSocket(
        				host, Integer.parseInt(port),((BaseDriverContext)connection).properties.toProperties());
        	}
        }
        catch (Exception e)
        {
        	String errMsg[]=new String[1];
        	errMsg[0] = e.getMessage();
        	throw sqlErrors.createException(6001,errMsg,"08001");
        }
        
        // The buffer sizes are hints; if the socket rejects them, the error is ignored and the
        // connection keeps whatever sizes the platform applies.
        try
        {
            this.socket.setReceiveBufferSize(this.socketBufferSize);
            this.socket.setSendBufferSize(this.socketBufferSize);
        }
        catch (Exception e)
        {
           
        }
        // From here on, the methods read host, port, properties and server details through this
        // field.
        this.connection = connection;
        this.codePageTable = new CharEncoderTable(10, 
                                ((BaseDriverContext)connection).implConnection.getEncodingOptions());
        
        // sqlFlag is a boolean copied once, so later changes on the implementation connection are
        // not reflected here.
        this.sqlFlag = ((BaseDriverContext)connection).implConnection.getSqlFlag();
        // Register the object cache creators.
        registerCreators();
    }
    
    /**
     * Registers one factory per class with objectCache. The query and request factories build
     * their result from the IUtilCacheableArgs they receive, while the reader and data type
     * factories ignore the args and build from this config.
     */
    private final void registerCreators()
    {
        final DrdaConfig config = this;
        config.objectCache.registerCreator(DrdaQuery.class,
            new UtilInstanceCreator<DrdaQuery>() 
            {
                @Override
                public DrdaQuery create(IUtilCacheableArgs args)
                {
                	// The args are cast to DrdaRequest, so any other args type fails with
                	// ClassCastException. Source, owner, result-set type, concurrency, holdability
                	// and options are copied into the new query.
                	ConnectionContext c = 
                		(DrdaRequest)args;
                	return new DrdaQuery(c.source,
                            c.owner,
                            c.resultSetType,
                            c.resultSetConcurrency,
                            c.resultSetHoldability,
                            c.options);
                }
            });
        config.objectCache.registerCreator(DrdaSessionReader.class,
            new UtilInstanceCreator<DrdaSessionReader>() 
            {
                @Override
                public DrdaSessionReader create(IUtilCacheableArgs args)
                {
                	// Built from the config's current ccsidConverter, which stays null until
                	// initCcsid assigns it, so readers made earlier get a null converter.
                	return (DrdaSessionReader)config.newSessionReader();
                }
            });
        
        // Register the creator for the extended reader class 
        
        config.objectCache.registerCreator(DrdaExtendedReader.class,
            new UtilInstanceCreator<DrdaExtendedReader>() 
            {
                @Override
                public DrdaExtendedReader create(IUtilCacheableArgs args)
                {
                    return (DrdaExtendedReader)config.newExtendedReader();
                }
            });
        
        // Register the creator for the DrdaDataType class
        
        config.objectCache.registerCreator(DrdaDataType.class,
            new UtilInstanceCreator<DrdaDataType>() 
            {
                @Override
                public DrdaDataType create(IUtilCacheableArgs args)
                {
                    // As with the two reader factories, the args are unused.
                    return (DrdaDataType)config.newDrdaDataType();
                }
            });

        // Register the creator for DB2 requests
        config.objectCache.registerCreator(DB2Request.class,
                new UtilInstanceCreator<DB2Request>() 
            {
                @Override
                public DB2Request create(IUtilCacheableArgs args)
                {
                	// The branch depends on the args type: a DB2Request is copied, while a
                	// DrdaQuery or any other args is wrapped in a new request with its owner. In
                	// every branch an SQLException is swallowed and the factory returns null.
                	if (args instanceof DB2Request)
                	{
                		DB2RequestBase req = (DB2RequestBase)args;
                		try
                		{
                			return (DB2Request)req.copy();
                		}
                		catch (SQLException e)
                		{
                			// A failed copy yields null instead of an exception.
                			return null;
                		}
                	}
                	else if (args instanceof DrdaQuery)
                	{
                		DrdaQuery query = (DrdaQuery) args;
                		try
                		{
                			// The query is cast to ConnectionContext to read its owner.
                			return new DB2Request(query, ((ConnectionContext) query).owner);
                		}
                		catch (SQLException e)
                		{
                			return null;
                		}
                	}
                	else
                	{
                		// Args that are neither a DB2Request nor a DrdaQuery are treated as a
                		// DrdaRequest; any other type throws ClassCastException.
                		DrdaRequest request = (DrdaRequest) args;
                		try
                		{
                			return new DB2Request(request, ((ConnectionContext) request).owner);
                		}
                		catch (SQLException e)
                		{
                			return null;
                		}
                	}
                }
            });
    }
    
    /**
     * Drops the current socket and opens a new one to the connection's host and port, applying the
     * same buffer size. useSsl is only ever switched on, so an earlier SSL choice is kept even if
     * encryptionMethod no longer says SSL.
     */
    public void reconnect()
    throws SQLException
    {
        if ( this.socket!= null)
        {
            try
            {
                // Close errors are ignored because the old socket is discarded either way.
                this.socket.close();
            }
            catch (Exception f)
            {
                // Ignore
            }
            // Because the field is nulled before reopening, socket stays null if creating the new
            // socket throws.
            this.socket = null;
        }
        if(((BaseDriverContext)this.connection).properties.getProperty("encryptionMethod").equalsIgnoreCase("SSL")){
        	useSsl=true;
        }
        try
        {
        	if (useSsl){
        		this.socket = UtilSocketFactory.createSslSocket(
        				this.connection.host, Integer.parseInt(connection.port),((BaseDriverContext)this.connection).properties.toProperties());
        	}else{
        		this.socket = UtilSocketFactory.createSocket(
        				this.connection.host, Integer.parseInt(connection.port),((BaseDriverContext)this.connection).properties.toProperties());
        	}
        }
        catch (Exception e)
        {
        	String errMsg[]=new String[1];
        	errMsg[0] = e.getMessage();
        	// Uses the same error code and SQLState as a failed socket in the constructor.
        	throw sqlErrors.createException(6001,errMsg,"08001");
        }
        try
        {
            this.socket.setReceiveBufferSize(this.socketBufferSize);
            this.socket.setSendBufferSize(this.socketBufferSize);
        }
        catch (Exception f)
        {
            // ignore
        }
    }
    
    /**
     * Paired with cacheReader. It acquires a DrdaSessionReader from the object cache, whose
     * factory was registered in registerCreators.
     */
    public DrdaReader getCachedReader()
    {
        return this.objectCache.acquire(DrdaSessionReader.class);
    }
    
    public void cacheReader(DrdaReader session)
    {
        // The reader is returned to the cache with null args.
        this.objectCache.release(session, null);
    }
    
    public DrdaReader newSessionReader()
    {
        // Each call builds a new reader; pooling happens only through getCachedReader and
        // cacheReader.
        return new DrdaSessionReader(this.ccsidConverter, this);
    }

    public DrdaReader newDrdaDataType()
    {
        return new DrdaDataType(this.ccsidConverter, this);
    }

    public DrdaReader newExtendedReader()
    {
        return new DrdaExtendedReader(this.ccsidConverter, this);
    }

    /**
     * Creates a new DRDA reader over the given byte source, starting at the given position.
     * 
     * @param extended true for an extended reader, false for a DrdaDataType reader
     * @param byteSource the bytes to read
     * @param position the start position
     * @return the new reader
     */
    public DrdaReader createSession(boolean extended, Db2ByteSource byteSource, int position)
    throws SQLException
    {
        // An extended reader is built when extended is true, otherwise a DrdaDataType reader. A
        // Db2Exception from either constructor becomes an SQLException without an explicit
        // SQLState.
        try
        {
            if (extended)
            {
                return new DrdaExtendedReader(byteSource, position, this.ccsidConverter, this);
            }
            else
            {
                return new DrdaDataType(byteSource, position, this.ccsidConverter, this);
            }
        }
        catch (com.dalretec.db2util.Db2Exception ex)
        {
            throw this.sqlErrors.toSQLException(ex);
        }
    }

    
    /**
     * Sets the SBCS CCSID and the default Unicode, mixed and bit encoders, then copies the
     * defaults into the active ccsid fields. initCcsidText builds its texts and encoders from
     * those active fields, so it depends on this method running first.
     */
    public void initCcsid(int newCcsid)
    throws SQLException
    {
        /*
         * First, create the default encoder for DRDA (CCSID 500).
         */
        try
        {
            // The converter handed to readers is replaced with the CCSID 500 encoder on every
            // call, whatever newCcsid is.
            this.ccsidConverter = this.codePageTable.getEncoder(Integer.toString(500));
            
            // A newCcsid of -1 means no explicit CCSID, and ccsidSbcs then keeps its current
            // value.
            if (newCcsid != -1)
            {
                /* we have a new value for CCSID - add it to the table */
                String ccsidText = Integer.toString(newCcsid);
                
                try
                {
                    // ccsidSbcs is updated only after the encoder lookup succeeds.
                    this.ccsidSbcsEncoder = this.codePageTable.getEncoder(ccsidText);
                    this.ccsidSbcs = newCcsid;
                }
                catch (com.dalretec.db2util.Db2Exception e)
                {
                    // Driver was not able to get the requested ccsid: warn and use the UTF-8 encoder.
                    
                    ((BaseDriverContext)this.connection).warnings.add(7136,new String[]{ccsidText});
                    
                    this.ccsidSbcsEncoder = this.codePageTable.getEncoder(
                            Integer.toString(1208));
                    
                    ccsidSbcs = 1252;
                }   
            }
            
            /* If no CCSID is set, use 1208 for newer servers, otherwise 1252. */
    
            if (this.ccsidSbcs == -1)
            {
                // ccsidSbcs is still -1 only if neither an explicit CCSID nor an earlier call set
                // it, so a repeated call with -1 keeps the first choice.
                if (isServerNewer())
                {
                    this.ccsidSbcsEncoder = this.codePageTable.getEncoder(
                            Integer.toString(1208));
                    ccsidSbcs = 1208;
                }
                else
                {
                    this.ccsidSbcsEncoder = this.codePageTable.getEncoder(
                            "1252");
                    ccsidSbcs = 1252;
                }
            }
            
            /*
             * Now, set up the various CCSID text and CCSID encoders for use 
             * with DRDA.
             */
            
            this.ccsidUnicodeDefaultText = Integer.toString(this.ccsidUnicodeDefault);
            // The Unicode, mixed and bit defaults are 1200, 1208 and 1208 unless they were changed
            // before this call; their text forms are kept for the encoder lookups.
            this.ccsidUnicodeDefaultEncoder = codePageTable.getEncoder(this.ccsidUnicodeDefaultText);
            
            this.ccsidMixedDefaultText = Integer.toString(this.ccsidMixedDefault);
            this.ccsidMixedDefaultEncoder = codePageTable.getEncoder(this.ccsidMixedDefaultText);
            
            this.ccsidBitDefaultText = Integer.toString(this.ccsidBitDefault);
            this.ccsidBitDefaultEncoder = codePageTable.getEncoder(this.ccsidBitDefaultText);
            
            // initCcsidText reads these copies, so changing the defaults after this call has no
            // effect until initCcsid runs again.
            this.ccsid = this.ccsidSbcs;
            this.ccsidUnicode = this.ccsidUnicodeDefault;
            this.ccsidMixed = this.ccsidMixedDefault;
            this.ccsidBit = this.ccsidBitDefault;
            
            final String SPACE = " ";

            // Only the first byte of each encoded space is kept, so for an encoding that writes a
            // space as several bytes the remaining bytes are dropped here.
            this.sbcsSpaceByte = this.ccsidSbcsEncoder.encode(SPACE)[0];
            this.unicodeSpaceByte = this.ccsidUnicodeDefaultEncoder.encode(SPACE)[0];
            this.mixedSpaceByte = this.ccsidMixedDefaultEncoder.encode(SPACE)[0];
            
        }
        catch (com.dalretec.db2util.Db2Exception e)
        {
            // Any encoder lookup failure outside the inner fallback becomes an SQLException with
            // SQLState 08001.
            throw this.sqlErrors.toSQLException(e, "08001");
        }
    }
    
    /**
     * Initialize the CCSID texts and their encoders.
     * @throws SQLException
     */
    public void initCcsidText()
    throws SQLException
    {
        try
        {
            
            // A ccsidSetting on the connection takes precedence over the numeric ccsid, and its
            // text is passed to the lookup as is.
            if (this.connection.ccsidSetting != null)
            {
                this.ccsidText = this.connection.ccsidSetting;
            }
            else
            {
                this.ccsidText = Integer.toString(this.ccsid);
            }
            
            // A text the table cannot load, such as an unsupported ccsidSetting, makes getEncoder
            // throw, and the catch below reports it with SQLState 08001.
            this.ccsidEncoder = this.codePageTable.getEncoder(this.ccsidText);
            
            // The Unicode CCSID 1382 is looked up under the text 1383; every other value uses its
            // own number.
            if (this.ccsidUnicode == 1382)
            {
                this.ccsidUnicodeText = "1383";
            }
            else
            {
                this.ccsidUnicodeText = Integer.toString(this.ccsidUnicode);
            }
            
            this.ccsidUnicodeEncoder = this.codePageTable.getEncoder(this.ccsidUnicodeText);
            
            this.ccsidMixedText = Integer.toString(this.ccsidMixed);
            this.ccsidMixedEncoder = this.codePageTable.getEncoder(this.ccsidMixedText);
            
            this.ccsidBitText = Integer.toString(this.ccsidBit);
            this.ccsidBitEncoder = this.codePageTable.getEncoder(this.ccsidBitText);
            
            // The override encoder exists only for a non-empty ccsidOverride. Otherwise both
            // override fields are cleared, so a repeated call does not keep an earlier override.
            if ((this.connection.ccsidOverride != null) && 
                    (this.connection.ccsidOverride.length() != 0))
            {
                this.ccsidOverrideText = this.connection.ccsidOverride;
                // The override text is used verbatim, so it must name a CCSID the table can load.
                this.ccsidOverrideEncoder = this.codePageTable.getEncoder(this.ccsidOverrideText);
            }
            else
            {
                this.ccsidOverrideText = null;
                this.ccsidOverrideEncoder = null;
            }
        }
        catch (com.dalretec.db2util.Db2Exception e)
        {
            throw this.sqlErrors.toSQLException(e, "08001");
        }
    }
    
    /**
     * Check the product level.
     */
    public void adjustProtocolVersion()
    throws SQLException
    {
        // Product codes 7 and 8 are assigned by detectServerType to platforms other than 3 and 8
        // at major versions 6 and 7, so this takes effect only after detectServerType. It sets the
        // protocol version to 5, below the 6 to 10 range the ProtocolVersion property accepts, and
        // overrides any value that came from that property.
        if ((this.productCode == 7) || (this.productCode == 8))
        {
            this.protocolVersion = 5;
        }
    }
    
    public boolean isServerNewer()
    {
        // Delegates to the connection; initCcsid uses the answer to choose 1208 or 1252.
        return (this.connection.isNewerServer());
    }
    
    public void detectServerType()
    {
        // Server attributes are loaded first because the comparisons below read serverPlatform and
        // the version fields.
        this.connection.loadServerAttributes();
        
        // Names are matched ignoring case. QDB2/6000 and QDB2/AIX64 share code 2, and any name
        // that matches nothing falls through to code 1, the same code as QDB2/NT.
        if (serverPlatform.equalsIgnoreCase("QDB2/NT"))
        {
            platformCode = 1;
          
        }
        else if (serverPlatform.equalsIgnoreCase("QDB2/LINUX"))
        {
            platformCode = 4;
         
        }
        else if (serverPlatform.equalsIgnoreCase("QDB2/LINUXX8664"))
        {
            platformCode = 9;
           
        }

        else if (serverPlatform.equalsIgnoreCase("QDB2/LINUX390"))
        {
            platformCode = 7;
           
        }
        else if (serverPlatform.equalsIgnoreCase("QDB2/6000") ||
                 serverPlatform.equalsIgnoreCase("QDB2/AIX64"))
        {
            platformCode = 2;
           
        }
        else
        {
        	if (serverPlatform.equalsIgnoreCase("QDB2/SUN"))
        	{
        		platformCode = 5;
        	}
        	else
        	{
        		if (serverPlatform.equalsIgnoreCase("QDB2/HPUX"))
        		{
        			platformCode = 6;
        		}
        		else
        		{
        			if (serverPlatform.equalsIgnoreCase("QDB2"))
        			{
        				platformCode = 3;
        			}
        			else
        			{
        				if (serverPlatform.equalsIgnoreCase("QAS"))
        				{
        					platformCode = 8;
        				}
        				else
        				{
        					platformCode = 1; // assume is windows
        				}
        			}
        		}
        	}
        }
        
        // Only codes 8 and 3 have dedicated branches; codes 1, 2, 4, 5, 6, 7 and 9 all go to the
        // final branch, which calls initLuwServer.
        if (platformCode == 8)    // is an iSeries box
        {
            // For code 8, usesDefaultCcsid is turned off and scroll cursors are turned on at every
            // version.
            this.usesDefaultCcsid = false;
            this.supportsScrollCursors = true;
            
            // At major 5 the product code follows the minor: 1 gives 2, 2 gives 3, 3 gives 11, and
            // any other minor, including 0, gives 12. A major below 5 sets no product code and
            // leaves supportsLargeFetch unchanged.
            if (this.serverMajor == 5)
            {
                this.supportsLargeFetch = false;
                
                if (this.serverMinor == 1)
                {
                    this.productCode = 2;
                    this.supportsPackageCache = true;
                    // Version 5.1 is the only case in this method that turns supportsPrepare off.
                    this.supportsPrepare = false;
                    this.supportsScrollableResults = true;
                }
                else if (this.serverMinor == 2)
                {
                    this.productCode = 3;
                    this.supportsDescriptors = true;
                    this.supportsUnicodeStrings = true;
                    this.supportsWideRows = true;
                    this.supportsNamedParams = true;
                    this.supportsPackageCache = true;
                    this.supportsPrepare = true;
                    this.supportsScrollableResults = true;
                }
                else if (this.serverMinor == 3)
                {
                    this.productCode = 11;
                    this.supportsDescriptors = true;
                    this.supportsUnicodeStrings = true;
                    this.supportsWideRows = true;
                    this.supportsNamedParams = true;
                    this.supportsPackageCache = true;
                    this.supportsBooleanType = true;
                    this.supportsStatementCache = true;
                    this.supportsRowId = true;
                    this.supportsGeneratedKeys = true;
                    this.supportsExecuteBatch = true;
                    this.supportsSchemaQueries = true;
                    this.supportsPrepare = true;
                    this.supportsScrollableResults = true;
                    this.supportsFetchOrientation = true;
                }
                else
                {
                    this.productCode = 12;
                    
                    this.supportsDescriptors = true;
                    this.supportsUnicodeStrings = true;
                    this.supportsWideRows = true;
                    this.supportsNamedParams = true;
                    this.supportsPackageCache = true;
                    this.supportsBooleanType = true;
                    this.supportsStatementCache = true;
                    this.supportsRowId = true;
                    this.supportsGeneratedKeys = true;
                    this.supportsExecuteBatch = true;
                    this.supportsSchemaQueries = true;
                    this.supportsPrepare = true;
                    this.supportsSectionUpdate = true;
                    this.supportsTimestampNoZone = true;
                    this.supportsScrollableResults = true;
                    this.supportsFetchOrientation = true;
                }
            }
            else if (this.serverMajor == 6)
            {
                this.productCode = 15;
                this.supportsLargeFetch = false;
                this.supportsDescriptors = true;
                this.supportsUnicodeStrings = true;
                this.supportsWideRows = true;
                this.supportsNamedParams = true;
                this.supportsPackageCache = true;
                this.supportsBooleanType = true;
                this.supportsStatementCache = true;
                this.supportsRowId = true;
                this.supportsGeneratedKeys = true;
                this.supportsExecuteBatch = true;
                this.supportsSchemaQueries = true;
                this.supportsPrepare = true;
                this.supportsSectionUpdate = true;
                this.supportsTimestampNoZone = true;
                this.supportsScrollableResults = true;
                this.supportsCallableStatements = true;
                this.supportsFetchOrientation = true; 
            }
            else if (this.serverMajor >= 7)
            {
                this.productCode = 16;
                // For code 8, large fetch is turned on only from major 7.
                this.supportsLargeFetch = true;
                this.supportsDescriptors = true;
                this.supportsUnicodeStrings = true;
                this.supportsWideRows = true;
                this.supportsNamedParams = true;
                this.supportsPackageCache = true;
                this.supportsBooleanType = true;
                this.supportsStatementCache = true;
                this.supportsRowId = true;
                this.supportsGeneratedKeys = true;
                this.supportsExecuteBatch = true;
                this.supportsSchemaQueries = true;
                this.supportsPrepare = true;
                this.supportsSectionUpdate = true;
                this.supportsTimestampNoZone = true;
                this.supportsScrollableResults = true;
                this.supportsCallableStatements = true;
                this.supportsFetchOrientation = true;
            }
            // Applied after every version branch, so schema queries are on for code 8 even at 5.1
            // or at a major below 5.
            this.supportsSchemaQueries = true;
        }
        else if (platformCode == 3)
        {
            this.supportsWideRows = true;
            this.supportsDescriptors = true;
            this.supportsPackageCache = true;
            this.supportsScrollCursors = true;
            this.supportsScrollableResults = true;
            // Code 3 starts with large fetch off, and only its final branch turns it on.
            this.supportsLargeFetch = false;
            // Versions 6 and 7 set a product code and turn record locks off. Any major outside 6
            // to 9, whether below 6 or 10 and above, takes the final branch with product code 17
            // and keeps record locks at the constructor's true.
            if (this.serverMajor == 6)
            {
                this.productCode = 5;
                this.supportsRecordLocks = false;
            }
            else if (this.serverMajor == 7)
            {
                this.productCode = 6;
                this.supportsRecordLocks = false;
            }
            else if (this.serverMajor == 8)
            {
                this.productCode = 10;
                this.supportsBatch = true;
                this.supportsRecordLocks = false;
                this.supportsNamedParams = true;
                this.supportsSchemaQueries = true;
                this.supportsRowsetFetch = true;
                this.supportsSectionUpdate = true;
                // Fetch orientation stays off for code 3 at every version.
                this.supportsFetchOrientation = false; 
            }
            else if (this.serverMajor == 9)
            {
                this.productCode = 14;
                this.supportsBatch = true;
                this.supportsRecordLocks = false;
                this.supportsNamedParams = true;
                this.supportsSchemaQueries = true;
                this.supportsRowsetFetch = true;
                this.supportsSectionUpdate = true;
                this.supportsCallableStatements = true;
                this.supportsLobLength = true;
                this.supportsLargeIdentifiers = true;
                this.supportsFetchOrientation = false;
            }
            else
            {
                this.supportsLargeFetch = true;
                this.productCode = 17;
                this.supportsBatch = true;
                this.supportsNamedParams = true;
                this.supportsSchemaQueries = true;
                this.supportsRowsetFetch = true;
                this.supportsSectionUpdate = true;
                this.supportsCallableStatements = true;
                this.supportsLobLength = true;
                this.supportsLargeIdentifiers = true;
                this.supportsFetchOrientation = false;
            }
        }
        else
        {
	        // initLuwServer runs before the version checks, for every platform code that reaches
	        // this branch.
	        this.connection.initLuwServer();     // is a LUW server
	        // Large fetch starts off in this branch and is turned on only for 9.x with a minor
	        // above 5 and for 10 and above.
	        this.supportsLargeFetch = false;
          
	        // A major below 6 matches no branch here, so productCode keeps its earlier value.
	        if (this.serverMajor == 6)
	        {
	            // DB2 V6
	            this.productCode = 7;
	        }
	        else if (this.serverMajor == 7)
	        {
	            // DB2 V7
	            this.productCode = 8;
	            this.supportsScrollCursors = true;
	            this.supportsScrollableResults = true;
	        }
	        else if (this.serverMajor == 8)
	        {
	            // DB2 V8
	            this.productCode = 9;
	            this.supportsWideRows = true;
	            this.supportsDescriptors = true;
	            this.supportsUnicodeStrings = true;
	            this.supportsSchemaQueries = true;
	            this.supportsRowsetFetch = true;
	            this.supportsScrollCursors = true;
	            // From major 8 these servers get an explicit CCSID instead of the default one.
	            this.usesDefaultCcsid = false;
	            this.supportsStatementCache = true;
	            this.supportsSectionUpdate = true;
	            this.supportsCatalogs = true;
	            this.supportsTimestampNoZone = true;
	            this.supportsScrollableResults = true;
	            this.supportsFetchOrientation = true;
	        }
	        else if (this.serverMajor == 9)
	        {
                this.productCode = 13;
	            this.supportsWideRows = true;
	            this.supportsDescriptors = true;
	            this.supportsUnicodeStrings = true;
	            this.supportsSchemaQueries = true;
	            this.supportsRowsetFetch = true;
	            this.supportsScrollCursors = true;
	            this.usesDefaultCcsid = false;
	            this.supportsStatementCache = true;
	            this.supportsSectionUpdate = true;
	            this.supportsCatalogs = true;
	            this.supportsTimestampNoZone = true;
	            this.supportsScrollableResults = true;
	            
	            // Example: 9.5 gets named parameters and large identifiers but keeps catalogs on
	            // and large fetch off. 9.7 gets both and also switches catalogs off and large
	            // fetch on.
	            if (this.serverMinor >= 5)
	            {
	                this.supportsNamedParams = true;
	                this.supportsLargeIdentifiers = true;
	            }
	            
	            if (this.serverMinor > 5)
	            {
	            	this.supportsCatalogs = false;
	                this.supportsLargeFetch = true;
	            }
	            this.supportsFetchOrientation = true;
                
	        }
	        else if (this.serverMajor >= 10)
	        {
	        	// supportsCatalogs is set true and then false a few lines below, so it ends false
	        	// for 10 and above.
	        	this.productCode = 18;
	            this.supportsWideRows = true;
	            this.supportsDescriptors = true;
	            this.supportsUnicodeStrings = true;
	            this.supportsSchemaQueries = true;
	            this.supportsRowsetFetch = true;
	            this.supportsScrollCursors = true;
	            this.usesDefaultCcsid = false;
	            this.supportsStatementCache = true;
	            this.supportsSectionUpdate = true;
	            this.supportsCatalogs = true;
	            this.supportsTimestampNoZone = true;
	            this.supportsScrollableResults = true;
	            this.supportsNamedParams = true;
	            this.supportsLargeIdentifiers = true;
	            this.supportsCatalogs = false;
	            this.supportsLargeFetch = true;
	            this.supportsFetchOrientation = true;
	        }
        }
    }

    /**
     * Returns 0 for the QTDSQL370, QTDSQL400 and QTDSQLASC type definitions, 1 for all others.
     * @param ccsid the type definition name
     * @return the subtype
     */
    public byte ccsidToSubtype(String ccsid)
    {
        byte ccsidSubtype;
        
        // The comparison ignores case, so qtdsql370 also gives 0; a null name throws
        // NullPointerException.
        if (ccsid.equalsIgnoreCase("QTDSQL370"))
        {
            ccsidSubtype = 0;
        }
        else if (ccsid.equalsIgnoreCase("QTDSQL400"))
        {
            ccsidSubtype = 0;
        }
        else if (ccsid.equalsIgnoreCase("QTDSQLX86"))
        {
            ccsidSubtype = 1;
        }
        else if (ccsid.equalsIgnoreCase("QTDSQLASC"))
        {
            ccsidSubtype = 0;
        }
        else if (ccsid.equalsIgnoreCase("QTDSQLVAX"))
        {
            ccsidSubtype = 1;
        }
        else
        {
            ccsidSubtype = 1;
        }
        
        return ccsidSubtype;
    }
    
    public Socket getSocket()
    {
        // Returns the live field, which reconnect replaces.
        return this.socket;
    }
    
    public void closeSocket()
    {
        try
        {
            // An IOException on close is swallowed, and unlike in reconnect the field is not set
            // to null afterwards.
            this.socket.close();
        }
        catch (IOException ioe)
        {
            
        }
    }

    
    public boolean isDb2Host()
    {
        // True for every code detectServerType assigns except 3 and 8, and false for the initial
        // 0, so every supportsVersion check below is false until detectServerType has run.
        return ((this.platformCode == 2) ||
                (this.platformCode == 6) ||
                (this.platformCode == 4) ||
                (this.platformCode == 7) ||
                (this.platformCode == 9) ||
                (this.platformCode == 1) ||
                (this.platformCode == 5)
                );
    }
    
    public boolean supportsVersion9Plus()
    {
        // Example: 9.7 or 10.0 gives true; 9.5 gives false here but true for
        // supportsVersion9Release5.
        return (isDb2Host() &&
                ((this.serverMajor > 9) ||
                  ((this.serverMajor == 9) &&
                   (this.serverMinor >= 7))));
     
    }
    
    public boolean supportsVersion9Release5()
    {
        return (isDb2Host() &&
                ((this.serverMajor > 9) ||
                  ((this.serverMajor == 9) &&
                   (this.serverMinor >= 5))));
     
    }
    
    public boolean supportsVersion9()
    {
        return (isDb2Host() &&
                 (this.serverMajor >= 9));
     
    }
    
    /**
     * Example: 8.1 gives false, while 8.2 and 9.0 give true.
     */
    public boolean supportsVersion8Release2()
    {
        return (isDb2Host() &&
                ((this.serverMajor > 8) ||
                  ((this.serverMajor == 8) &&
                   (this.serverMinor >= 2))));
     
    }
    
    public boolean supportsVersion8()
    {
        return (isDb2Host() && 
                (this.serverMajor >= 8));
    }
    
    public boolean supportsVersion7()
    {
        return (isDb2Host() && 
                (this.serverMajor >= 7));
    }
    
    /**
     * Unlike the supportsVersion checks, this and isDb2Host390 test for platform code 3, which
     * isDb2Host excludes.
     */
    public boolean isDb2Version9Plus()
    {
        return (this.platformCode == 3) && (this.serverMajor >= 9);
    }
    
    public boolean isDb2Host390()
    {
        return (this.platformCode == 3);
    }
    
    public boolean isAs400()
    {
        return (this.platformCode == 8);
    }

    /**
     * Returns the cached data type handler for the given type index, creating it on first use.
     * @param columnIndex the type index
     * @return the data type handler, or null for an unknown index
     */
    public DrdaDataTypes getDatatype(int columnIndex)
    {
        // Indexes must be 0 to 207, the cache length; any other index throws
        // ArrayIndexOutOfBoundsException. An index with no handler leaves its slot null, so
        // createDatatype runs again on every call and null is returned each time. A created
        // handler is shared by all later callers for that index.
        if (this.datatypeCache[columnIndex] == null)
        {
            this.datatypeCache[columnIndex] = createDatatype(columnIndex); 
        }
        
        return this.datatypeCache[columnIndex];
    }

    
    public DrdaDataTypes getDatatype(int codePageId, int length, int precision, int subType)
    {
        // The four values are reduced to one index by constants.typeIndex and then looked up in
        // the same cache.
        return getDatatype(this.constants.typeIndex(codePageId, length, precision, subType));
    }

    
    private final DrdaDataTypes createDatatype(int columnIndex)
    {
        DrdaDataTypes datatype = null;
        
        // Indexes with no case, such as 0, 1, 6 to 9, 18 to 21 or 66 to 181, return null. Indexes
        // 39 and 185 both create NullableDrdaCharForBitData, but as separate cached instances.
        switch (columnIndex)
        {
            case 2:
            	// Each case passes this config to the handler's constructor, so every handler
            	// reads flags and encoders from the shared config.
            	datatype = new IntegerType(this);
            	break;
            	
            case 3:
            	datatype = new NullableIntegerType(this);
            	break;
            	
            case 4:
                datatype = new SmallIntType(this);
                break;
                
            case 5:
                datatype = new NullableSmallIntType(this);
                break;
                
            case 10:
                datatype = new DoubleType(this);
                break;
                
            case 11:
                datatype = new NullableDoubleType(this);
                break;
                
            case 12:
                datatype = new RealType(this);
                break;
                
            case 13:
                datatype = new NullableRealType(this);
                break;
                
            case 14:
            	datatype = new DrdaDecimalType(this);
            	break;
            	
            case 15:
                datatype = new NullableDrdaDecimalType(this);
                break;
                
            case 16:
            	datatype = new NumericType(this);
            	break;
            	
            case 17:
            	datatype = new DB2BinaryType(this);
            	break;
            	
            case 22:
            	datatype = new DB2BigIntType(this);
            	break;
            	
            case 23:
            	datatype = new NullableBigIntType(this);
            	break;
            	
            case 24:
            	datatype = new BlobLocatorType(this);
            	break;
            	
            case 25:
            	datatype = new DB2FixedCharType(this);
            	break;
            	
            case 26:
            	datatype = new DrdaClobLocator(this);
            	break;
            	
            case 27:
                datatype = new ClobType(this);
                break;
                
            case 30:
                datatype = new RowIdType(this);
                break;
                
            case 31:
                datatype = new NullableRowIdType(this);
                break;
                
            case 32:
                datatype = new DateType(this);
                break;
                
            case 33:
            	datatype = new BinaryType2(this);
            	break;
                
            case 34:
            	datatype = new TimeType(this);
            	break;
                
            case 35:
                datatype = new NullableTimeType(this);
                break;
                
            case 36:
                datatype = new TimestampType(this);
                break;
                
            case 37:
                datatype = new NullableTimestampType(this);
                break;
                
            case 38:
            	datatype = new DrdaCharForBitData(this);
            	break;
            	
            case 39:
                datatype = new NullableDrdaCharForBitData(this);
                break;
                
            case 40:
                datatype = new VarcharBitDataType(this);
                break;
                
            case 41:
                datatype = new NullableDecimalType(this);
                break;
                
            case 42:
            	datatype = new LongVarBinary(this);
            	break;
            	
            case 43:
                datatype = new NullableLongVarBinary(this);
                break;
                
            case 48:
                datatype = new DrdaVarcharType(this);
                break;
                
            case 49:
                datatype = new NullableDrdaVarcharType(this);
                break;
                
            case 50:
                datatype = new DrdaVarcharMixedType(this);
                break;
                
            case 51:
                datatype = new DB2VarcharMixedType(this);
                break;
                
            case 52:
                datatype = new CharType(this);
                break;
                
            case 53:
                datatype = new SmallIntType2(this);
                break;
                
            case 54:
                datatype = new FixedGraphic(this);
                break;
                
            case 55:
                datatype = new NullableFixedGraphic(this);
                break;
                
            case 56:
            	datatype = new VargraphicType(this);
            	break;
            	
            case 57:
                datatype = new DB2VarcharType(this);
                break;
                
            case 58:
            	datatype = new LongVargraphicType(this);
            	break;
            	
            case 59:
                datatype = new NullableLongVargraphicType(this);
                break;
                
            case 60:
                datatype = new DrdaCharType(this);
                break;
                
            case 61:    
                datatype = new NullableDrdaCharType(this);
                break;
                
            case 62:
                datatype = new VarcharType(this);
                break;
                
            case 63:
                datatype = new CharType2(this);
                break;
                
            case 64:
            	datatype = new LongVarChar(this);
            	break;
            	
            case 65:
                datatype = new NullableLongVarChar(this);
                break;
                
            case 182:
                datatype = new OpaqueType(this);
                break;
                
            case 183:
                datatype = new NullableOpaqueType(this);
                break;
                
            case 185:
                datatype = new NullableDrdaCharForBitData(this);
                break;
                
            case 186:
            	datatype = new DecFloatType(this);
            	break;
            	
            case 187:
            	datatype = new DecimalType(this);
            	break;
            	
            case 192:
            	datatype = new BinaryType(this);
            	break;
            	
            case 193:
            	datatype = new NullableBinaryType(this);
            	break;
            	
            case 194:
            	datatype = new VarBinaryType(this);
            	break;
            	
            case 195:
                datatype = new NullableVarBinaryType(this);
                break;
                
            case 196:
                datatype = new NullableXmlType(this);
                break;
                
            case 197:
                datatype = new DB2ClobType(this);
            	break;
            	
            case 198:
                datatype = new XmlType(this);
                break;
                
            case 199:
            	datatype = new DB2LongVarcharType(this);
            	break;
            	
            case 200:
                datatype = new DrdaBlob(this);
                break;
                
            case 201:
                datatype = new BlobType(this);
                break;
                
            case 202:
                datatype = new SbcsClobType(this);
                break;
                
            case 203:
                datatype = new NullableSbcsClobType(this);
                break;
                
            case 204:
                datatype = new ClobType3(this);
                break;
                
            case 205:
                datatype = new NullableClobType3(this);
                break;
                
            case 206:
            	datatype = new ClobLocatorType(this);
            	break;
            	
            case 207:
            	datatype = new NullableClobLocatorType(this);
            	break;
        }
        
       
        return datatype;
    }

   
}
