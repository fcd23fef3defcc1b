/*
 * Hands a new OracleDriver to registerDriver as the class loads; main runs one through
 * runStandalone instead.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.mysqlbase.BaseDriver;

public final class OracleDriver extends BaseDriver
{ private static String footprint = "$Revision:   1.0.0.0  $";

  static { registerDriver(new OracleDriver()); }

  public static void main(String[] args) {
    try {
      // Any exception ends main with only its message printed to standard error.
      runStandalone(new OracleDriver());
    } catch (Exception e) { System.err.println(e.getMessage()); }
  }
 }
