package com.dalretec.oracleutil;

/**
 * Reports an unexpected condition met while decoding; with fatal set, it is raised as an
 * IllegalStateException, otherwise it is written to the error stream and decoding goes on.
 */
public class Diagnostics {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static void report(String message, boolean fatal) {
        if (fatal) {
            throw new IllegalStateException(message);
        }
        System.err.println(message);
    }
}
