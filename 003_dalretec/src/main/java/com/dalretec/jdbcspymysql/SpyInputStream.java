/*
 * Wraps an InputStream so every call is written to a SpyLogger, with its arguments, its result and
 * the time taken by the delegated call. Most methods follow one order: log the call and arguments,
 * beginTiming, delegate, endTiming, then log "OK" with any result. An IOException,
 * RuntimeException or Error is logged between triple asterisks and rethrown after endTiming, so
 * each begin has a matching end. Instances take numbers from a static counter for toString, so log
 * lines from different streams can be told apart.
 */
package com.dalretec.jdbcspymysql;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper for java.io.InputStream.  This logs and times every call
 * made on the wrapped stream.
 */
class SpyInputStream extends InputStream {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.4.0  $";

  /**
   * The wrapped stream, to which every call is delegated.
   */
  private InputStream stream;
  private SpyLogger logger;

  // the instance number of this InputStream
  private int instanceNumber;

  // used to sequentially number InputStreams
  private static int instanceCount = 0;

// -- Constructors --

  SpyInputStream(InputStream stream, SpyLogger logger) {
    this.stream = stream;
    this.logger = logger;

    // Pre-increment numbers the first stream 1, so it logs as InputStream[1], the next as
    // InputStream[2].
    instanceNumber = ++instanceCount;
  }

// -- Extra java.io.InputStream methods --

  /**
   * Simple wrapper for InputStream.available()
   */
  public final int available()
    throws IOException
  {
    // The leading newline starts a separate block in the log for each call.
    logger.println("\n" + this + ".available()");
    logger.beginTiming();

    int o = 0;

    try
    {
      o = stream.available();
    }
    catch (IOException e)
    {
			// endTiming comes first, so the recorded time covers only the failed delegate call.
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			// fillInStackTrace resets the exception's stack trace to this point, so the rethrown
			// exception appears to come from this wrapper.
			e.fillInStackTrace();
			throw e;
    }
    catch (RuntimeException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Error e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Throwable e)
    {
      // The earlier catch clauses take IOException, RuntimeException and Error, so this branch
      // only sees other checked throwables. The value returned by sqlException is discarded and a
      // bare Error is thrown instead.
      logger.endTiming();
      logger.sqlException(e);
	  // this won't happen
	  throw new Error();
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Simple wrapper for InputStream.close()
   */
  public final void close()
    throws IOException
  {
    logger.println("\n" + this + ".close()");
    logger.beginTiming();

    try
    {
      stream.close();
    }
    catch (IOException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (RuntimeException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Error e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Throwable e)
    {
      logger.endTiming();
      logger.sqlException(e);
	  // this won't happen
	  throw new Error();
    }

    logger.endTiming();
    logger.println("OK");

  }

  /**
   * Simple wrapper for InputStream.mark()
   */
  public final void mark(int readlimit)
  {
    logger.println("\n" + this + ".mark(int readlimit)");
    logger.println("readlimit = " + readlimit);
    logger.beginTiming();

    // mark and markSupported declare no checked exceptions, so they are delegated without catch
    // blocks.
    stream.mark(readlimit);

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Simple wrapper for InputStream.markSupported()
   */
  public final boolean markSupported()
  {
    logger.println("\n" + this + ".markSupported()");
    logger.beginTiming();

    boolean o = stream.markSupported();

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }


  /**
   * Simple wrapper for InputStream.read()
   * Only logged when the logger asks for single reads, because it
   * floods the log.
   */
  public final int read()
    throws IOException
  {
	// logSingleReads controls only the two log lines, because single-byte reads would flood the
	// log. Timing still runs for every byte.
	if (logger.logSingleReads)
		logger.println("\n" + this + ".read()");

	
	logger.beginTiming();

    int o = 0;

    try
    {
      // Per the InputStream contract, this is the next byte as 0 to 255, or -1 at end of stream.
      o = stream.read();
    }
    catch (IOException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (RuntimeException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Error e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Throwable e)
    {
      logger.endTiming();
      logger.sqlException(e);
	  // this won't happen
	  throw new Error();
    }

    logger.endTiming();
	if (logger.logSingleReads)
		logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Simple wrapper for InputStream.read(byte[] b)
   */
  public final int read(byte[] b)
    throws IOException
  {
    logger.println("\n" + this + ".read(byte b[])");

	// For a null array, "b = null" is logged instead of a length. The delegate then throws
	// NullPointerException, which is logged and rethrown by the RuntimeException branch.
	if (b != null)
		logger.println("b.length = " + b.length);
	else
		logger.println("b = null");
	
	logger.beginTiming();

    int o = 0;

    try
    {
      // Gives the number of bytes read, which may be less than b.length, or -1 at end of stream.
      o = stream.read(b);
    }
    catch (IOException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (RuntimeException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Error e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Throwable e)
    {
      logger.endTiming();
      logger.sqlException(e);
	  // this won't happen
	  throw new Error();
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Simple wrapper for InputStream.read(byte[] b, int off, int len)
   */
  public final int read(byte[] b, int off, int len)
    throws IOException
  {
    logger.println("\n" + this + ".read(byte b[], int off, int len)");

	if (b != null)
		logger.println("b.length = " + b.length);
	else
		logger.println("b = null");

	// off and len are logged before the call, so a read that fails on a bad range still shows
	// them.
	logger.println("off = " + off);
	logger.println("len = " + len);
	
	logger.beginTiming();

    int o = 0;

    try
    {
      o = stream.read(b, off, len);
    }
    catch (IOException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (RuntimeException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Error e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Throwable e)
    {
      logger.endTiming();
      logger.sqlException(e);
	  // this won't happen
	  throw new Error();
    }

    logger.endTiming();
    logger.println("OK (" + o + ")");
    return o;
  }

  /**
   * Simple wrapper for InputStream.reset()
   */
  public final synchronized void reset()
    throws IOException
  {
    // Only this method is synchronized, as InputStream.reset is; the lock is on this wrapper, not
    // on the wrapped stream.
    logger.println("\n" + this + ".reset()");
    logger.beginTiming();

    try
    {
      stream.reset();
    }
    catch (IOException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (RuntimeException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Error e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Throwable e)
    {
      logger.endTiming();
      logger.sqlException(e);
	  // this won't happen
	  throw new Error();
    }

    logger.endTiming();
    logger.println("OK");
  }

  /**
   * Simple wrapper for InputStream.skip(long n)
   */
  public final long skip(long n)
    throws IOException
  {
    logger.println("\n" + this + ".skip(long n)");
	logger.println("n = " + n);
	logger.beginTiming();

    long o = 0;

    try
    {
      // skip may skip fewer bytes than asked, so the logged result is the real count, e.g. n = 100
      // near the end may log OK (37).
      o = stream.skip(n);
    }
    catch (IOException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (RuntimeException e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Error e)
    {
			logger.endTiming();
			logger.println("***" + e.toString() + "***");
			e.fillInStackTrace();
			throw e;
    }
    catch (Throwable e)
    {
      logger.endTiming();
      logger.sqlException(e);
	  // this won't happen
	  throw new Error();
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
    // This tag starts every log line written for this stream.
    return "InputStream[" + instanceNumber + "]";
  }
}
