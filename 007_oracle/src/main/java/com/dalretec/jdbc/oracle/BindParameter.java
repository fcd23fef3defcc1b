/*
 * Carries one bind parameter: its wire type code, size and flag metadata, the input bytes to send
 * and any values read back. writeValue picks an encoding by dataType and writes a LOB source, a
 * buffer slice or a locator to a PacketWriter. readOutput reads returned values from a
 * PacketReader into parallel byte and length arrays, which the getters then serve. isOutput takes
 * its answer from bit 0x10 of the override flags, or of the status flags while no override is set.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.ErrorFactory;
import com.dalretec.jdbc.oraclebase.LobWrapper;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.oracleutil.CharacterConverter;
import com.dalretec.oracleutil.DiagnosticUtil;
import com.dalretec.oracleutil.LobLocator;
import com.dalretec.oracleutil.OracleSqlException;

import java.sql.SQLException;

public class BindParameter
{
  private static String footprint = "$Revision: #1 $";
  public int dataType;
  public int maxSize;
  public int flags;
  public long lobLength;
  /**
   * The default of 32 leaves bit 0x10 clear, so a fresh parameter is not an output until that bit
   * is set here or through an override.
   */
  public int statusFlags = 32;
  /**
   * -1 means no override; any other value fully replaces statusFlags in isOutput, and initialize
   * resets it to -1.
   */
  private int overrideFlags = -1;
  public int bufferSize;
  public int bufferOffset;
  public CharacterConverter binder;
  /**
   * Together with offset and length this is the slice writeValue sends for input types; a null
   * buffer is sent as a single zero byte.
   */
  public byte[] buffer;
  public int length;
  public int offset;
  /**
   * Used only by type 109: its bytes follow the header in writeValue, and its presence decides
   * whether a length or a zero byte is written.
   */
  public LobLocator locator;
  /**
   * Filled by readOutput with one entry per returned value; a null entry marks a value with
   * nonzero status or no data, and its length stays 0.
   */
  private byte[][] valueBytes;
  private int[] valueLengths;
  private int valueCount = 0;

  /**
   * When set, this LOB takes precedence over buffer for types 1, 8, 23 and 24.
   */
  public LobWrapper lobSource;
  public ColumnInfo[] columns;
  private static byte[] EMPTY_BYTES = new byte[0];
  public DataTypeDescriptor type;

  /**
   * Clears lobSource and the override, but leaves buffer, offset, length, locator and previously
   * read values as they were.
   */
  public void initialize(int dataType, int maxSize, int flags,
                         int lobLength, int bufferSize, int bufferOffset,
                         DataTypeDescriptor type, CharacterConverter binder) {
    this.dataType = dataType;
    this.maxSize = maxSize;
    this.flags = flags;
    this.lobLength = lobLength;
    this.bufferSize = bufferSize;
    this.bufferOffset = bufferOffset;
    this.type = type;
    this.binder = binder;
    this.lobSource = null;
    this.overrideFlags = -1;
  }

  public boolean isOutput() {
    if (overrideFlags == -1) {
      return ((statusFlags & 0x10) != 0);
    }
    return ((overrideFlags & 0x10) != 0);
  }

  public void setOverrideFlags(int flags)
  {
    overrideFlags = flags;
  }

  /**
   * Copies metadata and both flag fields, sharing the binder, lobSource and type references;
   * buffer, slice, locator and read values are not copied.
   */
  public void copyFrom(BindParameter that) {
    this.dataType = that.dataType;
    this.maxSize = that.maxSize;
    this.flags = that.flags;
    this.lobLength = that.lobLength;
    this.bufferSize = that.bufferSize;
    this.bufferOffset = that.bufferOffset;
    this.binder = that.binder;
    this.statusFlags = that.statusFlags;
    this.overrideFlags = that.overrideFlags;
    this.lobSource = that.lobSource;
    this.type = that.type;
  }

  /**
   * Valid only while at most one value was read; with two or more, error 7049 is raised rather
   * than silently returning the first.
   */
  public byte[] getFirstBytes(ErrorFactory errorFactory) throws SQLException
  {
    if (valueCount > 1) {
      throw errorFactory.create(7049);
    }
    return valueBytes[0];
  }

  public int getFirstLength(ErrorFactory errorFactory) throws SQLException
  {
    if (valueCount > 1) {
      throw errorFactory.create(7049);
    }
    return valueLengths[0];
  }

  /**
   * An index at or past valueCount raises error 7049.
   */
  public byte[] getBytesAt(int index, ErrorFactory errorFactory) throws SQLException
  {
    if (index >= valueCount) {
      throw errorFactory.create(7049);
    }
    return valueBytes[index];
  }

  public int getLengthAt(int index, ErrorFactory errorFactory) throws SQLException
  {
    if (index >= valueCount) {
      throw errorFactory.create(7049);
    }
    return valueLengths[index];
  }

  /**
   * Returns the internal array itself, so changes made through it show up in this parameter.
   */
  public byte[][] getAllBytes() {
    return valueBytes;
  }

  public int getValueCount() {
    // A single null value counts as no values: one entry holding null gives 0, one holding bytes
    // gives 1.
    if (valueCount == 1) {
      return (valueBytes[0] == null) ? 0 : 1;
    }
    return valueCount;
  }

  /**
   * Only grows: a new array replaces a missing or too small one and starts empty, while a larger
   * existing buffer is kept as is.
   */
  public void ensureBuffer(int size) {
    if ((buffer == null) || (size > buffer.length))
      buffer = new byte[size];
  }

  /**
   * Each call allocates fresh arrays sized numValues, replacing any results from an earlier call.
   */
  public void readOutput(int numValues, PacketReader reader)
    throws com.dalretec.oracleutil.OracleSqlException, SQLException
  {
    valueBytes = new byte[numValues][];
    valueLengths = new int[numValues];
    valueCount = numValues;

    switch (dataType) {
    case 1:
    case 2:
    case 6:
    case 8:
    case 11:
    case 12:
    case 23:
    case 24:
    case 96:
    case 100:
    case 101:
    case 102:
    case 104:
    case 180:
    case 181:
    case 208:
    case 231:
      // For these types each value is read with readBytes(4000), then its status; only status 0
      // keeps the bytes.
      for (int i = 0; i < numValues; i++) {
        byte[] rawBytes = reader.readBytes(4000);
        if (reader.readStatus() == 0) {
          valueBytes[i] = rawBytes;
          valueLengths[i] = rawBytes.length;
        } else {
          valueBytes[i] = null;
        }
      }
      break;
    case 109:
      for (int i = 0; i < numValues; i++) {
        // A length-prefixed header is skipped, then a long gives the real value length and one
        // more chunk is skipped before the data.
        int byteCount = reader.readLength();
        reader.skip(4 + byteCount);
        int realValueLength = (int)reader.readLong();
        reader.skipChunk();
        if (realValueLength == 0) {
          valueBytes[i] = null;
        } else {
          // Data starts at index 1 after a zero byte: a real length of 10 gives an 11-byte array
          // and a length of 1 plus the bytes read.
          valueBytes[i] = new byte[realValueLength + 1];
          valueBytes[i][0] = 0;
          valueLengths[i] = (1 + reader.readBytes(valueBytes[i], 1, realValueLength));
        }
        // The status is consumed to stay aligned in the stream; the value is kept whatever it
        // says.
        reader.readStatus();
      }

      break;
    case 112:
    case 113:
    case 114:
      for (int i = 0; i < numValues; i++) {
        byte[] rawBytes = null;
        // A zero length prefix leaves the value null; otherwise lobLength bytes are read.
        if (reader.readLength() != 0) {
          rawBytes = reader.readBytes((int)lobLength);
        }
        if (reader.readStatus() == 0) {
          valueBytes[i] = rawBytes;
          valueLengths[i] = (rawBytes == null) ? 0 : rawBytes.length;
        } else {
          valueBytes[i] = null;
        }
      }
      break;
    default:
      // Arrays are already allocated here, so for an unknown type every entry stays null.
      DiagnosticUtil.check("Unexpected output parameter type", false);
    }
  }

  public void writeValue(PacketWriter packet) throws OracleSqlException {
    try {
      switch (dataType) {
      case 1:
      case 8:
        // A LOB source is streamed through the character converter in binder instead of the
        // buffer.
        if (lobSource != null) {
          BaseConnection conn = lobSource.getConnection();
          packet.writeLob(lobSource.getLobData(-1, conn, conn.getVersion()), binder);
        }
        else if (buffer == null) {
          packet.writeByte((byte)0);
        }
        else {
          packet.writeBytes(buffer, offset, length);
        }
        break;
      case 6:
      case 12:
      case 96:
      case 100:
      case 101:
      case 102:
      case 180:
      case 181:
      case 231:
        if (buffer == null)
          packet.writeByte((byte)0);
        else {
          packet.writeBytes(buffer, offset, length);
        }
        break;
      case 23:
      case 24:
        if (lobSource != null) {
          BaseConnection conn = lobSource.getConnection();
          packet.writeBytes(lobSource.getBytes(-1, conn, conn.getVersion()));
        }
        else if (buffer == null) {
          packet.writeByte((byte)0);
        }
        else {
          packet.writeBytes(buffer, offset, length);
        }
        break;
      case 112:
      case 113:
        // For these types the LOB length precedes the data, even when the data is the single zero
        // byte.
        packet.writeLong(lobLength);

        if (buffer == null)
          packet.writeByte((byte)0);
        else {
          packet.writeBytes(buffer, offset, length);
        }
        break;
      case 109:
        // Layout: four fill bytes, the length or a zero byte without a locator, two bytes of 1,
        // then the locator bytes if any.
        packet.writeFill(4);

        if (locator != null)
          packet.writeLength(length);
        else {
          packet.writeByte((byte)0);
        }
        packet.writeByte((byte)1);
        packet.writeByte((byte)1);

        if (locator != null)
          packet.writeBytes(locator.getBytes());
        break;
      default:
        DiagnosticUtil.check("Unexpected data type", false);
      }
    } catch (Exception e) {
      // Every failure, including the diagnostic check, surfaces as error 1030 with the original
      // exception discarded.
      throw new OracleSqlException(1030);
    }
  }
}
