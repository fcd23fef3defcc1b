/*
 * Serializes values into TDS packets for a socket. Each write method first checks whether the
 * current packet is empty or full, and startNextPacket then writes the 8-byte packet header. When
 * a packet is full it moves to the next packet slot in a shared buffer, or sends the whole buffer
 * to the socket output stream once every slot is full. Fixed-size values are stored little- or
 * big-endian and are split byte by byte across a packet boundary when they do not fit. The
 * counters bufferPos, packetPos, packetNum, bufferIndex and headerPos are shared by every method
 * and must stay in step. flushPacket ends a message by marking the last packet, sending all
 * buffered bytes and zeroing the counters; reset zeroes them without sending.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.sqlserverutil.ChunkBuffer;
import com.dalretec.sqlserverutil.Collation;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.mysqlutil.PrintWriterHolder;
import com.dalretec.sqlserverutil.NumberFormatter;
import com.dalretec.sqlserverutil.PacketTracer;
import com.dalretec.sqlserverutil.UtilTempBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Callers set packetType before the first write of a message, because the header is built at that
 * first write, and they end the message with flushPacket.
 */
final public class TdsEventSink
{
  private static String footprint = "$Revision: #8 $";

  private java.net.Socket socket;
  private java.io.OutputStream out;

  /**
   * Copied into the first byte of every header. It also selects headerTemplate for types 1, 3 and
   * 14, and the extra header in flushPacket for types 13 and 6.
   */
  public int packetType;
  private int packetSize;
  /**
   * packetSize counts header and payload bytes of one packet. sizeMask shares no bits with
   * packetSize, so packetPos & sizeMask is zero at both 0 and packetSize, and the slower % test
   * runs only when that holds.
   */
  private int sizeMask;

  /**
   * buffer holds bufferCount packets back to back. bufferIndex is the slot being filled and
   * bufferPos the next free offset across all slots, so bufferPos is also the number of bytes a
   * socket write sends.
   */
  private int bufferCount;
  public int bufferIndex;
  private byte[] buffer;
  public int bufferPos;

  /**
   * Offset of the status byte of the most recent header, which finishPacket overwrites.
   */
  public int headerPos;
  /**
   * Bytes in the current packet, header included, ranging from 0 up to packetSize.
   */
  public int packetPos;
  /**
   * Zero-based index of the current packet in the message; the header stores packetNum + 1 as a
   * single byte.
   */
  public int packetNum;

  public Collation codec;

  /**
   * Also the staging area for writeLong and for each read of the stream copy loops, capping one
   * read at 256 bytes.
   */
  protected byte[] scratch;	// temporary numeric  buffer
  private int encodedLen[]; // Used in encoding of strings
  private UtilTempBuffer tempBuffer; // Used in encoding non ascii variants.

  private boolean traceEnabled = false;
  private char charBuf[]; //util array to reduce allocations.

  // the header section is only added for versions above 2
  private int tdsVersion = 2;

  /**
   * 22 bytes copied after the 8-byte header of the first packet of types 1, 3 and 14 when
   * tdsVersion is above 2. It is per instance, so setLoginHeaderLong on one sink does not change
   * another.
   */
  byte[] headerTemplate = {
      0x16, 0x00, 0x00, 0x00, // total length of the header section
      0x12, 0x00, 0x00, 0x00, // header length
      0x02, 0x00,             // header type
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // filled by setLoginHeaderLong
      0x01, 0x00, 0x00, 0x00,
      };

  // size limit of the stream returned by openPlpStream
  private int plpSize;

  /**
   * Starts with 4096-byte packets; multipackets decides whether several packets are buffered
   * before each socket write.
   */
  public TdsEventSink(java.net.Socket socket,
                      Collation codec,
                      boolean traceEnabled,
                      boolean multipackets
                     )
  {
    this.socket           = socket;
    this.traceEnabled     = traceEnabled;
    this.codec            = codec;
    this.scratch          = new byte[256];
    this.encodedLen       = new int[1];

    try
    {
      out = this.socket.getOutputStream();
    } catch (Exception ex)
    {
      // nothing
    }

    int size = 4096; //4k data buffer.
    setPacketSize(size,multipackets);
  } // constructor.

