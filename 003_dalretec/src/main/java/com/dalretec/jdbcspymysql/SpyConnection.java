/*
 * Puts a logging layer in front of a JDBC connection. wrap decides from the connection properties
 * whether to add the layer at all. If it does, each Connection method writes a header line naming
 * the call and one line per argument, times the call to the real connection, and writes OK with
 * any result. Statements, LOBs and metadata from the real connection are wrapped in turn and share
 * the same logger and this wrapper, while arrays, structs, savepoints, warnings, maps and
 * properties go back as the driver returned them. close closes the real connection first and then
 * swaps the logger for a SpyConnectionClosure, so calls made after it still reach the real
 * connection.
 */
package com.dalretec.jdbcspymysql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A wrapper for java.sql.Connection.  This logs and times every call
 * made on the wrapped connection, with its arguments and its result,
 * and hands it on.  The statements and LOBs it hands out are logged
 * through SpyClassUtility, its DatabaseMetaData by SpyDatabaseMetaData40.
 */
public abstract class SpyConnection implements Connection {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.0.0  $";

  // the real connection; all calls are passed on to it
  Connection connection;
  /**
   * Logger that every method here writes to and that is passed on to each statement, LOB and
   * metadata wrapper handed out. wrap sets it, and close replaces it with a SpyConnectionClosure
   * when closesLogger is true.
   */
  SpyLogger logger;

  // true when the logger was opened for this connection and is closed with it
  boolean closesLogger;

  // the instance number of this Connection
  private int instanceNumber;

  // used to sequentially number Connections
  private static int instanceCount = 0;

// -- Constructors --

  SpyConnection() {
    // Pre-increment, so the first wrapper is numbered 1 and the second 2. toString alone reads the
    // number, to label log lines.
    instanceNumber = ++instanceCount;
  }

  /**
   * Gives the connection wrapped for logging when its properties hold SpyAttributes (the name in
   * any case), else the connection itself. Bad attributes close the connection and give an
   * SQLException.
   */
  public static Connection wrap(Connection connection, Properties properties)
    throws SQLException
  {
    // Stays null when no property name matches, and SpyLogger.create is then called with null.
    String attributes = null;

    // Names match ignoring case, so spyattributes or SPYATTRIBUTES also count, and
    // stringPropertyNames also includes keys from the default Properties. If several names match,
    // the last one the set yields wins, and that order is not defined.
    for (String name : properties.stringPropertyNames())
      if (name.equalsIgnoreCase("SpyAttributes"))
        attributes = properties.getProperty(name);

    SpyLogger logger;

    try {
      // When create throws, the real connection is closed before the exception is rethrown,
      // because the caller never receives it and so could not close it.
      logger = SpyLogger.create(attributes);
    } catch (SQLException e) {
      try {
        connection.close();
      } catch (SQLException closeFailure) {
        // A failure to close is attached as suppressed, so the attribute error stays the exception
        // the caller sees.
        e.addSuppressed(closeFailure);
      }
      throw e;
    }

    // A null logger means no logging was asked for, and the caller gets the real connection
    // itself, with no wrapper in between.
    if (logger == null)
      return connection;

    // SpyConnection is abstract, so the concrete SpyConnection40 is made. Its package-private
    // fields are assigned directly here, and the wrapper is not usable until all three are set.
    SpyConnection spy = new SpyConnection40();

    spy.connection = connection;
    spy.logger = logger;
    // True because this logger was created for this connection alone. close checks it to decide
    // whether the logger is closed too.
    spy.closesLogger = true;
    // The first entry pairs the label with the real connection, for example "Connection[1] = "
    // followed by the driver object's toString, so later entries naming Connection[1] can be
    // traced back to it.
    logger.println("\n" + spy + " = " + connection);
    return spy;
  }

  /**
   * setClientInfo may throw only SQLClientInfoException. An exception already of that type is
   * returned unchanged. Any other SQLException is copied into a new one that keeps the message,
   * SQLState, vendor code and original cause but leaves the map of failed properties null.
   */
  private static SQLClientInfoException clientInfoException(SQLException e) {
    if (e instanceof SQLClientInfoException)
      return (SQLClientInfoException) e;

    return new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
  }

// -- java.sql.Connection methods --

