package com.dalretec.jdbc.oraclebase;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * The wire forms of the date, time and binary floating point values the encoders write: each
 * method writes at off and gives the number of bytes written.
 */
public class DataValue {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** DATE: century and year of century plus 100, month, day, hour, minute and second plus 1. */
    public static int encodeDate(Timestamp t, byte[] b, int off) {
        LocalDateTime d = t.toLocalDateTime();
        // For example, 2024-03-05 10:20:30 gives 120, 124, 3, 5, 11, 21, 31.
        b[off] = (byte) (d.getYear() / 100 + 100);
        b[off + 1] = (byte) (d.getYear() % 100 + 100);
        b[off + 2] = (byte) d.getMonthValue();
        b[off + 3] = (byte) d.getDayOfMonth();
        b[off + 4] = (byte) (d.getHour() + 1);
        b[off + 5] = (byte) (d.getMinute() + 1);
        b[off + 6] = (byte) (d.getSecond() + 1);
        return 7;
    }

    /** The nanoseconds of a TIMESTAMP, high byte first. */
    public static int encodeNanos(int nanos, byte[] b, int off) {
        // Four bytes, big-endian.
        b[off] = (byte) (nanos >> 24);
        b[off + 1] = (byte) (nanos >> 16);
        b[off + 2] = (byte) (nanos >> 8);
        b[off + 3] = (byte) nanos;
        return 4;
    }

    /** BINARY_FLOAT: the IEEE bits with the sign bit set for positive values, all bits flipped for negative ones. */
    public static int encodeBinaryFloat(float f, byte[] b, int off) {
        int bits = Float.floatToIntBits(f);
        // This flip makes the unsigned byte order follow numeric order. 1.0f (0x3F800000) becomes
        // 0xBF800000, and -1.0f (0xBF800000) becomes 0x407FFFFF. floatToIntBits folds every NaN
        // into one form.
        bits = bits < 0 ? ~bits : bits | 0x80000000;
        // encodeNanos serves here only as a big-endian 4-byte writer.
        return encodeNanos(bits, b, off);
    }

    /** BINARY_DOUBLE: as BINARY_FLOAT, on the 64 bits of the double. */
    public static int encodeBinaryDouble(double d, byte[] b, int off) {
        long bits = Double.doubleToLongBits(d);
        bits = bits < 0 ? ~bits : bits | 0x8000000000000000L;
        // High word first, then the low word: 8 bytes, big-endian.
        encodeNanos((int) (bits >> 32), b, off);
        encodeNanos((int) bits, b, off + 4);
        return 8;
    }
}
