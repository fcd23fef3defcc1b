/*
 * Adds only a footprint string to BaseLocalMessages; everything else is inherited.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.BaseLocalMessages;

public final class MySQLLocalMessages extends BaseLocalMessages
  { private static String footprint = "$Revision:   1.6.3.0  $";
  }
