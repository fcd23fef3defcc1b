package com.dalretec.oracleutil;

/**
 * Reports a condition the driver expects to hold, such as a known length indicator while
 * decoding. When it does not hold, the message is written to the error stream and the caller
 * goes on with its fallback.
 */
public class Diagnostics {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static void report(String message, boolean condition) {
        // Never throws; the caller must carry on with its own fallback.
        if (!condition) {
            System.err.println(message);
        }
    }
}
