package com.dalretec.jdbcspymysql;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Console log writer whose close leaves the shared System.out stream open.
 */
public class SpyConsolePrintWriter extends PrintWriter {
// -- Instance data --
  private static String footprint =
    "$Revision:   1.0.4.0  $";

// -- Constructors --
  public SpyConsolePrintWriter(OutputStream out, boolean autoFlush) {
    super(out, autoFlush);
  }

  public void close() {
    // the console stream is left open
  }
}