  /**
   * Wrapper for Connection.getMetaData()
   */
  public DatabaseMetaData getMetaData()
    throws SQLException
  {
    // Each entry opens with a blank line and then the label and method, for example
    // "Connection[2].getMetaData()", so calls are easy to separate in the log.
    logger.println("\n" + this + ".getMetaData()");
    // Timing starts only after the header and argument lines are written, so the cost of writing
    // them is not measured.
    logger.beginTiming();

    DatabaseMetaData o = null;

    try
    {
      // If this throws, o stays null and never leaves the method.
      o = connection.getMetaData();
    }
    catch (Throwable e)
    {
      // Timing ends before the exception is converted. On both paths each beginTiming is matched
      // by exactly one endTiming.
      logger.endTiming();
      // Any Throwable, runtime exceptions and errors included, goes to logger.sqlException. The
      // SQLException it returns is what the caller receives.
      throw logger.sqlException(e);
    }

    logger.endTiming();

    // The metadata wrapper is built after timing ends, so its setup is not counted in the measured
    // call.
    SpyDatabaseMetaData spy = new SpyDatabaseMetaData40();

    spy.metaData = o;
    spy.logger = logger;
    // The metadata wrapper is given this wrapper rather than the real connection.
    spy.connection = this;
    // Logs the wrapper's own label, not the driver's metadata object, so the caller can follow it
    // in later entries.
    logger.println("OK (" + spy + ")");
    return spy;
  }

