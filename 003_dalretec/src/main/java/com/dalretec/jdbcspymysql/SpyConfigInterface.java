/*
 * Contract for logging configuration: properties are supplied once, then read back as a log writer
 * and typed, nullable settings.
 */
package com.dalretec.jdbcspymysql;

import java.io.PrintWriter;
import java.util.Properties;

public interface SpyConfigInterface {
// -- Instance data --

  String footprint =
    "$Revision:   1.0.4.0  $";

// -- Public methods --
  void setProperties(Properties properties); 

  PrintWriter createLogWriter();

  String getLoad();

  Boolean getTimestamp();

  Integer getLogIS();

  Integer getLogLobs();

  Integer getLineLimit();

  boolean isLogTName();
}
