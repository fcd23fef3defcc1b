package com.dalretec.resource.jdbcmysql.spi;

/**
 * Helpers for comparing the properties of managed connection factories.
 */
public final class JCAUtil {
    private static String footprint = "$Revision: #1 $";

    private JCAUtil() {
    }

    /** Equal values, or both null. */
    public static boolean isEqual(Object value1, Object value2) {
        // A null first value equals only a null second; otherwise the first value's equals
        // decides.
        return value1 == null ? value2 == null : value1.equals(value2);
    }
}
