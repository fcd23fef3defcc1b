/*
 * Holds a variable-length byte value with type code 162 in the inherited data array and
 * dataLength. The network readers fill it from length-prefixed bytes and set isNull from a
 * negative dataLength, and the PacketReader paths hand the reader on to the ProtocolStep.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.AccessorState;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class OracleRawValue extends AccessorState implements ValueAccessor
{
  private static String footprint =
    "$Revision: #1 $";
  ProtocolStep sink;
  /**
   * One-slot box that lets readLengthPrefixedInto hand back a different array, which readDefined
   * then keeps as data.
   */
  byte[][] holder = new byte[1][];

  /**
   * The new array gets other's full capacity, but only its first dataLength bytes are copied; zero
   * or a negative length copies nothing.
   */
  public OracleRawValue(OracleRawValue other) {
    super(((BaseAccessor)other).context, ((BaseAccessor)other).typeCode, other.data.length);

    this.dataLength = other.dataLength;
    if (this.dataLength > 0) {
      System.arraycopy(other.data, 0, this.data, 0, other.dataLength);
    }
    this.isNull = ((BaseAccessor)other).isNull;
  }

  public OracleRawValue(OracleImplConnection connection, BindInfo info)
  {
    super(((OracleConnection)connection).context, 162, info.getSize());
  }

  public OracleRawValue(OracleImplConnection connection, BindInfo info, int length)
  {
    super(((OracleConnection)connection).context, 162, length);
  }

  public void setCallback(ProtocolStep sink)
  {
    this.sink = sink;
  }

  public void readValue(PacketReader reader)
    throws NetException, SQLException
  {
    // Reads into the existing array, capped at its capacity; isNull is updated from the returned
    // length only after the sink has run.
    this.dataLength = reader.readLengthPrefixedRange(this.data, 0, this.data.length);
    this.sink.execute(reader);
    this.isNull = (this.dataLength < 0);
  }

  public void readDefined(PacketReader reader)
    throws NetException, SQLException
  {
    this.holder[0] = this.data;
    this.dataLength = reader.readLengthPrefixedInto(this.holder);
    this.data = this.holder[0];
    this.sink.execute(reader);
    this.isNull = (this.dataLength < 0);
  }

  /**
   * Reads exactly length bytes into data from offset 0, so length must fit the array's capacity.
   */
  public void writeValue(Net8DataOutput reader, int length) throws NetException, SQLException
  {
    reader.readFully(this.data, 0, length);
    this.dataLength = length;
    this.isNull = (this.dataLength < 0);
  }
  /**
   * Skips the value without storing it; data and isNull keep their earlier state.
   */
  public void readRaw(PacketReader2 reader) throws NetException, SQLException {
    reader.skipLengthPrefixed();
    this.sink.execute(reader);
  }

  public void reset() {
  }

  @Override
  public BaseAccessor copy() throws SQLException {
    return new OracleRawValue(this);
  }
}
