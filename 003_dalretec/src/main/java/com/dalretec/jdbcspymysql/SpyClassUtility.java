package com.dalretec.jdbcspymysql;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the JDBC objects a spied connection hands out (statements, result sets, their metadata,
 * parameter metadata and LOBs) in proxies that log and time every call the way the Spy classes
 * do. Objects they hand out in turn are wrapped the same way; input streams become SpyInputStreams
 * when logIS asks for them. Calls on LOBs are logged only with logLobs=yes.
 */
public class SpyClassUtility {
// -- Instance data --

  private static String footprint =
    "$Revision:   1.0.0.0  $";

  static final SpyClassUtility instance = new SpyClassUtility();

  // the types whose objects are wrapped when a call returns one
  private static final Class<?>[] WRAPPED = { Statement.class, PreparedStatement.class,
    CallableStatement.class, ResultSet.class, ResultSetMetaData.class, Blob.class, Clob.class,
    NClob.class };

  // used to sequentially number the objects of each type
  private final Map<String, Integer> instanceCounts = new HashMap<String, Integer>();

// -- Public methods --

  /**
   * Wraps a ParameterMetaData so that its calls are logged.
   */
  public ParameterMetaData wrapParameterMetaData(ParameterMetaData parameterMetaData,
    SpyLogger logger)
  {
    return wrap(parameterMetaData, ParameterMetaData.class, logger, null);
  }

  /**
   * Wraps an object of one of the JDBC interfaces; connection is the spy connection that calls
   * such as getConnection() give back. LOBs are left as they are when neither logLobs nor logIS
   * is on.
   */
  <T> T wrap(T target, Class<T> type, SpyLogger logger, Connection connection) {
    return wrap(target, type, logger, connection, null);
  }

  // parent: the wrapped object that handed this one out (a result set's statement)
  private <T> T wrap(T target, Class<T> type, SpyLogger logger, Connection connection,
    Object parent)
  {
    // An object that is already one of our proxies is handed back as it is, so it is never wrapped
    // twice and keeps its number.
    if (target == null || handlerOf(target) != null)
      return target;

    boolean lob = Blob.class.isAssignableFrom(type) || Clob.class.isAssignableFrom(type);

    // NClob extends Clob, so it counts as a LOB here too. With logIS alone a LOB is still proxied,
    // with its calls unlogged, so that streams it gives out can become SpyInputStreams.
    if (lob && !logger.logLobs && !logger.logStreams)
      return target;

    Handler handler =
      new Handler(target, type, logger, connection, parent, !lob || logger.logLobs);

    // The proxy implements only the given interface, so a caller cannot cast it to the driver's
    // own class or reach its other interfaces.
    return type.cast(Proxy.newProxyInstance(SpyClassUtility.class.getClassLoader(),
      new Class<?>[] { type }, handler));
  }

  private static Handler handlerOf(Object o) {
    if (o != null && Proxy.isProxyClass(o.getClass())
        && Proxy.getInvocationHandler(o) instanceof Handler)
      return (Handler) Proxy.getInvocationHandler(o);

    return null;
  }

  /**
   * Numbers are counted per simple type name across all connections, so the first
   * PreparedStatement is PreparedStatement[1] even when Statement[3] already exists.
   */
  private synchronized int nextNumber(String typeName) {
    Integer n = instanceCounts.get(typeName);
    int next = n == null ? 1 : n.intValue() + 1;

    instanceCounts.put(typeName, Integer.valueOf(next));
    return next;
  }

  /**
   * Byte and char arrays show only their length, e.g. "byte[2048]", which keeps LOB data out of
   * the log. An int[], such as batch counts, is shown in full.
   */
  private static String show(Object value) {
    if (value instanceof byte[])
      return "byte[" + ((byte[]) value).length + "]";
    if (value instanceof char[])
      return "char[" + ((char[]) value).length + "]";
    if (value instanceof int[])
      return Arrays.toString((int[]) value);
    if (value instanceof Object[])
      return Arrays.deepToString((Object[]) value);

    return String.valueOf(value);
  }

