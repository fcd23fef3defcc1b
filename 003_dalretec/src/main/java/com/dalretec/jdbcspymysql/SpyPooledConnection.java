package com.dalretec.jdbcspymysql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A wrapper for javax.sql.PooledConnection.  This logs every call made
 * on the wrapped pooled connection; the connections it hands out are
 * SpyConnections on the same log, and its listeners hear of events
 * through SpyConnectionEventListeners, with this object as the source.
 * The log is closed with the pooled connection.
 */
public class SpyPooledConnection implements PooledConnection {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.0.0  $";

  // the real PooledConnection
  private PooledConnection pooledConnection;
  /**
   * Shared with the SpyConnections and listener wrappers made here; close() closes it for all of
   * them.
   */
  private SpyLogger logger;

  // the listener given to the real pooled connection for each one added here
  private final Map<ConnectionEventListener, SpyConnectionEventListener> listeners =
    new HashMap<ConnectionEventListener, SpyConnectionEventListener>();

  // the instance number of this PooledConnection
  private int instanceNumber;

  // used to sequentially number PooledConnections
  private static int instanceCount = 0;

// -- Constructors --

  public SpyPooledConnection(PooledConnection pooledConnection, SpyLogger logger) {
    this.pooledConnection = pooledConnection;
    this.logger = logger;

    instanceNumber = ++instanceCount;
    // The leading line break puts a blank line before each entry.
    logger.println("\n" + this + " = " + pooledConnection);
  }

// -- javax.sql.PooledConnection methods --

  /**
   * Wrapper for PooledConnection.getConnection()
   */
  public Connection getConnection()
    throws SQLException
  {
    logger.println("\n" + this + ".getConnection()");
    // Timing starts after the entry line, so the time on the OK or exception line covers only the
    // wrapped call.
    logger.beginTiming();

    Connection o = null;

    try
    {
      o = pooledConnection.getConnection();
    }
    catch (Throwable e)
    {
      // Ended before sqlException so the exception line carries the time.
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();

    SpyConnection spy = new SpyConnection40();

    spy.connection = o;
    spy.logger = logger;
    logger.println("OK (" + spy + ")");
    return spy;
  }

  /**
   * Wrapper for PooledConnection.close()
   */
  public void close()
    throws SQLException
  {
    logger.println("\n" + this + ".close()");
    logger.beginTiming();

    try
    {
      pooledConnection.close();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
    // Closed only after the real close succeeds; if that throws, the log stays open.
    logger.close();
  }

  /**
   * Wrapper for PooledConnection.addConnectionEventListener()
   */
  public void addConnectionEventListener(ConnectionEventListener listener) {
    logger.println("\n" + this + ".addConnectionEventListener(ConnectionEventListener listener)");
    logger.println("listener = " + listener);

    SpyConnectionEventListener spy;

    synchronized (listeners) {
      spy = listeners.get(listener);

      // One wrapper per listener, so remove hands the real pooled connection the same object it
      // was given.
      if (spy == null) {
        spy = new SpyConnectionEventListener(listener, this, logger);
        listeners.put(listener, spy);
      }
    }

    pooledConnection.addConnectionEventListener(spy);
    logger.println("OK (" + spy + ")");
  }

  /**
   * Wrapper for PooledConnection.removeConnectionEventListener()
   */
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    logger.println("\n" + this + ".removeConnectionEventListener(ConnectionEventListener listener)");
    logger.println("listener = " + listener);

    SpyConnectionEventListener spy;

    synchronized (listeners) {
      spy = listeners.remove(listener);
    }

    // A listener never added here is not passed on.
    if (spy != null)
      pooledConnection.removeConnectionEventListener(spy);

    logger.println("OK");
  }

  /**
   * Wrapper for PooledConnection.addStatementEventListener()
   */
  public void addStatementEventListener(StatementEventListener listener) {
    logger.println("\n" + this + ".addStatementEventListener(StatementEventListener listener)");
    logger.println("listener = " + listener);
    // Statement listeners go through unwrapped, so their events are not logged.
    pooledConnection.addStatementEventListener(listener);
    logger.println("OK");
  }

  /**
   * Wrapper for PooledConnection.removeStatementEventListener()
   */
  public void removeStatementEventListener(StatementEventListener listener) {
    logger.println("\n" + this + ".removeStatementEventListener(StatementEventListener listener)");
    logger.println("listener = " + listener);
    pooledConnection.removeStatementEventListener(listener);
    logger.println("OK");
  }

// -- Overriden object methods --

  /**
   * Returns a string containing information about this object.
   */
  public final String toString() {
    return "PooledConnection[" + instanceNumber + "]";
  }
}
