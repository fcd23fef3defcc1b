package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.OracleColumnInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleValue;
import com.dalretec.jdbc.oraclebase.RawValueBase;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oracle.net8.PacketSource;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * A fixed-capacity RAW value (type 162) whose byte array is sized at construction.
 */
public class OracleRawValue extends RawValueBase implements PacketValue
{
  private static String footprint =
    "$Revision: #1 $";
  PacketSink sink;
  byte[][] holder = new byte[1][];

  public OracleRawValue(OracleRawValue other) {
    // The new array matches the source capacity, and only the used length is copied.
    super(((OracleValue)other).session, ((OracleValue)other).type, other.bytes.length);

    this.length = other.length;
    if (this.length > 0) {
      System.arraycopy(other.bytes, 0, this.bytes, 0, other.length);
    }
    this.nullFlag = ((OracleValue)other).nullFlag;
  }

  public OracleRawValue(OracleImplConnection connection, OracleColumnInfo info)
  {
    super(((OracleConnection)connection).session, 162, info.getSize());
  }

  public OracleRawValue(OracleImplConnection connection, OracleColumnInfo info, int length)
  {
    super(((OracleConnection)connection).session, 162, length);
  }

  public void setSink(PacketSink sink)
  {
    this.sink = sink;
  }

  public void readPayload(PacketReader reader)
    throws NetException, SQLException
  {
    // A negative length means null; the read is limited to the current array capacity.
    this.length = reader.readLengthPrefixedRange(this.bytes, 0, this.bytes.length);
    this.sink.writeTo(reader);
    this.nullFlag = (this.length < 0);
  }

  public void readValue(PacketReader reader)
    throws NetException, SQLException
  {
    // The one-slot holder lets the reader swap in a bigger array; it is read back into bytes
    // afterwards.
    this.holder[0] = this.bytes;
    this.length = reader.readLengthPrefixedInto(this.holder);
    this.bytes = this.holder[0];
    this.sink.writeTo(reader);
    this.nullFlag = (this.length < 0);
  }

  public void readBytes(PacketSource reader, int length) throws NetException, SQLException
  {
    // The length must not exceed the capacity of bytes, and a negative length can never yield a
    // null here because the array read comes first.
    reader.readBytes(this.bytes, 0, length);
    this.length = length;
    this.nullFlag = (this.length < 0);
  }
  public void readChunk(PacketReader2 reader) throws NetException, SQLException {
    reader.skipLengthPrefixed();
    this.sink.writeTo(reader);
  }

  public void reset() {
  }

  @Override
  public OracleValue copy() throws SQLException {
    return new OracleRawValue(this);
  }
}