  /**
   * Calls tempBuffer.b(true) only when a temp buffer has been created, and ignores its
   * LocalizedException. The counters and packet buffer are left as they are.
   */
  public void releaseTemp()
  {
    if ( tempBuffer != null)
    {
      try
      {
        tempBuffer.b(true);
      }
      catch (LocalizedException ex) 
      {
        //don't need to do anything.
      }
    }
  }

  //Reset buffer
  public void reset()
  {
     if ( tempBuffer != null)
     {
         try
         {
             tempBuffer.b(true);
         }
         catch (LocalizedException ex)
         {
             //don't need to do anything.
         }
     }
     // Buffered bytes are dropped without being sent, so the next write starts a new first packet.
     // packetType, the packet size and the buffer array are kept.
     bufferPos     = 0;
     packetNum     = 0;
     packetPos     = 0;
     bufferIndex   = 0;
     headerPos     = 0;
  }
  /**
   * The two-step check starts a packet only when packetPos is 0 or packetSize. At 0 it writes the
   * first header, and at packetSize it closes the full packet, so at least one byte is free
   * afterwards.
   */
  final public void writeByte( int val) throws LocalizedException
  {
    if ((packetPos & sizeMask) == 0)
    {
      if (packetPos % packetSize == 0)
      {
        startNextPacket();
      }
    }


    buffer[bufferPos++] = (byte)val;

    packetPos++;
  }

  final public void writeShortLE(int val) throws LocalizedException
  {
    if ((packetPos & sizeMask) == 0)
    {
      if (packetPos % packetSize == 0)
      {
        startNextPacket();
      }
    }

    // With fewer than 2 free bytes the value goes through writeRawByte and is split across
    // packets. With packetSize 4096 and packetPos 4095, the low byte ends this packet and the high
    // byte follows the next 8-byte header.
    if ((packetSize - packetPos) >= 2)
    {
      buffer[bufferPos++]       = (byte)(val);
      buffer[bufferPos++]       = (byte)(val >> 8);
      packetPos      += 2;
    } else
    {
      writeRawByte((byte)val);
      writeRawByte((byte)(val >> 8));
    }
  }

  final public void writeShortBE(int val) throws LocalizedException
  {
    if ((packetPos & sizeMask) == 0)
    {
      if (packetPos % packetSize == 0)
      {
        startNextPacket();
      }
    }

    // Same split rule as writeShortLE, high byte first.
    if ((packetSize - packetPos) >= 2)
    {
      buffer[bufferPos++]       = (byte)(val >> 8);
      buffer[bufferPos++]       = (byte)(val);
      packetPos      += 2;
    } else
    {
      writeRawByte((byte)(val >> 8));
      writeRawByte((byte)(val));
    }
  }

  final public void writeIntLE(int val) throws LocalizedException
  {
    if ((packetPos & sizeMask) == 0)
    {
      if (packetPos % packetSize == 0)
      {
        startNextPacket();
      }
    }

    // With fewer than 4 free bytes each byte is written separately; at packetPos 4094 of 4096, two
    // bytes go here and two after the next header.
    if ((packetSize - packetPos) >= 4)
    {
      buffer[bufferPos++]       = (byte)(val);
      buffer[bufferPos++]       = (byte)(val >> 8);
      buffer[bufferPos++]       = (byte)(val >> 16);
      buffer[bufferPos++]       = (byte)(val >> 24);

      packetPos      += 4;
    } else
    {
      writeRawByte((byte)(val));
      writeRawByte((byte)(val >> 8));
      writeRawByte((byte)(val >> 16));
      writeRawByte((byte)(val >> 24));
    }
  }

  final public void writeIntBE(int val) throws LocalizedException
  {
    if ((packetPos & sizeMask) == 0)
    {
      if (packetPos % packetSize == 0)
      {
        startNextPacket();
      }
    }

    // Big-endian mirror of writeIntLE, with the same split rule.
    if ((packetSize - packetPos) >= 4)
    {
      buffer[bufferPos++]       = (byte)(val >> 24);
      buffer[bufferPos++]       = (byte)(val >> 16);
      buffer[bufferPos++]       = (byte)(val >> 8);
      buffer[bufferPos++]       = (byte)(val);

      packetPos      += 4;
    } else
    {
      writeRawByte((byte)(val >> 24));
      writeRawByte((byte)(val >> 16));
      writeRawByte((byte)(val >> 8));
      writeRawByte((byte)(val));
    }
  }

