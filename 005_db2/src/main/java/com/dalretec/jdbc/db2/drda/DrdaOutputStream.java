package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.ProtocolTrace;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.sql.SQLException;

public class DrdaOutputStream
{
    private static String footprint = "$Revision: #3 $";

    public Socket socket;
    public OutputStream outputStream;
    public byte[] buffer;
    public int position;
    public int length;
    private int bufferSize;
    public DrdaContext context;
    protected CcsidConverter converter;
    protected byte[] chunk;
    private int[] lengthHolder;
    private ByteBuffer tempBuffer;
    // used by openOutputStream
    private int limit;

    public DrdaOutputStream(DrdaContext context, CcsidConverter converter)
    {
      this.context = context;
      this.converter = converter;
      this.socket = this.context.getSocket();
      // chunk sets the piece size for writeStream and fillBytes. buffer starts at 4096 bytes, and
      // bufferSize is the growth step, doubled on every growth.
      this.chunk = new byte[16384];
      this.lengthHolder = new int[1];
      this.position = 0;
      this.length = 0;
      this.bufferSize = 4096;
      this.buffer = new byte[this.bufferSize];

      try
      {
        // If the socket cannot supply a stream, the exception is dropped and outputStream is left
        // as it was.
        this.outputStream = this.socket.getOutputStream();
      } catch (Exception e) {}
    }

    public void setSocket(Socket socket)
    {
      this.socket = socket;

      try
      {
        this.outputStream = this.socket.getOutputStream();
      } catch (Exception e) {}
    }

    /**
     * Reset the buffer for the next use without clearing the temporary buffer.
     * @exception DRDAProtocolException declared for callers
     *
     */
    public void reset() throws DRDAProtocolException
    {
      // The grown array is kept for reuse; only the write state is cleared.
      this.position = 0;
      this.length = 0;
    }

    /**
     * resetAll resets the buffer (reset) and resets the temporary buffer, if any.
     * @exception DRDAProtocolException declared for callers
     *
     */
    public void resetAll() throws DRDAProtocolException
    {
        this.position = 0;
        this.length = 0;
        if (this.tempBuffer != null)
            this.tempBuffer.release(true);
    }

    public void setConverter(CcsidConverter converter)
    {
      this.converter = converter;
    }

  /**
    * Start a DSS - Data Stream Structure
    *
    * @param format  format
    * @param flags  flags combined with the format
    * @param correlationId  request correlation id
    *
    * @return the buffer position. It can be used in writeLengthPrefix at a later point in the encoding process.
    *
    * @exception DRDAProtocolException an error occurred
    */
    public final int beginPacket(short format, short flags, int correlationId) throws DRDAProtocolException
    {
        // The header is 6 bytes: a 2-byte length filled in later by writeLengthPrefix or
        // finishDataPacket, the byte 208, format | flags, and a 2-byte correlation id. The
        // returned start must be passed back unchanged.
        int startPosition = this.position;

        if (this.context.protocolTrace)
        {
          ProtocolTrace.trace(this.context.getSocket(), startPosition, "Start of Packet", true);
        }

        this.fillBytes((byte) 0, 2); // Save room for length
        this.writeByte(208);
        // Only the low 8 bits of format | flags are kept.
        this.writeByte(format | flags);
        this.writeShort(correlationId);
        return startPosition;
    }

  /**
    * Write a DSS header at the given buffer position, leaving the current position unchanged
    *
    * @param start  buffer index at which to write the header
    * @param format  format
    * @param flags  flags combined with the format
    * @param correlationId  request correlation id
    *
    * @exception DRDAProtocolException
    */
    public final void beginPacketAt(int start, short format, short flags, int correlationId) throws DRDAProtocolException
    {
        // This overwrites 6 bytes at start and then restores position; it does not append. Only
        // the two zero length bytes get a capacity check, so the four raw writes after them expect
        // the buffer to already reach start + 6.
        int savedPosition = this.position;

        this.position = start;
        if (this.context.protocolTrace)
        {
          ProtocolTrace.trace(this.context.getSocket(), savedPosition, "Start of Packet", true);
        }

        this.fillBytes((byte) 0, 2); // Save room for length
        this.writeRawByte(208);
        this.writeRawByte(format | flags);
        this.writeRawShort(correlationId);
        this.position = savedPosition;
    }

  /**
    * Finish a DSS - Data Stream Structure
    *
    * @param start  buffer index at which the DSS starts, returned by beginPacket
    *
    * @exception DRDAProtocolException
    */

    public final void writeLengthPrefix(int start) throws DRDAProtocolException
    {
        int savedPosition = this.position;

        this.position = start;
        // A DSS holds at most 32767 bytes including its header. Longer data is split: the first
        // length field gets 0xffff, and a 2-byte continuation header is inserted every 32767 bytes
        // from start.
        if ((savedPosition - start) > 32767)
        {

            // If the data is too long for a single DSS need to chain them
            int dataLength;
            this.writeRawShort(0xffff);
            int currbyte = start + 32767;

            while (currbyte < savedPosition)
            {
                // Inserting shifts everything after currbyte by 2, so the end moves with it. Each
                // continuation length counts its own 2 bytes, and 0xffff means another segment
                // follows. Example: 40000 bytes from start inserts a header at start + 32767, the
                // end becomes start + 40002, and 40002 - 32767 = 7235 is written there.
                this.insertBytes(currbyte, 2);
                savedPosition += 2;
                this.position = currbyte;
                dataLength = (savedPosition - currbyte) > (32767 - 2) ? 0xffff : (savedPosition - currbyte);
                this.writeRawShort(dataLength);
                currbyte += 32767;
            }
        }
        else
        {
            // single DSS
            this.writeRawShort(savedPosition - start);
        }
        // Position ends after the data, including any continuation headers that were inserted.
        this.position = savedPosition;
    }

