/*
 * Wraps a DatabaseMetaData so that each call is recorded in a SpyLogger. For each call it writes a
 * header naming this instance and the method, then one line per argument. It then times the
 * delegated call and ends with either an OK line showing the result or an exception built by the
 * logger. Each object takes a sequence number from a static counter when it is built, and toString
 * shows that number, so log blocks from several metadata objects can be told apart. Package code
 * must assign metaData, logger and connection before the first call. Result sets from the driver
 * go through SpyClassUtility.instance.wrap before they are returned, and getConnection returns the
 * stored connection field.
 */
package com.dalretec.jdbcspymysql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A wrapper for java.sql.DatabaseMetaData.  This logs and times every
 * call made on the wrapped metadata, with its arguments and its result,
 * and hands it on.  The result sets it hands out are logged through
 * SpyClassUtility.
 */
public abstract class SpyDatabaseMetaData implements DatabaseMetaData {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.0.0  $";

  // the real metadata; all calls are passed on to it
  DatabaseMetaData metaData;
  /**
   * Log sink for every method. Each call writes its header, its arguments and its outcome here,
   * and each delegate call sits between beginTiming and endTiming. The same logger is handed to
   * SpyClassUtility.instance.wrap for every result set returned. The constructor does not set it,
   * so package code must assign it first; while it is null, the first println in any method throws
   * NullPointerException.
   */
  SpyLogger logger;

  // the spy connection that handed this out, given back by getConnection
  Connection connection;

  // the instance number of this DatabaseMetaData
  private int instanceNumber;

  // used to sequentially number DatabaseMetaData objects
  private static int instanceCount = 0;

// -- Constructors --

  SpyDatabaseMetaData() {
    // Pre-increment, so the first object built gets 1, the second gets 2, and so on. The counter
    // is static, so it runs across every instance of this class. The number is fixed once assigned
    // and appears in every header line through toString.
    instanceNumber = ++instanceCount;
  }

// -- java.sql.DatabaseMetaData methods --