  /**
   * Sends the IEEE bits of the float as a 4-byte little-endian int.
   */
  final public void writeFloat(float val) throws LocalizedException
  {
    writeIntLE(Float.floatToIntBits(val));
  }

  /**
   * Builds the 8 little-endian bytes in scratch and lets writeBufferedBytes split them across
   * packets if needed.
   */
  final public void writeLong(long val) throws LocalizedException
  {
    scratch[0] = (byte) val;
    scratch[1] = (byte) (val >> 8);
    scratch[2] = (byte) (val >> 16);
    scratch[3] = (byte) (val >> 24);
    scratch[4] = (byte) (val >> 32);
    scratch[5] = (byte) (val >> 40);
    scratch[6] = (byte) (val >> 48);
    scratch[7] = (byte) (val >> 56);

    writeBufferedBytes(scratch, 0, 8);
  }

  /**
   * Sends the IEEE bits of the double through writeLong.
   */
  final public void writeDouble(double val) throws LocalizedException
  {
    writeLong(Double.doubleToLongBits(val));
  }
  
  /**
   * No length prefix. data comes from codec.a, which sets encodedLen[0], and only encodedLen[0]
   * bytes of data are sent; a null value writes nothing.
   */
  final public void writeVarchar(String val) throws LocalizedException
  {
    if (val == null)
      return;

    byte data[] = codec.a(val, encodedLen);

    writeBufferedBytes(data,0,encodedLen[0]);
  }

   /**
    * Prefixes the same bytes with their count as a 2-byte little-endian value.
    */
   final public void writeBVarchar(String val) throws LocalizedException
  {
    if (val == null)
      return;

    byte data[] = codec.a(val, encodedLen);
    int    len     = encodedLen[0];

    writeShortLE(len);
    writeBufferedBytes(data,0,len);

  }

  /**
   * data comes from codec.d sized val.length() times codec.b(). The value codec.a returns is sent
   * as a 4-byte prefix and is also the number of data bytes that follow.
   */
  final public void writeTextString(String val) throws LocalizedException
  {
    if (val == null)
      return;

    byte   data[] = codec.d(val.length() * codec.b());
    char chars[]  = NumberFormatter.a(val);
    int  offset   = NumberFormatter.b(val);
    int    len    = codec.a(chars, offset, val.length(), data, 0);

    writeIntLE(len);
    writeBufferedBytes(data,0,len);
  }

  /**
   * Encodes in pieces of at most 131072 characters, each sent as a 4-byte count and its bytes, so
   * data is sized for one piece rather than the whole string.
   */
  final public void writeLongText(String val) throws LocalizedException
  {
    if (val == null)
      return;

    final int maxLen    = 131072;
    final int chunkMask = ~(maxLen - 1);
    final int len       = val.length();

    int blockLen        = len;
    int offset          = 0;
    int count           = 0;

    if (maxLen < len)
      blockLen = maxLen;

    byte data[] = codec.d(blockLen * codec.b());
    char chars[]  = NumberFormatter.a(val);
    offset   = NumberFormatter.b(val);

    // Clearing the low 17 bits gives the characters covered by full pieces: len 300000 gives
    // realLen 262144, which is two full pieces, and a last piece of 37856 characters.
    int realLen = len & chunkMask;

    for (int i = 0; i < realLen; i += maxLen)
    {
      count = codec.a(chars, offset+i, maxLen, data, 0);
      writeIntLE(count);
      writeBufferedBytes(data,0,count);
    }

    //remaining
    if (len != realLen)
    {
      // Reached only when len is not a multiple of 131072; a len below 131072 is sent entirely
      // here.
      count = len - realLen;
      count = codec.a(chars, offset+realLen, count, data, 0);
      writeIntLE(count);
      writeBufferedBytes(data,0,count);
    }
  }

