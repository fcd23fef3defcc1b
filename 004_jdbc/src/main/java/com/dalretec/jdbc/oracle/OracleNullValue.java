package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleErrors;
import com.dalretec.jdbc.oraclebase.OracleLocator;
import com.dalretec.jdbc.oraclebase.OracleValue;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oracle.net8.PacketSource;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Stands for a SQL NULL of type 151; every getter returns null, zero or false, and nullFlag is set
 * at construction.
 */
public class OracleNullValue extends OracleValue
  implements PacketValue
{
  private static String footprint =
    "$Revision: #1 $";
  PacketSink sink;
  boolean wrapResult;

  public OracleNullValue(OracleImplConnection connection)
  {
    this.type = 151;
    this.session = ((OracleConnection)connection).session;
    this.nullFlag = true;
  }

  public void setSink(PacketSink sink) {
    this.sink = sink;
    // Only the WRAP sink makes the reader skip a length-prefixed block before the sink runs.
    this.wrapResult = (sink == PacketSink.WRAP);
  }

  public void readPayload(PacketReader reader)
    throws NetException, SQLException
  {
    if (this.wrapResult) {
      reader.skipLengthPrefixed();
    }
    this.sink.writeTo(reader);
  }

  /**
   * Reads nothing; a caller that uses this path instead of readPayload leaves the bytes unread.
   */
  public void readValue(PacketReader reader) throws NetException, SQLException
  {
  }

  public void readBytes(PacketSource reader, int length) throws NetException, SQLException
  {
  }

  public void readChunk(PacketReader2 reader) throws NetException, SQLException {
    if (this.wrapResult) {
      reader.skipLengthPrefixed();
    }
    this.sink.writeTo(reader);
  }

  public void reset() {
  }

  /**
   * Returns this instance instead of a copy, so the sink and wrap setting are shared with every
   * caller.
   */
  @Override
  public OracleValue copy() throws SQLException {
    return this;
  }

  @Override
  public String getString(int which, OracleErrors errors) throws SQLException
  {
    return null;
  }

  @Override
  public BigDecimal getBigDecimal(OracleErrors errors) throws SQLException {
    return null;
  }

  @Override
  public boolean getBoolean(OracleErrors errors) throws SQLException {
    return false;
  }

  @Override
  public byte getByte(OracleErrors errors) throws SQLException {
    return 0;
  }

  @Override
  public byte[] getBytes(int which, CharConverter cc, OracleErrors errors) throws SQLException {
    return null;
  }

  @Override
  public short getShort(OracleErrors errors) throws SQLException {
    return 0;
  }

  @Override
  public int getInt(OracleErrors errors) throws SQLException {
    return 0;
  }

  @Override
  public long getLong(OracleErrors errors) throws SQLException {
    return 0L;
  }

  @Override
  public float getFloat(OracleErrors errors) throws SQLException {
    return 0.0F;
  }

  @Override
  public double getDouble(OracleErrors errors) throws SQLException {
    return 0.0D;
  }

  @Override
  public Date getDate(int style, OracleErrors errors) throws SQLException {
    return null;
  }

  @Override
  public Time getTime(int style, OracleErrors errors) throws SQLException {
    return null;
  }

  @Override
  public OracleLocator getLocator(int style, OracleErrors errors) throws SQLException {
    return null;
  }
}
