/*
 * Keeps a column value as raw bytes and decodes them to text with a character converter. The
 * numeric, boolean, date and time getters parse that text. The read methods fill data and
 * dataLength from a packet reader, run the callback step, set isNull from a negative length and
 * clear the cache. getString and getBigDecimal keep their result in cachedValue, tagged 10 for
 * text and 8 for a decimal in cachedType. The decoder comes from the bind; when it is absent,
 * readFrom picks one using the flag that writeTo emits. setCallback must be called before
 * readValue, readDefined or readRaw, because each of them calls callback.execute.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.OracleDatum;

import java.sql.SQLException;

public class RawColumnValue extends com.dalretec.jdbc.oraclebase.AccessorState implements com.dalretec.jdbc.oracle.ValueAccessor
{
  private static String footprint = "$Revision: #1 $";

  com.dalretec.oracleutil.CharConverter decoder;
  ProtocolStep callback;
  /**
   * Holds the last decoded String or BigDecimal; cachedType says which one (10 or 8), and -1 means
   * nothing is cached. The read, write and copyFrom paths reset both.
   */
  Object cachedValue;
  int cachedType;
  byte[][] holder = new byte[1][];

  /**
   *    Duplicates an accessor.
   */
  public RawColumnValue(RawColumnValue column)
  {
    // The copy gets a buffer of the same capacity, but only dataLength bytes are copied into it;
    // the cache is not carried over.
    super(column.context, column.typeCode, column.data.length);
    super.dataLength = column.dataLength;
    if (super.dataLength > 0)
      System.arraycopy(column.data, 0, super.data, 0, column.dataLength);
    isNull = column.isNull;
    decoder = column.decoder;
  }

  /**
   *    Creates an accessor.
   */
  public RawColumnValue(OracleImplConnection con, com.dalretec.jdbc.oraclebase.BindInfo bind, int type)
  {
    super(con.context, 155, type);
    decoder = bind.getCharConverter(null);
  }

  /**
   *    Creates an accessor.
   */
  public RawColumnValue(OracleImplConnection con, com.dalretec.jdbc.oraclebase.BindInfo bind)
  {
    super(con.context, 155, bind.getSize());
    decoder = bind.getCharConverter(null);
  }

  @Override
  public void writeTo(com.dalretec.jdbc.oraclebase.OracleDataOutput out) throws SQLException
  {
    super.writeTo(out);

    // The flag records whether the decoder is the connection's unicode converter, and readFrom
    // reads it back.
    if (decoder == ((OracleImplConnection)context.connection).unicodeConverter)
      out.writeBoolean(true);   // set CU flag
    else
      out.writeBoolean(false);  // no CU
  }

  @Override
  public void readFrom(com.dalretec.jdbc.oraclebase.DefineInfo def) throws SQLException
  {
    cachedValue = null;
    cachedType = -1;

    super.readFrom(def);
    boolean isCU = def.readBoolean();
    // A decoder already set from the bind is kept; only a null decoder is chosen from the flag,
    // the unicode converter when it is true and the charset converter otherwise.
    if (decoder == null)
      decoder = isCU ? ((OracleImplConnection)context.connection).unicodeConverter : ((OracleImplConnection)context.connection).charsetConverter;
  }

  public void setCallback(ProtocolStep step)
  {
    callback = step;
  }

  public void readValue(com.dalretec.jdbc.oracle.net8.PacketReader in) throws com.dalretec.oracleutil.NetException, SQLException
  {
    // Fills the existing fixed-size buffer; a negative returned length marks the value as null
    // below.
    super.dataLength =  in.readLengthPrefixedRange(super.data, 0, super.data.length);
    // The callback runs against the same reader right after the value bytes are consumed.
    callback.execute(in);
    isNull = (super.dataLength < 0);

    cachedValue = null;
    cachedType = -1;
  }

  public void readDefined(com.dalretec.jdbc.oracle.net8.PacketReader in) throws com.dalretec.oracleutil.NetException, SQLException
  {
    // the reader may replace the buffer with a larger one
    holder[0] = super.data;
    // The one-slot holder lets readLengthPrefixedInto replace the buffer with a larger one, which is then
    // adopted as data.
    super.dataLength = in.readLengthPrefixedInto(holder);
    super.data = holder[0];
    callback.execute(in);
    isNull = (super.dataLength < 0);

    cachedValue = null;
    cachedType = -1;
  }

  public void writeValue(com.dalretec.jdbc.oracle.net8.Net8DataOutput out, int len) throws com.dalretec.oracleutil.NetException, SQLException
  {
    // Copies len bytes into data; here a length of zero also counts as null, whereas the read
    // methods treat only a negative length as null.
    out.readFully(super.data, 0, len);
    super.dataLength = len;
    cachedValue = null;
    cachedType = -1;
    isNull = (super.dataLength <= 0);
  }

  public void readRaw(com.dalretec.jdbc.oracle.net8.PacketReader2 in) throws com.dalretec.oracleutil.NetException, SQLException
  {
    // Skips the value without storing it, so data, isNull and the cache keep their previous state.
    in.skipLengthPrefixed();
    callback.execute(in);
  }

  public void reset()
  {
  }

  @Override
  public void copyFrom(com.dalretec.jdbc.oraclebase.BaseAccessor x) throws SQLException
  {
    super.copyFrom(x);
    cachedValue = null;
    cachedType = -1;
    int type = x.getTypeCode();

    // The decoder is copied only from a source with type code 155; for any other source the
    // current decoder stays.
    if (type == 155)
      decoder = ((RawColumnValue)x).decoder;
  }

  @Override
  public com.dalretec.jdbc.oraclebase.BaseAccessor copy() throws SQLException
  {
    return new RawColumnValue(this);
  }

  @Override
  public String getString(int len, com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return null;

    // Masking makes -1 into Integer.MAX_VALUE, the full-length case; only that case stores its
    // result in the cache. Shorter limits read from the cache when it holds text, but they never
    // store into it.
    len &= 0x7FFFFFFF;

    if (len == Integer.MAX_VALUE)
    {
      if (cachedType == 10)
        return (String)cachedValue;

      try
      {
        String value = decoder.decode(super.data, 0, super.dataLength);
        cachedValue = value;
        cachedType = 10;
        return value;
      }
      catch (com.dalretec.oracleutil.NetException exc)
      {
        throw binder.toSqlException(exc);
      }
    }
    else
    {
      try
      {
        String value;
        if (cachedType == 10)
          value = (String)cachedValue;
        else
          value = decoder.decode(super.data, 0, super.dataLength);

        // Truncates to the limit: len 3 on "abcdef" gives "abc".
        if (len < value.length())
          value = value.substring(0, len);

        return value;
      }
      catch (com.dalretec.oracleutil.NetException exc)
      {
        throw binder.toSqlException(exc);
      }
    }
  }

  @Override
  public java.math.BigDecimal getBigDecimal(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return null;

    if (cachedType == 8)
      return (java.math.BigDecimal)cachedValue;

    try
    {
      // Parses the trimmed full text and caches the decimal, which replaces any cached String, so
      // a later getString decodes again.
      String value = getString(-1, binder);
      java.math.BigDecimal d = new java.math.BigDecimal(value.trim());
      cachedValue = d;
      cachedType = 8;
      return d;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public boolean getBoolean(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return false;

    String value = getString(-1, binder).trim();

    // After trimming, true/t/1 and false/f/0 are accepted without regard to case; any other text
    // raises error 6024.
    if (value.equalsIgnoreCase("true") ||
        value.equalsIgnoreCase("t") ||
        value.equalsIgnoreCase("1"))
      return true;
    else
    if (value.equalsIgnoreCase("false") ||
        value.equalsIgnoreCase("f") ||
        value.equalsIgnoreCase("0"))
      return false;

    throw binder.newException(6024);
  }

  @Override
  public byte getByte(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return 0;

    try
    {
      // Parse failures such as NumberFormatException become error 6024, while SQLExceptions raised
      // while decoding pass through unchanged; the getters below follow the same pattern.
      return Byte.parseByte(getString(-1, binder).trim());
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public byte[] getBytes(int len, com.dalretec.oracleutil.CharConverter conn, com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return null;
    String s = getString(-1, binder);
    // The bytes come from re-encoding the decoded text, then are cut to len unless len is -1: 10
    // bytes with len 4 keeps the first 4.
    byte[] value = toBytes(s, null, binder);
    if (len != -1 && value.length > len)
    {
      byte[] fixed = new byte[len];
      System.arraycopy(value, 0, fixed, 0, len);
      value = fixed;
    }
    return value;
  }

  @Override
  public short getShort(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return 0;

    try
    {
      return Short.parseShort(getString(-1, binder).trim());
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public int getInt(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return 0;
    try
    {
      return Integer.parseInt(getString(-1, binder).trim());
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public long getLong(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return 0;
    try
    {
      return toLong(getString(-1, binder).trim());
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public float getFloat(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return 0;
    try
    {
      return Float.valueOf(getString(-1, binder).trim()).floatValue();
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public double getDouble(com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return 0;
    try
    {
      return toDouble(getString(-1, binder));
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public java.sql.Date getDate(int offset, com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      // java.sql.Date.valueOf expects yyyy-[m]m-[d]d and Time.valueOf expects hh:mm:ss; text in
      // any other form ends in error 6024.
      return java.sql.Date.valueOf(getString(-1, binder).trim());
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public java.sql.Time getTime(int offset, com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      return java.sql.Time.valueOf(getString(-1, binder).trim());
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public OracleDatum getTimestamp(int type, com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    if (isNull)
      return null;

    String value = getString(-1, binder);

    // Any type other than -9999 parses the untrimmed text through fromString with the context;
    // -9999 uses valueOf on trimmed text and maps its failures to 6024.
    if (type != -9999)
      return com.dalretec.jdbc.oraclebase.OracleDatum.fromString(value, context);

    try
    {
      return com.dalretec.jdbc.oraclebase.OracleDatum.valueOf(value.trim());
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw binder.newException(6024);
    }
  }

  @Override
  public java.io.InputStream getBinaryStream(int len, com.dalretec.jdbc.oraclebase.BaseConnection conn, com.dalretec.jdbc.oraclebase.Binder binder, boolean first) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      // The stream covers only the first dataLength bytes and is passed through the decoder; a
      // decoder failure becomes error 6024.
      java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(super.data, 0, super.dataLength);
      return decoder.decodeStream(in);
    }
    catch (com.dalretec.oracleutil.NetException exc)
    {
      throw binder.newException(6024);
    }
  }

  @Override
  public java.io.Reader getCharacterStream(int len, com.dalretec.jdbc.oraclebase.BaseConnection conn, com.dalretec.jdbc.oraclebase.Binder binder, boolean first) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(super.data, 0, super.dataLength);
      return decoder.decodeReader(in);
    }
    catch (com.dalretec.oracleutil.NetException exc)
    {
      throw binder.newException(6024);
    }
  }

  @Override
  public Object getObject(int typeCode, int maxLen, int forUpdate, com.dalretec.jdbc.oraclebase.BaseConnection conn, com.dalretec.jdbc.oraclebase.Binder binder) throws SQLException
  {
    // Type -999 returns a new array holding exactly dataLength raw bytes, separate from the
    // internal buffer; every other type goes to the base class.
    if (typeCode == -999)
    {
      if (isNull)
        return null;
      byte[] bytes = new byte[super.dataLength];
      System.arraycopy(super.data, 0, bytes, 0, super.dataLength);
      return bytes;
    }

    return super.getObject(typeCode, maxLen, forUpdate, conn, binder);
  }
}