  /**
   * Writes two bytes per char, low byte first, with no prefix.
   */
  final public  void writeNVarcharRaw(String val) throws LocalizedException
  {
    if (val == null)
      return;

    writeUnicodeChars(val);
  }

  final public  void writeBVarcharUnicode(String val) throws LocalizedException
  {
    if (val == null)
      return;

     // The prefix is the byte count at two per char, so "abc" gives 6.
     writeShortLE(val.length() <<1 );
     writeUnicodeChars(val);
  }

  final public void writeNVarcharIntLen(String val) throws LocalizedException
  {
    if (val == null)
      return;

     // Same as writeBVarcharUnicode but with a 4-byte prefix.
     writeIntLE(val.length() << 1);
     writeUnicodeChars(val);
  }

  final public void writeBytes(byte b[]) throws LocalizedException
  {
    if (b == null)
      return;
    writeBufferedBytes(b,0,b.length);
  }

  /**
   * A null array or a len of 0 or less writes nothing.
   */
  final public void writeBytesRange(byte b[], int offset, int len) throws LocalizedException
  {
    if (b == null || len <= 0)
        return;

    writeBufferedBytes(b,offset,len);  
  }

  /**
   * The returned stream accepts at most size bytes and writes them through writeByte and
   * writeBytesRange into the current packets. plpSize is read once, when the stream is created,
   * into its own limit.
   */
  final public OutputStream openPlpStream(int size) throws LocalizedException
  {
    plpSize = size;

    return new OutputStream()
    {
      private int limit   = plpSize;
      private int written = 0;

      @Override
      public void write(int value) throws IOException
      {
        // A write past the limit fails with IOException instead of sending the byte.
        if (written >= limit) throw new IOException();
        try
        {
          writeByte(value);
          written ++;
        }
        catch (LocalizedException e)
        {
          throw e.toIOException();
        }
      }

      @Override
      public void write(byte b[], int offset, int len) throws IOException
      {
        int max = limit - written;
        try
        {
          // An oversized write still sends the part that fits before failing: with limit 10,
          // written 8 and len 5, it sends 2 bytes and then throws.
          if (len > max)
          {
            writeBytesRange(b,offset,max);
            written = limit;
            throw new IOException();
          }
          else
          {
            writeBytesRange(b,offset,len);
            written += len;
          }
        }
        catch (LocalizedException e)
        {
          // LocalizedException from the packet writes is turned into IOException, as OutputStream
          // requires.
          throw e.toIOException();
        }
      }

    };
  }

 /**
  * Sends a 2-byte length, then len bytes copied from the stream through scratch at most 256 bytes
  * per read, so len 600 takes at least three reads. The prefix write sits outside the try, so its
  * errors are not turned into 1030.
  */
 final public void writeStreamShortLen(InputStream stream, int len) throws LocalizedException
 {
    writeShortLE(len);
    int size = len;

    // Read stream into the scratch buffer
    try
    {
      while (size > 0)
      {
        // Limit the amount of data read to what is available in
        // scratch and what we need to copy before we reach
        // either the end of the stream or the stream length.
        int wanted = size;

        if (wanted > scratch.length) wanted = scratch.length;

        // Perform and limit my blocking read
        int read = stream.read(scratch, 0, wanted);

        // Check for end of stream
        if (read == -1)
        {
          // stream ended, but we expect more.
          throw new LocalizedException(1002);
        }

        // Send the results we just read
       writeBufferedBytes(scratch, 0, read);
       // A short read lowers size only by what was read, and the loop keeps reading until len
       // bytes have gone out.
       size -= read;

      }
    }
    catch (LocalizedException e)
    {
      // Every LocalizedException from the loop, including the early-end 1002 above, leaves as 1030.
      throw new LocalizedException(1030);
    }
    catch (IOException e)
    {
      // Only the message text separates a closed stream from other I/O failures.
      if (e.getMessage() != null && e.getMessage().indexOf("Object has been closed") != -1)
      {
        // stream has been closed - signal this back to the client
        throw new LocalizedException(1017);
      }

      // stream caused an unexpected exception
      throw new LocalizedException(1030);
    }
 }