  /**
   * Wrapper for Connection.close()
   * A logger of this connection's own is closed after it, and the
   * calls made later on the closed connection go to a
   * SpyConnectionClosure, which writes nothing.
   */
  public void close()
    throws SQLException
  {
    logger.println("\n" + this + ".close()");
    logger.beginTiming();

    try
    {
      // The real connection is closed first. If that fails, the catch rethrows before the logger
      // is touched, so the logger stays open and in place.
      connection.close();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");

    // Only a logger that wrap created for this connection is closed here.
    if (closesLogger)
    {
      logger.close();

      SpyLogger closure = new SpyConnectionClosure(this);

      // The closure is initialised with null and becomes this wrapper's logger, so later calls on
      // this wrapper no longer use the closed logger.
      closure.init(null);
      logger = closure;
      // Cleared so a second close still calls the real close, but does not close or replace a
      // logger again.
      closesLogger = false;
    }
  }

  /**
   * Wrapper for Connection.createStatement()
   */
  public Statement createStatement()
    throws SQLException
  {
    logger.println("\n" + this + ".createStatement()");
    logger.beginTiming();

    Statement o = null;

    try
    {
      // On success the raw statement is replaced below by its logging wrapper. The caller never
      // sees the driver's object.
      o = connection.createStatement();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Wrapping runs after endTiming, so it is not part of the measured time. The wrapper is given
    // the interface it must present, the shared logger and this connection.
    o = SpyClassUtility.instance.wrap(o, Statement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareStatement(String sql)
   */
  public PreparedStatement prepareStatement(String sql)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareStatement(String sql)");
    // The SQL is logged whole before the call, so it appears in the log even when preparing fails.
    logger.println("sql = " + sql);
    logger.beginTiming();

    PreparedStatement o = null;

    try
    {
      o = connection.prepareStatement(sql);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Same wrapping as for createStatement, with the PreparedStatement interface, so parameter
    // setting and execution on it can be logged.
    o = SpyClassUtility.instance.wrap(o, PreparedStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareCall(String sql)
   */
  public CallableStatement prepareCall(String sql)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareCall(String sql)");
    logger.println("sql = " + sql);
    logger.beginTiming();

    CallableStatement o = null;

    try
    {
      o = connection.prepareCall(sql);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Wrapped with the CallableStatement interface so the wrapper still offers the
    // output-parameter methods.
    o = SpyClassUtility.instance.wrap(o, CallableStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.nativeSQL(String sql)
   */
  public String nativeSQL(String sql)
    throws SQLException
  {
    logger.println("\n" + this + ".nativeSQL(String sql)");
    logger.println("sql = " + sql);
    logger.beginTiming();

    String o = null;

    try
    {
      // The translated string is returned unchanged, and the OK line shows it, so the log holds
      // both the input SQL and the driver's form.
      o = connection.nativeSQL(sql);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setAutoCommit(boolean autoCommit)
   */
  public void setAutoCommit(boolean autoCommit)
    throws SQLException
  {
    logger.println("\n" + this + ".setAutoCommit(boolean autoCommit)");
    // A boolean argument is logged as true or false.
    logger.println("autoCommit = " + autoCommit);
    logger.beginTiming();

    try
    {
      // Auto-commit changes the real connection's state directly. The wrapper keeps no copy of it.
      connection.setAutoCommit(autoCommit);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.getAutoCommit()
   */
  public boolean getAutoCommit()
    throws SQLException
  {
    logger.println("\n" + this + ".getAutoCommit()");
    logger.beginTiming();

    // The default false is never returned: either the real value is assigned or the method throws.
    boolean o = false;

    try
    {
      o = connection.getAutoCommit();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.commit()
   */
  public void commit()
    throws SQLException
  {
    logger.println("\n" + this + ".commit()");
    logger.beginTiming();

    try
    {
      // commit and rollback return nothing, so success is logged as a bare OK.
      connection.commit();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.rollback()
   */
  public void rollback()
    throws SQLException
  {
    logger.println("\n" + this + ".rollback()");
    logger.beginTiming();

    try
    {
      connection.rollback();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.isClosed()
   */
  public boolean isClosed()
    throws SQLException
  {
    logger.println("\n" + this + ".isClosed()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Asks the real connection, so after close it reports the driver's state. The wrapper keeps
      // no closed flag of its own.
      o = connection.isClosed();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setReadOnly(boolean readOnly)
   */
  public void setReadOnly(boolean readOnly)
    throws SQLException
  {
    logger.println("\n" + this + ".setReadOnly(boolean readOnly)");
    logger.println("readOnly = " + readOnly);
    logger.beginTiming();

    try
    {
      // Passed straight on; whether the driver honours the read-only hint does not change what is
      // logged.
      connection.setReadOnly(readOnly);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.isReadOnly()
   */
  public boolean isReadOnly()
    throws SQLException
  {
    logger.println("\n" + this + ".isReadOnly()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = connection.isReadOnly();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setCatalog(String catalog)
   */
  public void setCatalog(String catalog)
    throws SQLException
  {
    logger.println("\n" + this + ".setCatalog(String catalog)");
    // String concatenation logs a null catalog as the text null.
    logger.println("catalog = " + catalog);
    logger.beginTiming();

    try
    {
      connection.setCatalog(catalog);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.getCatalog()
   */
  public String getCatalog()
    throws SQLException
  {
    logger.println("\n" + this + ".getCatalog()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = connection.getCatalog();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setTransactionIsolation(int level)
   */
  public void setTransactionIsolation(int level)
    throws SQLException
  {
    logger.println("\n" + this + ".setTransactionIsolation(int level)");
    // The level is logged as its raw int, for example Connection.TRANSACTION_SERIALIZABLE shows as
    // 8.
    logger.println("level = " + level);
    logger.beginTiming();

    try
    {
      connection.setTransactionIsolation(level);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.getTransactionIsolation()
   */
  public int getTransactionIsolation()
    throws SQLException
  {
    logger.println("\n" + this + ".getTransactionIsolation()");
    logger.beginTiming();

    // Zero is only the placeholder before the call; the real level is assigned or the method
    // throws.
    int o = 0;

    try
    {
      o = connection.getTransactionIsolation();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.getWarnings()
   */
  public SQLWarning getWarnings()
    throws SQLException
  {
    logger.println("\n" + this + ".getWarnings()");
    logger.beginTiming();

    SQLWarning o = null;

    try
    {
      // The warning chain is returned unwrapped. Only the first warning's toString appears in the
      // OK line, not the warnings chained after it.
      o = connection.getWarnings();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.clearWarnings()
   */
  public void clearWarnings()
    throws SQLException
  {
    logger.println("\n" + this + ".clearWarnings()");
    logger.beginTiming();

    try
    {
      // Clears warnings on the real connection. The wrapper has no warnings of its own to clear.
      connection.clearWarnings();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.createStatement(int resultSetType, int resultSetConcurrency)
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    logger.println("\n" + this + ".createStatement(int resultSetType, int resultSetConcurrency)");
    // The type and concurrency codes are logged as raw ints, one per line, in the order the real
    // method takes them.
    logger.println("resultSetType = " + resultSetType);
    logger.println("resultSetConcurrency = " + resultSetConcurrency);
    logger.beginTiming();

    Statement o = null;

    try
    {
      o = connection.createStatement(resultSetType, resultSetConcurrency);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Each createStatement overload wraps the same way, so statements made with result-set options
    // are logged like plain ones.
    o = SpyClassUtility.instance.wrap(o, Statement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareStatement(String sql, int resultSetType, int resultSetConcurrency)");
    logger.println("sql = " + sql);
    logger.println("resultSetType = " + resultSetType);
    logger.println("resultSetConcurrency = " + resultSetConcurrency);
    logger.beginTiming();

    PreparedStatement o = null;

    try
    {
      // The arguments are passed on unchanged. The driver alone rejects unsupported type and
      // concurrency combinations, and that failure comes through the catch.
      o = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, PreparedStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareCall(String sql, int resultSetType, int resultSetConcurrency)
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareCall(String sql, int resultSetType, int resultSetConcurrency)");
    logger.println("sql = " + sql);
    logger.println("resultSetType = " + resultSetType);
    logger.println("resultSetConcurrency = " + resultSetConcurrency);
    logger.beginTiming();

    CallableStatement o = null;

    try
    {
      o = connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The caller gets the wrapper, never the driver's CallableStatement.
    o = SpyClassUtility.instance.wrap(o, CallableStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.getTypeMap()
   */
  public Map<String, Class<?>> getTypeMap()
    throws SQLException
  {
    logger.println("\n" + this + ".getTypeMap()");
    logger.beginTiming();

    Map<String, Class<?>> o = null;

    try
    {
      // The map is logged through its own toString and handed back as returned, with no copy made
      // here.
      o = connection.getTypeMap();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setTypeMap(Map<String, Class<?>> map)
   */
  public void setTypeMap(Map<String, Class<?>> map)
    throws SQLException
  {
    logger.println("\n" + this + ".setTypeMap(Map<String, Class<?>> map)");
    // The whole map is written out, one entry per mapped type name.
    logger.println("map = " + map);
    logger.beginTiming();

    try
    {
      connection.setTypeMap(map);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.setHoldability(int holdability)
   */
  public void setHoldability(int holdability)
    throws SQLException
  {
    logger.println("\n" + this + ".setHoldability(int holdability)");
    // Holdability is logged as its raw int, for example ResultSet.HOLD_CURSORS_OVER_COMMIT shows
    // as 1.
    logger.println("holdability = " + holdability);
    logger.beginTiming();

    try
    {
      connection.setHoldability(holdability);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.getHoldability()
   */
  public int getHoldability()
    throws SQLException
  {
    logger.println("\n" + this + ".getHoldability()");
    logger.beginTiming();

    int o = 0;

    try
    {
      o = connection.getHoldability();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setSavepoint()
   */
  public Savepoint setSavepoint()
    throws SQLException
  {
    logger.println("\n" + this + ".setSavepoint()");
    logger.beginTiming();

    Savepoint o = null;

    try
    {
      // Savepoints are returned unwrapped, so rollback(Savepoint) and releaseSavepoint receive the
      // driver's own object and can pass it straight on.
      o = connection.setSavepoint();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setSavepoint(String name)
   */
  public Savepoint setSavepoint(String name)
    throws SQLException
  {
    logger.println("\n" + this + ".setSavepoint(String name)");
    // A null name is logged as the text null and passed on as null.
    logger.println("name = " + name);
    logger.beginTiming();

    Savepoint o = null;

    try
    {
      o = connection.setSavepoint(name);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.rollback(Savepoint savepoint)
   */
  public void rollback(Savepoint savepoint)
    throws SQLException
  {
    logger.println("\n" + this + ".rollback(Savepoint savepoint)");
    logger.println("savepoint = " + savepoint);
    logger.beginTiming();

    try
    {
      // Rolls back the real connection to the driver's savepoint. An unknown savepoint fails there
      // and is converted in the catch.
      connection.rollback(savepoint);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.releaseSavepoint(Savepoint savepoint)
   */
  public void releaseSavepoint(Savepoint savepoint)
    throws SQLException
  {
    logger.println("\n" + this + ".releaseSavepoint(Savepoint savepoint)");
    logger.println("savepoint = " + savepoint);
    logger.beginTiming();

    try
    {
      // Releasing a savepoint is also logged as a bare OK, because it returns nothing.
      connection.releaseSavepoint(savepoint);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    logger.println("\n" + this + ".createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)");
    logger.println("resultSetType = " + resultSetType);
    logger.println("resultSetConcurrency = " + resultSetConcurrency);
    // The holdability line follows type and concurrency, matching the argument order.
    logger.println("resultSetHoldability = " + resultSetHoldability);
    logger.beginTiming();

    Statement o = null;

    try
    {
      o = connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Wrapped exactly as in the two-argument overload.
    o = SpyClassUtility.instance.wrap(o, Statement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)");
    logger.println("sql = " + sql);
    logger.println("resultSetType = " + resultSetType);
    logger.println("resultSetConcurrency = " + resultSetConcurrency);
    logger.println("resultSetHoldability = " + resultSetHoldability);
    logger.beginTiming();

    PreparedStatement o = null;

    try
    {
      // All four arguments go to the real connection unchanged.
      o = connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, PreparedStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)");
    logger.println("sql = " + sql);
    logger.println("resultSetType = " + resultSetType);
    logger.println("resultSetConcurrency = " + resultSetConcurrency);
    logger.println("resultSetHoldability = " + resultSetHoldability);
    logger.beginTiming();

    CallableStatement o = null;

    try
    {
      o = connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The caller gets the wrapper, never the driver's CallableStatement.
    o = SpyClassUtility.instance.wrap(o, CallableStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareStatement(String sql, int autoGeneratedKeys)
   */
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareStatement(String sql, int autoGeneratedKeys)");
    logger.println("sql = " + sql);
    // The flag is logged as its raw int, for example Statement.RETURN_GENERATED_KEYS shows as 1.
    logger.println("autoGeneratedKeys = " + autoGeneratedKeys);
    logger.beginTiming();

    PreparedStatement o = null;

    try
    {
      o = connection.prepareStatement(sql, autoGeneratedKeys);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The generated-keys option is kept on the driver's statement, and the wrapper only logs calls
    // made to it.
    o = SpyClassUtility.instance.wrap(o, PreparedStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareStatement(String sql, int[] columnIndexes)
   */
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareStatement(String sql, int[] columnIndexes)");
    logger.println("sql = " + sql);
    // Arrays.toString lists the elements, for example [1, 3], where an array's own toString gives
    // only its type and hash. A null array is logged as null.
    logger.println("columnIndexes = " + java.util.Arrays.toString(columnIndexes));
    logger.beginTiming();

    PreparedStatement o = null;

    try
    {
      o = connection.prepareStatement(sql, columnIndexes);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, PreparedStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.prepareStatement(String sql, String[] columnNames)
   */
  public PreparedStatement prepareStatement(String sql, String[] columnNames)
    throws SQLException
  {
    logger.println("\n" + this + ".prepareStatement(String sql, String[] columnNames)");
    logger.println("sql = " + sql);
    // Column names are listed the same way, for example [id, name].
    logger.println("columnNames = " + java.util.Arrays.toString(columnNames));
    logger.beginTiming();

    PreparedStatement o = null;

    try
    {
      o = connection.prepareStatement(sql, columnNames);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, PreparedStatement.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.createClob()
   */
  public Clob createClob()
    throws SQLException
  {
    logger.println("\n" + this + ".createClob()");
    logger.beginTiming();

    Clob o = null;

    try
    {
      o = connection.createClob();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Wrapped with the Clob interface, so reads and writes on the new LOB are logged.
    o = SpyClassUtility.instance.wrap(o, Clob.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.createBlob()
   */
  public Blob createBlob()
    throws SQLException
  {
    logger.println("\n" + this + ".createBlob()");
    logger.beginTiming();

    Blob o = null;

    try
    {
      o = connection.createBlob();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Wrapped with the Blob interface, like createClob.
    o = SpyClassUtility.instance.wrap(o, Blob.class, logger, this);
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.isValid(int timeout)
   */
  public boolean isValid(int timeout)
    throws SQLException
  {
    logger.println("\n" + this + ".isValid(int timeout)");
    // Per the JDBC contract the timeout is in seconds, and a negative value makes the real call
    // throw, which arrives through the catch.
    logger.println("timeout = " + timeout);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The measured time covers the driver's whole validity check, up to the timeout.
      o = connection.isValid(timeout);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setClientInfo(String name, String value)
   */
  public void setClientInfo(String name, String value)
    throws SQLClientInfoException
  {
    logger.println("\n" + this + ".setClientInfo(String name, String value)");
    logger.println("name = " + name);
    logger.println("value = " + value);
    logger.beginTiming();

    try
    {
      connection.setClientInfo(name, value);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      // Goes through clientInfoException, because this method may throw no other checked
      // exception.
      throw clientInfoException(logger.sqlException(e));
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.setClientInfo(Properties properties)
   */
  public void setClientInfo(Properties properties)
    throws SQLClientInfoException
  {
    logger.println("\n" + this + ".setClientInfo(Properties properties)");
    // The whole Properties object is logged, values included, before it is passed on.
    logger.println("properties = " + properties);
    logger.beginTiming();

    try
    {
      connection.setClientInfo(properties);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      // Converted the same way as the single-property setter.
      throw clientInfoException(logger.sqlException(e));
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.getClientInfo(String name)
   */
  public String getClientInfo(String name)
    throws SQLException
  {
    logger.println("\n" + this + ".getClientInfo(String name)");
    logger.println("name = " + name);
    logger.beginTiming();

    String o = null;

    try
    {
      // A name the driver does not know gives its own result, which is logged and returned as is.
      o = connection.getClientInfo(name);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.getClientInfo()
   */
  public Properties getClientInfo()
    throws SQLException
  {
    logger.println("\n" + this + ".getClientInfo()");
    logger.beginTiming();

    Properties o = null;

    try
    {
      // Returned as the driver gave it. Changing it does not go back to the connection through
      // this wrapper.
      o = connection.getClientInfo();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.createArrayOf(String typeName, Object[] elements)
   */
  public Array createArrayOf(String typeName, Object[] elements)
    throws SQLException
  {
    logger.println("\n" + this + ".createArrayOf(String typeName, Object[] elements)");
    logger.println("typeName = " + typeName);
    // Arrays.toString shows each element's toString but does not expand nested arrays.
    logger.println("elements = " + java.util.Arrays.toString(elements));
    logger.beginTiming();

    Array o = null;

    try
    {
      o = connection.createArrayOf(typeName, elements);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The Array is not wrapped, so calls made on it are not logged.
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.createStruct(String typeName, Object[] attributes)
   */
  public Struct createStruct(String typeName, Object[] attributes)
    throws SQLException
  {
    logger.println("\n" + this + ".createStruct(String typeName, Object[] attributes)");
    logger.println("typeName = " + typeName);
    logger.println("attributes = " + java.util.Arrays.toString(attributes));
    logger.beginTiming();

    Struct o = null;

    try
    {
      o = connection.createStruct(typeName, attributes);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Like createArrayOf, the Struct goes back unwrapped.
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setSchema(String schema)
   */
  public void setSchema(String schema)
    throws SQLException
  {
    logger.println("\n" + this + ".setSchema(String schema)");
    logger.println("schema = " + schema);
    logger.beginTiming();

    try
    {
      connection.setSchema(schema);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.getSchema()
   */
  public String getSchema()
    throws SQLException
  {
    logger.println("\n" + this + ".getSchema()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = connection.getSchema();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.abort(Executor executor)
   */
  public void abort(Executor executor)
    throws SQLException
  {
    logger.println("\n" + this + ".abort(Executor executor)");
    // The executor is logged through its own toString.
    logger.println("executor = " + executor);
    logger.beginTiming();

    try
    {
      // abort goes straight to the real connection. Unlike close, it neither closes the logger nor
      // installs a SpyConnectionClosure, so later calls still write to the same logger.
      connection.abort(executor);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.setNetworkTimeout(Executor executor, int milliseconds)
   */
  public void setNetworkTimeout(Executor executor, int milliseconds)
    throws SQLException
  {
    logger.println("\n" + this + ".setNetworkTimeout(Executor executor, int milliseconds)");
    logger.println("executor = " + executor);
    // The timeout is logged as given, in milliseconds.
    logger.println("milliseconds = " + milliseconds);
    logger.beginTiming();

    try
    {
      connection.setNetworkTimeout(executor, milliseconds);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.getNetworkTimeout()
   */
  public int getNetworkTimeout()
    throws SQLException
  {
    logger.println("\n" + this + ".getNetworkTimeout()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // Zero is a placeholder; the real timeout is assigned or the method throws.
      o = connection.getNetworkTimeout();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.beginRequest()
   */
  public void beginRequest()
    throws SQLException
  {
    logger.println("\n" + this + ".beginRequest()");
    logger.beginTiming();

    try
    {
      // The request boundary is passed on with no state kept here; endRequest below does the same.
      connection.beginRequest();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.endRequest()
   */
  public void endRequest()
    throws SQLException
  {
    logger.println("\n" + this + ".endRequest()");
    logger.beginTiming();

    try
    {
      connection.endRequest();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout)
   */
  public boolean setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout)
    throws SQLException
  {
    logger.println("\n" + this + ".setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout)");
    logger.println("shardingKey = " + shardingKey);
    logger.println("superShardingKey = " + superShardingKey);
    logger.println("timeout = " + timeout);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The boolean is the driver's answer on whether the keys were set. It is logged in the OK
      // line before being returned.
      o = connection.setShardingKeyIfValid(shardingKey, superShardingKey, timeout);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setShardingKeyIfValid(ShardingKey shardingKey, int timeout)
   */
  public boolean setShardingKeyIfValid(ShardingKey shardingKey, int timeout)
    throws SQLException
  {
    logger.println("\n" + this + ".setShardingKeyIfValid(ShardingKey shardingKey, int timeout)");
    logger.println("shardingKey = " + shardingKey);
    logger.println("timeout = " + timeout);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Same as the three-argument form, without a super sharding key.
      o = connection.setShardingKeyIfValid(shardingKey, timeout);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Wrapper for Connection.setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey)
   */
  public void setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey)
    throws SQLException
  {
    logger.println("\n" + this + ".setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey)");
    logger.println("shardingKey = " + shardingKey);
    logger.println("superShardingKey = " + superShardingKey);
    logger.beginTiming();

    try
    {
      connection.setShardingKey(shardingKey, superShardingKey);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Wrapper for Connection.setShardingKey(ShardingKey shardingKey)
   */
  public void setShardingKey(ShardingKey shardingKey)
    throws SQLException
  {
    logger.println("\n" + this + ".setShardingKey(ShardingKey shardingKey)");
    logger.println("shardingKey = " + shardingKey);
    logger.beginTiming();

    try
    {
      // Passed on as is, and success is logged as a bare OK.
      connection.setShardingKey(shardingKey);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    logger.println("OK");
  }

// -- Overriden object methods --

  /**
   * Returns a string containing information about this object.
   */
  public final String toString() {
    // Label that prefixes every log entry, for example the third wrapper made gives Connection[3].
    // The method is final, so subclasses cannot change it.
    return "Connection[" + instanceNumber + "]";
  }
}
