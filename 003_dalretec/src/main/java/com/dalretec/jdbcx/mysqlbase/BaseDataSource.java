/*
 * Holds connection settings as named text properties and turns them into driver connections.
 * connectionProperties copies the set and puts the caller's user and password in it. connect
 * builds a URL from ServerName and PortNumber and passes it, with the whole copy, to the
 * subclass's driver. The pooled and XA paths go through the same connect and then wrap the result
 * with DriverUtil.classCreator. The pooled path adds a SpyPooledConnection when SpyAttributes
 * parses to a logger, and the XA path drops SpyAttributes. getReference and getObjectInstance
 * carry the property set through a naming Reference and back.
 */
package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.BaseDriver;
import com.dalretec.jdbc.mysqlbase.BaseURLParser;
import com.dalretec.jdbc.mysqlbase.DriverUtil;
import com.dalretec.jdbc.mysqlbase.WrapperSupport;
import com.dalretec.jdbcspymysql.SpyLogger;
import com.dalretec.jdbcspymysql.SpyPooledConnection;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * A data source of one of the drivers: its properties are the driver's connection properties under
 * the same names (ServerName, PortNumber, DatabaseName, User, Password, ...), handed to the driver
 * with the URL jdbc:dalretec:<driver>://ServerName:PortNumber. Gives plain, pooled and XA
 * connections. Bound in a naming service it is stored as a Reference of its properties, and it is
 * the ObjectFactory that makes it again from one.
 */
