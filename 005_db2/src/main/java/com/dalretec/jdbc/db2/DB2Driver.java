/*
 * Loading the class registers one DB2Driver with BaseDriver; main runs it standalone and prints
 * only an exception's message.
 */
package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.mysqlbase.BaseDriver;

public final class DB2Driver extends BaseDriver
{ private static String footprint = "$Revision:   1.0.0.0  $";

  static { registerDriver(new DB2Driver()); }

  public static void main(String[] args) {
    try {
      runStandalone(new DB2Driver());
    } catch (Exception e) { System.err.println(e.getMessage()); }
  }
 }
