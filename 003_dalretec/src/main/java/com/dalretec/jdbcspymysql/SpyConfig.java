/*
 * Reads logging settings from a Properties object and turns them into typed values and an output
 * writer. setProperties must run before any other method, because each one reads the shared
 * properties field. createLogWriter picks a destination from the prefix of the "log" property and
 * passes the rest to a file, reflective or socket opener, which return null when opening fails.
 * The getters return null for absent or unrecognized values, so "not set" stays distinct from an
 * explicit choice.
 */
package com.dalretec.jdbcspymysql;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Properties;

public class SpyConfig implements SpyConfigInterface {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.2.1.0  $";

  /**
   * Null until setProperties is called.
   */
  Properties properties;

// -- Public methods --

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public PrintWriter createLogWriter() {
    String log = properties.getProperty("log");

    // No "log" property means no writer.
    if (log == null)
      return null;

    // Prefixes are tested in this order; any value that starts with "System.out" selects the
    // console writer, whose close leaves System.out open.
    if (log.startsWith("System.out")) {
      return new SpyConsolePrintWriter(System.out, true);
    } else if (log.startsWith("(file)")) {
      // "(file)" is 6 characters, so "(file)spy.log" opens "spy.log".
      return openFileWriter(log.substring(6));
    } else if(log.startsWith("(generic)")) {
      return createGenericWriter(log.substring(9));
    } else if(log.startsWith("(socket)")) {
      // "(socket)" is 8 characters, so "(socket)localhost:4000" leaves "localhost:4000".
      return openSocketWriter(log.substring(8));
    } else {	
		return null;
	}
  }

  private final PrintWriter openFileWriter(final String logfile) {
    try {
      // FileOutputStream opens in append mode, so earlier log content is kept, and autoFlush
      // flushes on each println.
      PrintWriter logWriter =
        new SpyFilePrintWriter(new FileOutputStream(logfile, true), true);

      return logWriter;
    } catch (Exception e) {
      return null;
    }
  }

  private final PrintWriter openSocketWriter(final String log) {
    try {
      // Splits at the first colon: for "localhost:4000", x is 9, the host is "localhost" and the
      // port is 4000. A non-numeric port throws NumberFormatException, which is caught and becomes
      // null.
      int x = log.indexOf(':');

	  if (x == -1)
		return null;

      String host = log.substring(0, x);
      String ps = log.substring(x + 1);
      int portNumber = Integer.parseInt(ps);
      Socket socket = new Socket(host, portNumber);
      PrintWriter logWriter = new SpySocketPrintWriter(socket.getOutputStream());

      logWriter.println("#logserver#");

      return logWriter;
    } catch (Exception e) {
      return null;
    }
  }


  public PrintWriter createGenericWriter(final String config) {
    // config is of the form <classname>:args
    String className;
    String args;
    // Text before the first colon names the class and the rest goes to its public one-String
    // constructor, e.g. "my.pkg.LogWriter:out.txt".
    int x = config.indexOf(':');

    className = config.substring(0, x);
    args = config.substring(x + 1);

    try {
      // A missing class, a missing String constructor or a result that is not a PrintWriter all
      // end in the catch and return null.
      java.lang.reflect.Constructor constructor =
        Class.forName(className)
        .getConstructor(String.class);
      PrintWriter pw = 
		(PrintWriter) constructor.newInstance(args);
      return pw;
    } catch (Exception e) {
		return null;
	}
  }
  
  public String getLoad() {
    return properties.getProperty("load");
  }

  public Boolean getTimestamp() {
    String ts = properties.getProperty("timestamp");

    if (ts == null)
      return null;

    if (ts.equalsIgnoreCase("yes"))
      return Boolean.TRUE;
    else if (ts.equalsIgnoreCase("no"))
      return Boolean.FALSE;

    return null;
  }

  public Integer getLogIS() {
    String logIS = properties.getProperty("logIS");

    if (logIS == null)
      return null;

    // Case-insensitive codes: yes gives 1, no gives 2, and NoSingleRead gives 3.
    if (logIS.equalsIgnoreCase("yes"))
      return new Integer(1);
    else if (logIS.equalsIgnoreCase("no"))
      return new Integer(2);
	else if (logIS.equalsIgnoreCase("NoSingleRead"))
	  return new Integer(3);
    
    return null;
  }

  public Integer getLogLobs() {
    String logIS = properties.getProperty("logLobs");

    if (logIS == null)
      return null;

    if (logIS.equalsIgnoreCase("yes"))
      return new Integer(1);
    else if (logIS.equalsIgnoreCase("no"))
      return new Integer(2);
    
    return null;
  }

  public boolean isLogTName() { 
		// Calling equalsIgnoreCase on the constant gives false, not an exception, when logTName is
		// absent.
		return "YES".equalsIgnoreCase(properties.getProperty("logTName"));
  }
  
  public Integer getLineLimit() {
	// Extract the line limit
    String limitStr = properties.getProperty("linelimit");

	if (limitStr == null)
	  return null;

	// Integer.valueOf accepts a sign, so "-5" gives -5, but " 80" with a space throws and yields
	// null.
	try {
	  // It's the limit
	  return Integer.valueOf(limitStr);
	} catch (Exception e) {
	  // It's not a number that we can parse
	}

	return null;
  }

}
