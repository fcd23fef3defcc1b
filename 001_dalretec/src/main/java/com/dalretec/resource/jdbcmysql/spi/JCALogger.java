/*
 * Writes trace lines to an optional PrintWriter, flushing each one, and drops them while none is
 * set.
 */
package com.dalretec.resource.jdbcmysql.spi;

import java.io.PrintWriter;

/**
 * The log of a managed connection factory: writes only while a log writer is set.
 */
public class JCALogger implements java.io.Serializable {
    private static String footprint = "$Revision: #1 $";

    /**
     * Transient, so after deserialization the writer is null and logging stays off until it is set
     * again.
     */
    private transient PrintWriter logWriter;

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    public void printEnter(String method) {
        println("Enter " + method);
    }

    public void printExit(String method) {
        println("Exit " + method);
    }

    public void println(String text) {
        // Read once into a local so a concurrent setLogWriter(null) between the check and the
        // write cannot cause a NullPointerException.
        PrintWriter out = logWriter;
        if(out != null) {
            out.println(text);
            out.flush();
        }
    }
}
