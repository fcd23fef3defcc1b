package com.dalretec.jdbcspymysql;

import com.dalretec.jdbc.mysqlbase.WrapperSupport;

import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Properties;

/**
 * Adds the JDBC 4.0 connection methods to the logging connection wrapper.
 */
public class SpyConnection40 extends SpyConnection
{
  private static String footprint = "$Revision:   1.3.4.0  $";



  /**
   * Sets the connection's client info from a {@link Properties} object.
   * @param props List of properties.
   * @throws SQLClientInfoException Thrown if the client info can't be set in the Connection.
   */
  public void setClientInfo(Properties props) throws SQLClientInfoException {
    // Narrows any SQLException to the SQLClientInfoException this method declares; the original
    // exception is not kept as the cause.
    try {
      super.setClientInfo(props);
    } catch (SQLException e) {
      throw new SQLClientInfoException();
    }
  }



  /**
   * Sets a client info property.
   * @param key Property key
   * @param value Property value
   * @throws SQLClientInfoException Thrown if the client info can't be set in the Connection.
   */
  public void setClientInfo(String key, String value) throws SQLClientInfoException {
    // Narrows any SQLException in the same way; the original exception is not kept as the cause.
    try {
      super.setClientInfo(key, value);
    } catch (SQLException e) {
      throw new SQLClientInfoException();
    }
  }



  /**
   * Wrapper for Connection.createNClob()
   * @return NClob implementation.
   * @throws SQLException Thrown if error occurs.
   */
  public NClob createNClob()
    throws SQLException
  {
    // Logs the call, times it, then logs the result. endTiming runs on both the success path and
    // the failure path, so each beginTiming has a matching end.
    logger.println("\n" + this + ".createNClob()");
    logger.beginTiming();

    NClob o = null;

    try
    {
      o = connection.createNClob();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      // Any Throwable is turned into the SQLException that logger.sqlException returns, so callers
      // only ever see an SQLException.
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }



  /**
   * Wrapper for Connection.createSQLXML()
   * @return SQLXML implementation.
   * @throws SQLException Thrown if error occurs.
   */
  public SQLXML createSQLXML()
    throws SQLException
  {
    logger.println("\n" + this + ".createSQLXML()");
    logger.beginTiming();

    SQLXML sx = null;

    try
    {
      sx = connection.createSQLXML();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + sx + ")");
    return sx;
  }



  /**
   * Wrapper for Connection.isWrapperFor(Class<?> c)
   * @return Boolean
   */
  public boolean isWrapperFor(final Class<?> iface)
  {
    return WrapperSupport.isWrapperFor(iface, this);
  }



  /**
   * Wrapper for Connection.unwrap(Class<T> c)
   * @return If the object implements the passed interface, return it,
   * else throw an SQLException.
   */
  public <T> T unwrap(final Class<T> iface)
    throws SQLException
  {
    // A null from WrapperSupport means the interface is not implemented, and that is reported as
    // an SQLException.
    T result = (T) WrapperSupport.unwrap(iface, this);

    if (result == null)
      throw new SQLException("Cannot unwrap object to class " +
        iface.getCanonicalName());

    return result;
  }
}
