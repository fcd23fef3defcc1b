/*
 * PrintWriter for log files: unlike the console writer, close really closes the file stream.
 */
package com.dalretec.jdbcspymysql;

import java.io.OutputStream;
import java.io.PrintWriter;

public class SpyFilePrintWriter extends PrintWriter {
// -- Instance data --
  private static String footprint =
    "$Revision:   1.0.4.0  $";

// -- Constructors --
  public SpyFilePrintWriter(OutputStream out, boolean autoFlush) {
    super(out, autoFlush);
  }

  public void close() {
    super.close();
  }
}
