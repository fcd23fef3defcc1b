package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.mysqlbase.BaseURLParser;

/**
 * jdbc:dalretec:oracle://host[:port][;SID=sid|;ServiceName=name][;User=user][;Password=password][;Name=value]...
 * with port 1521 when none is given; or ;TNSNamesFile=file;TNSServerName=entry, which names the
 * address and the service through an entry of a tnsnames.ora file.
 */
public final class OracleURLParser extends BaseURLParser
 { private static String footprint = "$Revision:   1.0.0.0  $";

   protected String getSubprotocol() { return "oracle"; }

   /**
    * The port used when the URL gives none.
    */
   protected int getDefaultPort() { return 1521; }

   /**
    * The property names this parser knows; TNSNamesFile and TNSServerName are given as a pair.
    */
   protected String[] getPropertyNames()
   { return new String[] {"ServerName", "PortNumber", "SID", "ServiceName", "User", "Password",
       "TNSNamesFile", "TNSServerName", "ServerType", "EncryptionLevel",
       "DataIntegrityLevel"};
   }

   public String getURLForm()
   { return PREFIX + "oracle://host[:port][;SID=sid|;ServiceName=name][;User=user][;Password=password]"
       + "[;TNSNamesFile=file;TNSServerName=entry][;Name=value]...";
   }
 }
