/*
 * Registers one SQLServerDriver with BaseDriver as the class loads; main runs a new driver
 * standalone and prints any failure's message.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseDriver;

public final class SQLServerDriver extends BaseDriver
{ private static String footprint = "$Revision:   1.0.0.0  $";

  static { registerDriver(new SQLServerDriver()); }

  public static void main(String[] args) {
    try {
      runStandalone(new SQLServerDriver());
    } catch (Exception e) { System.err.println(e.getMessage()); }
  }
 }
