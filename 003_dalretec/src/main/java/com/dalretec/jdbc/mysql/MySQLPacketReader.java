package com.dalretec.jdbc.mysql;

import com.dalretec.mysqlutil.CharsetConverter;
import com.dalretec.mysqlutil.CharsetInfo;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * Reads the server's packets (3-byte little-endian length, 1-byte sequence number) and the values
 * inside the current one. Packets of a cached result are read ahead into memory; a streaming result
 * takes them from the socket as the rows are asked for.
 */
final class MySQLPacketReader
 { private static String footprint = "$Revision:   1.0.0.0  $";

   private final InputStream in;
   private final ArrayDeque<byte[]> readAhead = new ArrayDeque<byte[]>();
   byte[] packet = new byte[0];
   int pos, rowStart;
   int sequence;
   // Status flags of the last OK or EOF packet; 0x0008 is SERVER_MORE_RESULTS_EXISTS.
   int status;
   int warnings;
   boolean inRow;
   /** The prepared statement whose cursor holds the rest of these rows; null once the last came. */
   MySQLStatement cursor;

   MySQLPacketReader(InputStream in)
   { this.in = in; }

   /** Reads the next whole packet (joining the parts of one over 16 MB) and makes it current. */
   byte[] nextPacket() throws IOException
   { if (readAhead.isEmpty() && cursor != null) cursor.fetch(this);
     // A cursor's next rows are fetched into readAhead first, so a cursor result never falls
     // through to the socket while the cursor is still open.
     if (!readAhead.isEmpty()) packet = readAhead.poll();
     else if (in == null) throw new EOFException("No more packets in this result.");
     else packet = readFromSocket();
     pos = 0;
     return packet;
   }

   private byte[] readFromSocket() throws IOException
   { byte[] header = new byte[4];
     byte[] result = null;
     int len;
     do
     { readFullyFrom(header, 4);
       // The length is three bytes, low byte first: bytes 10 01 00 give 0x0110 = 272.
       len = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16;
       // This holds the number the next packet sent back must carry, the server's number plus one:
       // a header ending in 3 leaves 4.
       sequence = (header[3] & 0xFF) + 1;
       byte[] part = new byte[len];
       readFullyFrom(part, len);
       if (result == null) result = part;
       else
       { byte[] joined = new byte[result.length + len];
         System.arraycopy(result, 0, joined, 0, result.length);
         System.arraycopy(part, 0, joined, result.length, len);
         result = joined;
       }
     } while (len == 0xFFFFFF);
     return result;
   }

   private void readFullyFrom(byte[] b, int len) throws IOException
   { int off = 0;
     while (off < len)
     { int n = in.read(b, off, len - off);
       // read gives -1 at the end of the stream. Without this check the loop would never end.
       if (n < 0) throw new EOFException("The server closed the connection.");
       off += n;
     }
   }

   /** Adds a packet to those read ahead. */
   void add(byte[] p)
   { readAhead.add(p); }

   /**
    * 0xFE also starts an 8-byte length in a row, which needs at least 9 bytes. A packet shorter
    * than 9 bytes is therefore the end marker.
    */
   static boolean isEndPacket(byte[] p)
   { return p.length > 0 && (p[0] & 0xFF) == 0xFE && p.length < 9; }

   static boolean isErrorPacket(byte[] p)
   { return p.length > 0 && (p[0] & 0xFF) == 0xFF; }

   /** Turns an error packet into the server's SQLException: its message, SQLState and number. */
   SQLException errorOf(byte[] p)
   { int code = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
     // Without the '#' marker there is no SQLState; HY000 stands in and the message starts right
     // after the two-byte code.
     int start = 3;
     String state = "HY000";
     if (p.length > 3 && p[3] == '#')
     { state = new String(p, 4, 5, StandardCharsets.US_ASCII);
       start = 9;
     }
     return new SQLException(new String(p, start, p.length - start, StandardCharsets.UTF_8), state, code);
   }

   /** Reads an EOF packet's warning count and status flags; pos is just after its 0xFE. */
   void readEndStatus()
   { if (packet.length >= 5)
     { warnings = (packet[1] & 0xFF) | (packet[2] & 0xFF) << 8;
       status = (packet[3] & 0xFF) | (packet[4] & 0xFF) << 8;
     }
     else status = 0;
   }

   /**
    * Takes the next packet: true when it ends the rows (its status is kept for hasMoreResults),
    * false when it is a row, which is then current. An error packet is thrown as the server's
    * exception.
    */
   boolean readEndOfRows(boolean keepPosition) throws IOException, SQLException
   { nextPacket();
     if (isErrorPacket(packet))
     { status = 0;
       throw errorOf(packet);
     }
     if (isEndPacket(packet))
     { readEndStatus();
       inRow = false;
       return true;
     }
     // For a row, rowStart marks its first byte so that rewindRow can return to it.
     rowStart = 0;
     return false;
   }

   /** Reads and drops the rest of the current result's rows. */
   void skipRows(boolean keepStatus) throws IOException, SQLException
   { if (cursor != null) // the rows left on the server are dropped with the cursor
     { MySQLStatement owner = cursor;
       // The cursor is cleared before closeCursor, so no later nextPacket here fetches from a
       // cursor being closed. Status 0 ends the results.
       cursor = null;
       readAhead.clear();
       status = 0;
       inRow = false;
       owner.closeCursor();
       return;
     }
     while (!readEndOfRows(keepStatus)) { }
   }

   /**
    * 0x0008 is SERVER_MORE_RESULTS_EXISTS.
    */
   boolean hasMoreResults()
   { return (status & 0x0008) != 0; }

   void startRow() { rowStart = pos; }

   void rewindRow() { pos = rowStart; }

   /** Drops the columns of the current row that were not read. */
   void finishRow()
   { pos = packet.length;
     inRow = false;
   }

   int available() { return packet.length - pos; }

   byte readByte() { return packet[pos++]; }

   int readUnsignedByte() { return packet[pos++] & 0xFF; }

   int readShort()
   { int v = (packet[pos] & 0xFF) | (packet[pos + 1] & 0xFF) << 8;
     pos += 2;
     return v;
   }

   int readInt()
   { int v = (packet[pos] & 0xFF) | (packet[pos + 1] & 0xFF) << 8 | (packet[pos + 2] & 0xFF) << 16
       | (packet[pos + 3] & 0xFF) << 24;
     pos += 4;
     return v;
   }

   long readUnsignedInt()
   { return readInt() & 0xFFFFFFFFL; }

   long readLong()
   { long low = readUnsignedInt();
     // The low half is taken unsigned so its sign bit does not spread into the high half: FF FF FF
     // FF 00 00 00 00 gives 0xFFFFFFFF, not -1.
     return low | ((long)readInt()) << 32;
   }

   /** A length-encoded integer; -1 for the NULL marker 0xFB. */
   long readLength()
   { int first = readUnsignedByte();
     switch (first)
     { case 0xFB: return -1;
       // 0xFC takes two more bytes, 0xFD three and 0xFE eight. For example, FC 2C 01 gives 300.
       case 0xFC: return readShort();
       case 0xFD:
       { int v = (packet[pos] & 0xFF) | (packet[pos + 1] & 0xFF) << 8 | (packet[pos + 2] & 0xFF) << 16;
         pos += 3;
         return v;
       }
       case 0xFE: return readLong();
       // Values 0 to 250 are stored in the first byte itself.
       default: return first;
     }
   }

   void readFully(byte[] b, int off, int len)
   { System.arraycopy(packet, pos, b, off, len);
     pos += len;
   }

   void skip(long n) { pos += (int)n; }

   /** Text in the given conversion; none means the values' own ASCII digits. */
   String readString(CharsetConverter converter, long len)
   { String s = converter == null ? new String(packet, pos, (int)len, StandardCharsets.ISO_8859_1)
       : converter.decode(packet, pos, (int)len);
     pos += (int)len;
     return s;
   }

   String readString(CharsetInfo charset, int len)
   { return readString((CharsetConverter)(charset != null ? charset : MySQLImplConnection.utf8), (long)len); }

   /** A length-encoded string in UTF-8 (the session's character set). */
   String readLengthString()
   { long len = readLength();
     return len < 0 ? null : readString((CharsetInfo)null, (int)len);
   }

   String readNullTerminated()
   { int end = pos;
     while (end < packet.length && packet[end] != 0) end++;
     String s = new String(packet, pos, end - pos, StandardCharsets.UTF_8);
     // pos also skips the zero byte that ends the string.
     pos = end + 1;
     return s;
   }

   byte[] readRest()
   { byte[] b = new byte[packet.length - pos];
     readFully(b, 0, b.length);
     return b;
   }

   /**
    * The value's bytes as a stream. They are copied out of the packet, so the stream stays
    * readable after the reader moves on, whether the result is streamed or not.
    */
   InputStream readBinaryStream(int len, boolean streaming)
   { byte[] b = new byte[len];
     readFully(b, 0, len);
     return new ByteArrayInputStream(b);
   }

   Reader readCharacterStream(CharsetInfo charset, int len, boolean streaming)
   { return new java.io.StringReader(readString(charset, len)); }
 }