  /**
   * Same copy loop as writeStreamShortLen, with a 4-byte length prefix.
   */
  final public void writeStreamIntLen(InputStream stream, int len) throws LocalizedException
  {
    writeIntLE(len);
    int size = len;

    // Read stream into the scratch buffer
    try
    {
      while (size > 0)
      {
        // Limit the amount of data read to what is available in
        // scratch and what we need to copy before we reach
        // either the end of the stream or the stream length.
        int wanted = size;

        if (wanted > scratch.length) wanted = scratch.length;

        // Perform and limit my blocking read
        int read = stream.read(scratch, 0, wanted);

        // Check for end of stream
        if (read == -1)
        {
          // stream ended, but we expect more.
          throw new LocalizedException(1002);
        }

        // Send the results we just read
       writeBufferedBytes(scratch, 0, read);
       size -= read;

      }
    }
    catch (LocalizedException e)
    {
      throw new LocalizedException(1030);
    }
    catch (IOException e)
    {
      if (e.getMessage() != null && e.getMessage().indexOf("Object has been closed") != -1)
      {
        // stream has been closed - signal this back to the client
        throw new LocalizedException(1017);
      }

      // stream caused an unexpected exception
      throw new LocalizedException(1030);
    }
  }


  /**
   * When codec.a() is false, codec.a first passes the input through tempBuffer. The stream from
   * tempBuffer.a() is then sent with tempBuffer.d() as the 2-byte prefix, so the prefix is that
   * count, not len. Otherwise the prefix is len times codec.b(), and codec.a writes into an
   * openPlpStream capped at that total.
   */
  final public void writeLobStream(InputStream stream, int len) throws LocalizedException
  {
     try
     {
      if ( !codec.a() )
      {
        // Created on first use and reused by later calls; releaseTemp and reset act on it.
        if ( tempBuffer == null)
          tempBuffer = new ChunkBuffer();

        codec.a(stream,len,tempBuffer.b());
        writeStreamShortLen(tempBuffer.a(), (int)tempBuffer.d());
        tempBuffer.c();
      }
      else
      {
          // With len 10 and a codec.b() of 2, the prefix is 20 and the capped stream refuses a
          // 21st byte.
          int total_length   = len *codec.b();

          writeShortLE(total_length);
          codec.a(stream, len, openPlpStream(total_length));
      }
     }
     catch(LocalizedException ex)
     {
       // Every LocalizedException from either branch, including 1017 from the stream copy, leaves
       // as 1030.
       throw new LocalizedException(1030);
     }
  }

  /**
   * Same as writeLobStream, with a 4-byte prefix in both branches.
   */
  final public void  writeLobStreamIntLen(InputStream stream, int len) throws LocalizedException
  {
    try
    {
      if ( !codec.a() )
      {
        if ( tempBuffer == null)
          tempBuffer = new ChunkBuffer();

        codec.a(stream,len,tempBuffer.b());
        writeStreamIntLen(tempBuffer.a(), (int)tempBuffer.d());
        tempBuffer.c();
      }
      else
      {
          int total_length   = len *codec.b();

          writeIntLE(total_length);
          codec.a(stream, len, openPlpStream(total_length));
      }
    }
    catch(LocalizedException ex)
    {
      throw new LocalizedException(1030);
    }

  }

  /**
   * Reader version of writeLobStream, with the same two branches and 2-byte prefix.
   */
  final public void writeLobReader(Reader reader, int len)  throws LocalizedException
  {
     try
     {
        if (!codec.a())
        {
            if ( tempBuffer == null)
                tempBuffer = new ChunkBuffer();

            codec.a(reader, len, tempBuffer.b());
            writeStreamShortLen(tempBuffer.a(), (int)tempBuffer.d());
            tempBuffer.c();
        }
        else
        {
          int total_length   = len *codec.b();

          writeShortLE(total_length);
          codec.a(reader, len, openPlpStream(total_length));
        }
     }
     catch(LocalizedException ex)
     {
        throw new LocalizedException(1030);
     }
  }

