/*
 * Opens and runs a TCP session with a MySQL or MariaDB server. open reads its settings from
 * Properties, connects the socket, wraps it in a packet reader and writer, and calls login. login
 * parses the greeting, agrees on capability flags, answers with a mysql_native_password scramble
 * and answers authentication-switch requests until an OK packet arrives. Later commands go through
 * startCommand, which first drains any streaming statement held in busy. socket doubles as the
 * open flag: null means closed. Static helpers map collation numbers to charset names, and charset
 * names to the most bytes one character can take.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;
import com.dalretec.jdbc.mysqlbase.MySQLConnectionBase;
import com.dalretec.jdbc.mysqlbase.StatementBase;
import com.dalretec.mysqlutil.CharsetInfo;
import com.dalretec.mysqlutil.LocalizedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * The connection to a MySQL or MariaDB server over TCP: the protocol-10 handshake, the login with
 * mysql_native_password (also when the server asks for it by an authentication switch), and
 * COM_QUERY for the statements. Loaded by DriverUtil by its name; the shared classes see it as
 * MySQLConnectionBase and DriverConnection.
 */
public final class MySQLImplConnection extends MySQLConnectionBase
 { private static String footprint = "$Revision:   1.0.0.0  $";

   /**
    * The utf8mb4 charset info is looked up once at class load. A failure stops class
    * initialization with ExceptionInInitializerError.
    */
   static CharsetInfo utf8;
   static
   { try { utf8 = CharsetInfo.forName("utf8mb4"); }
     catch (LocalizedException e) { throw new ExceptionInInitializerError(e); }
   }

   // Client capability flags
   static final int LONG_PASSWORD = 1, LONG_FLAG = 4, CONNECT_WITH_DB = 8, PROTOCOL_41 = 0x200,
     INTERACTIVE = 0x400, TRANSACTIONS = 0x2000, SECURE_CONNECTION = 0x8000,
     MULTI_STATEMENTS = 0x10000, MULTI_RESULTS = 0x20000, PS_MULTI_RESULTS = 0x40000,
     PLUGIN_AUTH = 0x80000;
   static final String NATIVE_PASSWORD = "mysql_native_password";

   /** MySQL 5.0 or later: true VARCHAR, BIT and the newer escape functions. */
   boolean newerServer;
   boolean useVarStringForChar;
   /** TreatBinaryAsChar: binary character columns are reported as character columns. */
   boolean binaryAsString;
   /** InOrderColumnAccess: rows are read from the socket as they are asked for, not ahead. */
   boolean streaming;
   long connectionId;
   /**
    * The flags agreed at login; ignoresMoreResults tests MULTI_RESULTS in them.
    */
   int capabilities;
   String database, user;

   private Socket socket;
   MySQLPacketReader reader;
   MySQLPacketWriter writer;
   /** A streaming statement whose rows are still on the wire. */
   MySQLStatement busy;
   private MySQLDialect dialect;

   /**
    * MySQL quotes identifiers with backticks.
    */
   public MySQLImplConnection() { identifierQuote = "`"; }

   public void open(Properties p) throws SQLException
   { settings = p;
     String host = p.getProperty("ServerName", "localhost");
     int port = Integer.parseInt(p.getProperty("PortNumber", "3306"));
     database = p.getProperty("DatabaseName");
     user = p.getProperty("User", "");
     String password = p.getProperty("Password", "");
     binaryAsString = Boolean.parseBoolean(p.getProperty("TreatBinaryAsChar"));
     streaming = Boolean.parseBoolean(p.getProperty("InOrderColumnAccess"));
     String encryption = p.getProperty("EncryptionMethod", "noEncryption");
     // Any method other than noEncryption is rejected before a socket is opened.
     if (!encryption.equalsIgnoreCase("noEncryption"))
       throw new SQLFeatureNotSupportedException("EncryptionMethod " + encryption + " is not supported yet.", "08001");
     try
     { socket = new Socket();
       // LoginTimeout is given in seconds. The default of 0 makes Socket.connect wait without a
       // limit.
       int timeout = Integer.parseInt(p.getProperty("LoginTimeout", "0")) * 1000;
       socket.connect(new InetSocketAddress(host, port), timeout);
       socket.setTcpNoDelay(true);
       reader = new MySQLPacketReader(new BufferedInputStream(socket.getInputStream(), 16384));
       writer = new MySQLPacketWriter(new BufferedOutputStream(socket.getOutputStream(), 16384));
       login(password, Boolean.parseBoolean(p.getProperty("InteractiveClient")));
     }
     catch (IOException e)
     { closeSocket();
       throw new SQLException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), "08001", e);
     }
     catch (SQLException e)
     { closeSocket();
       throw e;
     }
   }

   /** Reads the server's greeting and answers it; the server's error is thrown as it is. */
   private void login(String password, boolean interactive) throws IOException, SQLException
   { byte[] p = reader.nextPacket();
     if (MySQLPacketReader.isErrorPacket(p)) throw reader.errorOf(p);
     // The first byte of the greeting is the protocol version, and only version 10 is read.
     int protocol = reader.readUnsignedByte();
     if (protocol != 10) throw new SQLException("Unsupported protocol version " + protocol + ".", "08001");
     setServerVersion(reader.readNullTerminated());
     connectionId = reader.readUnsignedInt();
     // The first 8 bytes of the seed come next; the filler byte after them is skipped.
     byte[] seed1 = new byte[8];
     reader.readFully(seed1, 0, 8);
     reader.skip(1);
     int serverCaps = reader.readShort();
     byte[] seed = seed1;
     String plugin = NATIVE_PASSWORD;
     // A greeting that ends after the low capability word leaves the 8-byte seed and the native
     // plugin in place.
     if (reader.available() > 0)
     { reader.skip(3); // charset, status
       // The upper 16 capability bits come after the charset and status bytes.
       serverCaps |= reader.readShort() << 16;
       int authLength = reader.readUnsignedByte();
       reader.skip(10);
       if ((serverCaps & SECURE_CONNECTION) != 0)
       { int len = Math.max(13, authLength - 8);
         byte[] seed2 = new byte[len];
         reader.readFully(seed2, 0, len);
         seed = new byte[8 + len - 1]; // without the closing 0
         System.arraycopy(seed1, 0, seed, 0, 8);
         System.arraycopy(seed2, 0, seed, 8, len - 1);
       }
       // The plugin named here is used only in the message of the final error in the reply loop.
       if ((serverCaps & PLUGIN_AUTH) != 0 && reader.available() > 0) plugin = reader.readNullTerminated();
     }
     capabilities = LONG_PASSWORD | LONG_FLAG | PROTOCOL_41 | TRANSACTIONS | SECURE_CONNECTION
       | MULTI_STATEMENTS | MULTI_RESULTS | PS_MULTI_RESULTS | PLUGIN_AUTH;
     if (interactive) capabilities |= INTERACTIVE;
     if (database != null && database.length() > 0) capabilities |= CONNECT_WITH_DB;
     // Only the flags the server also offers are kept, except for the three multi-result flags,
     // which stay set whatever the server sends.
     capabilities &= serverCaps | MULTI_STATEMENTS | MULTI_RESULTS | PS_MULTI_RESULTS;
     // The maximum packet size is 16 MB (1 << 24), followed by collation 45.
     writer.writeInt(capabilities).writeInt(1 << 24).writeByte(45); // utf8mb4_general_ci
     // 23 reserved zero bytes.
     writer.writeBytes(new byte[23]);
     writer.writeNullTerminated(user.getBytes(StandardCharsets.UTF_8));
     // Answered for mysql_native_password whatever the greeting names; a server that wants another
     // method for this user asks for it with an authentication switch.
     byte[] auth = scramble(password, seed);
     // A length-prefixed response; an empty password gives a length of 0.
     writer.writeByte(auth.length).writeBytes(auth);
     if ((capabilities & CONNECT_WITH_DB) != 0)
       writer.writeNullTerminated(database.getBytes(StandardCharsets.UTF_8));
     if ((capabilities & PLUGIN_AUTH) != 0)
       writer.writeNullTerminated(NATIVE_PASSWORD.getBytes(StandardCharsets.UTF_8));
     // The reply continues the packet numbering from the greeting, which reader.sequence tracks.
     writer.send(reader.sequence);
     // The loop ends only at OK (0x00). An error packet (0xFF) is thrown, a switch request (0xFE)
     // is answered before reading again, and any other first byte fails with 28000.
     while (true)
     { p = reader.nextPacket();
       int kind = reader.readUnsignedByte();
       if (kind == 0x00) break;
       if (kind == 0xFF) throw reader.errorOf(p);
       if (kind == 0xFE) // authentication switch request: plugin name, then its seed
       { plugin = reader.readNullTerminated();
         if (!NATIVE_PASSWORD.equals(plugin))
           throw new SQLException("Authentication plugin " + plugin + " is not supported.", "28000");
         byte[] rest = reader.readRest();
         // A trailing 0 byte of the switch seed is dropped so that it is not hashed.
         int len = rest.length > 0 && rest[rest.length - 1] == 0 ? rest.length - 1 : rest.length;
         seed = new byte[len];
         System.arraycopy(rest, 0, seed, 0, len);
         writer.writeBytes(scramble(password, seed)).send(reader.sequence);
       }
       else throw new SQLException("Authentication method " + plugin + " is not supported.", "28000");
     }
   }

   /** mysql_native_password: SHA1(password) XOR SHA1(seed + SHA1(SHA1(password))). */
   static byte[] scramble(String password, byte[] seed)
   { if (password == null || password.length() == 0) return new byte[0];
     try
     { MessageDigest sha = MessageDigest.getInstance("SHA-1");
       byte[] stage1 = sha.digest(password.getBytes(StandardCharsets.UTF_8));
       byte[] stage2 = sha.digest(stage1);
       // digest resets the MessageDigest, so this update and the next digest hash the seed
       // followed by stage2.
       sha.update(seed);
       byte[] result = sha.digest(stage2);
       // SHA-1 results are 20 bytes each, so the XOR covers every byte of both.
       for (int i = 0; i < result.length; i++) result[i] ^= stage1[i];
       return result;
     }
     catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
   }

   /**
    * MariaDB sends "5.5.5-10.11.2-MariaDB": the 5.5.5- prefix is only for old clients, the version
    * is the one after it.
    */
   void setServerVersion(String text)
   { if (text.startsWith("5.5.5-") && text.indexOf("MariaDB") > 0) text = text.substring(6);
     serverVersionText = text;
     int[] parts = new int[3];
     int i = 0, n = 0;
     for (int k = 0; k < text.length() && n < 3; k++)
     { char c = text.charAt(k);
       // i counts the digits of the current part, so a period with no digits before it stops
       // parsing, as does any other character; "8.0.36-log" gives 80036.
       if (c >= '0' && c <= '9') { parts[n] = parts[n] * 10 + (c - '0'); i++; }
       else if (c == '.' && i > 0) { n++; i = 0; }
       else break;
     }
     // Missing parts stay 0, so "5.7" gives 50700.
     serverVersion = parts[0] * 10000 + parts[1] * 100 + parts[2];
     newerServer = serverVersion >= 50000;
   }

   /** Sends one command packet (a command byte and its text), after the rows of a streamed result. */
   void sendCommand(int command, String text) throws SQLException
   { MySQLPacketWriter w = startCommand(command);
     try
     { if (text != null) w.writeBytes(text.getBytes(StandardCharsets.UTF_8));
       // Sequence 0 starts a new command exchange.
       w.send(0);
     }
     catch (IOException e) { throw toSQLException(e); }
   }

   /** Starts a command packet, after the rows of a streamed result; the caller adds the rest and sends it. */
   MySQLPacketWriter startCommand(int command) throws SQLException
   { if (socket == null) throw exceptions.createException(6166, "08003");
     // The unread rows are drained first so that the reply to the new command does not mix with
     // them.
     if (busy != null) busy.drain();
     return writer.writeByte(command);
   }

   public StatementBase createStatement() throws SQLException
   { return new MySQLStatement(this); }

   public BaseEscapeTranslator getEscapeTranslator()
   { if (dialect == null)
     { dialect = new MySQLDialect();
       dialect.setConnection(this);
     }
     return dialect;
   }

   public boolean ignoresMoreResults()
   { return (capabilities & MULTI_RESULTS) == 0; }

   public String getDatabaseProductName()
   { return serverVersionText != null && serverVersionText.indexOf("MariaDB") > 0 ? "MariaDB" : "MySQL"; }

   public boolean isClosed()
   { return socket == null; }

   public void close() throws SQLException
   { if (socket == null) return;
     try
     { busy = null;
       // COM_QUIT is written straight through writer, not through startCommand, so no streamed
       // rows are drained first. A failed write is ignored because the socket is closed next.
       writer.writeByte(1).send(0); // COM_QUIT
     }
     catch (IOException e) { }
     closeSocket();
   }

   private void closeSocket()
   { try { if (socket != null) socket.close(); } catch (IOException e) { }
     // A null socket marks the connection closed for isClosed, close and startCommand.
     socket = null;
   }

   static int getMaxBytesPerChar(String charset)
   { if (charset == null) return 1;
     switch (charset)
     { case "utf8mb4": case "utf16": case "utf32": case "gb18030": return 4;
       case "utf8": return 3;
       case "ucs2": case "sjis": case "cp932": case "gbk": case "big5": case "euckr": case "gb2312": return 2;
       default: return 1;
     }
   }

   /** The character set of a collation number, as the server numbers them. */
   static String getCharsetName(int collation)
   { if (collation == 63) return "binary";
     if (collation == 33 || collation == 83 || (collation >= 192 && collation <= 215) || collation == 223) return "utf8";
     if (collation == 45 || collation == 46 || (collation >= 224 && collation <= 247) || collation >= 255) return "utf8mb4";
     switch (collation)
     { case 5: case 8: case 15: case 31: case 47: case 48: case 49: case 94: return "latin1";
       case 11: case 65: return "ascii";
       case 9: case 21: case 27: case 77: return "latin2";
       case 35: case 90: case 128: case 159: return "ucs2";
       case 54: case 55: case 101: case 124: return "utf16";
       case 60: case 61: case 160: case 183: return "utf32";
       case 28: case 87: return "gbk";
       case 1: case 84: return "big5";
       case 13: case 88: return "sjis";
       case 95: case 96: return "cp932";
       case 19: case 85: return "euckr";
       case 24: case 86: return "gb2312";
       case 7: case 74: return "koi8r";
       case 22: case 75: return "koi8u";
       case 51: case 23: case 50: return "cp1251";
       case 57: case 67: return "cp1256";
       case 26: case 34: case 44: case 66: case 99: return "cp1250";
       case 29: case 58: case 59: return "cp1257";
       // Collation numbers not listed have no known charset.
       default: return null;
     }
   }
 }