  /**
   * Logs and times each call on one wrapped object and hands it on.
   */
  private final class Handler implements InvocationHandler {
    private final Object target;
    private final SpyLogger logger;
    private final Connection connection;
    private final Object parent;
    private final boolean log;
    private final String name;

    Handler(Object target, Class<?> type, SpyLogger logger, Connection connection, Object parent,
      boolean log)
    {
      this.target = target;
      this.logger = logger;
      this.connection = connection;
      this.parent = parent;
      this.log = log;
      // The name is fixed here, so numbers follow creation order.
      this.name = type.getSimpleName() + "[" + nextNumber(type.getSimpleName()) + "]";
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        if (method.getName().equals("toString"))
          return name;
        if (method.getName().equals("hashCode"))
          return Integer.valueOf(System.identityHashCode(proxy));
        // Equality is identity of the proxy, which keeps it consistent with the identity hashCode.
        if (method.getName().equals("equals"))
          return Boolean.valueOf(proxy == args[0]);
      }

      Class<?>[] types = method.getParameterTypes();

      if (log) {
        // A header looks like "PreparedStatement[1].setString(int arg0, String arg1)", followed by
        // "arg0 = 1".
        StringBuilder header = new StringBuilder("\n" + name + "." + method.getName() + "(");

        for (int i = 0; i < types.length; i++)
          header.append(i > 0 ? ", " : "").append(types[i].getSimpleName()).append(" arg").append(i);

        logger.println(header.append(")").toString());

        for (int i = 0; i < types.length; i++)
          logger.println("arg" + i + " = " + show(args[i]));
      }

      // objects of ours given back to the driver are handed on as the real ones
      Object[] realArgs = args == null ? null : args.clone();

      // The copy leaves args as they were logged. Only our own proxies are swapped for their
      // targets, e.g. a Blob from createBlob passed to setBlob, because the driver expects its own
      // objects.
      for (int i = 0; realArgs != null && i < realArgs.length; i++) {
        Handler h = handlerOf(realArgs[i]);

        if (h != null)
          realArgs[i] = h.target;
      }

      logger.beginTiming();

      Object o;

      try
      {
        o = method.invoke(target, realArgs);
      }
      catch (InvocationTargetException e)
      {
        logger.endTiming();

        // The reflective wrapper is stripped so that callers see the driver's own exception.
        Throwable cause = e.getCause();

        if (cause instanceof SQLException)
          throw log ? logger.sqlException(cause) : cause;

        if (log)
          logger.println("***" + cause + "***");
        throw cause;
      }

      // Timing ends before wrapResult, so the wrapping is not counted.
      logger.endTiming();
      o = wrapResult(proxy, method, o);

      if (log)
        logger.println(method.getReturnType() == void.class ? "OK" : "OK (" + show(o) + ")");

      return o;
    }

    private Object wrapResult(Object proxy, Method method, Object o) {
      Class<?> type = method.getReturnType();

      if (o == null)
        return null;
      if (o instanceof InputStream && logger.logStreams)
        return new SpyInputStream((InputStream) o, logger);
      // getConnection gives back the spy connection, so the caller never reaches the real one.
      if (type == Connection.class && connection != null)
        return connection;
      if (type == ParameterMetaData.class)
        return SpyLoader.wrapParameterMetaData((ParameterMetaData) o, logger);
      // A result set's getStatement gives back the proxy that made it rather than a newly numbered
      // one.
      if (type == Statement.class && parent instanceof Statement)
        return parent;

      // The match is on the declared return type and must be exact. A Blob that comes back from
      // getObject is declared as Object and stays unwrapped, and DatabaseMetaData is not in the
      // list.
      for (int i = 0; i < WRAPPED.length; i++)
        if (WRAPPED[i] == type)
          return wrapAs(o, WRAPPED[i], proxy);

      return o;
    }

    private <T> T wrapAs(Object o, Class<T> type, Object proxy) {
      return wrap(type.cast(o), type, logger, connection, proxy);
    }
  }
}
