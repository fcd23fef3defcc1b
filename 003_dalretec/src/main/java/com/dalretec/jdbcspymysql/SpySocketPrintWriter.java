package com.dalretec.jdbcspymysql;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Socket log writer with auto-flush, so each line reaches the listener as it is written; close
 * closes the socket's stream and with it the socket.
 */
public class SpySocketPrintWriter extends PrintWriter {
// -- Instance data --
  private static String footprint =
    "$Revision:   1.0.0.0  $";

// -- Constructors --
  public SpySocketPrintWriter(OutputStream out) {
    // Auto-flush acts on println, printf and format; print alone stays buffered until a flush.
    super(out, true);
  }
}
