/*
 * Adds JDBC 4.0 metadata methods to the spying metadata wrapper. getRowIdLifetime logs the call,
 * times it, delegates to the wrapped metaData, and logs the result or the failure. isWrapperFor
 * and unwrap answer for this wrapper object.
 */
package com.dalretec.jdbcspymysql;

import com.dalretec.jdbc.mysqlbase.WrapperSupport;

import java.sql.RowIdLifetime;
import java.sql.SQLException;

public class SpyDatabaseMetaData40 extends SpyDatabaseMetaData {

  private static String footprint =
    "$Revision:   1.2.4.0  $";

  public RowIdLifetime getRowIdLifetime()
    throws SQLException
  {
    logger.println("\n" + this + ".getRowIdLifetime()");
    logger.beginTiming();

    RowIdLifetime lifetime = null;

    try
    {
      lifetime = metaData.getRowIdLifetime();
    }
    catch (Throwable e)
    {
      // endTiming runs before the failure is converted, so every beginTiming gets its end even on
      // the error path.
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + lifetime + ")");

    return lifetime;
  }


  /**
   * Wrapper for DatabaseMetaData.isWrapperFor(Class<?> c)
   * @return Boolean
   */
  public boolean isWrapperFor(final Class<?> iface)
  {
    return WrapperSupport.isWrapperFor(iface, this);
  }



  /**
   * Wrapper for DatabaseMetaData.unwrap(Class<T> c)
   * @return If the object implements the passed interface, return it,
   * else throw an SQLException.
   */
  public <T> T unwrap(final Class<T> iface)
    throws SQLException
  {
    T result = (T) WrapperSupport.unwrap(iface, this);

    // WrapperSupport gives null when the interface isn't supported, and unwrap reports that as an
    // SQLException naming the class.
    if (result == null)
      throw new SQLException("Cannot unwrap object to class " +
        iface.getCanonicalName());

    return result;
  }


}