  /**
   * Wrapper for DatabaseMetaData.getConnection(): gives the spy connection,
   * not the real one.
   */
  public Connection getConnection()
    throws SQLException
  {
    // The leading newline puts each call's lines in a block of their own. Concatenating this calls
    // the final toString, so for instance 4 the text is a line break followed by
    // DatabaseMetaData[4].getConnection().
    logger.println("\n" + this + ".getConnection()");
    // Timing starts only after the header is written, so logging the header does not count toward
    // the measured span.
    logger.beginTiming();

    try
    {
      // The driver's connection is fetched only so that a failure there is timed and reported like
      // any other call; its return value is discarded.
      metaData.getConnection();
    }
    catch (Throwable e)
    {
      // The span is closed before the exception is built, so the failure path ends timing just as
      // the success path does.
      logger.endTiming();
      // Any Throwable, checked or unchecked, is passed to logger.sqlException, and whatever that
      // returns is thrown. No OK line is written for a failed call.
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The connection field is concatenated, so the log shows that object's own string rather than
    // the driver's connection.
    logger.println("OK (" + connection + ")");
    // Returns the stored connection field, not the object the driver returned, so a caller who
    // goes from this metadata back to a connection gets the one that was assigned here. If the
    // field was never set, this returns null.
    return connection;
  }

  /**
   * Every delegating method below follows the same steps: log the header and any arguments, begin
   * timing, call the same method on metaData, end timing, then either throw what the logger builds
   * or log OK with the result and return it. A change to one step has to be made by hand in each
   * method.
   */
  public boolean allProceduresAreCallable()
    throws SQLException
  {
    logger.println("\n" + this + ".allProceduresAreCallable()");
    logger.beginTiming();

    // The starting false never reaches the return. If the delegate fails, the catch block always
    // throws, so the return runs only after the assignment has happened.
    boolean o = false;

    try
    {
      // The delegate call is the only statement inside the try, so an exception thrown by the
      // logging calls outside it is not converted by this catch.
      o = metaData.allProceduresAreCallable();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      // The thrown object is whatever logger.sqlException returns for e, so the type and message
      // the caller sees are decided by the logger.
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // A boolean is concatenated as the word true or false, so this line reads OK (true) or OK
    // (false).
    logger.println("OK (" + o + ")");
    return o;
  }

  public boolean allTablesAreSelectable()
    throws SQLException
  {
    // Same shape as allProceduresAreCallable. Only the method name in the header literal and the
    // delegated call differ, and the two have to be kept matching by hand because nothing derives
    // one from the other.
    logger.println("\n" + this + ".allTablesAreSelectable()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.allTablesAreSelectable();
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

  public String getURL()
    throws SQLException
  {
    // Like every header, the method name here is a literal typed out by hand; renaming the method
    // does not update the logged text.
    logger.println("\n" + this + ".getURL()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = metaData.getURL();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // A null URL is logged as OK (null) by string concatenation and returned unchanged, so the log
    // cannot tell a null result from the four letters null.
    logger.println("OK (" + o + ")");
    return o;
  }

  public String getUserName()
    throws SQLException
  {
    logger.println("\n" + this + ".getUserName()");
    logger.beginTiming();

    String o = null;

    try
    {
      // The user name goes straight from the driver into both the returned value and the log line,
      // with no masking or trimming.
      o = metaData.getUserName();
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

  public boolean isReadOnly()
    throws SQLException
  {
    // There are no arguments, so the header is the only line written before timing begins.
    logger.println("\n" + this + ".isReadOnly()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.isReadOnly();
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

  public boolean nullsAreSortedHigh()
    throws SQLException
  {
    // Worked example: for instance 2 returning true, the logger first gets a line break followed
    // by DatabaseMetaData[2].nullsAreSortedHigh(), and then OK (true); true is returned.
    logger.println("\n" + this + ".nullsAreSortedHigh()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.nullsAreSortedHigh();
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

  public boolean nullsAreSortedLow()
    throws SQLException
  {
    // The wrapper never checks this answer against nullsAreSortedHigh or the AtStart and AtEnd
    // forms. Each is a separate delegated call with its own header and its own timing.
    logger.println("\n" + this + ".nullsAreSortedLow()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.nullsAreSortedLow();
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

  public boolean nullsAreSortedAtStart()
    throws SQLException
  {
    logger.println("\n" + this + ".nullsAreSortedAtStart()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Only the delegate call is timed. The two println calls that surround it fall outside the
      // span.
      o = metaData.nullsAreSortedAtStart();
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

  public boolean nullsAreSortedAtEnd()
    throws SQLException
  {
    logger.println("\n" + this + ".nullsAreSortedAtEnd()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The catch covers errors as well as exceptions, because it names Throwable; any of them is
      // handed to the logger and surfaces as its result.
      o = metaData.nullsAreSortedAtEnd();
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

  public String getDatabaseProductName()
    throws SQLException
  {
    // Nothing is cached. Each call reaches the driver again and writes a fresh header, timing span
    // and OK line.
    logger.println("\n" + this + ".getDatabaseProductName()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = metaData.getDatabaseProductName();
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

  public String getDatabaseProductVersion()
    throws SQLException
  {
    // The version text is logged as one whole string and is not parsed. getDatabaseMajorVersion
    // and getDatabaseMinorVersion return separate ints through their own calls.
    logger.println("\n" + this + ".getDatabaseProductVersion()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = metaData.getDatabaseProductVersion();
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

  public String getDriverName()
    throws SQLException
  {
    logger.println("\n" + this + ".getDriverName()");
    logger.beginTiming();

    String o = null;

    try
    {
      // The driver name is returned exactly as the wrapped metadata gives it; this class adds log
      // output and timing but never changes a result.
      o = metaData.getDriverName();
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

  public String getDriverVersion()
    throws SQLException
  {
    logger.println("\n" + this + ".getDriverVersion()");
    logger.beginTiming();

    String o = null;

    try
    {
      // A null version string is logged as OK (null) and returned as null, in the same way as the
      // other String methods.
      o = metaData.getDriverVersion();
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
   * Unlike its neighbours, this method declares no SQLException, as in the interface, so it cannot
   * throw the logger's exception. Only RuntimeException is caught.
   */
  public int getDriverMajorVersion()
  {
    logger.println("\n" + this + ".getDriverMajorVersion()");
    logger.beginTiming();

    int o = 0;

    try
    {
      o = metaData.getDriverMajorVersion();
    }
    catch (RuntimeException e)
    {
      logger.endTiming();
      // The exception is written between triple asterisks using its toString. For example, an
      // IllegalStateException with the message closed gives ***java.lang.IllegalStateException:
      // closed***.
      logger.println("***" + e + "***");
      // The same object is rethrown, so the caller sees the driver's own RuntimeException rather
      // than one built by the logger.
      throw e;
    }

    logger.endTiming();
    // An int is logged in decimal, so a major version of 8 gives OK (8).
    logger.println("OK (" + o + ")");
    return o;
  }

  public int getDriverMinorVersion()
  {
    logger.println("\n" + this + ".getDriverMinorVersion()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // Mirrors getDriverMajorVersion: it catches only RuntimeException, writes the same asterisk
      // line on failure and rethrows the original object.
      o = metaData.getDriverMinorVersion();
    }
    catch (RuntimeException e)
    {
      logger.endTiming();
      logger.println("***" + e + "***");
      // Timing has already ended one line above, so the span is closed before the exception leaves
      // the method.
      throw e;
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  public boolean usesLocalFiles()
    throws SQLException
  {
    // A boolean from the driver is passed back as it is; the wrapper only records it.
    logger.println("\n" + this + ".usesLocalFiles()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.usesLocalFiles();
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

  public boolean usesLocalFilePerTable()
    throws SQLException
  {
    // This call gets its own block in the log, separate from usesLocalFiles, even when a caller
    // asks both questions one after the other.
    logger.println("\n" + this + ".usesLocalFilePerTable()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.usesLocalFilePerTable();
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

  public boolean supportsMixedCaseIdentifiers()
    throws SQLException
  {
    // The identifier-case methods from here on each make one delegate call and read no state of
    // this object other than the logger and metaData fields.
    logger.println("\n" + this + ".supportsMixedCaseIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.supportsMixedCaseIdentifiers();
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

  public boolean storesUpperCaseIdentifiers()
    throws SQLException
  {
    // Worked example: for instance 1 returning false, the header is a line break followed by
    // DatabaseMetaData[1].storesUpperCaseIdentifiers(), the closing line is OK (false), and false
    // is returned.
    logger.println("\n" + this + ".storesUpperCaseIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.storesUpperCaseIdentifiers();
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

  public boolean storesLowerCaseIdentifiers()
    throws SQLException
  {
    logger.println("\n" + this + ".storesLowerCaseIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The three stores-case methods are independent calls; the wrapper never requires that only
      // one of them answers true.
      o = metaData.storesLowerCaseIdentifiers();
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

  public boolean storesMixedCaseIdentifiers()
    throws SQLException
  {
    logger.println("\n" + this + ".storesMixedCaseIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // On failure, no OK line is written, so a header with no OK line after it marks a call that
      // threw.
      o = metaData.storesMixedCaseIdentifiers();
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

  public boolean supportsMixedCaseQuotedIdentifiers()
    throws SQLException
  {
    // The header names the quoted-identifier variant in full. A copy of a nearby method with an
    // unchanged literal would log the wrong name while still calling the right delegate.
    logger.println("\n" + this + ".supportsMixedCaseQuotedIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.supportsMixedCaseQuotedIdentifiers();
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

  public boolean storesUpperCaseQuotedIdentifiers()
    throws SQLException
  {
    logger.println("\n" + this + ".storesUpperCaseQuotedIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This method has the same shape as the unquoted storesUpperCaseIdentifiers and differs only
      // in the name it logs and calls.
      o = metaData.storesUpperCaseQuotedIdentifiers();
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

  public boolean storesLowerCaseQuotedIdentifiers()
    throws SQLException
  {
    logger.println("\n" + this + ".storesLowerCaseQuotedIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Timing begins after the header line is written, so the header is not counted in the span.
      o = metaData.storesLowerCaseQuotedIdentifiers();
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

  public boolean storesMixedCaseQuotedIdentifiers()
    throws SQLException
  {
    logger.println("\n" + this + ".storesMixedCaseQuotedIdentifiers()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The result is logged before it is returned, so the OK line always comes before control
      // goes back to the caller.
      o = metaData.storesMixedCaseQuotedIdentifiers();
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

  public String getIdentifierQuoteString()
    throws SQLException
  {
    // The quote string appears inside the OK parentheses exactly as returned, so a single-space
    // result shows as OK ( ).
    logger.println("\n" + this + ".getIdentifierQuoteString()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = metaData.getIdentifierQuoteString();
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

  public String getSQLKeywords()
    throws SQLException
  {
    // A long comma-separated keyword list comes back as one String and is written on the single OK
    // line without being split or shortened by this code.
    logger.println("\n" + this + ".getSQLKeywords()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = metaData.getSQLKeywords();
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

  public String getNumericFunctions()
    throws SQLException
  {
    logger.println("\n" + this + ".getNumericFunctions()");
    logger.beginTiming();

    String o = null;

    try
    {
      // The numeric function list is logged and returned exactly as the driver gives it.
      o = metaData.getNumericFunctions();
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

  public String getStringFunctions()
    throws SQLException
  {
    logger.println("\n" + this + ".getStringFunctions()");
    logger.beginTiming();

    String o = null;

    try
    {
      // Each of the four function-list getters is a separate call with its own timing; none reuses
      // another's result.
      o = metaData.getStringFunctions();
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

  public String getSystemFunctions()
    throws SQLException
  {
    logger.println("\n" + this + ".getSystemFunctions()");
    logger.beginTiming();

    String o = null;

    try
    {
      // If the delegate throws, the caller gets the logger's exception and the log shows the
      // header with no OK line after it.
      o = metaData.getSystemFunctions();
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

  public String getTimeDateFunctions()
    throws SQLException
  {
    logger.println("\n" + this + ".getTimeDateFunctions()");
    logger.beginTiming();

    String o = null;

    try
    {
      // The date and time function list is handled in the same way as the other list getters: it
      // is returned whole and also logged whole.
      o = metaData.getTimeDateFunctions();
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

  public String getSearchStringEscape()
    throws SQLException
  {
    logger.println("\n" + this + ".getSearchStringEscape()");
    logger.beginTiming();

    String o = null;

    try
    {
      // The escape string is logged without escaping, so the OK line shows its characters as they
      // are.
      o = metaData.getSearchStringEscape();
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

  public String getExtraNameCharacters()
    throws SQLException
  {
    logger.println("\n" + this + ".getExtraNameCharacters()");
    logger.beginTiming();

    String o = null;

    try
    {
      // Works the same as the other String getters: null is logged as null and returned as null.
      o = metaData.getExtraNameCharacters();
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

  public boolean supportsAlterTableWithAddColumn()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsAlterTableWithAddColumn()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The boolean answer is passed on unchanged. The wrapper adds only the header line, the
      // timing and the OK line.
      o = metaData.supportsAlterTableWithAddColumn();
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

  public boolean supportsAlterTableWithDropColumn()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsAlterTableWithDropColumn()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Every supports method follows the same pattern. The local flag starts as false, but only
      // the delegate's value is ever returned.
      o = metaData.supportsAlterTableWithDropColumn();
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

  public boolean supportsColumnAliasing()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsColumnAliasing()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The header literal and the delegated method name match exactly; keep them matched if
      // either is edited.
      o = metaData.supportsColumnAliasing();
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

  public boolean nullPlusNonNullIsNull()
    throws SQLException
  {
    logger.println("\n" + this + ".nullPlusNonNullIsNull()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a plain pass-through like its neighbours; any Throwable from the driver becomes
      // the logger's exception.
      o = metaData.nullPlusNonNullIsNull();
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

  public boolean supportsConvert()
    throws SQLException
  {
    // This no-argument overload has its own header, supportsConvert(), so the log tells it apart
    // from the two-argument form below.
    logger.println("\n" + this + ".supportsConvert()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.supportsConvert();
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

  public boolean supportsConvert(int fromType, int toType)
    throws SQLException
  {
    // The header spells out the parameter list, then each argument is logged on its own line in
    // declaration order before timing starts. For example, arguments 4 and 12 give fromType = 4
    // and then toType = 12.
    logger.println("\n" + this + ".supportsConvert(int fromType, int toType)");
    logger.println("fromType = " + fromType);
    logger.println("toType = " + toType);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Both ints are passed to the delegate in the same order they were logged; no translation to
      // names is done anywhere here.
      o = metaData.supportsConvert(fromType, toType);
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

  public boolean supportsTableCorrelationNames()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsTableCorrelationNames()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through with no arguments to log.
      o = metaData.supportsTableCorrelationNames();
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

  public boolean supportsDifferentTableCorrelationNames()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsDifferentTableCorrelationNames()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The Different variant is a separate delegated call; the wrapper does not relate its answer
      // to supportsTableCorrelationNames.
      o = metaData.supportsDifferentTableCorrelationNames();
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

  public boolean supportsExpressionsInOrderBy()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsExpressionsInOrderBy()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Each call goes to the driver again. Repeated calls write repeated blocks, each with its
      // own timing.
      o = metaData.supportsExpressionsInOrderBy();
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

  public boolean supportsOrderByUnrelated()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsOrderByUnrelated()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through with no arguments to log.
      o = metaData.supportsOrderByUnrelated();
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

  public boolean supportsGroupBy()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsGroupBy()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // If the driver throws anything, even an Error, the catch ends timing and throws what the
      // logger builds.
      o = metaData.supportsGroupBy();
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

  public boolean supportsGroupByUnrelated()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsGroupByUnrelated()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The Unrelated and BeyondSelect forms are separate calls and are logged as separate blocks.
      o = metaData.supportsGroupByUnrelated();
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

  public boolean supportsGroupByBeyondSelect()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsGroupByBeyondSelect()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Same steps as supportsGroupBy; only the name differs.
      o = metaData.supportsGroupByBeyondSelect();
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

  public boolean supportsLikeEscapeClause()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsLikeEscapeClause()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a plain delegate with no arguments, so the header is the only line written before
      // timing.
      o = metaData.supportsLikeEscapeClause();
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

  public boolean supportsMultipleResultSets()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsMultipleResultSets()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The log shows the driver's answer as OK (true) or OK (false), and that same value is
      // returned.
      o = metaData.supportsMultipleResultSets();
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

  public boolean supportsMultipleTransactions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsMultipleTransactions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This follows the same pattern as the other supports methods.
      o = metaData.supportsMultipleTransactions();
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

  public boolean supportsNonNullableColumns()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsNonNullableColumns()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsNonNullableColumns();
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

  public boolean supportsMinimumSQLGrammar()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsMinimumSQLGrammar()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The three grammar-level methods are independent calls; the wrapper does not enforce any
      // ordering among their answers.
      o = metaData.supportsMinimumSQLGrammar();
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

  public boolean supportsCoreSQLGrammar()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsCoreSQLGrammar()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The driver's boolean is returned unchanged.
      o = metaData.supportsCoreSQLGrammar();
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

  public boolean supportsExtendedSQLGrammar()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsExtendedSQLGrammar()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The success path ends timing, logs the value and returns it, in that order.
      o = metaData.supportsExtendedSQLGrammar();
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

  public boolean supportsANSI92EntryLevelSQL()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsANSI92EntryLevelSQL()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The three SQL-92 level methods are separate calls, each with its own block in the log.
      o = metaData.supportsANSI92EntryLevelSQL();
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

  public boolean supportsANSI92IntermediateSQL()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsANSI92IntermediateSQL()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the same pass-through as the entry-level method, with a different name in the
      // header literal.
      o = metaData.supportsANSI92IntermediateSQL();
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

  public boolean supportsANSI92FullSQL()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsANSI92FullSQL()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The starting false is only a placeholder until the delegate assigns its answer.
      o = metaData.supportsANSI92FullSQL();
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

  public boolean supportsIntegrityEnhancementFacility()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsIntegrityEnhancementFacility()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsIntegrityEnhancementFacility();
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

  public boolean supportsOuterJoins()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsOuterJoins()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The three outer-join methods are independent delegated calls; their answers are not
      // checked against each other.
      o = metaData.supportsOuterJoins();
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

  public boolean supportsFullOuterJoins()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsFullOuterJoins()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The span starts after the header line and stops before the OK line.
      o = metaData.supportsFullOuterJoins();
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

  public boolean supportsLimitedOuterJoins()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsLimitedOuterJoins()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the same pass-through as supportsOuterJoins.
      o = metaData.supportsLimitedOuterJoins();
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

  public String getSchemaTerm()
    throws SQLException
  {
    // The schema term is returned as the driver's string, and null becomes OK (null) in the log.
    logger.println("\n" + this + ".getSchemaTerm()");
    logger.beginTiming();

    String o = null;

    try
    {
      o = metaData.getSchemaTerm();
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

  public String getProcedureTerm()
    throws SQLException
  {
    logger.println("\n" + this + ".getProcedureTerm()");
    logger.beginTiming();

    String o = null;

    try
    {
      // This is the same String pass-through as getSchemaTerm.
      o = metaData.getProcedureTerm();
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

  public String getCatalogTerm()
    throws SQLException
  {
    logger.println("\n" + this + ".getCatalogTerm()");
    logger.beginTiming();

    String o = null;

    try
    {
      // The catalog term is logged and returned without change.
      o = metaData.getCatalogTerm();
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

  public boolean isCatalogAtStart()
    throws SQLException
  {
    logger.println("\n" + this + ".isCatalogAtStart()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a boolean pass-through with no arguments to log.
      o = metaData.isCatalogAtStart();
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

  public String getCatalogSeparator()
    throws SQLException
  {
    logger.println("\n" + this + ".getCatalogSeparator()");
    logger.beginTiming();

    String o = null;

    try
    {
      // The separator string is logged inside the parentheses exactly as returned.
      o = metaData.getCatalogSeparator();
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

  public boolean supportsSchemasInDataManipulation()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSchemasInDataManipulation()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The five schema-support methods from here are identical except for the name each one logs
      // and calls.
      o = metaData.supportsSchemasInDataManipulation();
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

  public boolean supportsSchemasInProcedureCalls()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSchemasInProcedureCalls()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsSchemasInProcedureCalls();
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

  public boolean supportsSchemasInTableDefinitions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSchemasInTableDefinitions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The driver's answer is returned unchanged after it is logged.
      o = metaData.supportsSchemasInTableDefinitions();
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

  public boolean supportsSchemasInIndexDefinitions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSchemasInIndexDefinitions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // Any failure is timed, and what the logger builds is thrown; no OK line appears for it.
      o = metaData.supportsSchemasInIndexDefinitions();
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

  public boolean supportsSchemasInPrivilegeDefinitions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSchemasInPrivilegeDefinitions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the last of the schema-support group and has the same shape as the others.
      o = metaData.supportsSchemasInPrivilegeDefinitions();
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

  public boolean supportsCatalogsInDataManipulation()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsCatalogsInDataManipulation()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The catalog-support methods mirror the schema-support group one for one and are delegated
      // in the same way.
      o = metaData.supportsCatalogsInDataManipulation();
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

  public boolean supportsCatalogsInProcedureCalls()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsCatalogsInProcedureCalls()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsCatalogsInProcedureCalls();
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

  public boolean supportsCatalogsInTableDefinitions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsCatalogsInTableDefinitions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The boolean answer is returned as the driver gives it.
      o = metaData.supportsCatalogsInTableDefinitions();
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

  public boolean supportsCatalogsInIndexDefinitions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsCatalogsInIndexDefinitions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The catalog and schema variants are separate calls, each written as its own block in the
      // log.
      o = metaData.supportsCatalogsInIndexDefinitions();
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

  public boolean supportsCatalogsInPrivilegeDefinitions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsCatalogsInPrivilegeDefinitions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the last of the catalog-support group and has the same shape as the others.
      o = metaData.supportsCatalogsInPrivilegeDefinitions();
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

  public boolean supportsPositionedDelete()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsPositionedDelete()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a pass-through; the wrapper does not check whether positioned delete and
      // positioned update agree.
      o = metaData.supportsPositionedDelete();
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

  public boolean supportsPositionedUpdate()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsPositionedUpdate()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This has the same steps as supportsPositionedDelete.
      o = metaData.supportsPositionedUpdate();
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

  public boolean supportsSelectForUpdate()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSelectForUpdate()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsSelectForUpdate();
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

  public boolean supportsStoredProcedures()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsStoredProcedures()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a boolean pass-through with no arguments to log.
      o = metaData.supportsStoredProcedures();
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

  public boolean supportsSubqueriesInComparisons()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSubqueriesInComparisons()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The four subquery-context methods from here are independent delegated calls.
      o = metaData.supportsSubqueriesInComparisons();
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

  public boolean supportsSubqueriesInExists()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSubqueriesInExists()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The driver's answer is logged and returned as it is.
      o = metaData.supportsSubqueriesInExists();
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

  public boolean supportsSubqueriesInIns()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSubqueriesInIns()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsSubqueriesInIns();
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

  public boolean supportsSubqueriesInQuantifieds()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSubqueriesInQuantifieds()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the same pass-through as the other subquery methods.
      o = metaData.supportsSubqueriesInQuantifieds();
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

  public boolean supportsCorrelatedSubqueries()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsCorrelatedSubqueries()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The correlated-subquery answer is taken from its own call, not worked out from the methods
      // above.
      o = metaData.supportsCorrelatedSubqueries();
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

  public boolean supportsUnion()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsUnion()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // supportsUnion and supportsUnionAll are separate calls with separate log blocks.
      o = metaData.supportsUnion();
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

  public boolean supportsUnionAll()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsUnionAll()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsUnionAll();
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

  public boolean supportsOpenCursorsAcrossCommit()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsOpenCursorsAcrossCommit()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The four open-cursor and open-statement methods from here each make one timed delegate
      // call.
      o = metaData.supportsOpenCursorsAcrossCommit();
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

  public boolean supportsOpenCursorsAcrossRollback()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsOpenCursorsAcrossRollback()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the same pass-through as the commit form.
      o = metaData.supportsOpenCursorsAcrossRollback();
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

  public boolean supportsOpenStatementsAcrossCommit()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsOpenStatementsAcrossCommit()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The value is logged before it is returned.
      o = metaData.supportsOpenStatementsAcrossCommit();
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

  public boolean supportsOpenStatementsAcrossRollback()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsOpenStatementsAcrossRollback()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the last of the open-across group and has the same steps as the others.
      o = metaData.supportsOpenStatementsAcrossRollback();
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

  public int getMaxBinaryLiteralLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxBinaryLiteralLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // An int is printed in decimal. A result of 0 is logged as OK (0) and returned as 0; that
      // value comes from the driver, because the starting 0 never reaches the return.
      o = metaData.getMaxBinaryLiteralLength();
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

  public int getMaxCharLiteralLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxCharLiteralLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is the same int pass-through as getMaxBinaryLiteralLength.
      o = metaData.getMaxCharLiteralLength();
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

  public int getMaxColumnNameLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxColumnNameLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The int limit is returned unchanged, and no bounds check is made here.
      o = metaData.getMaxColumnNameLength();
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

  public int getMaxColumnsInGroupBy()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxColumnsInGroupBy()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The getMax methods from here all share this shape: an int local, one delegate call, and a
      // decimal OK line.
      o = metaData.getMaxColumnsInGroupBy();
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

  public int getMaxColumnsInIndex()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxColumnsInIndex()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an ordinary int pass-through.
      o = metaData.getMaxColumnsInIndex();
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

  public int getMaxColumnsInOrderBy()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxColumnsInOrderBy()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The driver's value is logged as OK followed by the number in parentheses, then returned.
      o = metaData.getMaxColumnsInOrderBy();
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

  public int getMaxColumnsInSelect()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxColumnsInSelect()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an ordinary int pass-through.
      o = metaData.getMaxColumnsInSelect();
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

  public int getMaxColumnsInTable()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxColumnsInTable()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // If the call fails, the logger's exception is thrown and the int local is never returned.
      o = metaData.getMaxColumnsInTable();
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

  public int getMaxConnections()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxConnections()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The limit is logged in decimal, so a result of 100 gives OK (100).
      o = metaData.getMaxConnections();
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

  public int getMaxCursorNameLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxCursorNameLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an ordinary int pass-through.
      o = metaData.getMaxCursorNameLength();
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

  public int getMaxIndexLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxIndexLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is the same int pass-through pattern as the other getMax methods.
      o = metaData.getMaxIndexLength();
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

  public int getMaxSchemaNameLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxSchemaNameLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The value comes from the delegate on every call; nothing is stored in this object.
      o = metaData.getMaxSchemaNameLength();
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

  public int getMaxProcedureNameLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxProcedureNameLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an ordinary int pass-through.
      o = metaData.getMaxProcedureNameLength();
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

  public int getMaxCatalogNameLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxCatalogNameLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is the same int pass-through pattern as the other getMax methods.
      o = metaData.getMaxCatalogNameLength();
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

  public int getMaxRowSize()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxRowSize()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The row-size limit is returned unchanged. The blob question is asked only through
      // doesMaxRowSizeIncludeBlobs below.
      o = metaData.getMaxRowSize();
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

  public boolean doesMaxRowSizeIncludeBlobs()
    throws SQLException
  {
    logger.println("\n" + this + ".doesMaxRowSizeIncludeBlobs()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // A boolean companion to getMaxRowSize, delegated and logged separately.
      o = metaData.doesMaxRowSizeIncludeBlobs();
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

  public int getMaxStatementLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxStatementLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an ordinary int pass-through.
      o = metaData.getMaxStatementLength();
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

  public int getMaxStatements()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxStatements()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The result is written in decimal and returned unchanged.
      o = metaData.getMaxStatements();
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

  public int getMaxTableNameLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxTableNameLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is the same int pass-through pattern as the other getMax methods.
      o = metaData.getMaxTableNameLength();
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

  public int getMaxTablesInSelect()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxTablesInSelect()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an ordinary int pass-through.
      o = metaData.getMaxTablesInSelect();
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

  public int getMaxUserNameLength()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxUserNameLength()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is the last of the getMax ints and has the same shape as the others.
      o = metaData.getMaxUserNameLength();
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

  public int getDefaultTransactionIsolation()
    throws SQLException
  {
    logger.println("\n" + this + ".getDefaultTransactionIsolation()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The isolation level is logged as the raw int the driver returns; no name is looked up for
      // it.
      o = metaData.getDefaultTransactionIsolation();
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

  public boolean supportsTransactions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsTransactions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a boolean pass-through with no arguments to log.
      o = metaData.supportsTransactions();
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

  public boolean supportsTransactionIsolationLevel(int level)
    throws SQLException
  {
    // The header shows the parameter, and the next line logs the level number as given, before
    // timing starts.
    logger.println("\n" + this + ".supportsTransactionIsolationLevel(int level)");
    logger.println("level = " + level);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The logged level is passed to the delegate unchanged.
      o = metaData.supportsTransactionIsolationLevel(level);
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

  public boolean supportsDataDefinitionAndDataManipulationTransactions()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsDataDefinitionAndDataManipulationTransactions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsDataDefinitionAndDataManipulationTransactions();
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

  public boolean supportsDataManipulationTransactionsOnly()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsDataManipulationTransactionsOnly()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the same pass-through as its neighbour; the two answers are not checked against
      // each other.
      o = metaData.supportsDataManipulationTransactionsOnly();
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

  public boolean dataDefinitionCausesTransactionCommit()
    throws SQLException
  {
    logger.println("\n" + this + ".dataDefinitionCausesTransactionCommit()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The driver's answer is logged and returned as it is.
      o = metaData.dataDefinitionCausesTransactionCommit();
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

  public boolean dataDefinitionIgnoredInTransactions()
    throws SQLException
  {
    logger.println("\n" + this + ".dataDefinitionIgnoredInTransactions()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the last of the transaction-behaviour booleans and has the same shape as the
      // others.
      o = metaData.dataDefinitionIgnoredInTransactions();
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

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
    throws SQLException
  {
    // This is the first method that returns a result set. Its three arguments are logged after the
    // header, in declaration order, and a null argument shows as null.
    logger.println("\n" + this + ".getProcedures(String catalog, String schemaPattern, String procedureNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("procedureNamePattern = " + procedureNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // The driver's ResultSet is held in o only until the wrap step below replaces it.
      o = metaData.getProcedures(catalog, schemaPattern, procedureNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Wrapping happens after endTiming, so its cost falls outside the measured span. The wrap call
    // receives this object's logger and connection, and its return value replaces the driver's
    // result set in o.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    // Logs the string of the object wrap returned, which is also what the caller receives.
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
    throws SQLException
  {
    // Four arguments are logged, one per line, after the header that lists the full parameter
    // signature.
    logger.println("\n" + this + ".getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("procedureNamePattern = " + procedureNamePattern);
    logger.println("columnNamePattern = " + columnNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // This uses the same wrap step as getProcedures; the result set is handed on with this
    // object's logger and connection.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
    throws SQLException
  {
    logger.println("\n" + this + ".getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("tableNamePattern = " + tableNamePattern);
    // Arrays.toString lists the elements, so a types array holding TABLE and VIEW logs as [TABLE,
    // VIEW], and a null array logs as null.
    logger.println("types = " + java.util.Arrays.toString(types));
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // The original types array is passed to the delegate, not the string built for the log.
      o = metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // Wrapped after timing ends, like every result-set getter in this class.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getSchemas()
    throws SQLException
  {
    logger.println("\n" + this + ".getSchemas()");
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // This has no arguments to log; the driver's result set is wrapped after timing.
      o = metaData.getSchemas();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getCatalogs()
    throws SQLException
  {
    logger.println("\n" + this + ".getCatalogs()");
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // This is the same result-set shape as getSchemas().
      o = metaData.getCatalogs();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getTableTypes()
    throws SQLException
  {
    logger.println("\n" + this + ".getTableTypes()");
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // The table-type result set is wrapped before it is logged and returned.
      o = metaData.getTableTypes();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
    throws SQLException
  {
    // The four pattern arguments are logged verbatim, one per line, before timing starts.
    logger.println("\n" + this + ".getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("tableNamePattern = " + tableNamePattern);
    logger.println("columnNamePattern = " + columnNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The caller gets the wrapped result set, and the OK line shows its string.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
    throws SQLException
  {
    // Here the schema and table parameters are exact names rather than patterns, and the header
    // literal spells them that way.
    logger.println("\n" + this + ".getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schema = " + schema);
    logger.println("table = " + table);
    logger.println("columnNamePattern = " + columnNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getColumnPrivileges(catalog, schema, table, columnNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
    throws SQLException
  {
    // Three arguments are logged in declaration order, then the call is timed.
    logger.println("\n" + this + ".getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("tableNamePattern = " + tableNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
    throws SQLException
  {
    // The int and boolean arguments are concatenated too, so the scope shows as a decimal number
    // and nullable as true or false.
    logger.println("\n" + this + ".getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)");
    logger.println("catalog = " + catalog);
    logger.println("schema = " + schema);
    logger.println("table = " + table);
    logger.println("scope = " + scope);
    logger.println("nullable = " + nullable);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // All five arguments go to the delegate in the order they were logged.
      o = metaData.getBestRowIdentifier(catalog, schema, table, scope, nullable);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table)
    throws SQLException
  {
    // Three exact-name arguments are logged in declaration order.
    logger.println("\n" + this + ".getVersionColumns(String catalog, String schema, String table)");
    logger.println("catalog = " + catalog);
    logger.println("schema = " + schema);
    logger.println("table = " + table);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getVersionColumns(catalog, schema, table);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table)
    throws SQLException
  {
    // This has the same argument logging and wrap step as getVersionColumns.
    logger.println("\n" + this + ".getPrimaryKeys(String catalog, String schema, String table)");
    logger.println("catalog = " + catalog);
    logger.println("schema = " + schema);
    logger.println("table = " + table);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getPrimaryKeys(catalog, schema, table);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table)
    throws SQLException
  {
    // This follows the same steps as getPrimaryKeys.
    logger.println("\n" + this + ".getImportedKeys(String catalog, String schema, String table)");
    logger.println("catalog = " + catalog);
    logger.println("schema = " + schema);
    logger.println("table = " + table);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getImportedKeys(catalog, schema, table);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table)
    throws SQLException
  {
    // This follows the same steps as getImportedKeys.
    logger.println("\n" + this + ".getExportedKeys(String catalog, String schema, String table)");
    logger.println("catalog = " + catalog);
    logger.println("schema = " + schema);
    logger.println("table = " + table);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getExportedKeys(catalog, schema, table);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
    throws SQLException
  {
    // Six arguments are logged, the three parent ones first and then the three foreign ones, which
    // is the same order they are passed to the delegate.
    logger.println("\n" + this + ".getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)");
    logger.println("parentCatalog = " + parentCatalog);
    logger.println("parentSchema = " + parentSchema);
    logger.println("parentTable = " + parentTable);
    logger.println("foreignCatalog = " + foreignCatalog);
    logger.println("foreignSchema = " + foreignSchema);
    logger.println("foreignTable = " + foreignTable);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The cross-reference result set is wrapped after timing, like the other result-set getters.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getTypeInfo()
    throws SQLException
  {
    logger.println("\n" + this + ".getTypeInfo()");
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // This has no arguments; the type-info result set is wrapped before it is returned.
      o = metaData.getTypeInfo();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
    throws SQLException
  {
    // The two booleans are logged as true or false after the three names.
    logger.println("\n" + this + ".getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)");
    logger.println("catalog = " + catalog);
    logger.println("schema = " + schema);
    logger.println("table = " + table);
    logger.println("unique = " + unique);
    logger.println("approximate = " + approximate);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getIndexInfo(catalog, schema, table, unique, approximate);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The index result set is wrapped with this object's logger and connection.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public boolean supportsResultSetType(int type)
    throws SQLException
  {
    // The type argument is logged as a raw int before timing begins.
    logger.println("\n" + this + ".supportsResultSetType(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.supportsResultSetType(type);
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

  public boolean supportsResultSetConcurrency(int type, int concurrency)
    throws SQLException
  {
    // Both ints are logged, type first and then concurrency, matching the order they are passed
    // on.
    logger.println("\n" + this + ".supportsResultSetConcurrency(int type, int concurrency)");
    logger.println("type = " + type);
    logger.println("concurrency = " + concurrency);
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.supportsResultSetConcurrency(type, concurrency);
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

  public boolean ownUpdatesAreVisible(int type)
    throws SQLException
  {
    // The six visibility methods from here each log the int type argument and then make one timed
    // delegate call.
    logger.println("\n" + this + ".ownUpdatesAreVisible(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.ownUpdatesAreVisible(type);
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

  public boolean ownDeletesAreVisible(int type)
    throws SQLException
  {
    logger.println("\n" + this + ".ownDeletesAreVisible(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This has the same one-argument shape as ownUpdatesAreVisible.
      o = metaData.ownDeletesAreVisible(type);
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

  public boolean ownInsertsAreVisible(int type)
    throws SQLException
  {
    logger.println("\n" + this + ".ownInsertsAreVisible(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The type is passed to the delegate unchanged after it is logged.
      o = metaData.ownInsertsAreVisible(type);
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

  public boolean othersUpdatesAreVisible(int type)
    throws SQLException
  {
    logger.println("\n" + this + ".othersUpdatesAreVisible(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The others-visibility methods mirror the own-visibility ones in structure.
      o = metaData.othersUpdatesAreVisible(type);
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

  public boolean othersDeletesAreVisible(int type)
    throws SQLException
  {
    logger.println("\n" + this + ".othersDeletesAreVisible(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the same one-argument pass-through as othersUpdatesAreVisible.
      o = metaData.othersDeletesAreVisible(type);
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

  public boolean othersInsertsAreVisible(int type)
    throws SQLException
  {
    logger.println("\n" + this + ".othersInsertsAreVisible(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the last of the visibility group and has the same shape as the others.
      o = metaData.othersInsertsAreVisible(type);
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

  public boolean updatesAreDetected(int type)
    throws SQLException
  {
    // The three detection methods from here log the type argument and delegate in the same way.
    logger.println("\n" + this + ".updatesAreDetected(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.updatesAreDetected(type);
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

  public boolean deletesAreDetected(int type)
    throws SQLException
  {
    logger.println("\n" + this + ".deletesAreDetected(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the same one-argument pass-through as updatesAreDetected.
      o = metaData.deletesAreDetected(type);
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

  public boolean insertsAreDetected(int type)
    throws SQLException
  {
    logger.println("\n" + this + ".insertsAreDetected(int type)");
    logger.println("type = " + type);
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the last of the detection group and has the same shape as the others.
      o = metaData.insertsAreDetected(type);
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

  public boolean supportsBatchUpdates()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsBatchUpdates()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a boolean pass-through with no arguments to log.
      o = metaData.supportsBatchUpdates();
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

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
    throws SQLException
  {
    logger.println("\n" + this + ".getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("typeNamePattern = " + typeNamePattern);
    // Arrays.toString lists the int elements, so an array of 1 and 2 logs as [1, 2], and a null
    // array logs as null.
    logger.println("types = " + java.util.Arrays.toString(types));
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getUDTs(catalog, schemaPattern, typeNamePattern, types);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The UDT result set is wrapped after timing and before the OK line.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public boolean supportsSavepoints()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSavepoints()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsSavepoints();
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

  public boolean supportsNamedParameters()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsNamedParameters()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The driver's answer is logged and returned as it is.
      o = metaData.supportsNamedParameters();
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

  public boolean supportsMultipleOpenResults()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsMultipleOpenResults()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsMultipleOpenResults();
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

  public boolean supportsGetGeneratedKeys()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsGetGeneratedKeys()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsGetGeneratedKeys();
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

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
    throws SQLException
  {
    // Three arguments are logged in declaration order before the call.
    logger.println("\n" + this + ".getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("typeNamePattern = " + typeNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getSuperTypes(catalog, schemaPattern, typeNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
    throws SQLException
  {
    // This has the same argument logging as getSuperTypes, but a table-name pattern in place of a
    // type-name pattern.
    logger.println("\n" + this + ".getSuperTables(String catalog, String schemaPattern, String tableNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("tableNamePattern = " + tableNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getSuperTables(catalog, schemaPattern, tableNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)
    throws SQLException
  {
    // Four pattern arguments are logged, then the timed call, then the wrap step.
    logger.println("\n" + this + ".getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("typeNamePattern = " + typeNamePattern);
    logger.println("attributeNamePattern = " + attributeNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public boolean supportsResultSetHoldability(int holdability)
    throws SQLException
  {
    // The holdability argument is logged as a raw int.
    logger.println("\n" + this + ".supportsResultSetHoldability(int holdability)");
    logger.println("holdability = " + holdability);
    logger.beginTiming();

    boolean o = false;

    try
    {
      o = metaData.supportsResultSetHoldability(holdability);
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

  public int getResultSetHoldability()
    throws SQLException
  {
    logger.println("\n" + this + ".getResultSetHoldability()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an int pass-through; the value is logged in decimal and returned.
      o = metaData.getResultSetHoldability();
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

  public int getDatabaseMajorVersion()
    throws SQLException
  {
    logger.println("\n" + this + ".getDatabaseMajorVersion()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The major version comes from its own call, not from parsing getDatabaseProductVersion.
      o = metaData.getDatabaseMajorVersion();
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

  public int getDatabaseMinorVersion()
    throws SQLException
  {
    logger.println("\n" + this + ".getDatabaseMinorVersion()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is the same int pass-through as getDatabaseMajorVersion.
      o = metaData.getDatabaseMinorVersion();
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

  public int getJDBCMajorVersion()
    throws SQLException
  {
    logger.println("\n" + this + ".getJDBCMajorVersion()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // Unlike getDriverMajorVersion, this one declares SQLException, so it uses the usual catch
      // of Throwable.
      o = metaData.getJDBCMajorVersion();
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

  public int getJDBCMinorVersion()
    throws SQLException
  {
    logger.println("\n" + this + ".getJDBCMinorVersion()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // This is an ordinary int pass-through.
      o = metaData.getJDBCMinorVersion();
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

  public int getSQLStateType()
    throws SQLException
  {
    logger.println("\n" + this + ".getSQLStateType()");
    logger.beginTiming();

    int o = 0;

    try
    {
      // The state type is logged as a raw int.
      o = metaData.getSQLStateType();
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

  public boolean locatorsUpdateCopy()
    throws SQLException
  {
    logger.println("\n" + this + ".locatorsUpdateCopy()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.locatorsUpdateCopy();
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

  public boolean supportsStatementPooling()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsStatementPooling()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is a boolean pass-through with no arguments to log.
      o = metaData.supportsStatementPooling();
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

  public ResultSet getSchemas(String catalog, String schemaPattern)
    throws SQLException
  {
    // The header lists both parameters, so the log tells this overload apart from getSchemas().
    logger.println("\n" + this + ".getSchemas(String catalog, String schemaPattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getSchemas(catalog, schemaPattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The result set is wrapped with the same logger and connection as the no-argument form.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public boolean supportsStoredFunctionsUsingCallSyntax()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsStoredFunctionsUsingCallSyntax()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsStoredFunctionsUsingCallSyntax();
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

  public boolean autoCommitFailureClosesAllResultSets()
    throws SQLException
  {
    logger.println("\n" + this + ".autoCommitFailureClosesAllResultSets()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // The driver's answer is logged and returned as it is.
      o = metaData.autoCommitFailureClosesAllResultSets();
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

  public ResultSet getClientInfoProperties()
    throws SQLException
  {
    logger.println("\n" + this + ".getClientInfoProperties()");
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      // This has no arguments; the client-info result set is wrapped after timing.
      o = metaData.getClientInfoProperties();
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
    throws SQLException
  {
    // Three arguments are logged in declaration order before the timed call.
    logger.println("\n" + this + ".getFunctions(String catalog, String schemaPattern, String functionNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("functionNamePattern = " + functionNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getFunctions(catalog, schemaPattern, functionNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)
    throws SQLException
  {
    // This has the same four-argument shape as getProcedureColumns, with a function-name pattern.
    logger.println("\n" + this + ".getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("functionNamePattern = " + functionNamePattern);
    logger.println("columnNamePattern = " + columnNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
    throws SQLException
  {
    // Four pattern arguments are logged, one per line, before timing starts.
    logger.println("\n" + this + ".getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)");
    logger.println("catalog = " + catalog);
    logger.println("schemaPattern = " + schemaPattern);
    logger.println("tableNamePattern = " + tableNamePattern);
    logger.println("columnNamePattern = " + columnNamePattern);
    logger.beginTiming();

    ResultSet o = null;

    try
    {
      o = metaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }
    catch (Throwable e)
    {
      logger.endTiming();
      throw logger.sqlException(e);
    }

    logger.endTiming();
    // The pseudo-column result set is wrapped before it is logged and returned.
    o = SpyClassUtility.instance.wrap(o, ResultSet.class, logger, connection);
    logger.println("OK (" + o + ")");
    return o;
  }

  public boolean generatedKeyAlwaysReturned()
    throws SQLException
  {
    logger.println("\n" + this + ".generatedKeyAlwaysReturned()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.generatedKeyAlwaysReturned();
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

  public long getMaxLogicalLobSize()
    throws SQLException
  {
    logger.println("\n" + this + ".getMaxLogicalLobSize()");
    logger.beginTiming();

    // The local is a long here because the delegate returns long; the value is logged in decimal.
    long o = 0;

    try
    {
      o = metaData.getMaxLogicalLobSize();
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

  public boolean supportsRefCursors()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsRefCursors()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is an ordinary boolean pass-through.
      o = metaData.supportsRefCursors();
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

  public boolean supportsSharding()
    throws SQLException
  {
    logger.println("\n" + this + ".supportsSharding()");
    logger.beginTiming();

    boolean o = false;

    try
    {
      // This is the last delegating method. It has the same header, timing, catch and OK steps as
      // the rest.
      o = metaData.supportsSharding();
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

// -- Overriden object methods --

  /**
   * Returns a string containing information about this object.
   */
  public final String toString() {
    // Uses the number fixed at construction, so the text never changes for an object; the seventh
    // instance built shows as DatabaseMetaData[7] in every header it writes.
    return "DatabaseMetaData[" + instanceNumber + "]";
  }
}
