/*
 * Acts as the placeholder accessor for absent values: readStructure and readArray create it with
 * setNull for missing structs and elements. Inside a row it consumes its slot by skipping a
 * length-prefixed block when the double step is set, then running the ProtocolStep.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.OracleLocator;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Stands for a SQL NULL of type 151; every getter returns null, zero or false, and isNull is set
 * at construction.
 */
public class OracleNullValue extends BaseAccessor
  implements ValueAccessor
{
  private static String footprint =
    "$Revision: #1 $";
  ProtocolStep sink;
  boolean wrapResult;

  /**
   * Takes only the connection's context; there is no buffer, and writeValue stores nothing, so the
   * value stays null.
   */
  public OracleNullValue(OracleImplConnection connection)
  {
    this.typeCode = 151;
    this.context = ((OracleConnection)connection).context;
    this.isNull = true;
  }

  public void setCallback(ProtocolStep sink) {
    this.sink = sink;
    // Only the double step makes the reader skip a length-prefixed block before the sink runs.
    this.wrapResult = (sink == ProtocolStep.DOUBLE_STEP);
  }

  /**
   * setCallback must run first, since sink is null until then.
   */
  public void readValue(PacketReader reader)
    throws NetException, SQLException
  {
    if (this.wrapResult) {
      reader.skipLengthPrefixed();
    }
    this.sink.execute(reader);
  }

  /**
   * Reads nothing; a caller that uses this path instead of readValue leaves the bytes unread.
   */
  public void readDefined(PacketReader reader) throws NetException, SQLException
  {
  }

  /**
   * Consumes nothing from reader, so the length bytes offered here stay unread.
   */
  public void writeValue(Net8DataOutput reader, int length) throws NetException, SQLException
  {
  }

  /**
   * Same skip-then-step order as readValue, on the other reader type.
   */
  public void readRaw(PacketReader2 reader) throws NetException, SQLException {
    if (this.wrapResult) {
      reader.skipLengthPrefixed();
    }
    this.sink.execute(reader);
  }

  public void reset() {
  }

  /**
   * Shares this instance instead of making a new one, so a later setCallback on the copy also
   * changes the original.
   */
  @Override
  public BaseAccessor copy() throws SQLException {
    return this;
  }

  @Override
  public String getString(int which, Binder errors) throws SQLException
  {
    return null;
  }

  @Override
  public BigDecimal getBigDecimal(Binder errors) throws SQLException {
    return null;
  }

  /**
   * Primitive getters give false or zero, the JDBC result for SQL NULL.
   */
  @Override
  public boolean getBoolean(Binder errors) throws SQLException {
    return false;
  }

  @Override
  public byte getByte(Binder errors) throws SQLException {
    return 0;
  }

  @Override
  public byte[] getBytes(int which, CharConverter cc, Binder errors) throws SQLException {
    return null;
  }

  @Override
  public short getShort(Binder errors) throws SQLException {
    return 0;
  }

  @Override
  public int getInt(Binder errors) throws SQLException {
    return 0;
  }

  @Override
  public long getLong(Binder errors) throws SQLException {
    return 0L;
  }

  @Override
  public float getFloat(Binder errors) throws SQLException {
    return 0.0F;
  }

  @Override
  public double getDouble(Binder errors) throws SQLException {
    return 0.0D;
  }

  @Override
  public Date getDate(int style, Binder errors) throws SQLException {
    return null;
  }

  @Override
  public Time getTime(int style, Binder errors) throws SQLException {
    return null;
  }

  @Override
  public OracleLocator getLocator(int style, Binder errors) throws SQLException {
    return null;
  }
}
