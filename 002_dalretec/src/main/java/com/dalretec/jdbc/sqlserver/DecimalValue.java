package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.DecimalBase;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.sqlserverutil.ByteUtil;
import com.dalretec.mysqlutil.LocalizedException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * Stores a decimal as one sign byte (1 positive, 0 negative) followed by the unscaled magnitude,
 * least significant byte first.
 */
public class DecimalValue extends DecimalBase
    implements PacketListener
{
    public DecimalValue(BaseConnection conn, int maxLength, int precision, int scale) {
        super(conn, 159, maxLength, precision, scale);
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    public BaseData duplicate() throws SQLException {
        DecimalValue dup = new DecimalValue(connection, buffer.length, precision,
                                            scale);
        if (isNull) {
            dup.isNull = true;
        } else {
            dup.isNull = false;
            dup.length = length;
            System.arraycopy(buffer, 0, dup.buffer, 0, length);
        }
        return dup;
    }

    public void onToken(TdsMessage msg) throws SQLException {
        TdsSession session = msg.session;

        try {
            short length = session.readUnsignedByte();

            if (length != 0) {
                checkLength(length);
                session.readBytes(buffer, 0, length);
                this.length = length;
                isNull = false;
            } else {
                isNull = true;
            }
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        // Unlike the other listeners, the end token here reads and stores the value rather than
        // skipping it.
        onToken(msg);
    }

    public void onTokenAt(TdsMessage msg, int length) throws SQLException {
        try {
            checkLength(length);
            msg.session.readBytes(buffer, 0, length);
            this.length = length;
            isNull = false;
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }

    @Override
    public void setBigDecimal(BigDecimal bigDecimal) throws SQLException {
        // A null value keeps the buffer and marks the value as null.

        if (bigDecimal == null) {
            isNull = true;
        } else {
            isNull = false;
            // Set the first byte to 1 or 0 to represent a positive or negative number
            // respectively.
            BigDecimal bd = bigDecimal;
            buffer[0] = (byte)((bd.signum() == -1) ? 0 : 1);

            // Move the decimal point as necessary and
            // get the byte representation of the value.
            bd = bd.abs();
            // Shifting by the column scale gives the unscaled integer, e.g. 12.34 at scale 2
            // becomes 1234.
            bd = bd.movePointRight(scale);
            BigInteger bi = bd.toBigInteger();
            byte[] arr = bi.toByteArray();
            // toByteArray is big-endian, so it is reversed to match the least-significant-first
            // layout.
            ByteUtil.reverse(arr);

            // Reject values whose magnitude needs more than 16 bytes.
            if (arr.length > 16) {
                // toByteArray can add a zero sign byte, so a 16-byte magnitude with its top bit
                // set also reaches this branch.
                String[] msgArgs = new String[1];
                msgArgs[0] = bigDecimal.toString();
                throw connection.getExceptions().newException(7013, msgArgs);
            } else {
                System.arraycopy(arr, 0, buffer, 1, arr.length);
                length = arr.length + 1;
            }
        }

        // Drops any cached conversion so the next read is derived from the new bytes.
        cacheValid = false;
        cachedValue = null;
    }

    @Override
    public void setObject(int targetSqlType, Object value) throws SQLException {
        if (value == null) {
            isNull = true;
        } else {
            // Any non-null value must be a BigDecimal; other types fail with ClassCastException.
            BigDecimal obj = (BigDecimal)value;
            setBigDecimal(obj);
            isNull = false;
        }
        cacheValid = false;
        cachedValue = null;
    }

    @Override
    public String getString(int dataLimit, MessageHolder exF) throws SQLException {
        if (isNull) {
            return null;
        }

        byte sign = buffer[0];
        int groupCount = length - 1;
        byte[] groupBuffer = getBuffer(groupCount);
        // The magnitude is copied without the sign byte, so formatDecimal sees only digit bytes.
        System.arraycopy(buffer, 1, groupBuffer, 0, groupCount);
        return formatDecimal(groupBuffer, groupCount, sign, scale);
    }

    @Override
    protected BigDecimal getBigDecimal() throws SQLException {
        BigDecimal bd;

        // Up to 18 digits fit in a long, since 10^18 - 1 is below 2^63 ≈ 9.22 × 10^18. Larger
        // precisions go through BigInteger.
        if (precision < 19) {
            // reconstruct the long value.
            long longValue = 0;
            // Walks from the most significant byte down. Bytes {1, 0xD2, 0x04} with scale 2 give
            // 0x04D2 = 1234, i.e. 12.34.
            for (int i = length - 1; i > 0; i--) {
                longValue = ((longValue << 8) | (buffer[i] & 0xFF));
            }
            // negate if the sign bit indicates that the number is negative.
            if (buffer[0] == 0) {
                longValue = -longValue;
            }

            bd = BigDecimal.valueOf(longValue, scale);
        } else {
            // For precision 19 or more, the magnitude bytes are reversed
            // into a BigInteger.

            // first byte in the buffer indicates the sign
            // 0 = negative; 1 = positive
            int sign = (buffer[0] == 0) ? -1 : 1;

            // create the byte array for the BigInteger object. We create an array
            // of length-1 because we don't need the sign value in it.
            int length = this.length - 1;
            byte[] magnitude = getBuffer(length);

            for (int i = 0; i < length; i++) {
                // BigInteger expects a big-endian magnitude, so the bytes after the sign are
                // reversed.
                magnitude[i] = buffer[length - i];
            }

            BigInteger bI = new BigInteger(sign, magnitude);
            bd = new BigDecimal(bI, scale);
        }
        return bd;
    }

    private void checkLength(int length) throws SQLException {
        if (length < 0 || length > buffer.length) {
            throw new SQLException("Value length " + length +
                                   " exceeds buffer size " + buffer.length + ".",
                                   "HY000");
        }
    }

    // Reuses one scratch array per size.
    private final byte[] getBuffer(int size) {
        // Sizes must be 1 to 17. Arrays are shared, so their contents last only until the next
        // call with the same size.
        if (digitBuffers == null) {
            digitBuffers = new byte[17][];
        }
        byte[] buf = digitBuffers[size - 1];
        if (buf == null) {
            buf = new byte[size];
            digitBuffers[size - 1] = buf;
        }
        return buf;
    }

    /**
     * Turns a least-significant-first magnitude into decimal text with scale digits after the
     * point, built right to left in charBuffer ending at index 41.
     */
    final String formatDecimal(byte[] bytes, int length, int sign, int scale) {
        int index = 0;
        int dest = 41;

        // Gobble up trailing zeros, but not all zeros.
        int last = length - 1;
        while ((last != 0) && (bytes[last] == 0)) {
            last--;
            length--;
        }

        if (charBuffer == null) {
            charBuffer = new char[42];
        }

        if (groupBuffer == null) {
            // Six ints are enough because 16 bytes form five full three-byte groups plus one
            // single-byte group.
            groupBuffer = new int[6];
        }

        // copy the bytes three at a time.
        int groupCount = 0;
        while (length > 2) {
            int i0 = bytes[index++] & 0xFF;
            int i1 = (bytes[index++] & 0xFF) << 8;
            int i2 = (bytes[index++] & 0xFF) << 16;
            // Groups are 24-bit and least significant first, so groupBuffer[0] holds bytes 0 to 2.
            groupBuffer[groupCount++] = i2 | i1 | i0;
            length -= 3;
        }
        // deal with one or two remaining bytes.
        if (length == 2) {
            int i1 = (bytes[index++] & 0xFF);
            int i2 = (bytes[index] & 0xFF) << 8;
            groupBuffer[groupCount++] = i2 | i1;
        } else if (length == 1) {
            groupBuffer[groupCount++] = (bytes[index] & 0xFF);
        }

        int nextGroup = groupCount - 1;
        int digitCount = 0;
        do {
            // divide the 24-bit groups by 100; the remainder gives two digits.
            int carry = 0;
            for (int part = nextGroup; part >= 0; part--) {
                // carry is below 100, so n stays below 100 × 2^24 ≈ 1.68 × 10^9 and fits in an
                // int.
                int n = groupBuffer[part] + (carry << 24);
                int q = n / 100;
                carry = (n - (q * 100));
                groupBuffer[part] = q;
            }

            // Drops the top group once it reaches zero, so later passes divide fewer groups; the
            // loop ends when none remain.
            if (groupBuffer[nextGroup] == 0) {
                nextGroup--;
            }

            digitCount++;
            // Each pass emits two characters, rightmost first, from the remainder. The point is
            // inserted as soon as scale characters have been written.
            charBuffer[dest--] = onesDigits[carry];

            if (digitCount == scale) {
                charBuffer[dest--] = '.';
            }
            
            digitCount++;
            charBuffer[dest--] = tensDigits[carry];

            if (digitCount == scale) {
                charBuffer[dest--] = '.';
            }
        } while (nextGroup >= 0);

        // add '.' and one or two more zeros if we didn't already add '.'
        // when the scale was reached.
        if (scale > digitCount) {
            // When scale exceeds the digits written, zeros are padded and "0." is prepended. Two
            // digits with scale 4 become 0.00 followed by those two digits.
            while (scale > digitCount) {
                digitCount++;
                charBuffer[dest--] = '0';
            }
            charBuffer[dest--] = '.';
            charBuffer[dest--] = '0';
        } else if (scale == digitCount) {
            // The point is already leftmost, so only a leading zero is added.
            charBuffer[dest--] = '0';
        } else if ((charBuffer[dest + 1] == '0') && (charBuffer[dest + 2] != '.')) {
            // strip a leading zero if there's one.
            dest++;
        }

        // add minus sign where necessary.
        if (sign == 0) {
            charBuffer[dest--] = '-';
        }

        // Returns the characters from dest + 1 through index 41.
        return new String(charBuffer, dest + 1, 41 - dest);
    }

    byte[][] digitBuffers;
    private char[] charBuffer;

    final int precision;
    final int scale;
    private int groupBuffer[];
}
