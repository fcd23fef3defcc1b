package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserver.tds.CollationCodec;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseImplConnection;
import com.dalretec.jdbc.sqlserverbase.ColumnMetadata;
import com.dalretec.jdbc.sqlserverbase.StreamData;

import java.sql.SQLException;

/**
 * The SQL Server protocol connection: its TDS connection state, the connection options the values
 * and escapes read, and the factory from internal type code to column value.
 */
public class SQLServerImplConnection extends BaseImplConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    // set in open when DriverUtil builds this connection by its name
    public BaseConnection connection;
    public CollationCodec tdsConnection;
    /** The socket, the packet writer and reader of an open connection. */
    java.net.Socket socket;
    TdsEventSink sink;
    TdsSession session;
    /** The statement whose response is still being read; one at a time on a connection. */
    SQLServerStatement busy;

    /** sql_variant time values: 160 when set, else 161. */
    public boolean useTimeVariantType;
    /** sql_variant datetimeoffset values: 167 when set, else 168. */
    public boolean useOffsetVariantType;
    /** {ts} escapes always become ISO literals ('yyyy-mm-ddThh:mm:ss'). */
    public boolean alwaysUseIsoTimestamps;
    /** Fractions of more than three digits are cut to three (warning 7008). */
    public boolean truncateFractionalSeconds;
    /** Display size reported for catalog columns whose type is overridden. */
    public short typeOverride;
    private boolean closed;

    /** DriverUtil builds the connection by its name; open joins it to its JDBC connection. */
    public SQLServerImplConnection()
    {
    }

    /**
     * Both the JDBC connection and the codec are pointed back at this object.
     */
    public SQLServerImplConnection(BaseConnection connection, CollationCodec tdsConnection)
    {
        this.connection = connection;
        this.tdsConnection = tdsConnection;
        connection.implConnection = this;
        tdsConnection.implConnection = this;
    }

    /** From SQL Server 2008 (version 10) timestamps may carry more than three fraction digits. */
    public boolean supportsFractionTruncation()
    {
        return tdsConnection.getVersion() >= 10;
    }

    /**
     * Connects to ServerName:PortNumber and logs in: PRELOGIN (encryption answered as not
     * supported, there is no TLS), then LOGIN7 at TDS 7.3 with User, Password, DatabaseName and
     * PacketSize; the reply's ENVCHANGE, LOGINACK, INFO and ERROR tokens are read by TdsMessage.
     */
    public void open(java.util.Properties p) throws SQLException
    {
        // connection is null only after the no-argument constructor. In that case the JDBC
        // connection and a new CollationCodec are joined here, before any socket is made.
        if (connection == null) {
            connection = (BaseConnection) sqlConnection;
            connection.implConnection = this;
            tdsConnection = new CollationCodec(exceptions);
            tdsConnection.implConnection = this;
        }
        String host = p.getProperty("ServerName", "localhost");
        int port = Integer.parseInt(p.getProperty("PortNumber", "1433"));
        try {
            socket = new java.net.Socket();
            // LoginTimeout is in seconds. The default 0 gives Socket.connect no timeout.
            socket.connect(new java.net.InetSocketAddress(host, port),
                Integer.parseInt(p.getProperty("LoginTimeout", "0")) * 1000);
            socket.setTcpNoDelay(true);
            // The writer and reader start at the codec's packet size; login replaces both once the
            // server has negotiated its size.
            sink = new TdsEventSink(socket, tdsConnection.charCodec, false, false);
            session = new TdsSession(tdsConnection, socket, tdsConnection.packetSize, tdsConnection.charCodec);
            preLogin();
            login(p.getProperty("User", ""), p.getProperty("Password", ""), p.getProperty("DatabaseName", ""),
                Integer.parseInt(p.getProperty("PacketSize", "4096")));
        } catch (java.io.IOException e) {
            // Every failure closes the socket before rethrowing, so a failed open leaves isClosed
            // true.
            closeSocket();
            throw new SQLException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), "08001", e);
        } catch (com.dalretec.mysqlutil.LocalizedException e) {
            closeSocket();
            throw new SQLException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), "08001", e);
        } catch (SQLException e) {
            closeSocket();
            throw e;
        }
    }

    /** PRELOGIN (0x12): VERSION, ENCRYPTION, INSTOPT, THREADID, MARS, each at its offset after the table. */
    private void preLogin() throws com.dalretec.mysqlutil.LocalizedException, SQLException
    {
        // Each entry is {token, data length}: VERSION 6, ENCRYPTION 1, INSTOPT 1, THREADID 4, MARS
        // 1.
        int[][] options = { {0, 6}, {1, 1}, {2, 1}, {3, 4}, {4, 1} };
        sink.packetType = 0x12;
        // Data starts after five 5-byte entries and the 0xFF terminator. For example, 26 gives
        // VERSION 26, ENCRYPTION 32, INSTOPT 33, THREADID 34 and MARS 38, for 39 bytes in all.
        int offset = options.length * 5 + 1;
        for (int[] o : options) {
            sink.writeByte(o[0]);
            sink.writeShortBE(offset);
            sink.writeShortBE(o[1]);
            offset += o[1];
        }
        sink.writeByte(0xFF);
        sink.writeIntBE(0x09000000);                // client version 9.0.0.0
        // The last two of VERSION's six bytes.
        sink.writeShortBE(0);
        sink.writeByte(2);                          // ENCRYPT_NOT_SUP
        sink.writeByte(0);                          // no instance name
        sink.writeIntBE(0);                         // thread id
        sink.writeByte(0);                          // no MARS
        sink.flushPacket();
        session.prepareRead();
        int end = 0, encryptionAt = -1, pos = 0;
        // pos advances 5 per entry read. After the loop, pos + 1 bytes of the reply have been
        // consumed, counting the terminator.
        for (int type; (type = session.readUnsignedByte()) != 0xFF; pos += 5) {
            int at = session.readBigEndianShort() & 0xFFFF, len = session.readBigEndianShort() & 0xFFFF;
            end = Math.max(end, at + len);
            if (type == 1)
                encryptionAt = at;
        }
        // The buffer is sized to the farthest option's end. Option data is read into its own
        // offsets, so reply[at] is the first byte of that option; the table bytes stay zero.
        byte[] reply = new byte[end];
        session.readBytes(reply, pos + 1, end - pos - 1);
        // Nothing else of the reply is read.
        session.reset();
        // ENCRYPT_REQ (3): the server wants TLS, which this driver has not
        if (encryptionAt >= 0 && reply[encryptionAt] == 3)
            throw new SQLException("The server requires encryption, which this driver does not support.", "08001");
    }

    /** LOGIN7 (0x10) and its reply; an ERROR (18456 for a wrong password) ends the connection. */
    private void login(String user, String password, String database, int packetSize)
        throws com.dalretec.mysqlutil.LocalizedException, SQLException
    {
        // The order follows LOGIN7's offset table: host, user, password, application, server,
        // unused, library, language, database.
        String[] texts = { "localhost", user, password, "dalretec JDBC", "", "", "dalretec JDBC", "", database };
        // The 94-byte fixed part plus two UTF-16 bytes per character. 35 is the characters of the
        // fixed texts: 9 + 13 + 13.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(94 + 2 * (user.length() + password.length()
            + database.length() + 35)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The first int is a placeholder for the total length, filled in once everything is
        // written.
        b.putInt(0).putInt(0x730B0003).putInt(packetSize).putInt(0x07000000).putInt(0).putInt(0);
        b.put((byte) 0xE0).put((byte) 0x03).put((byte) 0).put((byte) 0);   // flags: use the database, set the language, ODBC
        b.putInt(0).putInt(0x0409);                                       // time zone, LCID
        int offset = 94;
        for (String t : texts) {
            // Offsets count bytes, but lengths count characters. So offset advances by twice the
            // length.
            b.putShort((short) offset).putShort((short) t.length());
            offset += 2 * t.length();
        }
        b.put(new byte[6]);                                               // client id
        // The empty fields all point at the end of the text data with length 0.
        b.putShort((short) offset).putShort((short) 0);                   // SSPI
        b.putShort((short) offset).putShort((short) 0);                   // attach db file
        b.putShort((short) offset).putShort((short) 0);                   // change password
        b.putInt(0);                                                      // long SSPI
        for (int i = 0; i < texts.length; i++) {
            byte[] t = texts[i].getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
            if (i == 2)                                                   // the password: nibbles swapped, XOR 0xA5
                for (int k = 0; k < t.length; k++)
                    t[k] = (byte) ((((t[k] & 0xFF) << 4 | (t[k] & 0xFF) >> 4) & 0xFF) ^ 0xA5);
            b.put(t);
        }
        b.putInt(0, b.position());
        // Trims the allocation to the bytes actually written.
        final byte[] request = java.util.Arrays.copyOf(b.array(), b.position());
        // send writes the prepared bytes as one message of type 0x10.
        com.dalretec.jdbc.sqlserver.tds.TdsMessage reply = new com.dalretec.jdbc.sqlserver.tds.TdsMessage(tdsConnection, session, sink, 0x10) {
            public void send(TdsRequestOptions options) throws SQLException
            {
                try {
                    sink.packetType = packetType;
                    sink.writeBytes(request);
                    sink.flushPacket();
                } catch (com.dalretec.mysqlutil.LocalizedException e) {
                    throw tdsConnection.getExceptions().createException(e);
                }
            }
        };
        reply.send(null);
        session.prepareRead();
        try {
            // readRow handles the ENVCHANGE, LOGINACK, INFO and ERROR tokens; the loop only drains
            // them.
            while (reply.readRow(0)) {
                // a login reply has no rows
            }
        } finally {
            // Runs even when an ERROR token throws, so warnings are kept and the message is
            // completed.
            warnings = reply.warnings;
            reply.complete();
        }
        if (tdsConnection.getProtocolVersion() < 3)
            throw new SQLException("The server answered at TDS level " + tdsConnection.getProtocolVersion()
                + "; this driver needs 7.2 or later.", "08001");
        // the requests from here on carry ALL_HEADERS, in packets of the negotiated size
        sink.setTdsVersion(tdsConnection.getProtocolVersion());
        sink.setPacketSize(tdsConnection.packetSize, false);
        // Rebuilt so reads use the negotiated packet size.
        session = new TdsSession(tdsConnection, socket, tdsConnection.packetSize, tdsConnection.charCodec);
        // DatabaseMetaData's version: LOGINACK's, as one number (major * 10000 + minor * 100) and as text
        serverVersion = tdsConnection.getVersion() * 10000 + tdsConnection.minorVersion * 100;
        serverVersionText = String.format("%d.%02d.%04d", tdsConnection.getVersion(), tdsConnection.minorVersion,
            tdsConnection.buildNumber);
    }

    public com.dalretec.jdbc.mysqlbase.StatementBase createStatement() throws SQLException
    {
        return new SQLServerStatement(this);
    }

    /** The catalog function, its arguments and column labels for the next statement made (getCatalogRows). */
    int nextCatalogFunction;
    com.dalretec.jdbc.sqlserverbase.BaseImplResultSet.Arguments nextArguments;
    String[] nextLabels;

    /**
     * The catalog procedures (sp_tables, sp_columns, sp_stored_procedures, sp_sproc_columns,
     * sp_special_columns, sp_statistics, sp_pkeys) and INFORMATION_SCHEMA.SCHEMATA, run with their
     * arguments as parameters; ColumnInfoData turns their rows into the JDBC columns of the
     * function (DriverConnection.getCatalogRows). getPrimaryKeys (16) takes sp_pkeys' rows as
     * they are.
     */
    public java.sql.ResultSet getCatalogRows(int function, Object... a) throws SQLException
    {
        String sql;
        Object[] values;
        String[] labels;
        switch (function) {
            case 1:
                String types = null;
                // The table types become a quoted list. For example, {"TABLE","VIEW"} gives
                // 'TABLE','VIEW'. A null array stays null.
                if (a[3] != null) {
                    StringBuilder b = new StringBuilder();
                    for (String t : (String[]) a[3])
                        b.append(b.length() > 0 ? "," : "").append('\'').append(t).append('\'');
                    types = b.toString();
                }
                sql = "EXEC sp_tables ?, ?, ?, ?";
                // The procedure takes name, owner, qualifier, type, so catalog, schema and name
                // are passed in reverse.
                values = new Object[] { a[2], a[1], a[0], types };
                labels = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
                    "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
                break;
            case 2:
                sql = "EXEC sp_columns ?, ?, ?, ?";
                values = new Object[] { a[2], a[1], a[0], a[3] };
                labels = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
                    "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                    "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
                    "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };
                break;
            case 15:
                sql = "SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA"
                    + " WHERE SCHEMA_NAME LIKE ? ORDER BY SCHEMA_NAME";
                // A null schema pattern becomes "%", matching every schema.
                values = new Object[] { a[1] == null ? "%" : a[1] };
                labels = new String[] { "TABLE_SCHEM", "TABLE_CATALOG" };
                a = new Object[] { a[1], a[0] };            // argument 2, the catalog, stands for column 2
                break;
            case 5:
                sql = "EXEC sp_stored_procedures ?, ?, ?";
                values = new Object[] { a[2], a[1], a[0] };
                labels = new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2",
                    "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };
                break;
            case 6:
                sql = "EXEC sp_sproc_columns ?, ?, ?, ?";
                values = new Object[] { a[2], a[1], a[0], a[3] };
                labels = new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE",
                    "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                    "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
                break;
            case 7:
            case 18:
                // sp_special_columns: R the best row identifier in scope C (current row) or T
                // (transaction), V the columns updated with each change; U: nullable ones too
                sql = "EXEC sp_special_columns ?, ?, ?, ?, ?, ?";
                // Only function 7 reads a[3] and a[4]; function 18 always sends "T" and "O".
                values = new Object[] { a[2], a[1], a[0], function == 7 ? "R" : "V",
                    function == 7 && ((Integer) a[3]) == 0 ? "C" : "T", function == 7 && (Boolean) a[4] ? "U" : "O" };
                labels = new String[] { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
                    "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
                break;
            case 13:
                sql = "EXEC sp_statistics ?, ?, ?, ?, ?, ?";
                // "%" matches all indexes. Y keeps unique indexes only, and Q is chosen when
                // approximate is true.
                values = new Object[] { a[2], a[1], a[0], "%", (Boolean) a[3] ? "Y" : "N", (Boolean) a[4] ? "Q" : "E" };
                labels = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME",
                    "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
                break;
            case 16:
                sql = "EXEC sp_pkeys ?, ?, ?";
                values = new Object[] { a[2], a[1], a[0] };
                labels = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
                // Recorded as function 0, so the rows are not converted.
                function = 0;
                break;
            default:
                return null;
        }
        // These fields are set only while prepareStatement runs, for the statement it makes.
        // finally clears them so later statements, and a failed prepare, see none.
        nextCatalogFunction = function;
        nextArguments = new com.dalretec.jdbc.sqlserverbase.BaseImplResultSet.Arguments(a);
        nextLabels = labels;
        java.sql.PreparedStatement statement;
        try {
            statement = connection.prepareStatement(sql);
        } finally {
            nextCatalogFunction = 0;
            nextArguments = null;
            nextLabels = null;
        }
        for (int i = 0; i < values.length; i++)
            statement.setString(i + 1, (String) values[i]);
        return statement.executeQuery();
    }

    /** Forward-only read-only results come from batches; the others from server cursors (TdsCursor). */
    public boolean supportsResultSetType(int type, int concurrency)
    {
        // Every type and concurrency is accepted.
        return true;
    }

    /** SQL Server's own setting for auto-commit: implicit transactions. */
    public String getAutoCommitSql(boolean on)
    {
        // Auto-commit off means implicit transactions on.
        return on ? "SET IMPLICIT_TRANSACTIONS OFF" : "SET IMPLICIT_TRANSACTIONS ON";
    }

    /** The current database: the one the login named, until USE changes it. */
    public String getCatalog() throws SQLException
    {
        return getCatalog("SELECT DB_NAME()");
    }

    private void closeSocket()
    {
        try {
            if (socket != null)
                socket.close();
        } catch (java.io.IOException e) {
            // closed anyway
        }
        // Cleared even when close throws, so isClosed reports true afterwards.
        socket = null;
    }

    public com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator getEscapeTranslator()
    {
        SQLServerEscapeProcessor escapes = new SQLServerEscapeProcessor(connection);
        escapes.exceptions = connection.getExceptions();
        return escapes;
    }

    /** TDS has no logout message: the session ends with its socket. */
    public void close() throws SQLException
    {
        closed = true;
        // No statement is left waiting for its response.
        busy = null;
        closeSocket();
    }

    public boolean isClosed()
    {
        // Also true when open never connected or failed.
        return closed || socket == null;
    }

    public boolean ignoresMoreResults()
    {
        return false;
    }

    public String getDatabaseProductName()
    {
        return "Microsoft SQL Server";
    }

    public BaseData newIntData()
    {
        return new Int4Data(connection);
    }

    public BaseData newStringData()
    {
        return new CollatedStringData(connection, 0, tdsConnection.defaultCollation);
    }

    public BaseData newShortData()
    {
        return new SmallMoneyData(connection);
    }

    public BaseData newBooleanData()
    {
        return new IntValue(connection);
    }

    public BaseData createValue() throws SQLException
    {
        return new StreamData(connection, 0);
    }

    /**
     * The value of internal type code. For character types metadata gives the length and the
     * collation, for decimal the precision (length) and scale (base length), for the date/time
     * types with a fraction the scale (base length).
     */
    public BaseData createData(int code, ColumnMetadata metadata)
    {
        // An unlisted code gives null. Codes 160/161 and 167/168 share a class that is handed the
        // code.
        switch (code) {
            case 51: return new Int4Data(connection);
            case 52: return new NullableIntData(connection);
            case 53: return new CollatedStringData(connection, metadata);
            case 54: return new FixedCharValue(connection, metadata);
            case 55: return new TinyIntData(connection);
            case 57: return new SmallMoneyData(connection);
            case 58: return new NullableSmallIntData(connection);
            case 59: return new LongValue(connection);
            case 60: return new VariantValue(connection);
            case 61: return new FloatData(connection);
            case 62: return new NullableFloatData(connection);
            case 63: return new IntValue2(connection);
            case 64: return new DoubleValue(connection);
            case 65: return new FourByteMoneyData(connection);
            case 67: return new TdsPacketWriter(connection);
            case 68: return new SqlVariantData(connection);
            case 69: return new VarCharData(connection, metadata.getLength());
            case 70: return new PaddedCharData(connection, metadata.getLength());
            case 71: return new IntValue(connection);
            case 72: return new VariantIntValue(connection);
            // The column's collation is resolved with the connection's properties.
            case 73: return new CollatedTextData(connection, metadata.getCollation(connection.getProperties()));
            case 74: return new TextData(connection);
            case 75: return new LobValue(connection);
            case 76: return new CollatedLobData(connection, metadata.getCollation(connection.getProperties()));
            case 77: return new CharStreamData(connection, 77);
            case 78: return new PlpBytesData(connection);
            case 152: return new DateTimeValue2(connection);
            case 153: return new FixedBinaryData(connection);
            case 158: return new VarBinaryValue(connection);
            case 160:
            case 161: return new TimeValue(connection, code, metadata.getBaseLength());
            case 159: return new DecimalValue(connection, 17, metadata.getLength(), metadata.getBaseLength());
            case 162: return new DateValue(connection);
            case 163: return new FixedBytesValue(connection, metadata.getLength());
            case 164: return new VarBytesValue(connection, metadata.getLength());
            case 165: return new VarBinaryData(connection);
            case 166: return new ScaledDateTimeValue(connection, metadata.getBaseLength(), 8);
            case 167:
            case 168: return new TemporalValue(connection, code, metadata.getBaseLength(), 10);
            case 169: return new VariantData(connection);
            default: return null;
        }
    }
}
