package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.BaseColumn;
import com.dalretec.jdbc.mysqlbase.DriverUtil;
import com.dalretec.jdbc.mysqlbase.ObjectHolder;
import com.dalretec.jdbc.mysqlbase.StatementBase;
import com.dalretec.mysqlutil.CharsetInfo;
import com.dalretec.mysqlutil.LocalizedException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A statement on a MySQL connection: sends COM_QUERY and reads its results one after another, an
 * OK packet (update count) or a result set (column count, column definitions, EOF, rows, EOF),
 * following the server's more-results flag. The rows of a result set are read ahead into memory
 * unless the connection streams them (InOrderColumnAccess).
 */
final class MySQLStatement extends StatementBase
 { private static String footprint = "$Revision:   1.0.0.0  $";

   MySQLImplConnection conn;
   MySQLColumn[] columns;
   /** -1: the rows are text rows; a cursor's rows are binary. */
   int cursorId = -1;
   MySQLPacketReader reader;
   boolean hasMoreResults;
   ObjectHolder metaData;
   /** The name of the procedure a {call} escape called. */
   String procedureName;
   boolean binaryAsText;
   private MySQLResultSet results;
   private boolean resultsOpen;
   private long updateCount = -1, lastInsertId;

   MySQLStatement(MySQLImplConnection c)
   { conn = c;
     connection = c;
   }

   public boolean execute(String sql) throws SQLException
   { discardResults();
     conn.sendCommand(3, sql); // COM_QUERY
     try
     { reader = conn.streaming ? conn.reader : cacheResponse(conn.reader);
       if (conn.streaming) conn.busy = this;
       return readResult();
     }
     catch (IOException e) { throw conn.toSQLException(e); }
   }

   /**
    * Reads the whole answer to a command into a reader of its own, so that the connection is free
    * for other statements while these rows are read.
    */
   private MySQLPacketReader cacheResponse(MySQLPacketReader socket) throws IOException
   { MySQLPacketReader cached = new MySQLPacketReader(null);
     while (true)
     { byte[] p = socket.nextPacket();
       cached.add(p);
       int kind = p[0] & 0xFF;
       if (kind == 0xFF || kind == 0xFB) return cached;
       if (kind == 0x00)
       { socket.readByte();
         socket.readLength();
         socket.readLength();
         if ((socket.readShort() & 0x0008) == 0) return cached;
         continue;
       }
       int count = (int)socket.readLength();
       for (int i = 0; i <= count; i++) cached.add(socket.nextPacket()); // definitions and EOF
       do
       { p = socket.nextPacket();
         cached.add(p);
       } while (!MySQLPacketReader.isEndPacket(p) && !MySQLPacketReader.isErrorPacket(p));
       if (MySQLPacketReader.isErrorPacket(p)) return cached;
       socket.readByte();
       socket.readEndStatus();
       if (!socket.hasMoreResults()) return cached;
     }
   }

   /** Reads the head of the next result: true for a result set, whose rows follow. */
   private boolean readResult() throws IOException, SQLException
   { columns = null;
     results = null;
     updateCount = -1;
     byte[] p = reader.nextPacket();
     int kind = reader.readUnsignedByte();
     if (kind == 0xFF)
     { hasMoreResults = false;
       done();
       throw reader.errorOf(p);
     }
     if (kind == 0x00)
     { updateCount = reader.readLength();
       lastInsertId = reader.readLength();
       reader.status = reader.readShort();
       reader.warnings = reader.readShort();
       hasMoreResults = reader.hasMoreResults() && !conn.ignoresMoreResults();
       if (!hasMoreResults) done();
       return false;
     }
     if (kind == 0xFB) // LOAD DATA LOCAL INFILE: the client sends no file, an empty packet ends it
     { conn.writer.send(reader.sequence);
       boolean rs = readResult();
       throw new SQLException("LOAD DATA LOCAL INFILE is not supported.", "0A000");
     }
     reader.pos = 0;
     int count = (int)reader.readLength();
     columns = new MySQLColumn[count];
     for (int i = 0; i < count; i++) columns[i] = readColumn();
     reader.nextPacket(); // EOF after the definitions
     results = new MySQLResultSet();
     results.errors = conn.exceptions;
     try { results.initialize(this); }
     catch (Exception e) { throw conn.toSQLException(e); }
     metaData = DriverUtil.classCreator.createObjectHolder(columns, conn.exceptions);
     resultsOpen = true;
     return true;
   }

   /** A column definition packet (protocol 4.1) as a MySQLColumn. */
   private MySQLColumn readColumn() throws IOException, SQLException
   { reader.nextPacket();
     reader.readLengthString(); // catalog, always "def"
     String schema = reader.readLengthString();
     String table = reader.readLengthString();
     String orgTable = reader.readLengthString();
     String name = reader.readLengthString();
     String orgName = reader.readLengthString();
     reader.readLength(); // length of the fixed fields
     int charsetNumber = reader.readShort();
     long length = reader.readUnsignedInt();
     int type = reader.readUnsignedByte();
     int flags = reader.readShort();
     int decimals = reader.readUnsignedByte();
     CharsetInfo cs = null;
     String csName = MySQLImplConnection.getCharsetName(charsetNumber);
     // The server gives a character column's length in bytes; the column takes it in characters.
     if (charsetNumber != 63 && (type == 15 || type >= 247) && type != 255)
       length /= MySQLImplConnection.getMaxBytesPerChar(csName);
     try
     { if (csName != null) cs = CharsetInfo.forName(csName);
       return new MySQLColumn(conn, this, name, orgName == null || orgName.length() == 0 ? null : orgName,
         table, orgTable == null || orgTable.length() == 0 ? null : orgTable, schema, orgName, type, flags,
         decimals, length, charsetNumber, cs);
     }
     catch (LocalizedException e) { throw conn.toSQLException(e); }
   }

   public boolean nextResult() throws SQLException
   { if (resultsOpen && results != null)
     { results.close();
       results.closed = true;
     }
     if (!hasMoreResults)
     { columns = null;
       results = null;
       updateCount = -1;
       done();
       return false;
     }
     try { return readResult(); }
     catch (IOException e) { throw conn.toSQLException(e); }
   }

   /** Reads what is left of this statement's answer, so the connection can take a new command. */
   void drain() throws SQLException
   { while (resultsOpen || hasMoreResults) nextResult();
     done();
   }

   private void discardResults() throws SQLException
   { if (conn.busy == this || (resultsOpen && conn.streaming)) drain();
     resultsOpen = false;
     hasMoreResults = false;
   }

   private void done()
   { if (conn.busy == this) conn.busy = null; }

   public AbstractResultSet getResults() { return results; }

   public BaseColumn[] getColumns() { return columns; }

   public ObjectHolder getMetaData() { return metaData; }

   public long getUpdateCount() { return updateCount; }

   public long getLastInsertId() { return lastInsertId; }

   public void closeResults()
   { resultsOpen = false;
     if (!hasMoreResults) done();
   }

   public void close() throws SQLException
   { if (!conn.isClosed()) discardResults();
   }
 }
