/*
 * A PrintWriter whose overridden print, println, write, flush and close methods do nothing, so it
 * can be passed wherever a writer is required while output is discarded.
 */
package com.dalretec.mysqlutil;

import java.io.PrintWriter;

/**
 *
 * No-op logging class.  This means no logging.
 *
 */
public class NullPrintWriter extends PrintWriter
{
    private static String footprint = "$Revision:   3.0.12.0  $";

    public NullPrintWriter()
    {
        // System.out is passed only because PrintWriter needs an underlying stream; none of the
        // overrides write to it, and close never closes it.
        super(System.out);
    }


    // No-op methods
    public boolean checkError()
    {
        // Reports no error, since nothing is ever written.
        return false;
    }
    public void close() {}
    public void flush() {}
    public void print(float f) {}
    public void print(long l) {}
    public void print(int i) {}
    public void print(double d) {}
    public void print(Object obj) {}
    public void print(String s) {}
    public void print(char[] s) {}
    public void print(boolean b) {}
    public void print(char c) {}
    public void println(float f) {}
    public void println(long l) {}
    public void println(int i) {}
    public void println(double d) {}
    public void println(Object obj) {}
    public void println(String s) {}
    public void println(char[] s) {}
    public void println(char c) {}
    public void println() {}
    public void println(boolean b) {}
    public void write(String s, int off, int len) {}
    public void write(String s) {}
    public void write(char[] buf) {}
    public void write(int c) {}
    public void write(char[] buf, int off, int len) {}
}
