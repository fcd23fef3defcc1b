/*
 * Registers a MySQLDriver instance through registerDriver when the class loads; main runs one
 * standalone and prints any failure message to standard error.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.BaseDriver;

public final class MySQLDriver extends BaseDriver
{ private static String footprint = "$Revision:   1.1.5.0  $";

  static { registerDriver(new MySQLDriver()); }

  public static void main(String[] args) {
    try {
      runStandalone(new MySQLDriver());
    } catch (Exception e) { System.err.println(e.getMessage()); }
  }
 }
