/*
 * Holds one row-id value as four numeric parts (object, file, block, row) and moves it between the
 * wire, a bind buffer and an 18-byte text form. readValue and readFrom fill the parts and clear
 * the cached string, and writeTo emits them. getString encodes the parts through encodeParts, six
 * bits per output byte, and caches the result only when no length limit applies. The callback set
 * by setCallback runs after every readValue and readRaw, so it must be set before either is used.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class OracleRowIdValue extends BaseAccessor implements ValueAccessor {
  private static String footprint = "$Revision: #2 $";

  /**
   * Next protocol step; readValue and readRaw call it after consuming this value, so leaving it
   * null makes them throw NullPointerException.
   */
  ProtocolStep callback;
  Object cachedObject;
  /**
   * -1 means nothing is cached; 10 means cachedObject holds the unlimited-length string from
   * getString.
   */
  int cacheType;

  /**
   * Copies the type, null flag, context and four parts only; callback, cache and encoded buffer
   * start unset.
   */
  public OracleRowIdValue(OracleRowIdValue other)
  {
    typeCode = other.typeCode; isNull = other.isNull; context = other.context;
    objectNumber = other.objectNumber; fileNumber = other.fileNumber;
    blockNumber = other.blockNumber; rowNumber = other.rowNumber;
  }

  public OracleRowIdValue(OracleImplConnection connection, BindInfo bindInfo)
  {
    typeCode = 167;
    context = ((OracleConnection) connection).context;
    isNull = true;
  }

  @Override
  public void writeTo(OracleDataOutput out) throws SQLException
  {
    // A -1 indicator marks null; otherwise 0 precedes the four parts as longs, in the order
    // readFrom reads them.
    if (isNull)
      out.writeInt(-1);
    else {
      out.writeInt(0);
      out.writeLong(objectNumber);
      out.writeLong(fileNumber);
      out.writeLong(blockNumber);
      out.writeLong(rowNumber);
    }
  }

  @Override
  public void readFrom(DefineInfo defineInfo) throws SQLException
  {
    cachedObject = null;
    cacheType = -1;
    int rowIdLen = defineInfo.readInt();
    if (rowIdLen == -1)
      isNull = true;
    else {
      isNull = false;
      objectNumber = defineInfo.readLong();
      fileNumber = defineInfo.readLong();
      blockNumber = defineInfo.readLong();
      rowNumber = defineInfo.readLong();
    }
  }

  public void setCallback(ProtocolStep callback)
  {
    this.callback = callback;
  }

  public void readValue(PacketReader packetReader) throws NetException, SQLException
  {
    // A zero leading byte means null and leaves the previous parts in place; only isNull changes.
    int rowIdLen = packetReader.readByte();
    if (rowIdLen==0)
      isNull = true;
    else {
      objectNumber = packetReader.readCompactLong();
      fileNumber = packetReader.readUnsignedShort();

      // One byte between the file and block numbers is read and discarded.
      packetReader.readByte();

      blockNumber = packetReader.readCompactLong();
      rowNumber = packetReader.readUnsignedShort();

      if (objectNumber == 0 && fileNumber == 0 && blockNumber == 0 && rowNumber == 0)
        isNull = true;
      else isNull = false;
    }

    callback.execute(packetReader);
    cachedObject = null;
    cacheType = -1;
  }

  public void readDefined(PacketReader packetReader) throws NetException, SQLException
  {
    readValue(packetReader);
  }

  public void writeValue(Net8DataOutput out, int arraySize) throws NetException, SQLException
  {
  }

  /**
   * Consumes the same layout as readValue without storing anything, so the reader stays aligned
   * for the next column.
   */
  public void readRaw(PacketReader2 packetReader) throws NetException, SQLException
  {
    if (packetReader.readByte() != 0) {
      packetReader.skipSignedCompactInt();
      packetReader.skipUnsignedShort();

      packetReader.skipByte();

      packetReader.skipSignedCompactInt();
      packetReader.skipUnsignedShort();
    }
    callback.execute(packetReader);
  }

  public void reset()
  {
  }

  @Override
  public void copyFrom(BaseAccessor source) throws SQLException
  {
    // Parts are copied only when the value is non-null after the base copy; the cast requires the
    // source to be an OracleRowIdValue.
    super.copyFrom(source);
    cachedObject = null;
    cacheType = -1;
    if (!isNull) {
      objectNumber = ((OracleRowIdValue)source).objectNumber;
      fileNumber = ((OracleRowIdValue)source).fileNumber;
      blockNumber = ((OracleRowIdValue)source).blockNumber;
      rowNumber = ((OracleRowIdValue)source).rowNumber;
    }
  }

  @Override
  public BaseAccessor copy() throws SQLException
  {
    return new OracleRowIdValue(this);
  }

  /**
   * Allocates the 18-byte buffer once and reuses it: 6 + 3 + 6 + 3 bytes for object, file, block
   * and row.
   */
  final void fillEncodedBuffer()
  {
    if (encodedBuffer==null)
      encodedBuffer = new byte[18];
    encodeParts(objectNumber, fileNumber, blockNumber, rowNumber, encodedBuffer, 0);
  }

  @Override
  public String getString(int length, Binder binder) throws SQLException
  {
    if (isNull)
      return null;
    else {
      String result;
      // Clearing the sign bit turns -1, as passed by getValue, into Integer.MAX_VALUE, meaning no
      // limit; a limit of 10 keeps the first 10 of the 18 characters.
      int maxLen = length & 0x7fffffff;

      if (maxLen==Integer.MAX_VALUE) {
        if (cacheType==10)
          return (String)cachedObject;
        else {
          fillEncodedBuffer();
          result = new String(encodedBuffer, 0, encodedBuffer.length);
          cachedObject = result;
          cacheType = 10;
          return result;
        }
      } else {
        // A limited request reuses a cached string but never stores its own.
        if (cacheType==10)
          result = (String)cachedObject;
        else {
          fillEncodedBuffer();
          result = new String(encodedBuffer, 0, encodedBuffer.length);
        }

        if (maxLen < result.length())
          result = result.substring(0, maxLen);

        return result;
      }
    }
  }

  @Override
  public Object getValue() throws SQLException
  {
    return getString(-1, context.getBinder());
  }

  long objectNumber;
  long fileNumber;
  long blockNumber;
  long rowNumber;
  byte[] encodedBuffer;

  /**
   * Maps each 6-bit group, 0 to 63, to the byte written for it.
   */
  static byte[] base64Alphabet = {
    65, 66, 67, 68,  69,  70,  71,  72,  // 0-7
    73, 74, 75, 76,  77,  78,  79,  80,  // 8-15
    81, 82, 83, 84,  85,  86,  87,  88,  // 16-23
    89, 90, 97, 98,  99,  100, 101, 102, // 24-31
    103,104,105,106, 107, 108, 109, 110, // 32-39
    111,112,113,114, 115, 116, 117, 118, // 40-47
    119,120,121,122, 48,  49,  50,  51,  // 48-55
    52, 53, 54, 55,  56,  57,  43,  47   // 56-63
  };

  public static void encodeParts(long objectNumber, long fileNumber, long blockNumber,
                                 long rowNumber, byte[] target, int offset)
  {
    offset = encodeChunk(target, objectNumber, 6, offset);
    offset = encodeChunk(target, fileNumber, 3, offset);
    offset = encodeChunk(target, blockNumber, 6, offset);
    offset = encodeChunk(target, rowNumber, 3, offset);
  }

  /**
   * Fills charCount bytes right to left and returns the offset just past them. For value 65,
   * charCount 3, offset 6: slot 8 gets entry 1 and value becomes 1; slot 7 gets entry 1 and value
   * becomes 0; slot 6 gets entry 0; the method returns 9.
   */
  private static int encodeChunk(byte[] target, long value, int charCount, int offset)
  {
    int limit = offset + charCount;
    while (charCount > 0) {
      target[offset+charCount-1] = base64Alphabet[(int)value & 64-1];
      // Only the low 26 bits survive each shift, so only bits 0 to 31 of the input can reach the
      // output.
      value = (value>>> 6) & (1L<<(6*4+2))-1;
      charCount--;
    }

    return limit;
  }
}
