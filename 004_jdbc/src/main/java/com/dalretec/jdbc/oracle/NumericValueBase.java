package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.AccessorState;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.OracleConnection;

import com.dalretec.oracleutil.NetException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * A NUMBER value in Oracle's format, the one NumberEncoder writes: an exponent byte, then
 * base-100 digits, most significant first. For a positive value the exponent byte is 192 plus the
 * count of base-100 digits before the point and each digit is stored plus 1; for a negative value
 * the exponent byte is 63 minus that count, each digit is stored as 101 minus the digit and a 102
 * byte may end the value. Zero is the single byte 0x80.
 */
public class NumericValueBase extends AccessorState implements ValueAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    OracleImplConnection connection;
    ProtocolStep chain;
    int sqlType;
    Object cachedValue;
    /**
     * -1 means nothing is cached; each new value read resets it.
     */
    int cachedType = -1;

    protected NumericValueBase(NumericValueBase other) {
        super(other.context, other.typeCode, other.data.length);
        this.connection = other.connection;
        this.sqlType = other.sqlType;
        try {
            copyFrom(other);
        } catch (SQLException e) {
            // A constructor can't throw the checked SQLException here, so a failed copy is
            // rethrown unchecked.
            throw new IllegalStateException(e.getMessage());
        }
    }

    public NumericValueBase(int typeCode, OracleImplConnection connection, BindInfo bindInfo) {
        // 22 bytes hold the longest NUMBER: exponent, 20 digits and the terminator.
        super(((OracleConnection) connection).context, typeCode, 22);
        this.connection = connection;
        this.sqlType = bindInfo.getSqlType();
    }

    @Override
    public com.dalretec.jdbc.oraclebase.BaseAccessor copy() throws SQLException {
        return new NumericValueBase(this);
    }

    public void setCallback(ProtocolStep step) {
        this.chain = step;
    }

    public void readValue(PacketReader reader) throws NetException, SQLException {
        dataLength = reader.readLengthPrefixedRange(data, 0, data.length);
        // setCallback must have set chain first, or this throws NullPointerException; the step
        // runs after the value's bytes are read.
        chain.execute(reader);
        // A negative length from the reader marks SQL NULL; the cache is cleared so no earlier
        // value is returned.
        isNull = dataLength < 0;
        cachedValue = null;
        cachedType = -1;
    }

    public void readDefined(PacketReader reader) throws NetException, SQLException {
        readValue(reader);
    }

    public void writeValue(Net8DataOutput source, int count) throws NetException, SQLException {
        source.readFully(data, 0, count);
        dataLength = count;
        isNull = dataLength < 0;
        cachedValue = null;
        cachedType = -1;
    }

    public void readRaw(PacketReader2 reader) throws NetException, SQLException {
        reader.skipLengthPrefixed();
        chain.execute(reader);
    }

    public void reset() {
    }

    /** The value of len NUMBER bytes at off. */
    public static BigDecimal toBigDecimal(byte[] b, int off, int len) {
        int exp = b[off] & 255;
        if (len == 1 && exp == 128) {
            return BigDecimal.ZERO;
        }
        boolean positive = (exp & 128) != 0;
        int end = off + len;
        // Only a negative value may end in the 102 byte, and never when the exponent byte is all
        // there is.
        if (!positive && end > off + 1 && b[end - 1] == 102) {
            end--;
        }
        // Base-100 digits before the point: 123 is stored as 194, 2, 24 and gives 66 - 64 = 2;
        // -123, stored as 61, 100, 78, 102, gives the same 2 through the inverted byte.
        int intDigits = positive ? (exp & 127) - 64 : ((~exp) & 127) - 64;
        StringBuilder digits = new StringBuilder(2 * len);
        for (int i = off + 1; i < end; i++) {
            int d = positive ? (b[i] & 255) - 1 : 101 - (b[i] & 255);
            // Each base-100 digit becomes two decimal digits, 7 as "07".
            digits.append((char) ('0' + d / 10)).append((char) ('0' + d % 10));
        }
        int count = end - off - 1;
        // The scale is 2 times the base-100 digits after the point: 1000 is 194, 11, so "10" with
        // scale -2, 1E+3 once stripped; 0.5 is 192, 51, so "50" with scale 2.
        BigDecimal value = new BigDecimal(new BigInteger(digits.length() == 0 ? "0" : digits.toString()),
                2 * (count - intDigits)).stripTrailingZeros();
        // the value's own digits: no zero a last base-100 digit leaves, no exponent for 1000
        value = value.scale() < 0 ? value.setScale(0) : value;
        return positive ? value : value.negate();
    }

    /** The value of the NUMBER bytes as plain decimal text without trailing zeros. */
    public static String numberToString(byte[] b, int off, int len, OracleImplConnection connection) {
        BigDecimal value = toBigDecimal(b, off, len);
        // Zero is written "0" whatever scale it has.
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** How formatNumber writes a value: 0 plain decimal text, else scientific notation. */
    int formatOption;

    /** The value of the NUMBER bytes as text in the form the option names (see formatOption). */
    public static String formatNumber(byte[] b, int off, int len, int option, OracleImplConnection connection) {
        if (option == 0) {
            return numberToString(b, off, len, connection);
        }
        BigDecimal value = toBigDecimal(b, off, len).stripTrailingZeros();
        // 1234.5 gives "1.2345E3"; zero is kept out of the format, which would give "0E0".
        return value.signum() == 0 ? "0" : new java.text.DecimalFormat("0.################################E0").format(value);
    }

    /** The value of the NUMBER bytes cut to a long. */
    public static long decodeLong(byte[] b, int off, int len) {
        // longValue drops the fraction and keeps only the low 64 bits of a value too large for a
        // long.
        return toBigDecimal(b, off, len).longValue();
    }

    @Override
    public String getString(int maxLength, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        String text = numberToString(data, 0, dataLength, connection);
        // -1 becomes Integer.MAX_VALUE, which keeps the whole text.
        int limit = maxLength & Integer.MAX_VALUE;
        return limit < text.length() ? text.substring(0, limit) : text;
    }

    @Override
    public BigDecimal getBigDecimal(Binder binder) throws SQLException {
        return isNull ? null : toBigDecimal(data, 0, dataLength);
    }

    /** A NUMBER (type 2) is a BigDecimal to JDBC; the kinds given as text stay text. */
    @Override
    public Object getObject(int targetType, int scale, int index, com.dalretec.jdbc.oraclebase.BaseConnection conn, Binder binder) throws SQLException {
        return typeCode == 2 ? getBigDecimal(binder) : super.getObject(targetType, scale, index, conn, binder);
    }

    @Override
    public long getLong(Binder binder) throws SQLException {
        // SQL NULL reads as 0, as JDBC's getLong and getDouble give it.
        return isNull ? 0 : decodeLong(data, 0, dataLength);
    }

    @Override
    public double getDouble(Binder binder) throws SQLException {
        return isNull ? 0 : toBigDecimal(data, 0, dataLength).doubleValue();
    }
}
