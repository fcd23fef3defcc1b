package com.dalretec.jdbcspymysql;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

/**
 * Writes the log of one spied connection. The settings come from the SpyAttributes connection
 * property, a list of key=value pairs separated by ';', optionally in parentheses, for example
 * (log=(file)spy.log;timestamp=yes;linelimit=200). The keys are those SpyConfig reads: log, load,
 * timestamp, logIS, logLobs, logTName and linelimit. A key that is not one of these, a pair
 * without '=', a value that SpyConfig does not recognise or a log destination that cannot be
 * opened is an error, reported as an SQLException.
 */
public class SpyLogger {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.0.0  $";

  // the keys SpyConfig reads, in the form it reads them
  private static final String[] KEYS =
    { "log", "load", "timestamp", "logIS", "logLobs", "logTName", "linelimit" };

  /**
   * False when logIS is "NoSingleRead": SpyInputStream then times single-byte reads without
   * logging them.
   */
  boolean logSingleReads = true;

  // streams handed out are wrapped in SpyInputStreams (logIS yes or NoSingleRead)
  boolean logStreams;

  // calls on LOBs handed out are logged (logLobs yes)
  boolean logLobs;

  private static final DateTimeFormatter TIME_FORMAT =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private boolean timestamp;
  private boolean logThreadName;
  private int lineLimit;

  private SpyConfigInterface config;
  private PrintWriter writer;

  // start of the call being timed; the time it took goes at the end of the line after it
  private long start;
  private long elapsed = -1;

// -- Constructors --

  SpyLogger() {
  }

  /**
   * The logger for an attribute string; null for an empty one.
   */
  public static SpyLogger create(String attributes) throws SQLException {
    if (attributes == null || attributes.trim().length() == 0)
      return null;

    SpyConfig config = new SpyConfig();
    config.setProperties(parseAttributes(attributes));

    SpyLogger logger = new SpyLogger();
    logger.init(config);
    return logger;
  }

  /**
   * Turns the attribute string into the Properties that SpyConfig reads. Semicolons inside
   * parentheses, as in a value like (file)c:\logs\spy;1.log, do not split.
   */
  static Properties parseAttributes(String attributes) throws SQLException {
    String s = attributes.trim();

    // Only one pair of parentheses around the whole string is dropped. "(a=1;b=2)" loses them, but
    // "(a=1);(b=2)" keeps them because its first '(' closes at index 4.
    if (s.startsWith("(") && closingParenthesis(s, 0) == s.length() - 1)
      s = s.substring(1, s.length() - 1);

    Properties properties = new Properties();
    int depth = 0;
    int from = 0;

    // The loop runs one past the end and reads a ';' there, so the last pair is added without a
    // trailing separator.
    for (int i = 0; i <= s.length(); i++) {
      char c = i < s.length() ? s.charAt(i) : ';';

      if (c == '(')
        depth++;
      else if (c == ')' && --depth < 0)
        throw malformed(attributes, "')' without '('");
      else if (c == ';' && depth == 0) {
        // Empty pieces, as in "a=1;;b=2" or a trailing ';', are skipped by addAttribute.
        addAttribute(properties, attributes, s.substring(from, i).trim());
        from = i + 1;
      }
    }

    if (depth != 0)
      throw malformed(attributes, "'(' without ')'");

    return properties;
  }

  /**
   * Index of the ')' matching the '(' at open, or -1 if it never closes; for "(a(b)c)" from 0 that
   * is 6.
   */
  private static int closingParenthesis(String s, int open) {
    int depth = 0;

    for (int i = open; i < s.length(); i++) {
      if (s.charAt(i) == '(')
        depth++;
      else if (s.charAt(i) == ')' && --depth == 0)
        return i;
    }

    return -1;
  }

  private static void addAttribute(Properties properties, String attributes, String pair)
    throws SQLException
  {
    if (pair.length() == 0)
      return;

    int eq = pair.indexOf('=');

    // -1 means no '=' and 0 means an empty key. Only the first '=' splits, so a value may itself
    // hold '='.
    if (eq <= 0)
      throw malformed(attributes, "\"" + pair + "\" is not key=value");

    String key = pair.substring(0, eq).trim();

    for (int i = 0; i < KEYS.length; i++) {
      // Keys match in any case and are stored under the spelling SpyConfig reads; a repeated key
      // keeps its last value.
      if (KEYS[i].equalsIgnoreCase(key)) {
        properties.setProperty(KEYS[i], pair.substring(eq + 1).trim());
        return;
      }
    }

    throw malformed(attributes, "unknown key \"" + key + "\"");
  }

  private static SQLException malformed(String attributes, String why) {
    return new SQLException("Bad SpyAttributes \"" + attributes + "\": " + why + ".", "HY024");
  }

  /**
   * Reads the settings, then opens the log.
   */
  final void init(SpyConfigInterface config) throws SQLException {
    configure(config);
    writer = createWriter();
  }

