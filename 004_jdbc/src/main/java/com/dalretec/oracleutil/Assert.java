package com.dalretec.oracleutil;

/**
 * Checks of conditions the driver relies on; a failed check is a fault in the driver itself.
 */
public class Assert {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Throws IllegalStateException with the message when the condition is false. */
    public static void isTrue(String message, boolean condition) {
        // The message is built by the caller even when the check passes, so keep it cheap.
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
