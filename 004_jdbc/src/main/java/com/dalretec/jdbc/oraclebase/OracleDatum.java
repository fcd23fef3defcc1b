package com.dalretec.jdbc.oraclebase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The driver's timestamp value: a Timestamp read from a value or from text.
 */
public class OracleDatum extends Timestamp {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleDatum(Timestamp t) {
        super(t.getTime());
        // getTime carries whole milliseconds only; setNanos restores the full fraction, so
        // 12:00:00.123456789 keeps its last six digits.
        setNanos(t.getNanos());
    }

    /** Strict JDBC timestamp text, yyyy-mm-dd hh:mm:ss[.f...]. */
    public static OracleDatum valueOf(String s) {
        return new OracleDatum(Timestamp.valueOf(s));
    }

    /**
     * Timestamp text as a connection accepts it: JDBC timestamp text, or a date alone
     * (yyyy-mm-dd) at midnight; surrounding blanks are ignored. Other text is error 6024.
     */
    public static OracleDatum fromString(String s, OracleContext context) throws SQLException {
        String t = s.trim();
        try {
            // A colon means a time part is present; text without one is read as a date at local
            // midnight. s must not be null; parse errors of either form become 6024.
            return t.indexOf(':') >= 0 ? valueOf(t) : new OracleDatum(new Timestamp(Date.valueOf(t).getTime()));
        } catch (IllegalArgumentException e) {
            throw context.errors.createException(6024);
        }
    }
}