   /**
    * Reader version of writeLobStreamIntLen, with 4-byte prefixes.
    */
   final public void writeLobReaderIntLen(Reader reader, int len)  throws LocalizedException
   {
      try
      {
        if (!codec.a())
        {
            if ( tempBuffer == null)
                tempBuffer = new ChunkBuffer();

            codec.a(reader, len, tempBuffer.b());
            writeStreamIntLen(tempBuffer.a(), (int)tempBuffer.d());
            tempBuffer.c();
        }
        else
        {
          int total_length   = len *codec.b();

          writeIntLE(total_length);
          codec.a(reader, len, openPlpStream(total_length));
        }
            
      }
      catch(LocalizedException ex)
      {
        throw new LocalizedException(1030);
      }
   }
   
   /** LOB related stuff  **/
  final public void writePlpBody(Object obj, int length, boolean isString) throws LocalizedException
  {
    // Writes the -2 marker, then the body as chunks each led by a 4-byte length, then a 4-byte
    // zero that ends the chunks. A 5-byte array with length 5 gives 8 marker bytes, 4 length
    // bytes, 5 data bytes and 4 zero bytes, 21 in all. A null obj writes nothing, and a length of
    // 0 sends just the marker and the zero.
    if (obj == null)
      return;

    // -2 marks a body of unknown length
    if (!isString)
    {
      // Byte arrays send their first length bytes as one chunk, so length is expected to be within
      // the array.
      if (obj instanceof byte[])
      {
        writeLong(-2L);
        byte b[] = (byte[]) obj;
        if (length != 0)
        {
          writeIntLE(length);
          writeBytesRange(b,0, length);
        }
      }
      else if (obj instanceof InputStream)
      {
          // Binary streams are copied as a single chunk of length bytes.
          writeLong(-2L);
          InputStream bstream = (InputStream) obj;
          if (length != 0)
          {
            writeStreamIntLen( bstream, length );
          }
      }
      else
      {
        // An unexpected type is only logged; no marker is written, but the trailing zero below
        // still is.
        PrintWriterHolder.logMessage("unexpected object in WritePlpBody", false);
      }
    }
    else
    {
      if (obj instanceof String)
      {
          // Strings go through writeLongText, which may emit several chunks for long values; an
          // empty string sends no chunk.
          writeLong(-2L);
          if (((String)obj).length() != 0)
              writeLongText((String) obj);
      }
      else if (obj instanceof Reader)
      {
          writeLong(-2L);
          Reader reader = (Reader) obj;
          if (length != 0)
          {
              writeLobReaderIntLen(reader, length);
          }
      }
      else if (obj instanceof InputStream)
      {
          writeLong(-2L);
          InputStream bstream = (InputStream) obj;
          if (length != 0)
          {
              writeLobStreamIntLen(bstream, length);
          }
      }
      else
      {
        PrintWriterHolder.logMessage("unexpected object in WritePlpBody", false);
      }
    }
    // This zero-length chunk closes the body for every non-null obj.
    writeIntLE(0);
  }



  // start a new packet; the buffered packets are written to the socket
  // once all buffers are full.
  private void startNextPacket() throws LocalizedException
  {
    // packetPos 0 means no header has been written yet, so only the header is written. Any other
    // value below packetSize leaves everything unchanged.
    if (packetPos == 0)
    {
      writePacketHeader();
    } else
    {
      if (packetPos == packetSize)
      {
        // Moving to the next slot needs no copy, because slots sit back to back and bufferPos
        // already points at the next one.
        if (bufferIndex < bufferCount - 1)
        {
          bufferIndex++;
        } else
        {
          // we have filled all our buffers - so now blocking write to the TDS server
          try
          {
            // All full slots are sent in one write; those packets keep the status 0x04 and length
            // packetSize from their headers.
            out.write(buffer, 0, bufferPos);
          } catch (InterruptedIOException ioe)
          {
            // A timeout or interrupt is reported as 1018 with the text of message 1033.
            String msg = LocalizedException.formatMessage(1033, (String) null);
            throw new LocalizedException(1018, msg);
          } catch (IOException voe)
          {
            throw new LocalizedException(1018, voe.getMessage());
          }
          bufferIndex = 0;
          bufferPos   = 0;
        }

        // packetNum keeps counting across socket writes until flushPacket or reset.
        packetNum++;
        packetPos = 0;
        writePacketHeader();
      }
    }
  }

