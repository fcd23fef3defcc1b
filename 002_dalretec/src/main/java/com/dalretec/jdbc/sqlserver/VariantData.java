/*
 * Holds a sql_variant column value. It reads the base type and type properties from the TDS
 * stream, creates an inner data object for that base type, and lets the inner object read and hold
 * the actual value. onToken parses the header and passes the remaining byte count to the inner
 * object's onTokenAt. Every getter forwards to the inner object after a null check, returning
 * null, false or zero for NULL. The object also acts as ColumnMetadata: createInnerData passes it
 * to createData, so the inner object can query the length, property value and collation read here.
 * writeValue and readFrom serialize the header fields and then the inner value, and copyFrom
 * rebuilds the inner object from the source's header.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseImplConnection;
import com.dalretec.jdbc.sqlserverbase.TdsValueReader;
import com.dalretec.jdbc.sqlserverbase.ColumnMetadata;
import com.dalretec.jdbc.sqlserverbase.TdsValueWriter;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.mysqlutil.LocalizedException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Properties;

public class VariantData extends com.dalretec.jdbc.sqlserverbase.BaseData implements PacketListener, ColumnMetadata {
    /**
     * The base type is stored as a signed byte, so type codes above 127 appear as negative case
     * labels.
     */
    byte variantType;
    /**
     * The length read from the type properties. For string types it is the 2-byte maximum length,
     * and for 106 and 108 it is the first property byte.
     */
    int baseLength;
    /**
     * Set only for types 41 to 43 and 106 or 108. It is exposed through getBaseLength.
     */
    int propertyValue;
    /**
     * The raw 5 collation bytes. They are kept so that writeValue and readFrom can rebuild the
     * collation.
     */
    byte[] propertyBytes = new byte[5];
    com.dalretec.sqlserverutil.Collation collation;
    com.dalretec.jdbc.sqlserverbase.BaseData valueData;

    public VariantData(BaseConnection conn) {
        connection = conn;
        // Type code 169 identifies this data object.
        type = 169;
    }

    public void onToken(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            // A 4-byte little-endian total length, where 0 means NULL. It counts the type byte,
            // the property-length byte, the properties and the value.
            int lengthBound = session.readIntLE();
            if (lengthBound == 0) {
                isNull = true;
                valueData = null;
            } else {
                isNull = false;
                variantType = session.readByteStrict();
                // The number of property bytes that follow. It is used below to work out how many
                // value bytes remain.
                short propertyLength = session.readUnsignedByte();

                switch (variantType) {
                    case -91:
                    case -83:
                    case 37:
                    case 45:
                        baseLength = session.readUnsignedShortLE();
                        break;
                    case -89:
                    case -81:
                    case -25:
                    case -17:
                    case 39:
                    case 47:
                        // Collated types carry 5 collation bytes and then a 2-byte maximum length.
                        // For type -17 that length is halved, so 8000 becomes 4000.
                        session.readBytes(propertyBytes, 0, 5);
                        com.dalretec.jdbc.sqlserver.tds.CollationCodec codec = message.connection;
                        collation = codec.getCollation(codec.getCollationId(propertyBytes));
                        baseLength = session.readUnsignedShortLE();
                        if (variantType == -17)
                            baseLength /= 2;
                        break;
                    case -15:
                    case 34:
                    case 35:
                    case 38:
                    case 55:
                    case 63:
                    case 98:
                    case 99:
                    case 104:
                    case 109:
                    case 110:
                    case 111:
                        // These types are only logged, and no property bytes are read. The inner
                        // object is still created below.
                        com.dalretec.mysqlutil.PrintWriterHolder.logMessage("Unexpected sql_variant type.", false);
                        break;
                    case 36:
                    case 40:
                    case 48:
                    case 50:
                    case 52:
                    case 56:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 122:
                    case 127:
                        // The logging flag passed here is whether the property length is zero.
                        com.dalretec.mysqlutil.PrintWriterHolder.logMessage("Unexpected sql_variant property", propertyLength == 0);
                        break;
                    case 41:
                    case 42:
                    case 43:
                        // One property byte is stored in propertyValue.
                        propertyValue = session.readUnsignedByte();
                        break;
                    case 106:
                    case 108:
                        // Two property bytes are read: the first goes to baseLength and the second
                        // to propertyValue.
                        baseLength = session.readUnsignedByte();
                        propertyValue = session.readUnsignedByte();
                        break;
                }

                valueData = createInnerData();
                // createData must return an object that implements PacketListener, or this cast
                // fails.
                PacketListener varparser = (PacketListener) valueData;
                // Remaining value bytes are the total less 2 header bytes and the properties. For
                // example, type 39 with 7 property bytes and a total of 19 leaves 10 value bytes.
                varparser.onTokenAt(message, lengthBound - (2 + propertyLength));
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            // The value is skipped by its 4-byte total length, and a NULL value has nothing to
            // skip.
            int byteLength = session.readIntLE();
            if (byteLength != 0) {
                session.skipBytes(byteLength);
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(com.dalretec.jdbc.sqlserver.tds.TdsMessage message, int length) throws SQLException {
        // A sql_variant cannot be nested inside another value read this way, so the call fails
        // with HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    // maps the sql_variant base type to the data type used for the inner value
    final com.dalretec.jdbc.sqlserverbase.BaseData createInnerData() {
        // An unmapped type is logged and code 0 is passed to createData. Types 41 and 43 pick
        // their inner type from connection flags.
        int byteType = 0;

        switch (variantType) {
            case -91:
            case 37:
                byteType = 164;
                break;
            case -89:
            case 39:
                byteType = 53;
                break;
            case -83:
            case 45:
                byteType = 163;
                break;
            case -81:
            case 47:
                byteType = 54;
                break;
            case -25:
                byteType = 69;
                break;
            case -17:
                byteType = 70;
                break;
            case 36:
                byteType = 151;
                break;
            case 40:
                byteType = 162;
                break;
            case 41:
                byteType = ((SQLServerImplConnection) connection.implConnection).
                        useTimeVariantType ? 160 : 161;
                break;
            case 42:
                byteType = 166;
                break;
            case 43:
                byteType = ((SQLServerImplConnection) connection.implConnection).
                        useOffsetVariantType ? 167 : 168;
                break;
            case 48:
                byteType = 55;
                break;
            case 50:
                byteType = 71;
                break;
            case 52:
                byteType = 57;
                break;
            case 56:
                byteType = 51;
                break;
            case 58:
                byteType = 153;
                break;
            case 59:
                byteType = 61;
                break;
            case 60:
                byteType = 67;
                break;
            case 61:
                byteType = 152;
                break;
            case 62:
                byteType = 63;
                break;
            case 106:
            case 108:
                byteType = 159;
                break;
            case 122:
                byteType = 65;
                break;
            case 127:
                byteType = 59;
                break;
            default:
                com.dalretec.mysqlutil.PrintWriterHolder.logMessage("Unexpected sql_variant type.", false);
                break;
        }

        // This object is passed as the column metadata, which makes the header read in onToken
        // visible to the inner object.
        return ((BaseImplConnection) connection.implConnection).createData(byteType, this);
    }

    @Override
    public void setNull(int length) throws SQLException {
        // The length is ignored. Dropping the inner object makes every getter return its null
        // default.
        isNull = true;
        valueData = null;
    }

    @Override
    public void clear() {
        isNull = true;
        valueData = null;
    }

    public int getBaseLength() {
        // This returns propertyValue, not baseLength, which is what getLength returns.
        return propertyValue;
    }

    public int getFlags() {
        return 0;
    }

    public int getLength() {
        return baseLength;
    }

    public com.dalretec.sqlserverutil.Collation getCollation(Properties properties) {
        // The collation is null until a collated type is read, or until readFrom rebuilds it.
        return collation;
    }

    @Override
    public BigDecimal getBigDecimal(MessageHolder exFact) throws SQLException {
        // The getters below all share this pattern: NULL short-circuits to null, false or zero,
        // and otherwise the inner object converts its own value.
        if (isNull) return null;
        return valueData.getBigDecimal(exFact);
    }

    @Override
    public boolean getBoolean(MessageHolder exFact) throws SQLException {
        if (isNull) return false;
        return valueData.getBoolean(exFact);
    }

    @Override
    public byte getByte(MessageHolder exFact) throws SQLException {
        if (isNull) return 0;
        return valueData.getByte(exFact);
    }

    @Override
    public byte[] getBytes( int column, com.dalretec.sqlserverutil.Collation collation, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getBytes(column, collation, exFact);
    }

    @Override
    public Reader getCharacterStream(int column, BaseConnection conn, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getCharacterStream(column, conn, exFact);
    }

    @Override
    public Reader getCharacterStreamChecked(int column, BaseConnection conn, MessageHolder exFact, boolean round) throws SQLException {
        if (isNull) return null;
        return valueData.getCharacterStreamChecked(column, conn, exFact, round);
    }

    @Override
    public InputStream getBinaryStream(int column, BaseConnection conn, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getBinaryStream(column, conn, exFact);
    }

    @Override
    public InputStream getBinaryStreamChecked(int column, BaseConnection conn, MessageHolder exFact, boolean round) throws SQLException {
        if (isNull) return null;
        return valueData.getBinaryStreamChecked(column, conn, exFact, round);
    }

    @Override
    public short getShort(MessageHolder exFact) throws SQLException {
        if (isNull) return 0;
        return valueData.getShort(exFact);
    }

    @Override
    public int getInt(MessageHolder exFact) throws SQLException {
        if (isNull) return 0;
        return valueData.getInt(exFact);
    }

    @Override
    public long getLong(MessageHolder exFact) throws SQLException {
        if (isNull) return 0L;
        return valueData.getLong(exFact);
    }

    @Override
    public float getFloat(MessageHolder exFact) throws SQLException {
        if (isNull) return 0F;
        return valueData.getFloat(exFact);
    }

    @Override
    public double getDouble(MessageHolder exFact) throws SQLException {
        if (isNull) return 0D;
        return valueData.getDouble(exFact);
    }

    @Override
    public String getString(int column, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getString(column, exFact);
    }

    @Override
    public Date getDate(int column, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getDate(column, exFact);
    }

    @Override
    public Date getDateCalendar(int column, Calendar cal, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getDateCalendar(column, cal, exFact);
    }

    @Override
    public Time getTime(int column, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getTime(column, exFact);
    }

    @Override
    public Time getTimeCalendar(int column, Calendar cal, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getTimeCalendar(column, cal, exFact);
    }

    @Override
    public CalendarDate getTimestamp(int column, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getTimestamp(column, exFact);
    }

    @Override
    public CalendarDate getTimestampCalendar(int column, Calendar cal, MessageHolder exFact) throws SQLException {
        if (isNull) return null;
        return valueData.getTimestampCalendar(column, cal, exFact);
    }

    @Override
    public com.dalretec.jdbc.sqlserverbase.BaseData duplicate() throws SQLException {
        // A new instance is filled through copyFrom, which builds a separate inner object instead
        // of sharing one.
        VariantData bd = new VariantData(connection);
        bd.copyFrom(this);
        return bd;
    }

    @Override
    public void copyFrom(com.dalretec.jdbc.sqlserverbase.BaseData data) throws SQLException {
        super.copyFrom(data);
        // The header is copied only when the value is non-null after the base copy. A source that
        // is not a VariantData fails with HY000.
        if (!isNull) {
            if (data instanceof VariantData) {
                VariantData bd = (VariantData) data;
                System.arraycopy(
                        bd.propertyBytes,
                        0,
                        propertyBytes,
                        0,
                        5);
                baseLength = bd.baseLength;
                propertyValue = bd.propertyValue;
                variantType = bd.variantType;
                collation = bd.collation;
                // The inner object is created again for the copied type before its value is
                // copied, so the two instances never share it.
                valueData = createInnerData();
                valueData.copyFrom(bd.valueData);
            } else
                throw new SQLException(
                        "It is a development-time error to call 'populate' with this BaseData object.",
                        "HY000");
        }
    }

    @Override
    public void writeValue(TdsValueWriter writer) throws SQLException {
        // Writes a null flag, the type, the 5 collation bytes, two ints and then the inner value.
        // readFrom reads them in exactly this order, so the two methods must change together.
        writer.writeBoolean(isNull);
        if (!isNull) {
            writer.writeByte(variantType);
            writer.writeBytes(propertyBytes, 0, 5);
            writer.writeInt(baseLength);
            writer.writeInt(propertyValue);
            valueData.writeValue(writer);
        }
    }

    @Override
    public void readFrom(TdsValueReader reader) throws SQLException {
        isNull = reader.readBoolean();
        if (!isNull) {
            variantType = reader.readByte();
            reader.readFully(propertyBytes, 0, 5);
            baseLength = reader.readInt();
            propertyValue = reader.readInt();

            SQLServerImplConnection conn = (SQLServerImplConnection) connection.implConnection;
            try {
                com.dalretec.jdbc.sqlserver.tds.CollationCodec codec = conn.tdsConnection;
                // The collation is recomputed from the stored bytes for every non-null value,
                // whatever the base type.
                collation = codec.getCollation(codec.getCollationId(propertyBytes));
            } catch (LocalizedException e) {
                throw connection.getExceptions().createException(e);
            }
            // The inner object must exist for the restored type before it can read its own
            // serialized value.
            valueData = createInnerData();
            valueData.readFrom(reader);
        } else {
            valueData = null;
        }
    }

    @Override
    public Object getValue() throws SQLException {
        if (isNull) return null;
        // Returns whatever object the inner data reports as its value.
        return valueData.getValue();
    }
}
