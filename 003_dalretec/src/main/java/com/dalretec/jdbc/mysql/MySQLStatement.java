package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.BaseColumn;
import com.dalretec.jdbc.mysqlbase.DriverUtil;
import com.dalretec.jdbc.mysqlbase.ObjectHolder;
import com.dalretec.jdbc.mysqlbase.StatementBase;
import com.dalretec.mysqlutil.CharsetInfo;
import com.dalretec.mysqlutil.LocalizedException;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * A statement on a MySQL connection: sends COM_QUERY and reads its results one after another, an
 * OK packet (update count) or a result set (column count, column definitions, EOF, rows, EOF),
 * following the server's more-results flag. The rows of a result set are read ahead into memory
 * unless the connection streams them (InOrderColumnAccess). Prepared, it runs on a server-side
 * statement (COM_STMT_PREPARE, COM_STMT_EXECUTE): its rows come in the binary format, those of a
 * query from a read-only cursor that COM_STMT_FETCH reads.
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
   /** The server's id of the prepared statement; -1 when none is prepared. */
   private int statementId = -1;
   private MySQLColumn[] preparedColumns;
   private ObjectHolder preparedMetaData;

   MySQLStatement(MySQLImplConnection c)
   { conn = c;
     connection = c;
   }

   public boolean execute(String sql) throws SQLException
   { discardResults();
     conn.sendCommand(3, sql); // COM_QUERY
     cursorId = -1;
     return readResponse();
   }

   private boolean readResponse() throws SQLException
   { try
     { reader = conn.streaming ? conn.reader : cacheResponse(conn.reader);
       if (conn.streaming) conn.busy = this;
       return readResult();
     }
     catch (IOException e) { throw conn.toSQLException(e); }
   }

   /** Prepares the SQL text on the server (COM_STMT_PREPARE) and gives the number of its parameters. */
   public int prepare(String sql) throws SQLException
   { discardResults();
     conn.sendCommand(0x16, sql);
     try
     { reader = conn.reader;
       byte[] p = reader.nextPacket();
       if (MySQLPacketReader.isErrorPacket(p)) throw reader.errorOf(p);
       // This skips the OK byte 0x00 that starts the prepare answer.
       reader.readByte();
       statementId = reader.readInt();
       int columnCount = reader.readShort();
       int paramCount = reader.readShort();
       if (paramCount > 0)
         for (int i = 0; i <= paramCount; i++) reader.nextPacket(); // definitions and EOF
       if (columnCount > 0)
       { preparedColumns = new MySQLColumn[columnCount];
         for (int i = 0; i < columnCount; i++) preparedColumns[i] = readColumn();
         reader.nextPacket();
         preparedMetaData = DriverUtil.classCreator.createObjectHolder(preparedColumns, conn.exceptions);
       }
       return paramCount;
     }
     catch (IOException e) { throw conn.toSQLException(e); }
   }

   /**
    * Runs the prepared statement (COM_STMT_EXECUTE) with these values (null: NULL) of these JDBC
    * types, sent as the wire types MySQLTypeMapper gives. A statement with columns opens a
    * read-only cursor.
    */
   public boolean execute(Object[] values, int[] sqlTypes) throws SQLException
   { discardResults();
     int n = values.length;
     MySQLPacketWriter params = new MySQLPacketWriter(null);
     if (n > 0)
     { byte[] nulls = new byte[(n + 7) / 8];
       for (int i = 0; i < n; i++) if (values[i] == null) nulls[i / 8] |= 1 << (i % 8);
       // The byte 1 says the parameter types follow: two bytes each, before any value.
       params.writeBytes(nulls).writeByte(1); // the types follow
       int[] wire = new int[n];
       for (int i = 0; i < n; i++)
       { wire[i] = MySQLTypeMapper.toMySqlType(conn, sqlTypes[i]);
         // The second type byte 0 marks the value as signed.
         params.writeByte(wire[i]).writeByte(0);
       }
       for (int i = 0; i < n; i++) if (values[i] != null) writeValue(params, wire[i], values[i]);
     }
     try
     { conn.startCommand(0x17).writeInt(statementId).writeByte(preparedColumns != null ? 1 : 0).writeInt(1)
         .writeBytes(params.bytes()).send(0);
     }
     catch (IOException e) { throw conn.toSQLException(e); }
     // A cursorId other than -1 tells readResult and fetch that the rows are binary and may come
     // from a cursor.
     cursorId = statementId;
     return readResponse();
   }

   /** A value in the binary format of its wire type. */
   private static void writeValue(MySQLPacketWriter w, int wire, Object v) throws SQLException
   { switch (wire)
     { case 3: w.writeInt(number(v).intValue()); break; // LONG
       case 8: // LONGLONG
       { long l = number(v).longValue();
         w.writeInt((int)l).writeInt((int)(l >>> 32));
         break;
       }
       case 4: w.writeInt(Float.floatToIntBits(number(v).floatValue())); break; // FLOAT
       case 5: // DOUBLE
       { long l = Double.doubleToLongBits(number(v).doubleValue());
         w.writeInt((int)l).writeInt((int)(l >>> 32));
         break;
       }
       case 10: // DATE
       { LocalDate d = dateTime(v).toLocalDate();
         // The length byte 4 is followed by the year in two bytes, then the month and the day.
         w.writeByte(4).writeShort(d.getYear()).writeByte(d.getMonthValue()).writeByte(d.getDayOfMonth());
         break;
       }
       case 11: // TIME: sign, days, hours, minutes, seconds, microseconds
       { LocalTime t = dateTime(v).toLocalTime();
         int micros = t.getNano() / 1000;
         // The length is 8 without a fraction and 12 with microseconds. Sign and days are 0
         // because a time of day has neither.
         w.writeByte(micros != 0 ? 12 : 8).writeByte(0).writeInt(0).writeByte(t.getHour()).writeByte(t.getMinute())
           .writeByte(t.getSecond());
         if (micros != 0) w.writeInt(micros);
         break;
       }
       case 12: // DATETIME
       { LocalDateTime t = dateTime(v);
         int micros = t.getNano() / 1000;
         // The length is 7 without a fraction and 11 with microseconds.
         w.writeByte(micros != 0 ? 11 : 7).writeShort(t.getYear()).writeByte(t.getMonthValue())
           .writeByte(t.getDayOfMonth()).writeByte(t.getHour()).writeByte(t.getMinute()).writeByte(t.getSecond());
         if (micros != 0) w.writeInt(micros);
         break;
       }
       case 246: // NEWDECIMAL, as its digits
       { Number x = number(v);
         BigDecimal d = x instanceof BigDecimal ? (BigDecimal)x : new BigDecimal(x.toString());
         w.writeLengthBytes(d.toPlainString().getBytes(StandardCharsets.US_ASCII));
         break;
       }
       default: // VAR_STRING, STRING, BLOB: bytes as they are, text in UTF-8 (the session's character set)
         w.writeLengthBytes(v instanceof byte[] ? (byte[])v : text(v).getBytes(StandardCharsets.UTF_8));
     }
   }

   private static String text(Object v)
   { if (v instanceof Boolean) return ((Boolean)v) ? "1" : "0";
     if (v instanceof BigDecimal) return ((BigDecimal)v).toPlainString();
     return v.toString();
   }

   /** A number as itself, a boolean as 1 or 0, text as its digits (a decimal unless it is a whole number). */
   private static Number number(Object v) throws SQLException
   { if (v instanceof Number) return (Number)v;
     if (v instanceof Boolean) return ((Boolean)v) ? 1 : 0;
     try { return new BigDecimal(text(v).trim()); }
     catch (NumberFormatException e)
     { throw new SQLException("The value \"" + text(v) + "\" cannot be converted to a number.", "22018");
     }
   }

   /** A date, time or timestamp (JDBC, java.time or its text) as a date-time; a time is on 1970-01-01. */
   private static LocalDateTime dateTime(Object v) throws SQLException
   { if (v instanceof java.sql.Timestamp) return ((java.sql.Timestamp)v).toLocalDateTime();
     if (v instanceof java.sql.Date) return ((java.sql.Date)v).toLocalDate().atStartOfDay();
     if (v instanceof java.sql.Time)
     { long ms = ((java.sql.Time)v).getTime();
       // toLocalTime drops the milliseconds, so they are added back from getTime. floorMod keeps
       // them in 0..999 before the epoch: -1 ms gives 999.
       return ((java.sql.Time)v).toLocalTime().atDate(LocalDate.of(1970, 1, 1)).plusNanos(Math.floorMod(ms, 1000L) * 1000000L);
     }
     if (v instanceof java.util.Date) return new java.sql.Timestamp(((java.util.Date)v).getTime()).toLocalDateTime();
     if (v instanceof LocalDateTime) return (LocalDateTime)v;
     if (v instanceof LocalDate) return ((LocalDate)v).atStartOfDay();
     if (v instanceof LocalTime) return ((LocalTime)v).atDate(LocalDate.of(1970, 1, 1));
     String s = text(v).trim();
     try
     { if (s.length() <= 10 && s.indexOf('-') > 0) return LocalDate.parse(s).atStartOfDay();
       if (s.indexOf('-') < 0) return LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1));
       return java.sql.Timestamp.valueOf(s).toLocalDateTime();
     }
     catch (RuntimeException e)
     { throw new SQLException("The value \"" + s + "\" cannot be converted to a date or time.", "22018");
     }
   }

   /** Reads the next rows of the cursor (COM_STMT_FETCH) into its reader; the last ones end with the EOF. */
   void fetch(MySQLPacketReader into) throws IOException
   { int rows = fetchSize > 0 ? fetchSize : conn.streaming ? 100 : Integer.MAX_VALUE;
     try { conn.startCommand(0x1C).writeInt(cursorId).writeInt(rows).send(0); }
     catch (SQLException e) { throw new IOException(e.getMessage(), e); }
     MySQLPacketReader socket = conn.reader;
     int count = 0;
     while (true)
     { byte[] p = socket.nextPacket();
       if (MySQLPacketReader.isEndPacket(p))
       { socket.readByte();
         socket.readEndStatus();
         // SERVER_STATUS_LAST_ROW_SENT: the cursor is done and closed
         if ((socket.status & 0x0080) != 0 || count == 0)
         { into.add(p);
           into.cursor = null;
         }
         return;
       }
       into.add(p);
       // An error packet is kept, so the reader throws it where the rows are read. The cursor ends
       // with it.
       if (MySQLPacketReader.isErrorPacket(p))
       { into.cursor = null;
         return;
       }
       count++;
     }
   }

   /** Closes the cursor with the rows not read yet (COM_STMT_RESET). */
   void closeCursor() throws IOException, SQLException
   { conn.startCommand(0x1A).writeInt(cursorId).send(0);
     // The reset is answered by an OK or an error packet.
     byte[] p = conn.reader.nextPacket();
     if (MySQLPacketReader.isErrorPacket(p)) throw conn.reader.errorOf(p);
   }

   public ObjectHolder getPreparedMetaData() { return preparedMetaData; }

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
       // An error ends the answer. So does 0xFB, which asks for a local file and waits for the
       // client's reply.
       if (kind == 0xFF || kind == 0xFB) return cached;
       if (kind == 0x00)
       { socket.readByte();
         socket.readLength();
         socket.readLength();
         // This skips the affected rows and the insert id. The status flags then tell whether
         // another result follows.
         if ((socket.readShort() & 0x0008) == 0) return cached;
         continue;
       }
       int count = (int)socket.readLength();
       // There are count definitions plus one EOF, so count + 1 packets.
       for (int i = 0; i <= count; i++) cached.add(p = socket.nextPacket()); // definitions and EOF
       // 0x40 in the status's low byte is SERVER_STATUS_CURSOR_EXISTS. The rows stay on the
       // server, and nothing else follows now.
       if (p.length >= 5 && (p[3] & 0x40) != 0) return cached; // a cursor: its rows come by COM_STMT_FETCH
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
     // The first byte tells OK, error or file request apart. For a result set it is rewound below
     // and read again as the column count.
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
       // The connection can be set to ignore the more-results flag; then this result is the last
       // one read.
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
     byte[] eof = reader.nextPacket(); // EOF after the definitions
     // With a cursor the rows come later by COM_STMT_FETCH. The connection is free now, so it is
     // released, and no other result is read.
     if (cursorId != -1 && eof.length >= 5 && (eof[3] & 0x40) != 0) // SERVER_STATUS_CURSOR_EXISTS
     { reader = new MySQLPacketReader(null);
       reader.cursor = this;
       hasMoreResults = false;
       done();
     }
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
       // An empty original name or table becomes null.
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
   { if (reader != null && reader.cursor != null)
     { try { reader.skipRows(false); }
       catch (IOException e) { throw conn.toSQLException(e); }
     }
     // A streamed answer still on the socket must be read off before the connection can take
     // another command.
     if (conn.busy == this || (resultsOpen && conn.streaming)) drain();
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
   { if (conn.isClosed()) return;
     discardResults();
     if (statementId != -1)
     { try { conn.startCommand(0x19).writeInt(statementId).send(0); } // COM_STMT_CLOSE, not answered
       catch (IOException e) { throw conn.toSQLException(e); }
       // The id is cleared so a second close sends no COM_STMT_CLOSE.
       statementId = -1;
     }
   }
 }