  // Common routine for setting packet size.
  // Buffer several packets only if multipackets is set, otherwise one.
  public void setPacketSize(int val, boolean multipackets)
  {
    // With multipackets, 4096 gives bufferCount 4 and a 16384-byte buffer, and 512 gives 32 slots.
    // Above 16384, or without multipackets, there is one slot.
    packetSize = val;
    int mask = packetSize - 1;

    // Equal to mask & ~packetSize: 4096 gives 4095 and 4000 gives 31.
    sizeMask  = mask - (mask & packetSize);

    if ( packetSize <= 16384
                      && multipackets )

    {
        bufferCount = 16384/packetSize;
    }
    else
    {
        bufferCount = 1;
    }

    // allocate or reallocate new buffer
    if (buffer == null || buffer.length < packetSize * bufferCount)
    {
      // A buffer that is already big enough is kept; a smaller one is replaced by a new empty
      // array.
      buffer = new byte[packetSize * bufferCount];
    }
  }

  private void writePacketHeader() throws LocalizedException
  {
    if (traceEnabled == true) 
    { 
        PacketTracer.a(this.socket,bufferPos,"Start of Packet", true); 
    }

    // headerPos points at the status byte so that finishPacket can patch the status and length
    // later.
    buffer[bufferPos++] = (byte)packetType;
    headerPos = bufferPos;
    // write status, length, SPID, PacketNum and window

    buffer[bufferPos++] = 0x04;

    // The length is written as packetSize, big-endian; only the last packet is corrected by
    // finishPacket.
    buffer[bufferPos++] = (byte)(packetSize >> 8);
    buffer[bufferPos++] = (byte)packetSize;

    buffer[bufferPos++] = 0x00;
    buffer[bufferPos++] = 0x00;
    // The packet number is one byte, so it wraps to 0 when packetNum + 1 reaches 256.
    buffer[bufferPos++] = (byte)(packetNum + 1);
    buffer[bufferPos++] = 0x00;

    packetPos += 8;

    //Add Header info section to the first packet of packet types 1, 3 and 14.
    if ((tdsVersion > 2)  && (packetNum == 0) &&
        ( (this.packetType == 1)  ||
          (this.packetType == 3)  ||
          (this.packetType == 14) ) )
    {
        System.arraycopy(headerTemplate,0,buffer,bufferPos, headerTemplate.length);
        bufferPos += headerTemplate.length;
        // packetNum 0 means this packet began at buffer offset 0, so bufferPos equals the packet's
        // byte count, which is 30 here.
        packetPos = bufferPos;
    }
  }

  /**
   * Marks the current packet as the last of the message and sets its length to packetPos, so 8
   * header bytes plus 100 data bytes give 108.
   */
  private void finishPacket() throws LocalizedException
  {
    // fill in size left in header - there is no turning back now
    buffer[headerPos] = 0x01;
    buffer[headerPos + 1] = (byte)(packetPos >> 8);
    buffer[headerPos + 2] = (byte)(packetPos);
  }

  /**
   * Same as writeByte but takes a byte; the split paths of the multi-byte writers rely on its
   * boundary check.
   */
  final public void writeRawByte(byte val) throws LocalizedException
  {
    if ((packetPos & sizeMask) == 0)
    {
      if (packetPos % packetSize == 0)
      {
        startNextPacket();
      }
    }

    buffer[bufferPos++] = val;
    packetPos++;
  }

  /**
   * Copies chars straight into the packet while whole chars fit, low byte first. left is the total
   * char count and off is the next char to send.
   */
  final public void writeUnicodeChars(String val) throws LocalizedException
  {
    int off     = 0;
    int left    = val.length();

    if ((packetPos & sizeMask) == 0)
    {
      if (packetPos % packetSize == 0)
      {
        startNextPacket();
      }
    }

    // charBuf is reused and grown to packetSize chars, more than one packet can hold.
    if (charBuf == null || charBuf.length < packetSize)
    {
      charBuf = new char[packetSize];
    }

    while (true)
    {
      // With packetSize 4096, packetPos 4095 and three chars, space is 0. The first char's low
      // byte ends this packet and its high byte lands after the next header, leaving packetPos at
      // 9. Then space is min(2, 2043), and the rest are copied.
      int space = Math.min(left - off, (packetSize - packetPos) / 2);
      int i     = 0;

      val.getChars(off, off + space, charBuf, 0);

      while (i < space)
      {
        buffer[bufferPos++] = (byte)charBuf[i];
        buffer[bufferPos++] = ((byte)(charBuf[i] >>> 8));
        i++;
      }

      off += space;
      packetPos += space << 1;

      // a character that does not fit into the current packet is written
      // byte by byte, so it continues in the next packet.

      if (off == left)
      {
        return;
      }

      char c = val.charAt(off);

      writeRawByte((byte)c);
      writeRawByte((byte)(c >>> 8));

      off++;
    }
  }

