package com.dalretec.jdbc.mysql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds one packet in memory and sends it with its 3-byte length and sequence number, split in
 * parts of 16 MB - 1 where needed.
 */
final class MySQLPacketWriter
 { private static String footprint = "$Revision:   1.0.0.0  $";

   private final OutputStream out;
   private final ByteArrayOutputStream body = new ByteArrayOutputStream();

   MySQLPacketWriter(OutputStream out)
   { this.out = out; }

   MySQLPacketWriter writeByte(int b) { body.write(b); return this; }

   /**
    * ByteArrayOutputStream.write keeps only the low 8 bits, so the value goes low byte first: 300
    * is written as 2C 01.
    */
   MySQLPacketWriter writeShort(int v) { body.write(v); body.write(v >>> 8); return this; }

   MySQLPacketWriter writeInt(int v)
   { writeShort(v);
     return writeShort(v >>> 16);
   }

   MySQLPacketWriter writeBytes(byte[] b) { body.write(b, 0, b.length); return this; }

   MySQLPacketWriter writeNullTerminated(byte[] b) { writeBytes(b); return writeByte(0); }

   MySQLPacketWriter writeLength(long v)
   { if (v < 251) return writeByte((int)v);
     if (v < 0x10000) return writeByte(0xFC).writeShort((int)v);
     if (v < 0x1000000) return writeByte(0xFD).writeShort((int)v).writeByte((int)(v >>> 16));
     return writeByte(0xFE).writeInt((int)v).writeInt((int)(v >>> 32));
   }

   MySQLPacketWriter writeLengthBytes(byte[] b) { writeLength(b.length); return writeBytes(b); }

   /** The packet built so far, for a writer that only builds a part of another packet. */
   byte[] bytes() { return body.toByteArray(); }

   /** Sends the packet built so far, starting at the given sequence number, and clears it. */
   void send(int sequence) throws IOException
   { byte[] b = body.toByteArray();
     body.reset();
     int off = 0;
     while (true)
     { int len = Math.min(b.length - off, 0xFFFFFF);
       // Each part carries the next sequence number, starting with the one given.
       out.write(new byte[] {(byte)len, (byte)(len >>> 8), (byte)(len >>> 16), (byte)sequence++});
       out.write(b, off, len);
       off += len;
       // A part of exactly 0xFFFFFF bytes must be followed by another, empty if nothing is left.
       // An empty body goes as one empty packet.
       if (len < 0xFFFFFF) break;
     }
     out.flush();
   }
 }
