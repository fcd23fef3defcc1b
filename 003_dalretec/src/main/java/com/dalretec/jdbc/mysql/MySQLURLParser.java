/*
 * Supplies BaseURLParser with the MySQL specifics it asks for: the subprotocol name, the port used
 * when none is given, and the ten connection property names in a fixed order, starting with
 * ServerName and PortNumber.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.BaseURLParser;

/**
 * jdbc:dalretec:mysql://host[:port][;DatabaseName=db][;User=user][;Password=password][;Name=value]...
 * with port 3306 when none is given.
 */
public final class MySQLURLParser extends BaseURLParser
 { private static String footprint = "$Revision:   1.0.0.0  $";

   protected String getSubprotocol() { return "mysql"; }

   protected int getDefaultPort() { return 3306; }

   protected String[] getPropertyNames()
   { return new String[] {"ServerName", "PortNumber", "DatabaseName", "User", "Password",
       "EncryptionMethod", "TreatBinaryAsChar", "InOrderColumnAccess", "InteractiveClient", "LoginTimeout"};
   }
 }