  /** Common method for writing primitive values down the stream
   *  This is only buffering method, real writing happens in
   *  methods which have to send data to stream, such as
   *  flush, startNextPacket.
   */
  public void writeBufferedBytes(byte b[], int off, int len) throws LocalizedException
  {
    // Each pass fills as much of the current packet as remains, first calling startNextPacket so
    // that a full packet is closed and a header written. With packetPos 4000 of 4096 and len 200,
    // 96 bytes go here and 104 after the next 8-byte header.
    if (len <= 0)
                return;

    int sent = 0;

    while (true)
    {
      if (sent == len)
                  return;

      startNextPacket();

      int left = packetSize - packetPos;

      if (left > (len - sent))
      {
        left = len - sent;
      }

      if (left < 0x000F) // short runs are copied by hand
      {
        for (int ii = left - 1; ii >= 0; ii--)
        {
          buffer[bufferPos + ii] = b[off + sent + ii];
        }
      } else
      {
        System.arraycopy(b, off + sent, buffer, bufferPos, left);
      }

      sent      += left;
      packetPos += left;
      bufferPos += left;
    }
  }




  /**
   * Ends the message: it patches the last header, sends every buffered byte, flushes the stream
   * and resets the counters, so the next message starts again at packet number 1.
   */
  public void flushPacket() throws LocalizedException
  {
    // packet types 13 and 6 always get a fresh header here
    if( packetType == 13 ||
        packetType == 6)
    {
        // When nothing was written, this yields a header-only packet that finishPacket sets to
        // length 8.
        writePacketHeader();
    }
    // With packetPos 0 there is no open header to patch.
    if (packetPos > 0)
        finishPacket();
    try
    {
      out.write(buffer, 0, bufferPos);
      out.flush();
    } catch (InterruptedIOException ioe)
    {
      String msg = LocalizedException.formatMessage(1033, (String) null);
      throw new LocalizedException(1018, msg);
    } catch (IOException voe)
    {
      throw new LocalizedException(1018, voe.getMessage());
    }
    // The counters are reset only after a successful write; on failure they keep their values.
    bufferPos   = 0;
    packetNum   = 0;
    packetPos   = 0;
    bufferIndex = 0;
  }


  /**
   * Replaces the socket and its output stream; a failure is reported as 1018 with the exception
   * text.
   */
  public void setSocket(java.net.Socket socket) throws LocalizedException
  {
    try
    {
      this.socket = socket;
      out       = this.socket.getOutputStream();
    } catch (Exception ex)
    {
      throw new LocalizedException(1018, ex.toString());
    }
  }

  /**
   * Above 2, first packets of types 1, 3 and 14 carry headerTemplate.
   */
  public void setTdsVersion(int version)
  {
    tdsVersion = version;
  }

  /**
   * Stores connectionid little-endian in bytes 10 to 17 of headerTemplate. It affects headers
   * written after the call, not bytes already buffered.
   */
  public void setLoginHeaderLong(long connectionid)
  {
      headerTemplate[10] = (byte)connectionid;
      headerTemplate[11] = (byte)(connectionid >>  8);
      headerTemplate[12] = (byte)(connectionid >> 16);
      headerTemplate[13] = (byte)(connectionid >> 24);
      headerTemplate[14] = (byte)(connectionid >> 32);
      headerTemplate[15] = (byte)(connectionid >> 40);
      headerTemplate[16] = (byte)(connectionid >> 48);
      headerTemplate[17] = (byte)(connectionid >> 56);
  }

}
