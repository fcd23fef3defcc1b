/*
 * Holds one CLOB column value in one of several stores: a char array (storageType 1), a
 * Db2ByteBuffer of chars, a server locator whose data is pulled into that buffer on first read
 * (storageType 3 with no buffer), or a java.sql.Clob handed to setValue. Values come in through
 * setValue, setString, setCharData, setReader, readFrom or the DRDA readValue callbacks. They go
 * out through writeTo, the string, stream and Clob getters, readChars, readFromStream and
 * writeClob. Two separate cursors exist: position is the server read cursor for readCharsAt and
 * materialize, and readOffset is the cursor for readFromStream. copy either resets this object for
 * reuse or, once getObject has exposed it, moves its byte buffer to a fresh instance.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.Db2ClobHolder;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteBuffer;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.Db2ReaderSource;
import com.dalretec.db2util.Db2UtilSource;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2.data.DB2DataNullableVarbinary;
import com.dalretec.jdbc.db2base.Db2BaseData;
import com.dalretec.jdbc.db2base.Db2ClobInputStream;
import com.dalretec.jdbc.db2base.Db2ClobWrapper;
import com.dalretec.jdbc.db2base.Db2ErrorFactory;
import com.dalretec.jdbc.db2base.Db2ProtocolReader;
import com.dalretec.jdbc.db2base.Db2ProtocolWriter;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.zip.Checksum;

public class Db2ClobLocator extends Db2BaseData
  implements WritableValue
{
  private static String revision = "$Revision: #6 $";

  /**
   * Supplies sqlErrors and driverContext, used to turn Db2Exceptions into SQLExceptions and to
   * build the application-facing Db2ClobHolder.
   */
  protected DrdaConfig session;

  /**
   * Character count of the value; reset sets it to -1 for unknown, and materialize then takes it
   * from lobBuffer.
   */
  protected long length;

  /**
   * 1 means charData holds the value; 3 with a null lobBuffer means the data is still on the
   * server and materialize must fetch it; any other value is read from lobBuffer.
   */
  protected byte storageType;

  /**
   * Reads LOB data from the server through the locator.
   */
  protected DrdaQuery stream;
  /**
   * Server locator bytes; materialize does nothing while this is null, and copyFrom copies its
   * first 8 bytes.
   */
  protected byte[] locator;
  /**
   * Set together with locator by setBytes, but reset leaves it alone, so getLocatorBytes still
   * returns the last locator after reset has cleared locator.
   */
  private byte[] locatorBytes;
  /**
   * One-based server read cursor used by readCharsAt; materialize rewinds it to 1.
   */
  protected long position = 1;

  /**
   * Preferred storage.
   */
  protected char[] charData; // length specified separately

  /**
   * Not quite as preferred storage.
   */
  protected char[] charBuffer;
  /**
   * Scratch array grown by getByteBuffer; copy moves it to the new instance and drops this
   * reference so the two never hold it at once.
   */
  protected byte[] byteBuffer;

  /**
   * Last resort storage.
   */
  protected Db2ByteBuffer lobBuffer;

  /**
   * Exposed as the boolean value through getBooleanValue and setBooleanValue; materialize clears
   * it.
   */
  protected boolean loaded = false;
  /**
   * Flag behind setNullFlag and getNullFlag, kept apart from the inherited nullValue; reset sets
   * it to false.
   */
  protected boolean nullable = true;

  /**
   * Its maximum bytes per char scales character lengths to byte lengths, and it encodes chars for
   * the checksum.
   */
  protected CharEncoder charConverter;
  /**
   * Holder handed to the application by getObject, created lazily; copyFrom never copies it.
   */
  protected Db2ClobHolder clobLocator;
  /**
   * Grown by getString and updateChecksum and never shrunk; every returned String is built from it
   * with new String, which copies the chars.
   */
  private char[] charScratch = DrdaConstants.DEFAULT_CHARS; // Scratch buffer for character reads.

  /**
   * Stays true until getObject exposes the holder; copy reuses this object only while it is true.
   */
  protected boolean reusable = true;

  /**
   * Set only by setValue with type 20 and a Clob; when present it is used in place of the other
   * stores by writeTo, getObject and writeClob.
   */
  private Clob clob;

  public Db2ClobLocator (BaseConnection connection, DrdaConfig session, CharEncoder charConverter)
  {
    // 68 is the code copyFrom requires of its source and isCompatible accepts, together with 20.
    super.typeCode = 68;
    this.session = session;
    this.charConverter = charConverter;
    initialize(connection);
  }

  /**
   * Returns the value to an unknown-length, empty state; charBuffer, byteBuffer, locatorBytes,
   * stream, readOffset and nullValue are left as they are.
   */
  public void reset ()
  {
    length = -1;
    locator = null;
    position = 1;
    storageType = 0;
    charData = null;
    lobBuffer = null;
    loaded = false;
    nullable = false;
    clobLocator = null;
    clob = null;
    reusable = true;
  }

  public void release () throws SQLException
  {
  }

  @Override
  public void setValue (int typeCode, Object value) throws SQLException
  {
    // throwIfNull(true) always throws, so a null value ends in an SQLException.
    if (value == null) {
      throwIfNull(true);
      return;
    }
    super.nullValue = false;
    switch (typeCode) {
      case 10: {
        // A String (type 10) is copied into a fresh char array and stored as chars.
        char[] buf = ((String)value).toCharArray();
        storageType = 1;
        setCharData(buf, buf.length);
        break;
      }

      case 20: {
        // A holder that has chars is stored with the holder's own length; otherwise its byte
        // buffer becomes the store.
        if ((value instanceof Db2ClobHolder)) {
          Db2ClobHolder holder = (Db2ClobHolder)value;
          char[] chars = holder.getChars();
          if (chars != null) {
            storageType = 1;
            setCharData(chars, (int)holder.getLength());
          } else {
            storageType = 2;
            setReader(holder.getBuffer());
          }
          break;
        }
        // reset runs first so that no earlier chars, buffer or locator remain; only the Clob
        // reference is kept, with length -1 and storageType 0.
        if ((value instanceof Clob)) {
          reset();
          clob = (Clob)value;
          break;
        }
        // DOES FALL THROUGH
      }

      default: {

        // Reached by every type other than 10 and by type 20 values that are neither holder nor
        // Clob; only a Db2ByteBuffer is accepted here.
        if (!(value instanceof Db2ByteBuffer)) {
          throw new SQLException("It is a development-time error to call 'setData' on this BaseData object.", "HY000");
        }

        storageType = 2;
        setReader((Db2ByteBuffer)value);
      }
    }
    return;
  }

  @Override
  public void copyFrom (Db2BaseData source) throws SQLException
  {
    super.copyFrom(source);
    // Store fields are copied only for a non-null value, and only from another locator of type 68.
    if (!super.nullValue) {
      if (source.getTypeCode() != 68) {
        throw new SQLException("It is a development-time error to call 'populate' on this BaseData object.", "HY000");
      }
      Db2ClobLocator src = (Db2ClobLocator)source;
      storageType  = src.storageType;
      length       = src.length;
      // charData and lobBuffer are shared with the source rather than copied; readFrom reuses a
      // large-enough charData or clears lobBuffer in place, and both objects would then see the
      // change.
      charData     = src.charData;
      lobBuffer    = src.lobBuffer;
      if (src.locator == null) {
        locator = null;
      } else {
        // The locator gets its own 8-byte array so the two objects never write into one locator.
        locator = new byte[8];
        System.arraycopy(src.locator, 0, locator, 0, 8);
      }
      loaded   = src.loaded;
      nullable = src.nullable;
      stream       = src.stream;
      clobLocator = null;  // This one is for the driver application to use (and mustn't be shared).
    }
    return;
  }

  @Override
  public void writeTo (Db2ProtocolWriter protocolWriter) throws SQLException
  {
    // Wire layout read back by readFrom in the same order: null flag, then for a non-null value a
    // store byte (1 for chars, 2 otherwise), the length as a long, then the chars or a reader over
    // the buffer (or over a Clob given to setValue).
    protocolWriter.writeBoolean(super.nullValue);
    if (!super.nullValue) {
      if (storageType == 1) {
        protocolWriter.writeByte((byte) 1);
      } else {
        protocolWriter.writeByte((byte) 2);
      }
      // A Clob's own length is sent because this object's length stays -1 after the reset done in
      // setValue.
      protocolWriter.writeLong(storageType != 1 && clob != null ? clob.length() : length);
      if (storageType == 1) {
        protocolWriter.writeChars(charData, 0, (int)length);
      } else {
        // Locator-backed data is fetched into lobBuffer before the reader is built over it.
        if (storageType == 3 && lobBuffer == null) {
          materialize();
        }
        // If lobBuffer is still null here, the reader from newCharReader throws an IOException on
        // its first read.
        protocolWriter.writeReader(clob != null ? clob.getCharacterStream() : newCharReader());
      }
    }
    return;
  }

  @Override
  public void readFrom (Db2ProtocolReader protocolReader) throws SQLException
  {
    super.nullValue = protocolReader.readBoolean();
    if (super.nullValue) {
      clobLocator = null;
      charData     = null;
      length       = 0;
    } else {
      // writeTo only sends 1 or 2, so after a round trip the value is either chars or buffer,
      // never locator-backed.
      storageType = protocolReader.readByte();
      length      = protocolReader.readLong();
      if (storageType == 1) {
        // An existing array is kept when large enough; for example, reading length 10 into a
        // 16-char array reuses it, and only the first 10 chars are valid.
        if (charData == null || charData.length < length) {
          charData = new char[(int)length];
        }
        protocolReader.readChars(charData, 0, (int)length);
      } else {
        try {
          if (lobBuffer == null) {
            lobBuffer = new Db2ByteBuffer();
          } else {
            lobBuffer.clear();
          }
          Reader reader = protocolReader.readReader();
          // Chars are copied in chunks of up to 32767 through the shared charBuffer and appended
          // to lobBuffer at a running offset.
          char[]        buffer = getCharBuffer(32767);
          int           length;
          long          offset = 0;
          while ((length = reader.read(buffer, 0, 32767)) != -1) {
            lobBuffer.writeChars(offset, buffer, 0, length);
            offset += length;
          }
        } catch (Exception exception) {
          throw session.sqlErrors.toSqlException(exception);
        }
      }
    }
    // Clearing dirty and cache marks the value as freshly loaded from the protocol.
    super.dirty = false;
    super.cache = null;
    return;
  }

  @Override
  public boolean isLob ()
  {
    return true;
  }

  @Override
  public InputStream getBinaryStream (int maxLength, BaseConnection connection, Db2ErrorFactory sqlErrors) throws SQLException
  {
    if (super.nullValue) return null;
    // Char storage is streamed straight from charData; maxLength is applied only on the buffer
    // path below.
    if (storageType == 1) {
      return new Db2ReaderSource(new CharArrayReader(charData, 0, (int)length));
    }
    if (storageType == 3 && lobBuffer == null) {
      materialize();
    }
    // An empty buffer makes the stream end at once instead of the reader throwing for a missing
    // buffer.
    if (lobBuffer == null) {
      lobBuffer = new Db2ByteBuffer();
    }
    InputStream stream = new Db2ClobInputStream(
      new Db2ReaderSource(newCharReader()), -1L, connection, sqlErrors);
    // -1 means no limit, so maxLength is set only for a real cap.
    if (maxLength != -1) {
      ((Db2ClobInputStream)stream).maxLength = maxLength;
    }
    return stream;
  }

  /**
   * Builds a reader with its own offset over the lobBuffer captured at creation, so a later
   * setReader does not affect it; close drops the buffer, and any read after that throws the 1017
   * error as an IOException.
   */
  private final Reader newCharReader ()
  {
    try {
      Reader reader = new Reader() {

        /**
         * Used for reading the LOBs data in a streaming mode.
         */
        Db2ByteBuffer buffer = lobBuffer;
        long offset = 0;

        @Override
        public int read (char[] cbuf, int off, int len) throws IOException
        {
          if (buffer == null) {
            throw new IOException(new Db2Exception(1017).getMessage());
          }
          try {
            // End of data is reached when the offset equals the buffer length; otherwise the count
            // returned by readChars advances the offset.
            if (offset == buffer.length()) return -1;
            // Read up to len characters
            len = buffer.readChars(offset, cbuf, off, len);
            offset += len;
            return len;
          } catch (Db2Exception exception) {
            throw new IOException(exception.getMessage());
          }
        }

        @Override
        public void close () throws IOException
        {
          buffer = null;
        }
      };
      return reader;
    } catch (Throwable unthrowable) {
      // To placate compiler - impossible to get here!
      throw rethrow(unthrowable);
    }
  }

  @Override
  public InputStream getAsciiStream (int maxLength, BaseConnection connection, Db2ErrorFactory sqlErrors, boolean ascii) throws SQLException
  {
    // The ascii flag is ignored; the result is the same stream getBinaryStream returns.
    return getBinaryStream(maxLength, connection, sqlErrors);
  }

  @Override
  public String getString (int maxLength, Db2ErrorFactory sqlErrors) throws SQLException
  {
    if (super.nullValue) return null;
    if (storageType == 3 && lobBuffer == null) {
      materialize();
    }
    long length = this.length;
    // Caps the result; for example, a length of 100 with maxLength 40 returns the first 40 chars.
    if (maxLength != -1 && length > maxLength) {
      length = maxLength;
    }
    if (length == 0) {
      return "";
    }
    // Lengths that cannot index a char array are rejected with error 6024.
    if (length >= Integer.MAX_VALUE) {
      throw sqlErrors.createError(6024);
    }
    if (storageType == 1) {
      return new String(charData, 0, (int)length);
    }
    try {
      if (charScratch.length < length) {
        charScratch = new char[(int)length];
      }
      lobBuffer.readChars(0, charScratch, 0, (int)length);
      return new String(charScratch, 0, (int)length);
    } catch (Db2Exception exception) {
      throw sqlErrors.createError(exception);
    }
  }

  @Override
  public Object getObject () throws SQLException
  {
    if (super.nullValue) return null;
    // A Clob from setValue is returned as is; otherwise the shared holder is returned, and marking
    // the object non-reusable stops copy from resetting it under the application.
    if (clob != null) return clob;
    if (clobLocator == null) {
      clobLocator = new Db2ClobHolder(session.driverContext, this);
    }
    reusable = false;
    return clobLocator;
  }


  @Override
  public Clob getClob (BaseConnection connection, Db2ErrorFactory sqlErrors) throws SQLException
  {
    if (super.nullValue) {
      return null;
    }
    // Each call wraps the same holder in a new Db2ClobWrapper.
    if (clobLocator == null) {
      getObject();
    }
    return new Db2ClobWrapper(clobLocator, connection, sqlErrors);
  }


  @Override
  public long updateChecksum (DB2DataNullableVarbinary column, Checksum sum, long value)
  {
    // Returns value unchanged for null or on any exception; otherwise it returns sum.getValue()
    // after feeding the encoded bytes of the whole value.
    if (super.nullValue) return value;
    try {
      if (storageType != 1) {
        // Run through the data base the hard way.
        if (charScratch.length < 0x3fff) {
          charScratch = new char[0x3fff];
        }
        byte[] bytesScratch = new byte[0x3fff*charConverter.getMaxBytesPerChar()];
        long   totalCount   = 0;
        int    actualCount;
        // readChars returns -1 at the end, and totalCount serves as the zero-based read position.
        while ((actualCount = readChars(totalCount, charScratch, 0, 0x3fff)) != -1) {
          int encodedLength = charConverter.encode(charScratch, 0, actualCount, bytesScratch, 0);
          sum.update(bytesScratch, 0, encodedLength);
          totalCount += actualCount;
        }
      } else {
        // We've got a nice array
        byte[] bytes = new byte[(int)(length*charConverter.getMaxBytesPerChar())];
        int encodedLength = charConverter.encode(charData, 0, (int)length, bytes, 0);
        sum.update(bytes, 0, encodedLength);
      }
      return sum.getValue();
    } catch (Exception exception) {
      return value;
    }
  }

  /**
   * Both this and writeData hand the object to readValue as the target it fills from the reader.
   */
  public void writeToProtocol (DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor descriptor)
    throws SQLException, Db2Exception
  {
    descriptor.dataTypes.readValue(request, reader, descriptor, this);
  }

  public void writeData (DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor descriptor)
    throws SQLException, Db2Exception
  {
    descriptor.dataTypes.readValue(request, reader, descriptor, this);
  }

  public final void writeClob (DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor)
    throws SQLException, Db2Exception
  {
    // The payload is written only when DrdaDataTypes.writeBoolean returns false for the null flag;
    // a Clob is wrapped in a Db2CharacterStreamReader so its characters go through the same
    // writeValue.
    if (!DrdaDataTypes.writeBoolean(writer, super.nullValue)) {
      if (clob != null) {
        Db2CharacterStreamReader         reader = new Db2CharacterStreamReader(super.context, charConverter);
        reader.setReader(clob.getCharacterStream());
        descriptor.dataTypes.writeValue(request, writer, descriptor, reader);
      } else {
        descriptor.dataTypes.writeValue(request, writer, descriptor, this);
      }
    }
    return;
  }

  /**
   * While reusable, this object is reset and returned; otherwise a fresh locator takes over the
   * storage type and byteBuffer, leaving the exposed object untouched.
   */
  public WritableValue copy ()
  {
    Db2ClobLocator locator;
    if (reusable) {
      locator = this;
      locator.reset();
    } else {
      locator = new Db2ClobLocator(getConnection(), session, charConverter);
      locator.reset();
      locator.storageType = storageType;
      locator.byteBuffer = byteBuffer;
      byteBuffer = null;
    }
    return locator;
  }

  /**
   * Always false; null state lives in nullable and the inherited nullValue.
   */
  public final boolean isNull ()
  {
    return false;
  }

  public final void setNullFlag (boolean flag)
  {
    nullable = flag;
  }

  public final boolean getNullFlag ()
  {
    return nullable;
  }

  public final boolean getBooleanValue ()
  {
    return loaded;
  }

  public final void setBooleanValue (boolean value)
  {
    loaded = value;
  }

  public final void setLong (long value)
  {
    length = value;
  }

  public final long getLong ()
  {
    // For a known length and a variable-width encoder, the value is scaled to bytes; for example,
    // 10 chars at 4 bytes per char gives 40. An unknown length of -1 passes through.
    if (length != -1 && charConverter.isVariableWidth()) {
      return length*charConverter.getMaxBytesPerChar();
    } else {
      return length;
    }
  }

  public final char[] getCharData ()
  {
    return charData;
  }

  /**
   * Non-null data drops lobBuffer so the char path takes over; storageType is not changed here and
   * must be set by the caller.
   */
  public final void setCharData (char[] data, int length)
  {
    charData      = data;
    this.length = length;
    if (data != null) {
      lobBuffer = null;
    }
  }

  /**
   * Grows but never shrinks, and contents are not kept when it grows.
   */
  public final char[] getCharBuffer (int minimumLength)
  {
    if (charBuffer == null || charBuffer.length < minimumLength) {
      charBuffer = new char[minimumLength];
    }
    return charBuffer;
  }

  public byte[] getByteBuffer (int minimumLength)
  {
    if (byteBuffer == null || byteBuffer.length < minimumLength) {
      byteBuffer = new byte[minimumLength];
    }
    return byteBuffer;
  }

  public final Db2ByteBuffer getReader ()
  {
    return lobBuffer;
  }

  /**
   * A non-null buffer sets length from its contents and drops charData; null leaves both as they
   * are.
   */
  public final void setReader (Db2ByteBuffer reader)
  {
    lobBuffer = reader;
    if (reader != null) {
      length = reader.length();
      charData  = null;
    }
  }

  public final byte[] getBytes ()
  {
    return locator;
  }

  public final void setBytes (byte[] bytes)
  {
    locator = bytes;
    locatorBytes = bytes;
  }

  public byte[] getLocatorBytes ()
  {
    return locatorBytes;
  }

  /**
   * Sets the storage type directly, for example 3 to mark data still held on the server.
   */
  public final void setByte (byte b)
  {
    storageType = b;
  }

  public final byte getByte ()
  {
    return storageType;
  }

  public final CharEncoder getDescriptor ()
  {
    return charConverter;
  }

  public final Db2ByteSource getInputStream ()
    throws SQLException
  {
    // Streams are not offered for this type, and setInputStream rejects any stream.
    return null; // This variant doesn't do streams
  }

  public final void setInputStream (Db2ByteSource stream)
    throws SQLException
  {
    throw DrdaDataTypes.unsupportedConversionError("CLOB", "buffer");
  }

  public final int getLengthAsInt ()
    throws SQLException
  {
    return (int)length;
  }

  /**
   * Unlike getLong, this always scales by the given encoder's maximum bytes per char; for example,
   * 10 chars at 3 bytes per char gives 30.
   */
  public final int getEncodedLength (CharEncoder charConverter)
    throws SQLException
  {
    if (length != -1) {
      return (int)(length*charConverter.getMaxBytesPerChar());
    } else {
      return (int)length;
    }
  }

  public void throwIfNull (boolean nullValue)
    throws SQLException
  {
    if (nullValue) {
      throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }
  }

  public final int readBytes (long position, byte[] stream, int offset, int length)
    throws Db2Exception, SQLException
  {
    throw DrdaDataTypes.unsupportedConversionError("CLOB", "byte[]");
  }

  /**
   * Zero-based read; for example, with length 10, position 7 and a request for 5, the char path
   * copies 3, and position 10 returns -1. The buffer path leaves clipping to lobBuffer.readChars.
   */
  public final int readChars (long position, char[] destination, int offset, int length)
    throws Db2Exception, SQLException
  {
    if (storageType == 1) {
      if (position >= this.length) return -1;
      if (length == 0) return 0;
      if (length > this.length - position) {
        length = (int)(this.length - position);
      }
      System.arraycopy(charData, (int)position, destination, offset, length);
      return length;
    }
    if (storageType == 3 && lobBuffer == null) {
      // We've got a server position.
      // It's time to get the data.
      materialize();
    }
    if (lobBuffer != null) {
      if (position >= lobBuffer.length()) {
        // We're at the end of the data.
        return -1;
      }
      return lobBuffer.readChars(position, destination, offset, length);
    }
    return -1;
  }

  /**
   * offset is one-based like position; for example, from position 1 an offset of 101 seeks 100
   * forward, and from position 201 an offset of 51 seeks 50 from the start. Variable-width
   * encoders scale the requested amount to bytes. After the seek, position equals offset, and
   * readLobChunk advances it by the chars read.
   */
  public long readCharsAt (long offset, char[] dest, int start, int maxLen)
    throws SQLException
  {
    try {
      // Read from the database
      boolean read_from_start = offset < position;
      long      seek_amt        = (read_from_start ? offset-1 : offset-position);
      int       read_amt        = maxLen;
      if (charConverter.isVariableWidth()) {
        if (charConverter.getMaxBytesPerChar() > 1) {
          read_amt *= charConverter.getMaxBytesPerChar();
        }
      }
      if (seek_amt != 0) {
        stream.seek(this, seek_amt, read_from_start);
        position = offset;
        // After a seek the bind continues from the new place rather than from the start.
        read_from_start = false;
      }
      stream.bindLocator(locator, read_amt, false, read_from_start);
    } catch (Db2Exception exception) {
      throw ((BaseDriverContext)session.driverContext).sqlErrors.toSqlException(exception);
    }
    int data_read = stream.readLobChunk(this, false, false, null, dest, start, maxLen);
    position += data_read;
    return data_read;
  }

  /**
   * Does nothing without a locator; a moved cursor is rewound to 1 and the buffer cleared before
   * the query seeks to 0. An unknown length is then read from lobBuffer, so lobBuffer must exist
   * after the seek.
   */
  public void materialize () throws SQLException
  {
    if (locator == null) return;
    if (position > 1) {
      position = 1;
      try {
        if (lobBuffer != null) {
          lobBuffer.clear();
        }
      } catch (Db2Exception exception) {
        throw session.sqlErrors.toSqlException(exception);
      }
    }
    stream.seek(this, 0, false, false);
    if (length == -1) {
      length = lobBuffer.length();
    }
    loaded = false;
  }

  @Override
  public final void setString (String string)
    throws SQLException
  {
    storageType = 1;
    int length = string.length();
    // charData ends up aliasing charBuffer, so later users of getCharBuffer write into the same
    // array.
    char[] chars = getCharBuffer(length);
    string.getChars(0, length, chars, 0);
    setCharData(chars, length);
  }

  @Override
  public final boolean isCompatible (int typeCode)
  {
    return typeCode == super.typeCode || typeCode == 20;
  }

  public void setStream (DrdaQuery stream)
    throws SQLException
  {
    this.stream = stream;
  }

  /**
   * Read position used by readFromStream.
   */
  private long readOffset;
  private int[] countHolder = new int[1]; // Receives the count consumed by readBytesTo.
  /**
   * flush restarts the read at 0. For chars, fill encodes from readOffset into buffer and reports
   * the chars consumed, which advance readOffset, and the bytes produced, which are returned. At
   * the end, leftover buffered data is drained first, then a final flushing fill returns -1. The
   * buffer path gets the consumed count back through countHolder.
   */
  public int readFromStream (Db2UtilSource stream, byte[] buffer, int offset, int maxLength, boolean flush)
    throws Db2Exception, SQLException
  {
    if (flush) {
      readOffset = 0;
    }

    //note - readOffset indicates how much data has been read into the clob from the database or client.

    if (storageType == 1) {
      if (readOffset >= this.length) {
        // We're at the end of available data.
        if (stream.hasRemaining()) {
          // We need to store any unused buffered data before quitting.
          stream.fill(null, 0, 0, buffer, offset, maxLength, false);
          readOffset += stream.getConsumed(); // Make sure that the next pass reads any unused data.
          return stream.getReadCount();
        } else {
          stream.fill(null, 0, 0, null, 0, 0, true); // Flush any leftover byte-buffers.
          return -1;
        }
      } else {
        if (maxLength == 0) return 0;
      }
      stream.fill(charData, (int)readOffset, (int)(this.length-readOffset),
                  buffer, offset, maxLength, false);
      readOffset += stream.getConsumed();
      return stream.getReadCount();
    }
    if (storageType == 3 && lobBuffer == null) {
      // We've got a server position.
      // It's time to get the data.
      materialize();
    }
    if (lobBuffer != null) {
      if (readOffset >= lobBuffer.length()) {
        stream.fill(null, 0, 0, null, 0, 0, true); // Flush any leftover byte-buffers.
        return -1;
      }
      lobBuffer.readBytesTo(readOffset, buffer, offset, maxLength, stream, this.countHolder);
      readOffset += countHolder[0];
      return stream.getReadCount();
    }
    return -1;
  }

  /**
   * Delegates to writeValue with the column index and length.
   */
  public void writeValue (DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor descriptor, short index, int length)
    throws SQLException, Db2Exception
  {
    descriptor.dataTypes.writeValue(request, writer, descriptor, this, index, length);
  }

  /**
   * Throws any Throwable without declaring it; the return type lets callers write throw
   * rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T)x;
   }

}