  /**
   * Takes the settings from the config; a key that is given with a value the config does not
   * recognise is an error. A class named by load is loaded (a driver or a writer class the log
   * needs).
   */
  protected void configure(SpyConfigInterface scip) throws SQLException {
    config = scip;

    // The config must be a SpyConfig; any other SpyConfigInterface fails here with
    // ClassCastException.
    Properties given = ((SpyConfig) scip).properties;

    Boolean ts = scip.getTimestamp();
    Integer logIS = scip.getLogIS();
    Integer lobs = scip.getLogLobs();
    Integer limit = scip.getLineLimit();

    // A null from a getter for a key that was given means its value was not recognised.
    checkValue(given, "timestamp", ts, "yes or no");
    checkValue(given, "logIS", logIS, "yes, no or NoSingleRead");
    checkValue(given, "logLobs", lobs, "yes or no");
    checkValue(given, "linelimit", limit != null && limit.intValue() <= 0 ? null : limit,
      "a number above 0");
    // isLogTName has no null, so a given value passes only if it turned the option on or is "no".
    checkValue(given, "logTName", scip.isLogTName()
      || !given.containsKey("logTName") || "no".equalsIgnoreCase(given.getProperty("logTName"))
      ? Boolean.TRUE : null, "yes or no");

    timestamp = ts != null && ts.booleanValue();
    // Absent logIS leaves streams unwrapped, and so does 2; 3 wraps them but skips single-byte
    // reads.
    logStreams = logIS != null && logIS.intValue() != 2;
    logSingleReads = logIS == null || logIS.intValue() != 3;
    logLobs = lobs != null && lobs.intValue() == 1;
    lineLimit = limit != null ? limit.intValue() : 0;
    logThreadName = scip.isLogTName();

    String load = scip.getLoad();

    if (load != null) {
      try {
        // Throwable is caught so linkage and initialiser errors also become SQLExceptions.
        Class.forName(load);
      } catch (Throwable e) {
        SQLException ex = new SQLException("SpyAttributes load: class " + load
          + " cannot be loaded (" + e + ").", "HY024");
        ex.initCause(e);
        throw ex;
      }
    }
  }

  private static void checkValue(Properties given, String key, Object value, String expected)
    throws SQLException
  {
    if (value == null && given.getProperty(key) != null)
      throw new SQLException("Bad SpyAttributes: " + key + "=" + given.getProperty(key) + " (" + key
        + " is " + expected + ").", "HY024");
  }

  /**
   * Opens the destination that log names.
   */
  protected PrintWriter createWriter() throws SQLException {
    String log = ((SpyConfig) config).properties.getProperty("log");

    if (log == null)
      throw new SQLException("SpyAttributes name no log destination (log=System.out, "
        + "log=(file)path, log=(socket)host:port or log=(generic)class:args).", "HY024");

    PrintWriter w = null;

    try {
      w = config.createLogWriter();
    } catch (RuntimeException e) {
      // a (generic) value without ':' fails inside SpyConfig
    }

    // A null writer and a RuntimeException both count as a log that cannot be opened.
    if (w == null)
      throw new SQLException("SpyAttributes: the log " + log + " cannot be opened.", "HY024");

    return w;
  }

  /**
   * Writes one or more lines. Leading line breaks give empty lines; the others start with the
   * time (timestamp=yes) and the thread name (logTName=yes) and are cut to linelimit characters.
   * The first line after a timed call ends with the time the call took when timestamps are on.
   */
  synchronized void println(String s) {
    // writer is null only before init; output is then dropped.
    if (writer == null)
      return;

    // The -1 keeps trailing empty pieces: "\nX" gives a blank line then X, and "X\n" gives X then
    // a line holding only the prefix.
    String[] lines = String.valueOf(s).split("\n", -1);

    for (int i = 0; i < lines.length; i++) {
      if (lines[i].length() == 0 && i < lines.length - 1) {
        writer.println();
        // A blank line drops a pending time so it never lands on a later line.
        elapsed = -1;
        continue;
      }

      StringBuilder line = new StringBuilder();

      if (timestamp)
        line.append(LocalDateTime.now().format(TIME_FORMAT)).append(' ');
      if (logThreadName)
        line.append('[').append(Thread.currentThread().getName()).append("] ");

      line.append(lines[i]);

      // Nanoseconds to milliseconds with three decimals: 1234567 ns becomes 1234 µs, shown as
      // 1.234 ms.
      if (elapsed >= 0 && timestamp)
        line.append(" [").append(elapsed / 1000 / 1000.0).append(" ms]");
      elapsed = -1;

      // The limit counts the prefix and the time too. The timestamp takes 24 characters, so
      // linelimit=200 leaves 176 for the text, and the call time may be cut off.
      if (lineLimit > 0 && line.length() > lineLimit)
        line.setLength(lineLimit);

      writer.println(line);
    }
  }

  synchronized void beginTiming() {
    start = System.nanoTime();
    elapsed = -1;
  }

  synchronized void endTiming() {
    elapsed = System.nanoTime() - start;
  }

  /**
   * Logs a failed call's exception (and the ones chained to it) and gives the SQLException that
   * the caller then sees: the same one for an SQLException, else one that has it as cause.
   */
  SQLException sqlException(Throwable e) {
    // Written first, so the line with the exception carries the call time.
    println("***" + e + "***");

    if (e instanceof SQLException) {
      SQLException next = ((SQLException) e).getNextException();

      // At most 100 chained exceptions are logged, so a chain that loops still ends.
      for (int i = 0; next != null && i < 100; i++, next = next.getNextException())
        println("next: ***" + next + "***");

      return (SQLException) e;
    }

    // HY000 is the general-error SQLState; the original stays reachable as the cause.
    return new SQLException(e.toString(), "HY000", e);
  }

  /**
   * Closes the log.
   */
  synchronized void close() {
    if (writer != null)
      writer.close();
  }
}
