/*
 * Gives the base URL parser the sqlserver subprotocol, port 1433 for a URL without one, and the
 * property names a URL may set.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseURLParser;

/**
 * jdbc:dalretec:sqlserver://host[:port][;DatabaseName=db][;User=user][;Password=password][;Name=value]...
 * with port 1433 when none is given.
 */
public final class SQLServerURLParser extends BaseURLParser
 { private static String footprint = "$Revision:   1.0.0.0  $";

   protected String getSubprotocol() { return "sqlserver"; }

   protected int getDefaultPort() { return 1433; }

   protected String[] getPropertyNames()
   { return new String[] {"ServerName", "PortNumber", "DatabaseName", "User", "Password",
       "PacketSize", "LoginTimeout"};
   }
 }