    /**
    * Finish a data DSS. The payload following the 6 byte header is processed in place
    * by the context's lockManager before the length is filled in; long DSSs are chained.
    *
    * @param start  buffer index at which the DSS starts, returned by beginPacket
    *
    * @exception DRDAProtocolException
    * @exception SQLException
    */
    public final void finishDataPacket(int start) throws DRDAProtocolException,
                                                       java.sql.SQLException
    {
        int savedPosition = this.position;
        this.position = start;

        // The 6 header bytes written by beginPacket are left as they are; only the payload after
        // them goes through lockManager.
        int dataStart = start + 6;
        int dataLength = savedPosition - (start + 6);
        // The payload is rewritten in place and may change size, so capacity is reserved first
        // from getEncryptedLength. dssLength is the size after processing.
        this.ensureCapacity(6 + this.context.lockManager.getEncryptedLength(dataLength));
        int dssLength = this.context.lockManager.encryptInto(
            this.buffer, dataStart, dataLength, this.buffer, dataStart);
        // include the header
        dssLength += 6;
        int end = start + dssLength;
        if (end > this.length)
        {
            this.length = end;
        }

        // Same chaining as writeLengthPrefix, applied to the processed length.
        if (dssLength > 32767)
        {
            // If the data is too long for a single DSS need to chain them
            this.writeRawShort(0xffff);
            int currbyte = start + 32767;
            int chainLength;

            while (currbyte < end)
            {
                this.insertBytes(currbyte, 2);
                end += 2;
                this.position = currbyte;
                chainLength = (end - currbyte) > (32767 - 2) ? 0xffff : (end - currbyte);
                this.writeRawShort(chainLength);
                currbyte += 32767;
            }
        }
        else
        {
            this.writeRawShort(dssLength);
        }
        // Writing continues after the processed and chained DSS.
        this.position = end;
        if (this.position > this.length)
        {
            this.length = this.position;
        }
    }

  /**
    * Start length field, i.e. check for room, skip over 2 byte length, and write the codepoint.
    *
    * @param codepoint codepoint
    * @return the buffer position where length field starts
    *
    * @exception DRDAProtocolException an error occurred
    */
    public final int beginLengthField(short codepoint) throws DRDAProtocolException
    {
    
        // This reserves 2 length bytes and writes the 2-byte codepoint. finishLengthField measures
        // from the returned start, so the length it writes includes these 4 bytes.
        int startPosition = this.position;

        // Without room, the 2 bytes are zero-filled, which grows the buffer. Otherwise they are
        // skipped and keep whatever was there until finishLengthField overwrites them.
        if ((this.length + 2) > this.buffer.length)
        {
            this.fillBytes((byte) 0, 2);
        }
        else
        {
            this.position += 2;
            if (this.position > this.length)
            {
                this.length = this.position;
            }
        }
        this.writeShort(codepoint);
        return startPosition;
    }

  /**
    * Finish length field.
    * Determine length and fill it in buffer at indicated position.
    *
    * @param start indicates position in buffer of length bytes.
    * @exception DRDAProtocolException an error occurred
    */
    public final void finishLengthField(int start) throws DRDAProtocolException
    {
      int savedPosition = this.position;

      this.position = start;
      // llength covers the 2 length bytes, the 2 codepoint bytes and the data.
      int llength = savedPosition - start;
      // Extended form: the marker value 32776 replaces the length, the codepoint is stepped over,
      // and 4 bytes inserted after it carry the length without the 4-byte header. Example: llength
      // 40000 writes 39996, and the object grows to 40004 bytes.
      if (llength > 32767)
      {
            // if writing more than 32767 bytes we have to use extended length bytes
            this.writeRawShort(32776);
            this.position += 2;
            this.insertBytes(this.position, 4);
            this.writeRawInt(llength - 4);
            // The insert pushed the data 4 bytes forward, so the end moves with it.
            savedPosition += 4;
      }
      else
      {
            this.writeRawShort(savedPosition - start);
      }
      this.position = savedPosition;
    }

  /**
    * Write the package names, consistency token and section number of a section.
    *
    * @param section section to be written
    * @param withBlobs passed on when a section number has to be allocated, unless the context supports blobs
    * @param allocateFlag passed on when a section number has to be allocated
    *
    */
    public final void writeStatementSection(DrdaSection section, boolean withBlobs, boolean allocateFlag) throws DRDAProtocolException, SQLException
    {
        int loldLen = this.beginLengthField((short) 8467);

        // prepare fills the name fields and token written below. It is skipped when
        // section.prepared is already set.
        if (!section.prepared)
        {
            section.prepare(this.context, this);
        }
        this.writeString(section.rdbNameField);
        this.writeString(section.collectionIdField);
        this.writeString(section.packageIdField);
        this.writeBytes(section.consistencyToken);

        // withBlobs reaches allocateSection only when the context does not support blobs.
        if ((withBlobs) && (this.context.supportsBlobs))
        {
            withBlobs = false;
        }

        // Section number 0 means none has been allocated yet. The allocated number is stored on
        // the section, so later writes reuse it.
        if (section.sectionNumber == 0)
        {
            try
            {
                section.sectionNumber = this.context.sqlCache.allocateSection(withBlobs, allocateFlag);
            }
            catch (SQLException sqle)
            {
                // reset discards the whole buffer, including this unfinished length field and
                // anything written earlier but not flushed.
                this.reset();
                throw sqle;
            }
        }
        // The section number is a 2-byte field, so only its low 16 bits are written.
        this.writeShort(section.sectionNumber);
        this.finishLengthField(loldLen);
    }

