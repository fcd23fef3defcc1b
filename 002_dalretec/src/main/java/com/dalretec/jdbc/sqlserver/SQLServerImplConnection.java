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

    public final BaseConnection connection;
    public final CollationCodec tdsConnection;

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

    /** Logging in (PRELOGIN, LOGIN7) is not part of this driver yet. */
    public void open(java.util.Properties properties) throws SQLException
    {
        throw connection.getExceptions().createException(6003);
    }

    public com.dalretec.jdbc.mysqlbase.StatementBase createStatement() throws SQLException
    {
        throw connection.getExceptions().createException(6003);
    }

    public com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator getEscapeTranslator()
    {
        SQLServerEscapeProcessor escapes = new SQLServerEscapeProcessor(connection);
        escapes.exceptions = connection.getExceptions();
        return escapes;
    }

    public void close() throws SQLException
    {
        closed = true;
    }

    public boolean isClosed()
    {
        return closed;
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
            case 73: return new CollatedTextData(connection, metadata.getCollation(connection.getProperties()));
            case 74: return new TextData(connection);
            case 75: return new LobValue(connection);
            case 76: return new CollatedLobData(connection, metadata.getCollation(connection.getProperties()));
            case 77: return new CharStreamData(connection, 77);
            case 152: return new DateTimeValue2(connection);
            case 153: return new FixedBinaryData(connection);
            case 158: return new VarBinaryValue(connection);
            case 159: return new DecimalValue(connection, 17, metadata.getLength(), metadata.getBaseLength());
            case 162: return new DateValue(connection);
            case 163: return new FixedBytesValue(connection, metadata.getLength());
            case 165: return new VarBinaryData(connection);
            case 166: return new ScaledDateTimeValue(connection, metadata.getBaseLength(), 8);
            case 167:
            case 168: return new TemporalValue(connection, code, metadata.getBaseLength(), 10);
            case 169: return new VariantData(connection);
            default: return null;
        }
    }
}
