package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.mysqlbase.BaseURLParser;

/**
 * jdbc:dalretec:db2://host[:port][;DatabaseName=db][;User=user][;Password=password][;Name=value]...
 * with port 50000 when none is given.
 */
public final class DB2URLParser extends BaseURLParser
 { private static String footprint = "$Revision:   1.0.0.0  $";

   protected String getSubprotocol() { return "db2"; }

   protected int getDefaultPort() { return 50000; }

   protected String[] getPropertyNames()
   { return new String[] {"ServerName", "PortNumber", "DatabaseName", "User", "Password", "NewPassword",
       "AuthenticationMethod", "ProductId", "ApplicationName", "PackageCollection", "encryptionMethod",
       "socketBufferSize", "TCPIPLevel", "ProtocolVersion", "sendStreamAsBlob", "serverReleaseLevel", "ProtocolTrace",
       "mapGraphicToChar", "keepAlive", "tcpNoDelay", "LoginTimeout"};
   }
 }