    public final void writeSectionNames(DrdaSection section) throws DRDAProtocolException
    {
        int loldLen = this.beginLengthField((short) 8467);
        // Each name is padded with 0x40 or cut to exactly 18 bytes with the EBCDIC converter,
        // whatever the current converter is.
        this.writeFixedString(section.rdbName, this.context.ebcdicConverter, 18, (byte) 0x40);
        this.writeFixedString(section.collectionId, this.context.ebcdicConverter, 18, (byte) 0x40);
        this.writeFixedString(section.packageId, this.context.ebcdicConverter, 18, (byte) 0x40);
        this.writeBytes(section.consistencyToken);
        this.writeShort(section.sectionNumber);
        this.finishLengthField(loldLen);
    }

    public final void writeSectionStatement(DrdaSection section) throws DRDAProtocolException
    {
        // Same layout as writeStatementSection, but under codepoint 8466 and without a section
        // number.
        int loldLen = this.beginLengthField((short) 8466);
        if (!section.prepared)
        {
            section.prepare(this.context, this);
        }
        this.writeString(section.rdbNameField);
        this.writeString(section.collectionIdField);
        this.writeString(section.packageIdField);
        this.writeBytes(section.consistencyToken);
        this.finishLengthField(loldLen);
    }

  /**
    * Write a byte
    *
    * @param value data byte being written
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeByte(int value) throws DRDAProtocolException
    {
        // Checked writes add to length unconditionally, so they assume position == length and
        // append. Earlier bytes are overwritten with the writeRaw* methods, which leave length
        // alone.
        if (this.position + 1 > this.buffer.length)
        {
            this.ensureCapacity(1);
        }
        this.buffer[this.position++] = (byte) value;
        this.length++;
        return 1;
    }

  /**
    * Write a byte without checking capacity or updating the length
    *
    * @param value data byte being written
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeRawByte(int value) throws DRDAProtocolException
    {
        this.buffer[this.position++] = (byte) value;
        return 1;
    }

  /**
    * Write a binary Short without checking capacity or updating the length
    *
    * @param value data to be written
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeRawShort(int value) throws DRDAProtocolException
    {
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) (value >>> 0);
        return 2;
    }

  /**
    * Write a binary Short
    *
    * @param value data to be written
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeShort(int value) throws DRDAProtocolException
    {
        if (this.position + 2 > this.buffer.length)
            this.ensureCapacity(2);

        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) (value >>> 0);
        this.length += 2;
        return 2;
    }

  /**
    * Write a binary Short in Little Endian Order
    *
    * @param value data to be written
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeShortLittleEndian(int value) throws DRDAProtocolException
    {
        if (this.position + 2 > this.buffer.length)
        {
            this.ensureCapacity(2);
        }
        this.buffer[this.position++] = (byte) (value >>> 0);
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.length += 2;
        return 2;
    }

  /**
    * Write a binary Integer
    *
    * @param value data to be written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeInt(int value) throws DRDAProtocolException
    {
        if (this.position + 4 > this.buffer.length)
        {
            this.ensureCapacity(4);
        }
        this.buffer[this.position++] = (byte) (value >>> 24);
        this.buffer[this.position++] = (byte) (value >>> 16);
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) (value >>> 0);
        this.length += 4;
        return 4;
    }

  /**
    * Write a binary Integer without checking capacity or updating the length
    * @param value data to be written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeRawInt(int value) throws DRDAProtocolException
    {
        this.buffer[this.position++] = (byte) (value >>> 24);
        this.buffer[this.position++] = (byte) (value >>> 16);
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) (value >>> 0);
        return 4;
    }

  /**
    * Write a binary Integer in Little Endian Order
    *
    * @param value data to be written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeIntLittleEndian(int value) throws DRDAProtocolException
    {
        if (this.position + 4 > this.buffer.length)
        {
            this.ensureCapacity(4);
        }
        this.buffer[this.position++] =  (byte) (value >>> 0);
        this.buffer[this.position++] =  (byte) (value >>> 8);
        this.buffer[this.position++] =  (byte) (value >>> 16);
        this.buffer[this.position++] =  (byte) (value >>> 24);
        this.length += 4;
        return 4;
    }

  /**
    * Write a single float
    *
    * @param value data to be written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeFloat(float value) throws DRDAProtocolException
    {
        this.writeInt(Float.floatToIntBits(value));
        return 4;
    }

  /**
    * Write a binary Long
    *
    * @param value data to be written
    *
    * @return number of bytes added to the buffer
    * @exception DRDAProtocolException an error occurred
    */
    public int writeLong(long value) throws DRDAProtocolException
    {
        if (this.position + 8 > this.buffer.length)
        {
            this.ensureCapacity(8);
        }
        this.buffer[this.position++] = (byte) (value >>> 56);
        this.buffer[this.position++] = (byte) (value >>> 48);
        this.buffer[this.position++] = (byte) (value >>> 40);
        this.buffer[this.position++] = (byte) (value >>> 32);
        this.buffer[this.position++] = (byte) (value >>> 24);
        this.buffer[this.position++] = (byte) (value >>> 16);
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) (value >>> 0);
        this.length += 8;
        return 8;
    }

  /**
    * Write a binary Long in Little Endian Order
    *
    * @param value data to be written
    *
    * @return number of bytes added to the buffer
    * @exception DRDAProtocolException an error occurred
    */
    public int writeLongLittleEndian(long value) throws DRDAProtocolException
    {
        if (this.position + 8 > this.buffer.length)
        {
            this.ensureCapacity(8);
        }
        this.buffer[this.position++] = (byte) (value >>> 0);
        this.buffer[this.position++] = (byte) (value >>> 8);
        this.buffer[this.position++] = (byte) (value >>> 16);
        this.buffer[this.position++] = (byte) (value >>> 24);
        this.buffer[this.position++] = (byte) (value >>> 32);
        this.buffer[this.position++] = (byte) (value >>> 40);
        this.buffer[this.position++] = (byte) (value >>> 48);
        this.buffer[this.position++] = (byte) (value >>> 56);
        this.length += 8;
        return 8;
    }

  /**
    * Write a double
    *
    * @param value data to be written
    *
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeDouble(double value) throws DRDAProtocolException
    {
      this.writeLong(Double.doubleToLongBits(value));
      return 8;
    }

  /**
    * Write a String
    *
    * @param value string to be written with the current converter
    *
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeString(String value) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        // encode may return an array longer than the data, and only the first lengthHolder[0]
        // bytes are valid. lengthHolder is shared scratch space, so it is read right after encode.
        byte[] lbuffer = this.converter.encode(value, this.lengthHolder);
        int llen = this.lengthHolder[0];
        this.writeRaw(lbuffer, 0, llen);
        return llen;
    }

  /**
    * Write a String that has sensitive info, i.e. passwords, userids.  The trace output
    * omits the data.
    *
    * @param value string to be written with the current converter
    *
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeSensitiveString(String value) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        byte[] lbuffer = this.converter.encode(value, this.lengthHolder);
        if (this.context.protocolTrace)
        {
          // Only the position and size are traced, never the bytes.
          ProtocolTrace.trace(this.context.getSocket(), this.position, lbuffer.length, "(Sensitive Info Omitted Here)");
        }
        int llen = this.lengthHolder[0];
        this.writeRaw(lbuffer, 0, llen);
        return llen;
    }

  /**
    * Write char array; the trace output omits the data.
    *
    * @param value characters to be written with the current converter
    *
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeChars(char[] value) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        // This encode overload's array length is used directly as the byte count.
        byte[] lbuffer = this.converter.encode(value, 0, value.length);
        if (this.context.protocolTrace)
        {
          ProtocolTrace.trace(this.context.getSocket(), this.position, lbuffer.length, "(Sensitive Info Omitted Here)");
        }
        int llen = lbuffer.length;
        this.writeRaw(lbuffer, 0, llen);
        return llen;
    }

  /**
    * Write String prefixed with 2-byte length
    *
    * @param value string to be written
    *
    * @return number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeVarchar2(String value) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        byte[] lbyte = this.converter.encode(value, this.lengthHolder);
        int llen = this.lengthHolder[0];
        // The prefix is the encoded byte count, not the character count, and only its low 16 bits
        // are written. The returned size adds the 2 prefix bytes.
        this.writeShort(llen);
        this.writeRaw(lbyte, 0, llen);

        return llen + 2;
    }

  /**
    * Write String prefixed with 4-byte length
    *
    * @param value string to be written
    *
    * @return number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeVarchar4(String value) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        byte[] lbyte = this.converter.encode(value, this.lengthHolder);
        int llen = this.lengthHolder[0];
        // The 4-byte prefix is the encoded byte count; the returned size adds the 4 prefix bytes.
        this.writeInt(llen);
        this.writeRaw(lbyte, 0, llen);
        return llen + 4;
    }

  /**
    * Write a array of bytes
    *
    * @param value bytes to be written
    *
    * @return number of bytes written
    * @exception DRDAProtocolException an error occurred
    */
    public int writeBytes(byte[] value) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        this.writeRaw(value, 0, value.length);
        return value.length;
    }

  /**
    * Write the two-byte length that comes before a value of variable length
    */
    public int writeLength(int length) throws DRDAProtocolException
    {
        return this.writeShort(length);
    }

  /**
    * Write bytes in an array
    *
    * @param value array with bytes to be written
    * @param start array offset
    * @param length  length to be written
    *
    * @return length   number of bytes written
    * @exception DRDAProtocolException an error occurred
    */
    public int writeBytesRange(byte[] value, int start, int length) throws DRDAProtocolException
    {
        // A null array or a non-positive length writes nothing. start is passed straight to
        // System.arraycopy, which throws on a range outside the array.
        if (value == null || length <= 0)
        {
            return 0;
        }
        this.writeRaw(value, start, length);
        return length;

    }

  /**
    * Return a stream that writes into this buffer. Writing more than the given
    * number of bytes throws an IOException.
    *
    * @param maxBytes number of bytes that may be written
    *
    * @return the stream
    *
    * @exception DRDAProtocolException an error occurred while creating the stream
    */
    public OutputStream openOutputStream(final int maxBytes) throws DRDAProtocolException
    {
          try
          {
             // The limit is copied into each returned stream, so opening another stream later does
             // not change it.
             this.limit = maxBytes;
             return new OutputStream()
             {
                private int limit = DrdaOutputStream.this.limit;
                private int written;

                @Override
                public void write(int value) throws IOException
                {
                    // Every byte past the limit is refused with an IOException. Bytes accepted
                    // before that stay in the buffer.
                    if (this.written >= this.limit)
                    {
                                throw new IOException();
                    }
                    else
                    {
                        try
                        {
                                DrdaOutputStream.this.writeByte(value);
                                this.written++;
                        }
                        catch (DRDAProtocolException ie)
                        {
                        // Protocol errors surface as IOException, the type OutputStream callers
                        // expect.
                        throw ie.toIOException();
                        }
                    }
                }

                @Override
                public void write(byte[] data, int offset, int count) throws IOException
                {
                    // llen is the remaining allowance. A larger write stores only the bytes that
                    // fit, marks the stream full and then throws.
                    int llen = this.limit - this.written;
                    try
                    {
                         if (count > llen)
                         {
                           // write what fits, then report the overflow
                           DrdaOutputStream.this.writeBytesRange(data, offset, llen);
                           this.written = this.limit;
                           throw new IOException();
                         }
                         else
                         {
                           DrdaOutputStream.this.writeBytesRange(data, offset, count);
                           this.written += count;
                         }
                    }
                    catch (DRDAProtocolException ie)
                    {
                        throw ie.toIOException();
                    }
                }
            };
          }
          catch (Throwable t)
          {
             throw t;
          }
        }

  /**
    * reads from InputStream and writes to Buffer
    *
    * @param stream InputStream
    * @param length length of stream to be written
    *
    * @return length   number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeStream(InputStream stream, int length) throws DRDAProtocolException
    {
        int llen = length;
        int lread;
        try
        {
           while (length > 0)
           {
              // Reads go through the shared 16384-byte chunk, at most that many at a time. read
              // may return fewer bytes, so the loop runs until length is used up.
              int lcount = (length < this.chunk.length) ? length : this.chunk.length;
              lread = stream.read(this.chunk, 0, lcount);
              // If the stream ends before length bytes, error 1002 is raised, and bytes already
              // copied stay in the buffer.
              if (lread == -1)
              {
                   //Stream has less data than stated length
                   throw new DRDAProtocolException(1002);
              }
              this.writeRaw(this.chunk, 0, lread);
              length -= lread;
        }
      }
      catch (IOException ie)
      {
        // Any other read failure becomes error 1000 carrying the IOException text.
        throw new DRDAProtocolException(1000, ie.toString());
      }
      // The requested length is returned; a length of 0 or less writes nothing.
      return llen;
    }

  /**
    * reads from InputStream and writes to Buffer prefix length
    *
    * @param stream InputStream
    * @param length length of stream to be written
    *
    * @return length   number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeStreamWithLength(InputStream stream, int length) throws DRDAProtocolException
    {
       // The 2-byte prefix is written before reading, so it states the requested length even if
       // the stream then ends early.
       this.writeShort(length); // write the length
       int llen = length;
       int lread;
       try
       {
         if (stream.markSupported())
         {
           // The stream is marked with a 32767-byte read limit; nothing in this method resets it.
           stream.mark(32767);
         }
         while (length > 0)
         {
             int lcount = (length < this.chunk.length) ? length : this.chunk.length;
             lread = stream.read(this.chunk, 0, lcount);
             if (lread == -1)
             {
                  //Stream has less data than stated length
                  throw new DRDAProtocolException(1002);
             }
             this.writeRaw(this.chunk, 0, lread);
             length -= lread;
          }
       }
       catch (IOException ie)
       {
           throw new DRDAProtocolException(1000, ie.toString());
       }
       // Returns the requested length plus the 2 prefix bytes.
       return llen + 2;
    }

  /**
    * Write a number of copies of a byte
    *
    * @param value byte to fill with
    * @param count  number of bytes to fill
    *
    * @return number of bytes written
    * @exception DRDAProtocolException an error occurred
    */
    public int fillBytes(byte value, int count) throws DRDAProtocolException
    {
        // Only the first min(count, 16384) bytes of chunk are filled, which is all any single
        // writeRaw below reads. The shared chunk's earlier contents are overwritten.
        int llen = (count > this.chunk.length) ? this.chunk.length : count;

        // fill array we use to write out bytes;

        for (int lbyte = 0; lbyte < llen; lbyte++)
        {
            this.chunk[lbyte] = value;
        }

        int lwrite;

        for (int lremaining = count; lremaining > 0; lremaining -= lwrite)
        {
           lwrite = (lremaining < this.chunk.length) ? lremaining : this.chunk.length;
           this.writeRaw(this.chunk, 0, lwrite);
        }
        // A count of 0 or less writes nothing, but count is still returned.
        return count;
    }

  /**
    * Write a String with a specified converter used for the string conversion.
    * The base converter is switched with the passed in converter for this operation.
    *
    * @param value string to be written
    * @param converter The converter that needs to be used for this string
    *
    * @return number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeStringWithConverter(String value, CcsidConverter converter) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        // The given converter is installed only for this write, and the previous one is put back
        // afterwards.
        CcsidConverter lsaved_converter = this.getConverter();
        this.setConverter(converter);
        int llen = this.writeString(value);
        this.setConverter(lsaved_converter);
        return llen;
    }

  /**
    * Write String prefixed with 2-byte length with a specified converter used for the string conversion.
    * The base converter is switched with the passed in converter for this operation.
    *
    * @param value string to be written
    * @param converter The converter that needs to be used for this string
    *
    * @return number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeVarchar2WithConverter(String value, CcsidConverter converter) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }

        CcsidConverter lsaved_converter = this.getConverter();
        this.setConverter(converter);
        int llen = this.writeVarchar2(value);
        this.setConverter(lsaved_converter);

        return llen;
    }

  /**
    * Write String prefixed with a 2-byte length holding half the byte length, with a
    * specified converter used for the string conversion.
    * This method will temporarily switch the base converter with the passed in converter.
    *
    * @param value string to be written
    * @param converter The converter that needs to be used for this string
    *
    * @return number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeVarchar4WithConverter(String value, CcsidConverter converter) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        CcsidConverter lsaved_converter = this.getConverter();
        this.setConverter(converter);

        byte[] lbyte = this.converter.encode(value, this.lengthHolder);
        int llen = this.lengthHolder[0];

        // The prefix is half the encoded byte count, while the returned size uses the full count.
        // For example, 10 encoded bytes write a prefix of 5 followed by the 10 bytes, and 12 is
        // returned.
        this.writeShort(llen / 2);
        this.writeRaw(lbyte, 0, llen);

        this.setConverter(lsaved_converter);

        return llen + 2;
    }

  /**
    * Write String prefixed with 4-byte length with a specified converter used for the string conversion.
    * The base converter is switched with the passed in converter for this operation.
    *
    * @param value string to be written
    * @param converter The converter that needs to be used for this string
    *
    * @return number of bytes written
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeVarcharWithConverter(String value, CcsidConverter converter) throws DRDAProtocolException
    {
        if (value == null)
        {
            return 0;
        }
        CcsidConverter lsaved_converter = this.getConverter();
        this.setConverter(converter);

        // Writes a 4-byte byte-count prefix, as writeVarchar4 does.
        int llen = this.writeVarchar4(value);
        this.setConverter(lsaved_converter);

        return llen;
    }

  /**
    * Write string with converter passed in and padded to specified length with byte
    *
    * @param value string to be written
    * @param converter string converter that needs to be used
    * @param length  length of string to be written
    * @param padding byte used to pad string
    *
    * @exception DRDAProtocolException an error occurred
    */
    public void writeFixedString(String value, CcsidConverter converter, int length, byte padding) throws DRDAProtocolException
    {

        CcsidConverter lsaved_converter = this.getConverter();
        this.setConverter(converter);
        // For a positive length, exactly length bytes are written. Null gives all padding, shorter
        // data is padded, and longer data is cut at length bytes, which can split a multi-byte
        // character.
        if (value == null)
        {
            this.fillBytes(padding, length);
        }
        else
        {
            byte[] lbyte = this.converter.encode(value, this.lengthHolder);
            int llen = this.lengthHolder[0];
            if (llen < length)      // pad
            {
                this.writeRaw(lbyte, 0, llen);
                this.fillBytes(padding, length - llen);
            }
            else if (llen == length)
            {
                this.writeRaw(lbyte, 0, llen);
            }
            else
                this.writeRaw(lbyte, 0, length);
        }
        this.setConverter(lsaved_converter);
    }

  /**
    * Convert a String with the specified converter into a fixed length byte array,
    * padding or truncating as needed.
    *
    * @param value string to be converted
    * @param target The byte array to which we need to write
    * @param converter The converter that needs to be used for this string
    * @param padding byte used for padding and if String is null
    *
    * @exception DRDAProtocolException an error occurred
    */
    public void writeFixedBytes(String value, byte[] target, CcsidConverter converter, byte padding) throws DRDAProtocolException
    {
        if (value == null)
        {
            for (int i = 0; i < target.length; i++)
            {
                target[i] = padding;
      }
    }
        else
        {
            // This fills target in place and never touches the output buffer. The converter is
            // used directly, not installed, and target is always filled completely by padding or
            // truncation.
            byte[] lbyte = converter.encode(value, this.lengthHolder);
            int llen = this.lengthHolder[0];
            if (llen < target.length)
            {
                System.arraycopy(lbyte, 0, target, 0, llen);
                for (int i = llen; i < target.length; i++)
                {
                    target[i] = padding;
          }
        }
            else if (llen == target.length)
            {
                System.arraycopy(lbyte, 0, target, 0, llen);
      }
            else
                System.arraycopy(lbyte, 0, target, 0, target.length);

        }
  }
    
    /**
     * Return the default converter
     * 
     * @return              The default converter
     **/
    public CcsidConverter getConverter()
    {
    	return this.converter;
    }

  /**
    * Write a Reader prefixed with a two byte length
    *
    * @param reader reader object
    * @param charLength length of the stream
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeReader(Reader reader, int charLength) throws DRDAProtocolException
    {
        // A variable-width converter cannot predict the byte count. The text is therefore
        // converted into the temporary buffer first and copied with its real size as the 2-byte
        // prefix.
        if (!this.converter.isFixedWidth())
        {
             // byte length unknown in advance: convert into the temporary buffer first
             if (this.tempBuffer == null)
             {
                this.tempBuffer = new ByteBuffer();
             }
             this.converter.convert(reader, charLength, this.tempBuffer.getOutputStream());
             int lbyteLength = this.writeStreamWithLength(this.tempBuffer.getInputStream(),
                (int) (this.tempBuffer.length()));
             // Clearing the temporary buffer leaves it reusable for the next reader; resetAll also
             // resets it.
             this.tempBuffer.reset();
             return lbyteLength;
        }

        // With a fixed-width converter the byte count is known in advance. For example, 10 chars
        // at 2 bytes each give a prefix of 20, and the limited stream refuses any byte past 20.
        int lbyteLength = charLength * this.converter.bytesPerChar();
        this.writeShort(lbyteLength);
        this.converter.convert(reader, charLength, this.openOutputStream(lbyteLength));
        return (lbyteLength + 2);
    }

  /**
    * Write a Reader without a length prefix
    *
    * @param reader reader object
    * @param charLength length of the stream
    *
    * @return number of bytes added to the buffer
    *
    * @exception DRDAProtocolException an error occurred
    */
    public int writeReaderRaw(Reader reader, int charLength) throws DRDAProtocolException
    {
        if (!this.converter.isFixedWidth())
        {
             // byte length unknown in advance: convert into the temporary buffer first
             if (this.tempBuffer == null)
             {
                this.tempBuffer = new ByteBuffer();
             }
             this.converter.convert(reader, charLength, this.tempBuffer.getOutputStream());
             int lbyteLength = this.writeStream(this.tempBuffer.getInputStream(),
                (int) (this.tempBuffer.length()));
             this.tempBuffer.reset();
             return lbyteLength;
        }

        int lbyteLength = charLength * this.converter.bytesPerChar();
        // This is the fixed-width branch of writeReader without the length prefix.
        this.converter.convert(reader, charLength, this.openOutputStream(lbyteLength));
        return lbyteLength;

    }


  /**
    * Insert zero bytes into buffer, shifting the following data
    * @param start position at which to start insertion
    * @param count  number of bytes to insert
    */
    private final void insertBytes(int start, int count)
    {
        if (this.length + count > this.buffer.length)
        {
            // Passing length - position + count makes ensureCapacity's position-relative check
            // cover length + count.
            this.ensureCapacity(this.length - this.position + count);
        }
        // Copying from the end backwards keeps the overlapping move from overwriting bytes not yet
        // moved. The gap is zeroed, length grows by count, and position is not moved.
        for (int lindex = this.length - 1; lindex >= start; lindex--)
        {
            this.buffer[lindex + count] = this.buffer[lindex];
        }
        for (int lindex1 = 0; lindex1 < count; lindex1++)
        {
            this.buffer[start + lindex1] = 0;
        }
        this.length += count;
    }

  /**
    * Ensure capacity for the next count bytes
    * @param count
    */
    public final void ensureCapacity(int count)
    {
        int llen = (this.buffer == null) ? 0 : this.buffer.length;

        // When growing, the new size is the current capacity plus count rounded up to a multiple
        // of the growth step. For example, capacity 4096, step 4096 and count 5000 give 4096 +
        // 8192 = 12288. Position never exceeds capacity, so this always covers position + count.
        if (this.position + count <= llen)
        {
            return;
        }

        // Increase buffer in multiples of the current growth step
        byte[] larray = new byte[llen + ((count / this.bufferSize) * this.bufferSize) + ((count % this.bufferSize == 0) ? 0 : this.bufferSize)];

        // Double the growth step each time we need new capacity
        this.bufferSize = this.bufferSize << 1;

        // Only bytes below length are carried over. The array never shrinks, and reset keeps the
        // grown capacity.
        if (this.buffer != null && this.length != 0)
        {
            System.arraycopy(this.buffer, 0, larray, 0, this.length);
        }
        this.buffer = larray;
    }

  /**
    * Write raw byte Sequence
    *
    */
    public void writeRaw(byte[] data, int offset, int length) throws DRDAProtocolException
    {
        if (length <= 0)
        {
            return;
        }
        
        if (this.position + length > this.buffer.length)
        {
            this.ensureCapacity(length);
        }

        // Length is raised only when position passes it. This lets writeRaw overwrite earlier
        // bytes after position has been moved back.
        System.arraycopy(data, offset, this.buffer, this.position, length);
        this.position += length;
        if (this.position > this.length)
        {
            this.length = this.position;
        }
    }

  /**
    * Flush any buffered data to the socket
    */
    public void flush() throws DRDAProtocolException, SQLException
    {
        try
        {
            // Pending connection setting changes are applied before the buffered data is sent.
            if ( this.context.connection.refreshRequired)
                this.context.connection.refresh();

            // All length bytes are sent, not just those up to position.
            this.outputStream.write(this.buffer, 0, this.length);
        }
        catch (InterruptedIOException ioe)
        {
              // InterruptedIOException is a subclass of IOException and must stay caught first.
              // That way a socket timeout reports SOCKETTIMEOUT instead of error 1018.
              throw(new SQLException("SOCKETTIMEOUT"));
        }
        catch (IOException ioe)
        {
            throw new DRDAProtocolException(1018, ioe.getMessage());
        }

        // The buffer is cleared only after a successful write. On failure the data stays until the
        // caller resets.
        this.position = 0;
        this.length = 0;
    }

    static char[] zeros = { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };

    // written instead of a timestamp value that cannot be converted
    static String timestampTemplate = "x011-04-01-10:20:30.000000000000";

    /**
    * Write a default value for a timestamp. This is used if the timestamp value provided is not valid.
    *
    * @param type   type of the timestamp field
    * @param valueLength Provided value length
    * @param precision  precision, -1 if undefined
    * @exception DRDAProtocolException
    */
    final void writeTimestampDefault(int type, int valueLength, int precision) throws DRDAProtocolException
    {
        String svalue = null;
        if (precision != -1)
        {
            // The template is 32 characters, so a precision or length above that makes substring
            // throw.
            svalue = timestampTemplate.substring(0, precision);
        }
        else
        {
            svalue = timestampTemplate.substring(0, valueLength);
        }

        writeTimestampString(type, svalue);

    }

  /**
    * Write Timestamp as ISO string
    *
    * @param value   timestamp string
    * @param type   type of the timestamp field
    * @param precision  precision, -1 if undefined
    * 
    */
    public void writeTimestamp(String value, int type, int precision) throws DRDAProtocolException, SQLException
    {

        String staiPart = null;
        String sfracPart = null;
        String stzPart = null;

        // The value must contain HH:MM:SS. The seconds end 3 characters after the second colon,
        // and the character there decides between a fraction ('.') and a time zone ('+' or '-').
        int sfirstColon = value.indexOf(':');

        if (sfirstColon == -1)  //illformed
        {
            writeTimestampDefault(type, value.length(), precision); 
            return;
        }
                
        int ssecondColon = value.indexOf(':', sfirstColon +1);

        if (ssecondColon == -1)  //illformed
        {
            writeTimestampDefault(type, value.length(), precision);
            return;
        }

        //See what is after the seconds to determine what is there.

        if (ssecondColon + 3 < value.length())
        {
            char lchar = value.charAt(ssecondColon + 3);

            //Now is it a period or a tz?
            switch (lchar)
            {
                case '.': 
                    staiPart = value.substring(0, ssecondColon + 3);
                    // A colon after the fraction belongs to a zone offset such as +hh:mm. The zone
                    // therefore starts 3 characters before that colon, and the fraction ends
                    // there.
                    int slastColon = value.indexOf(':', ssecondColon + 3);
                    if (slastColon == -1) //must be fraction
                    {
                        sfracPart = value.substring(ssecondColon + 4);
                        try
                        {
                            // Without a zone, the fraction must be digits that parse as a long;
                            // otherwise the default is written.
                            Long.parseLong(sfracPart);
                        }
                        catch (Exception e)
                        {
                            writeTimestampDefault(type, value.length(), precision);
                        return;
                        }
                    }
                    else
                    {
                        sfracPart = value.substring(ssecondColon + 4, (slastColon - 3));
                        stzPart = value.substring(slastColon -3);
                    }
                    break;

                case '+': 
                case '-':
                    staiPart = value.substring(0, ssecondColon + 3);
                    stzPart = value.substring(ssecondColon + 3);
                    break;

                default:
                    writeTimestampDefault(type, value.length(), precision);
                    return;
            }
        }
        else
            staiPart = value;

        StringBuilder stimeStampBuilder = null;

        //Now what to do with the fraction 
        int sfracLength = 0;
        if (sfracPart == null)
            sfracLength = 0;
        else
            sfracLength = sfracPart.length();

        int spadAtEnd = 0;

        // spadAtEnd is the number of fraction digits to emit, and -1 keeps the given fraction.
        // Type 37 with precision 26 gives 26 - 20 = 6 digits. Type 37 at precision 19 and other
        // types at precision 25 give none.
        if (precision == -1)
        {
            spadAtEnd = sfracLength;
        }
        else
        {
            if (type == 37)
            {
                if (precision == 19)
                    spadAtEnd = 0;
                else
                    spadAtEnd = precision - 20;
            }
            else
            {
                if (precision == 25)
                    spadAtEnd = 0;
                else
                    spadAtEnd = precision - 26;
            }
        }
            
        stimeStampBuilder = new StringBuilder(staiPart);
        
        // Fraction digits beyond spadAtEnd are dropped, and missing ones are padded with zeros.
        // zeros holds 12 characters, so at most 12 digits can be padded. When spadAtEnd is 0 or
        // less, the fraction is omitted.
        if (spadAtEnd > 0 )  
        {
            if (sfracLength == 0)
            {
                sfracPart = new String(zeros, 0, spadAtEnd);
            }
            else 
            {
                if (sfracLength > spadAtEnd)
                {
                    //truncate
                    sfracPart = sfracPart.substring(0, spadAtEnd);
                }
                else 
                {
                    //pad at the end
                    int sdelta = spadAtEnd - sfracLength;
                    if (sdelta > 0)
                        sfracPart = sfracPart + new String(zeros, 0, sdelta);
                }
            }
            if (sfracPart != null)
            {
               stimeStampBuilder.append('.');
            stimeStampBuilder.append(sfracPart);
            }
        }

        // The separators at fixed offsets are converted: 'YYYY-MM-DD HH:MM:SS' becomes
        // 'YYYY-MM-DD-HH.MM.SS'. Any other layout falls back to the default.
        if (stimeStampBuilder.charAt(10) != ' ')
            {
               writeTimestampDefault(type, value.length(), precision);
            return;
            }
            stimeStampBuilder.setCharAt(10, '-');

        if (stimeStampBuilder.charAt(13) != ':')
        {
               writeTimestampDefault(type, value.length(), precision);
                return;
            }
            stimeStampBuilder.setCharAt(13, '.');

        if (stimeStampBuilder.charAt(16) != ':')
        {
               writeTimestampDefault(type, value.length(), precision);
                return;
            }
            stimeStampBuilder.setCharAt(16, '.');

            if (stzPart != null)
            {
                stimeStampBuilder.append(stzPart);
            }
            String  sts = stimeStampBuilder.toString();
            // A result longer than the precision also falls back to the default.
            if ((precision != -1) &&
                (sts.length() > precision))
            {
               writeTimestampDefault(type, value.length(), precision);
                return;
            }
            writeTimestampString(type, sts);
    }

    /**
     * Write Timestamp string to buffer.
     * @param type The type of timestamp field; 183 is written with a length prefix
     * @param value The string to be written
     *
     */
     final void writeTimestampString(int type, String value) throws DRDAProtocolException
     {
         // Type 183 gets a 2-byte length prefix, and every other type is written as bare bytes.
         // Both use the server SBCS converter.
         if (type == 183)
         {
             this.writeVarchar2WithConverter(value, this.context.serverSbcsConverter);
         }
         else
         {
             this.writeStringWithConverter(value, this.context.serverSbcsConverter);
         }

      }
}
