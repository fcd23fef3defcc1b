/*
 * Holds a short column value as raw bytes. readValue fills the data buffer from a length-prefixed
 * field and then runs the callback, readRaw skips the field, and getShort decodes the stored
 * bytes. A negative length marks the value as null.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.AccessorState;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class OracleShortValue extends AccessorState implements ValueAccessor {
  private static String footprint = "$Revision: #1 $";

  ProtocolStep callback;

  public OracleShortValue(OracleImplConnection connection, BindInfo bindInfo)
  {
    super(((OracleConnection) connection).context, 168, 2);
  }

  public void setCallback(ProtocolStep callback)
  {
    this.callback = callback;
  }

  public void readValue(PacketReader packetReader) throws NetException, SQLException
  {
    // The reader returns the copied length, negative for a null field; isNull is set only after
    // the callback has run.
    dataLength = packetReader.readLengthPrefixedRange(data, 0, data.length);
    callback.execute(packetReader);
    isNull = (dataLength < 0);
  }

  public void readDefined(PacketReader packetReader) throws NetException, SQLException
  {
    readValue(packetReader);
  }

  public void writeValue(Net8DataOutput out, int arraySize) throws NetException, SQLException
  {
    out.readFully(data, 0, arraySize);
    dataLength = arraySize;
    isNull = (dataLength < 0);
  }

  public void readRaw(PacketReader2 packetReader) throws NetException, SQLException
  {
    // Skips the field without copying, so data and isNull keep their earlier contents.
    packetReader.skipLengthPrefixed();
    callback.execute(packetReader);
  }

  public void reset()
  {
  }

  /**
   * Decodes the data as an unsigned big-endian value of one or two bytes.
   *
   * @param binder Binder context info
   * @return short value, 0 when the value is null
   */
  @Override
  public short getShort(Binder binder) throws SQLException
  {
    short valueAsShort;

    if (isNull)
      return 0;
    else if (dataLength == 1)
      valueAsShort = (short) (data[0] >= 0 ? data[0] : data[0] + 256);
    else {
      // Two bytes combine big-endian, each read as unsigned: 0x01 and 0x2C give 1 << 8 plus 44,
      // that is 300, while a single byte 0xC8 gives 200.
      valueAsShort = (short) (data[0] >= 0 ? data[0] : data[0] + 256);
      valueAsShort = (short) (valueAsShort << 8);
      valueAsShort += (short) (data[1] >= 0 ? data[1] : data[1] + 256);
    }

    return valueAsShort;
  }
}
