package com.dalretec.mysqlutil;

import java.io.PrintWriter;

/**
 * PrintWriterHolder holds a PrintWriter intended for logging debug information.
 */
public final class PrintWriterHolder
{
    private static String footprint = "$Revision:   3.1.4.0  $";

    /**
     * Public, so it can be read or replaced directly as well as through setWriter.
     */
    public PrintWriter writer;

    public final void setWriter(PrintWriter newWriter) {
        writer = newWriter;
    }


    /**
     * Logging hook; currently does nothing.
     * @param error     String message to log.
     * @param hardFail  True if the stack trace is to be logged as well.
     */
    public static final void logMessage(String error, boolean hardFail) {
    }
}
