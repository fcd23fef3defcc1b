/*
 * Holds one eight-byte double column value read off the wire and decodes it with
 * NumberDecoder.decodeDouble into the inherited value, setting isNull. A negative length prefix,
 * or a write length of zero or less, gives null with value 0.0. Each wire read hands the reader to
 * the callback step, so setCallback must run before any read.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleNumberBase;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class BinaryDoubleValue extends OracleNumberBase implements ValueAccessor {

  private static String footprint = "$Revision: #1 $";

  ProtocolStep callback;
  /**
   * Scratch buffer reused for every row; readLengthPrefixedRange gets its length as the limit.
   */
  byte buffer[] = new byte[8];

  public BinaryDoubleValue(OracleImplConnection connection, BindInfo bindInfo) {
    super(((OracleConnection)connection).context, 161);
  }

  public void setCallback(ProtocolStep callback) {
    this.callback = callback;
  }

  public void readValue(PacketReader packetReader) throws NetException, SQLException {
    int len = packetReader.readLengthPrefixedRange(this.buffer, 0, this.buffer.length);
    // The callback runs on the reader before isNull is set, for null and non-null values alike.
    this.callback.execute(packetReader);
    // A negative length from readLengthPrefixedRange marks null; zero still decodes the buffer's
    // previous bytes.
    this.isNull = (len < 0);
    if ( this.isNull ) {
      super.value = 0.0;
    } 
    else {
      super.value = NumberDecoder.decodeDouble(this.buffer);
    }
  }
  
  public void readDefined(PacketReader packetReader) throws NetException, SQLException {
    readValue(packetReader);
  }
  
  /**
   * Reads len bytes of the value (an attribute or element of an object's image); no bytes is null.
   */
  public void writeValue(Net8DataOutput out, int len) throws NetException, SQLException {
    out.readFully(this.buffer, 0, len);
    super.isNull = len <= 0;
    if (super.isNull) super.value = 0.0;
    else super.value = NumberDecoder.decodeDouble(this.buffer);
  }

  public void readRaw(PacketReader2 packetReader) throws NetException, SQLException {
    // Only moves the reader past the value; value and isNull are left as they were.
    packetReader.skipLengthPrefixed();
    this.callback.execute(packetReader);
  }
  
  public void reset() {
  }

}
