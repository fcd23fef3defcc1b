/*
 * Holds a character LOB column value that arrives in a stream packet. getString decodes inline
 * bytes directly according to the packet's LOB kind, and otherwise reads through a lazily built
 * ClobImpl. getClob, getLob and getObject reuse or rebuild a cached ClobImpl and register the
 * packet's descriptor with the connection. The reader and stream getters go through getClob and
 * wrap the resulting stream in a limiting wrapper. readValue and readFrom drop charReader, so the
 * next getString builds a new one over the new packet.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.AccessorState;
import com.dalretec.jdbc.oraclebase.AsciiLimitStream;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.CharLimitReader;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;

import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobColumnValue extends ByteValue
{
  private static String footprint = "$Revision: #9 $";

  /**
   * Built by getString only when the packet has no inline bytes, and cleared each time a new value
   * is read.
   */
  ClobImpl charReader;
  /**
   * Reused through reset while its open flag is false; once it is open, a new ClobImpl over a copy
   * of the packet replaces it instead of resetting it.
   */
  ClobImpl cachedLob;
  
  CharConverter decoder;

  /**
   *    Duplicate a clob accessor.
   */
  public ClobColumnValue(ClobColumnValue other)
  {
    super(other);
    decoder = other.decoder;
  }

  /**
   *    Creates a Clob accessor.
   */
  public ClobColumnValue(OracleImplConnection conn, BindInfo bind)
  {
    super(171, conn, bind);
    decoder = bind.getCharConverter(null);
  }

  /**
   *    Whether this is a lob column.
   */
  @Override
  public boolean isLob()
  {
    return true;
  }

  @Override
  public void readValue(com.dalretec.jdbc.oracle.net8.PacketReader in) throws NetException, SQLException
  {
    super.readValue(in);
    charReader = null;
  }

  @Override
  public void readFrom(DefineInfo def) throws SQLException
  {
    super.readFrom(def);
    charReader = null;
  }

  @Override
  public BaseAccessor copy() throws SQLException
  {
    return new ClobColumnValue(this);
  }

  @Override
  public String getString(int len, Binder binder) throws SQLException
  {
    if (isNull)
      return null;

    createStreamBuffer();

    // Got data?
    int blen = super.packet.getSize();
    String value = null;
    // Masking the sign bit turns a negative length into a large one, so no truncation follows: -1
    // & 0x7FFFFFFF is Integer.MAX_VALUE.
    len &= 0x7FFFFFFF;

    if (blen > 0)
    {
      // Inline text begins one byte past getDataStart. Kinds 1 and 2 are UTF-16 in little- and
      // big-endian order, and kind 4 uses the converter taken from the bind.
      switch (super.packet.getLobKind())
      {
        case 1:
          try { value = new String(super.packet.getData(), super.packet.getDataStart() + 1, blen, "UTF-16LE"); } catch (Exception ex) { throw binder.wrapException(ex); }
          break;
        case 2:
          try { value = new String(super.packet.getData(), super.packet.getDataStart() + 1, blen, "UTF-16BE"); } catch (Exception ex) { throw binder.wrapException(ex); }
          break;
        case 4:
          try { value = decoder.decode(super.packet.getData(), super.packet.getDataStart() + 1, blen); } catch (NetException exc) { throw binder.toSqlException(exc); }
          break;
      }

      // Text longer than the limit is cut: len 5 with 8 decoded characters keeps the first 5.
      if (len < value.length())
        value = value.substring(0, len);

      return value;
    }

    // With no inline bytes, the text is read from the LOB itself, capped at len characters; a
    // zero-length LOB gives the empty string.
    if (charReader == null)
      charReader = new ClobImpl(super.packet, (OracleImplConnection)context.connection, this);

    int n = (int)charReader.length();

    if (n == 0)
      return "";

    if (len < n)
      n = len;

    char[] buffer = new char[n];

    if (n > 0)
      charReader.readChars(buffer, 0, 1, n);

    return new String(buffer);
  }

  @Override
  public Clob getClob(BaseConnection conn, Binder binder) throws SQLException
  {
    if (isNull)
      return null;

    OracleImplConnection cn = (OracleImplConnection)conn.implConnection;

    createStreamBuffer();

    // The descriptor is registered with the connection on every call whose packet carries one.
    if (null != super.packet.descriptor)
      cn.registerLobHandle(super.packet.descriptor);

    if (cachedLob == null || cachedLob.open)
      cachedLob = new ClobImpl(super.packet.copy(), cn, this);
    else
      cachedLob.reset(super.packet, this);

    // The internal ClobImpl is wrapped in the public Clob implementation along with the connection
    // and binder.
    return new com.dalretec.jdbc.mysqlbase.ClobImpl(cachedLob, conn, binder);
  }

  public Object getLob() throws SQLException
  {
    if (isNull)
      return null;

    createStreamBuffer();

    if (cachedLob == null || cachedLob.open)
      cachedLob = new ClobImpl(super.packet.copy(), (OracleImplConnection)context.connection, this);
    else
      cachedLob.reset(super.packet, this);

    OracleImplConnection cn = (OracleImplConnection)context.connection;

    if (null != super.packet.descriptor)
      cn.registerLobHandle(super.packet.descriptor);

    return cachedLob;
  }

  @Override
  public Object getObject(int typeCode, int maxLen, int forUpdate, BaseConnection conn, Binder binder) throws SQLException
  {
    if (isNull)
      return null;

    createStreamBuffer();

    // Type code 10 returns text through getString, with maxLen as the character cap; every other
    // code returns a Clob.
    if (typeCode == 10)
      return getString(maxLen, binder);

    if (cachedLob == null || cachedLob.open)
      cachedLob = new ClobImpl(super.packet.copy(), (OracleImplConnection)conn.implConnection, this);
    else
      cachedLob.reset(super.packet, this);

    OracleImplConnection cn = (OracleImplConnection)conn.implConnection;

    if (null != super.packet.descriptor)
      cn.registerLobHandle(super.packet.descriptor);

    return new com.dalretec.jdbc.mysqlbase.ClobImpl(cachedLob, conn, binder);
  }

  public Reader getReader(int limit, BaseConnection conn, Binder binder) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      java.io.Reader r = getClob(conn, binder).getCharacterStream();

      // Character limiting applies only when limitStreams is set; a reader that is already a
      // CharLimitReader is reused rather than wrapped again.
      if (r != null && ((AccessorState)this).limitStreams)
      {
        if (!(r instanceof CharLimitReader))
          r = new CharLimitReader(r, -1, conn, binder);

        if (limit != -1)
          ((CharLimitReader)r).maxChars = limit / 2; // input is byte count
      }

      return r;
    }
    catch (Exception ex)
    {
      // SQLExceptions pass through unchanged; any other failure is reported as error 6024.
      if (ex instanceof SQLException)
        throw (SQLException)ex;
      throw binder.newException(6024);
    }
  }

  @Override
  public Reader getCharacterStream(int limit, BaseConnection conn, Binder binder, boolean unicode) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      java.io.Reader r;
      Clob x = getClob(conn, binder);

      if (x instanceof com.dalretec.jdbc.mysqlbase.ClobImpl)
        r = ((com.dalretec.jdbc.mysqlbase.ClobImpl)x).getCharacterStream();
      else
        r = x.getCharacterStream();

      if (r != null && ((AccessorState)this).limitStreams)
      {
        if (!(r instanceof CharLimitReader))
          r = new com.dalretec.jdbc.oraclebase.CharLimitReader(r, -1, conn, binder);

        if (limit != -1)
          ((CharLimitReader)r).maxChars = limit / 2; // input is byte count
      }

      return r;
    }
    catch (Exception ex)
    {
      if (ex instanceof SQLException)
        throw (SQLException)ex;
      throw binder.newException(6024);
    }
  }

  public java.io.InputStream getAsciiStream(int limit, BaseConnection conn, Binder b) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      java.io.InputStream r = getClob(conn, b).getAsciiStream();

      // Unlike the readers, any non-null ASCII stream is wrapped regardless of limitStreams, and
      // the limit is applied in bytes without halving.
      if (r != null)
      {
        if (!(r instanceof AsciiLimitStream))
          r = new AsciiLimitStream(r, -1, conn, b);

        if (limit != -1)
          ((AsciiLimitStream)r).limit = limit;
      }

      return r;
    }
    catch (Exception ex)
    {
      if (ex instanceof SQLException)
        throw (SQLException)ex;

      throw b.newException(6024);
    }
  }

  @Override
  public java.io.InputStream getBinaryStream(int limit, BaseConnection conn, Binder binder, boolean unicode) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      java.io.InputStream r;
      Clob x = getClob(conn, binder);

      // The binary stream is the Clob's ASCII stream, wrapped the same way as in getAsciiStream.
      if (x instanceof com.dalretec.jdbc.mysqlbase.ClobImpl)
        r = ((com.dalretec.jdbc.mysqlbase.ClobImpl)x).getAsciiStream();
      else
        r = x.getAsciiStream();

      if (r != null)
      {
        if (!(r instanceof com.dalretec.jdbc.oraclebase.AsciiLimitStream))
          r = new com.dalretec.jdbc.oraclebase.AsciiLimitStream(r, -1, conn, binder);

        if (limit != -1)
          ((AsciiLimitStream)r).limit = limit;
      }

      return r;
    }
    catch (Exception ex)
    {
      if (ex instanceof SQLException)
        throw (SQLException)ex;
      throw binder.newException(6024);
    }
  }
}
