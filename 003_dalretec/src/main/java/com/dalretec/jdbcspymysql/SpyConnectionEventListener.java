package com.dalretec.jdbcspymysql;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

/**
 * A ConnectionEventListener which wraps a real
 * ConnectionEventListener and passes each event on
 * to it with the SpyPooledConnection as the source,
 * rather than the real PooledConnection.
 */
public class SpyConnectionEventListener implements ConnectionEventListener {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.4.0  $";

  // the real ConnectionEventListener
  private ConnectionEventListener listener;
  /**
   * Used as the source of every event passed on, so listeners see the spy connection and not the
   * real one.
   */
  private SpyPooledConnection pooledConnection;
  private SpyLogger logger;

  private int listenerId;

  private static int instanceCount = 0;

// -- Constructors --

  /**
   * Constructor specifying the real
   * ConnectionEventListener and other information.
   */
  public SpyConnectionEventListener(ConnectionEventListener listener,
				    SpyPooledConnection pooledConnection,
				    SpyLogger logger) {
    this.listener = listener;
    this.pooledConnection = pooledConnection;
    this.logger = logger;

    // Numbers the listeners 1, 2, 3 and so on for log output. The static counter is not
    // synchronized.
    listenerId = ++instanceCount;
  }

// -- ConnectionEventListener methods --

  /**
   * Sent when the real pooled connection closes.
   * This is a simple wrapper for ConnectionEventListener.
   */
  public final void connectionClosed(ConnectionEvent connectionEvent /*not used*/) {
    logger.println(this + ".connectionClosed(ConnectionEvent connectionEvent)");

    // create a new ConnectionEvent to send to our connection
    ConnectionEvent spyConnectionEvent = new ConnectionEvent(pooledConnection);

    listener.connectionClosed(spyConnectionEvent);
  }

  /**
   * Sent when a serious error occures with the real pooled
   * connection.
   */
  public final void connectionErrorOccurred(ConnectionEvent connectionEvent) {
	logger.println(this + ".connectionErrorOccurred(ConnectionEvent connectionEvent)");
		
	logger.println("connectionEvent.getSQLException() = " + connectionEvent.getSQLException());

	// send an event from this connection rather than the real connection
    ConnectionEvent spyConnectionEvent = new ConnectionEvent(pooledConnection, connectionEvent.getSQLException());

	listener.connectionErrorOccurred(spyConnectionEvent);		
  }

// -- Overriden object methods --

  /**
   * Returns a string containing information about this object.
   */
  public final String toString() {
    return "ConnectionEventListener[" + listenerId + "]";
  }
}