public abstract class BaseDataSource extends WrapperSupport
    implements DataSource, ConnectionPoolDataSource, XADataSource, Serializable, javax.naming.Referenceable, ObjectFactory
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The properties that are set, under the driver's names, as text. */
    private Properties properties = new Properties();
    /**
     * Transient, so a deserialized data source has no log writer. It is only stored and returned
     * here, and connect does not pass it to the driver.
     */
    private transient PrintWriter logWriter;
    /** The driver's name, "MySQL" for com.dalretec.jdbc.mysql.MySQLDriver. */
    private final String driverName;

    protected BaseDataSource(String driverName)
    {
        // driverName is final and set once, so the URL scheme of a data source cannot change after
        // construction.
        this.driverName = driverName;
    }

    /** The driver that connects. */
    protected abstract BaseDriver getDriver();

    /**
     * Uses the stored User and Password. An unset one arrives as null, so the connection
     * properties carry no entry for it.
     */
    public Connection getConnection() throws SQLException
    {
        return getConnection(getUser(), getPassword());
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        // A null argument does not fall back to the stored value. For example, with User=a stored,
        // the call (null, "p") connects with no User entry and with Password=p.
        return connect(connectionProperties(user, password));
    }

    public PooledConnection getPooledConnection() throws SQLException
    {
        // Same credential rule as getConnection: the stored User and Password, with null meaning
        // absent.
        return getPooledConnection(getUser(), getPassword());
    }

    /** With SpyAttributes set, the pooled connection is logged (SpyPooledConnection). */
    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        Properties info = connectionProperties(user, password);
        // SpyAttributes is taken out before connect, so the driver connection made below never
        // sees it. Logging for this path is decided only by the wrapper created at the end.
        String spyAttributes = (String) info.remove("SpyAttributes");
        // The server connection is opened and wrapped before the attribute string is parsed. A
        // malformed SpyAttributes value therefore still opens a connection, which the catch below
        // closes.
        PooledConnection pooled = DriverUtil.classCreator.createPooledConnection((BaseConnection) connect(info));
        SpyLogger logger;
        try
        {
            // create returns null for a null or blank string and throws SQLException (SQLState
            // HY024) for a malformed one or for a log that cannot be opened.
            logger = SpyLogger.create(spyAttributes);
        }
        catch (SQLException e)
        {
            // The pooled connection is closed before the parse error is rethrown, so a failed call
            // leaves no open connection. If close itself throws, that exception propagates instead
            // of e.
            pooled.close();
            throw e;
        }
        // Both the logger and the pooled connection are handed over here, and closing the
        // SpyPooledConnection also closes the logger.
        return logger == null ? pooled : new SpyPooledConnection(pooled, logger);
    }

    public XAConnection getXAConnection() throws SQLException
    {
        return getXAConnection(getUser(), getPassword());
    }

    /** An XA connection is not logged: SpyAttributes is left out. */
    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        ConnectionParams params = new ConnectionParams();
        // The cloned set is stored in params, and the same object is passed to connect. The
        // removal below therefore holds for both the driver and the XA wrapper.
        params.properties = connectionProperties(user, password);
        params.properties.remove("SpyAttributes");
        return DriverUtil.classCreator.createXAConnection(params, (BaseConnection) connect(params.properties));
    }

    /** The properties with the given user and password in place of the data source's. */
    protected Properties connectionProperties(String user, String password)
    {
        // The clone is a new table holding the same immutable String values, so later changes to
        // info never reach this data source's settings.
        Properties info = (Properties) properties.clone();
        // Both keys are removed first, so a null argument leaves no stored credential in the copy.
        info.remove("User");
        info.remove("Password");
        if (user != null)
            info.setProperty("User", user);
        if (password != null)
            info.setProperty("Password", password);
        return info;
    }

    /** The driver's connection; with SpyAttributes, the driver gives it logged. */
    protected Connection connect(Properties info) throws SQLException
    {
        // An unset ServerName gives an empty host, so the URL is just the prefix, the scheme and
        // "://".
        String host = info.getProperty("ServerName", "");
        // A host containing ':' is treated as a literal address and put in brackets so the port
        // separator stays distinct. For example, "::1" with PortNumber 5000 becomes "[::1]:5000".
        if (host.indexOf(':') >= 0)
            host = "[" + host + "]";
        String url = BaseURLParser.PREFIX + driverName.toLowerCase() + "://" + host
            + (info.getProperty("PortNumber") != null ? ":" + info.getProperty("PortNumber") : "");
        // The full property set, including ServerName and PortNumber, goes to the driver with the
        // URL.
        return getDriver().connect(url, info);
    }

    protected String getProperty(String name)
    {
        return properties.getProperty(name);
    }

    /** null takes the property away. */
    protected void setProperty(String name, String value)
    {
        // Properties cannot hold null values, so null is mapped to removal. An unset property and
        // one set to null are the same.
        if (value == null)
            properties.remove(name);
        else
            properties.setProperty(name, value);
    }

    protected int getInt(String name, int dflt)
    {
        String value = properties.getProperty(name);
        // Integer.parseInt throws NumberFormatException for text that is not a whole number. Such
        // text can come in through getObjectInstance, which stores Reference values unchecked.
        return value != null ? Integer.parseInt(value) : dflt;
    }

    protected boolean getBoolean(String name, boolean dflt)
    {
        String value = properties.getProperty(name);
        // Boolean.parseBoolean gives true only for "true" in any case. Every other stored text
        // reads as false, and the default applies only when the entry is absent.
        return value != null ? Boolean.parseBoolean(value) : dflt;
    }

    /** 0 leaves the driver's default port. */
    public int getPortNumber() { return getInt("PortNumber", 0); }
    /**
     * A value of 0 or below removes the entry, so connect leaves the port out of the URL and
     * getPortNumber returns 0.
     */
    public void setPortNumber(int portNumber) { setProperty("PortNumber", portNumber > 0 ? String.valueOf(portNumber) : null); }
    public int getLoginTimeout() { return getInt("LoginTimeout", 0); }
    /**
     * Unlike setPortNumber, the other int setters store every value, including 0 and negative
     * ones.
     */
    public void setLoginTimeout(int loginTimeout) { setProperty("LoginTimeout", String.valueOf(loginTimeout)); }
    public String getDatabaseName() { return getProperty("DatabaseName"); }
    public void setDatabaseName(String databaseName) { setProperty("DatabaseName", databaseName); }
    public String getDataSourceName() { return getProperty("DataSourceName"); }
    public void setDataSourceName(String dataSourceName) { setProperty("DataSourceName", dataSourceName); }
    public String getDescription() { return getProperty("Description"); }
    public void setDescription(String description) { setProperty("Description", description); }
    public String getExtendedOptions() { return getProperty("ExtendedOptions"); }
    public void setExtendedOptions(String extendedOptions) { setProperty("ExtendedOptions", extendedOptions); }
    /**
     * The stored password is the one getConnection and getPooledConnection use when called with no
     * arguments. getReference also copies it.
     */
    public String getPassword() { return getProperty("Password"); }
    public void setPassword(String password) { setProperty("Password", password); }
    public String getRoleName() { return getProperty("RoleName"); }
    public void setRoleName(String roleName) { setProperty("RoleName", roleName); }
    public String getServerName() { return getProperty("ServerName"); }
    public void setServerName(String serverName) { setProperty("ServerName", serverName); }
    public String getUser() { return getProperty("User"); }
    public void setUser(String user) { setProperty("User", user); }
    public String getAlternateServers() { return getProperty("AlternateServers"); }
    public void setAlternateServers(String alternateServers) { setProperty("AlternateServers", alternateServers); }
    public String getSpyAttributes() { return getProperty("SpyAttributes"); }
    /**
     * The value is used differently on each path. getPooledConnection removes it and parses it for
     * the wrapper, getXAConnection discards it, and getConnection passes it to the driver
     * unchanged.
     */
    public void setSpyAttributes(String spyAttributes) { setProperty("SpyAttributes", spyAttributes); }
    public String getInitializationString() { return getProperty("InitializationString"); }
    public void setInitializationString(String initializationString) { setProperty("InitializationString", initializationString); }
    public String getLoadLibraryPath() { return getProperty("LoadLibraryPath"); }
    public void setLoadLibraryPath(String loadLibraryPath) { setProperty("LoadLibraryPath", loadLibraryPath); }
    public String getImportStatementPool() { return getProperty("ImportStatementPool"); }
    public void setImportStatementPool(String importStatementPool) { setProperty("ImportStatementPool", importStatementPool); }
    public String getFailoverMode() { return getProperty("FailoverMode"); }
    public void setFailoverMode(String failoverMode) { setProperty("FailoverMode", failoverMode); }
    public String getFailoverGranularity() { return getProperty("FailoverGranularity"); }
    public void setFailoverGranularity(String failoverGranularity) { setProperty("FailoverGranularity", failoverGranularity); }
    public String getApplicationName() { return getProperty("ApplicationName"); }
    public void setApplicationName(String applicationName) { setProperty("ApplicationName", applicationName); }
    public String getClientUser() { return getProperty("ClientUser"); }
    public void setClientUser(String clientUser) { setProperty("ClientUser", clientUser); }
    public String getClientHostName() { return getProperty("ClientHostName"); }
    public void setClientHostName(String clientHostName) { setProperty("ClientHostName", clientHostName); }
    public String getAccountingInfo() { return getProperty("AccountingInfo"); }
    public void setAccountingInfo(String accountingInfo) { setProperty("AccountingInfo", accountingInfo); }
    public String getProgramID() { return getProperty("ProgramID"); }
    public void setProgramID(String programID) { setProperty("ProgramID", programID); }
    public int getBulkLoadBatchSize() { return getInt("BulkLoadBatchSize", 0); }
    public void setBulkLoadBatchSize(int bulkLoadBatchSize) { setProperty("BulkLoadBatchSize", String.valueOf(bulkLoadBatchSize)); }
    public int getJDBCBehavior() { return getInt("JDBCBehavior", 0); }
    public void setJDBCBehavior(int jDBCBehavior) { setProperty("JDBCBehavior", String.valueOf(jDBCBehavior)); }
    public int getMaxStatements() { return getInt("MaxStatements", 0); }
    public void setMaxStatements(int maxStatements) { setProperty("MaxStatements", String.valueOf(maxStatements)); }
    public int getInitialPoolSize() { return getInt("InitialPoolSize", 0); }
    public void setInitialPoolSize(int initialPoolSize) { setProperty("InitialPoolSize", String.valueOf(initialPoolSize)); }
    public int getMinPoolSize() { return getInt("MinPoolSize", 0); }
    public void setMinPoolSize(int minPoolSize) { setProperty("MinPoolSize", String.valueOf(minPoolSize)); }
    public int getMaxPoolSize() { return getInt("MaxPoolSize", 0); }
    public void setMaxPoolSize(int maxPoolSize) { setProperty("MaxPoolSize", String.valueOf(maxPoolSize)); }
    public int getMaxPooledStatements() { return getInt("MaxPooledStatements", 0); }
    public void setMaxPooledStatements(int maxPooledStatements) { setProperty("MaxPooledStatements", String.valueOf(maxPooledStatements)); }
    public int getMaxIdleTime() { return getInt("MaxIdleTime", 0); }
    public void setMaxIdleTime(int maxIdleTime) { setProperty("MaxIdleTime", String.valueOf(maxIdleTime)); }
    public int getPropertyCycle() { return getInt("PropertyCycle", 0); }
    public void setPropertyCycle(int propertyCycle) { setProperty("PropertyCycle", String.valueOf(propertyCycle)); }
    public int getCatalogOptions() { return getInt("CatalogOptions", 0); }
    public void setCatalogOptions(int catalogOptions) { setProperty("CatalogOptions", String.valueOf(catalogOptions)); }
    public int getConnectionRetryCount() { return getInt("ConnectionRetryCount", 0); }
    public void setConnectionRetryCount(int connectionRetryCount) { setProperty("ConnectionRetryCount", String.valueOf(connectionRetryCount)); }
    public int getConnectionRetryDelay() { return getInt("ConnectionRetryDelay", 0); }
    public void setConnectionRetryDelay(int connectionRetryDelay) { setProperty("ConnectionRetryDelay", String.valueOf(connectionRetryDelay)); }
    public int getResultsetMetaDataOptions() { return getInt("ResultsetMetaDataOptions", 0); }
    public void setResultsetMetaDataOptions(int resultsetMetaDataOptions) { setProperty("ResultsetMetaDataOptions", String.valueOf(resultsetMetaDataOptions)); }
    public int getInsensitiveResultSetBufferSize() { return getInt("InsensitiveResultSetBufferSize", 0); }
    public void setInsensitiveResultSetBufferSize(int insensitiveResultSetBufferSize) { setProperty("InsensitiveResultSetBufferSize", String.valueOf(insensitiveResultSetBufferSize)); }
    public int getWorkarounds() { return getInt("Workarounds", 0); }
    public void setWorkarounds(int workarounds) { setProperty("Workarounds", String.valueOf(workarounds)); }
    public int getQueryTimeout() { return getInt("QueryTimeout", 0); }
    public void setQueryTimeout(int queryTimeout) { setProperty("QueryTimeout", String.valueOf(queryTimeout)); }
    public int getConvertNull() { return getInt("ConvertNull", 0); }
    public void setConvertNull(int convertNull) { setProperty("ConvertNull", String.valueOf(convertNull)); }
    public boolean getBatchPerformanceWorkaround() { return getBoolean("BatchPerformanceWorkaround", false); }
    public void setBatchPerformanceWorkaround(boolean batchPerformanceWorkaround) { setProperty("BatchPerformanceWorkaround", String.valueOf(batchPerformanceWorkaround)); }
    public boolean getLoadBalancing() { return getBoolean("LoadBalancing", false); }
    public void setLoadBalancing(boolean loadBalancing) { setProperty("LoadBalancing", String.valueOf(loadBalancing)); }
    public boolean getJavaDoubleToString() { return getBoolean("JavaDoubleToString", false); }
    public void setJavaDoubleToString(boolean javaDoubleToString) { setProperty("JavaDoubleToString", String.valueOf(javaDoubleToString)); }
    public boolean getEnableBulkLoad() { return getBoolean("EnableBulkLoad", false); }
    public void setEnableBulkLoad(boolean enableBulkLoad) { setProperty("EnableBulkLoad", String.valueOf(enableBulkLoad)); }
    public boolean getCatalogIncludesSynonyms() { return getBoolean("CatalogIncludesSynonyms", false); }
    public void setCatalogIncludesSynonyms(boolean catalogIncludesSynonyms) { setProperty("CatalogIncludesSynonyms", String.valueOf(catalogIncludesSynonyms)); }
    public boolean getFailoverPreconnect() { return getBoolean("FailoverPreconnect", false); }
    public void setFailoverPreconnect(boolean failoverPreconnect) { setProperty("FailoverPreconnect", String.valueOf(failoverPreconnect)); }

    public PrintWriter getLogWriter()
    {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out)
    {
        logWriter = out;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // This method always throws. The SQLState 0A000 marks the feature as not supported.
        throw new SQLFeatureNotSupportedException("getParentLogger", "0A000");
    }

    /** Each property that is set becomes one address of the reference. */
    public Reference getReference() throws NamingException
    {
        // The concrete class name serves as both the object class and the factory class. Because
        // this class is its own ObjectFactory, resolving the reference creates the subclass and
        // calls getObjectInstance on it.
        Reference reference = new Reference(getClass().getName(), getClass().getName(), null);
        // stringPropertyNames returns only entries whose key and value are both Strings. Each
        // becomes one StringRefAddr, and an empty set gives a reference with no addresses.
        for (String name : properties.stringPropertyNames())
            reference.add(new StringRefAddr(name, properties.getProperty(name)));
        return reference;
    }

    /** A data source of the reference's class with the reference's properties; null for anything else. */
    public Object getObjectInstance(Object object, Name name, Context context, Hashtable<?, ?> environment) throws Exception
    {
        // Returning null is the naming API's signal that this factory cannot make the object.
        if (!(object instanceof Reference))
            return null;
        Reference reference = (Reference) object;
        // Class.forName throws ClassNotFoundException when the named class is absent, and the
        // declared Exception lets it propagate.
        Class<?> type = Class.forName(reference.getClassName());
        // A class outside this hierarchy gives null instead of a ClassCastException.
        if (!BaseDataSource.class.isAssignableFrom(type))
            return null;
        // This needs a no-argument constructor that can be called; an abstract class named in the
        // reference makes newInstance throw InstantiationException.
        BaseDataSource dataSource = (BaseDataSource) type.getDeclaredConstructor().newInstance();
        for (Enumeration<RefAddr> e = reference.getAll(); e.hasMoreElements();)
        {
            RefAddr address = e.nextElement();
            // Each address is stored under its type as a property name without any check. Content
            // that is not a String fails the cast with ClassCastException, and null content
            // removes the entry.
            dataSource.setProperty(address.getType(), (String) address.getContent());
        }
        return dataSource;
    }
}
