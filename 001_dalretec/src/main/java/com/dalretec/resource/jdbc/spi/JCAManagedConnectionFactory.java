/*
 * Declares the abstract JCA ManagedConnectionFactory for the driver's resource adapter. Besides
 * the standard SPI methods that create connection factories and create or match managed
 * connections, it binds every subclass to a long set of bean-style configuration properties
 * covering server and credentials, pooling, retries, failover and client information. Boolean and
 * Integer wrapper types are used for non-string properties, so a value may be null. equals is made
 * abstract so each subclass must define equality itself, while hashCode keeps the hash inherited
 * from Object.
 */
package com.dalretec.resource.jdbc.spi;

import com.dalretec.resource.jdbcmysql.spi.JCAExceptions;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Because it is Serializable, any field a subclass adds must itself be serializable or marked
 * transient for the factory to serialize.
 */
public abstract class JCAManagedConnectionFactory implements ManagedConnectionFactory, Serializable {

    public static String footprint = "$Revision: #1 $";

    /*
    **
    * ==============================================================================
    * Public Methods
    * ==============================================================================
    */

//create a connection factory instance
    public abstract Object createConnectionFactory(ConnectionManager cm) throws ResourceException;

    //create a connection factory instance without a connection manager
    public abstract Object createConnectionFactory() throws ResourceException;

    //create a managed connection
    public abstract ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException;

    //match an existing managed connection
    public abstract ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException;

    //override the default output stream
    public abstract void setLogWriter(PrintWriter out) throws ResourceException;

    //get the current output stream
    public abstract PrintWriter getLogWriter() throws ResourceException;

    /**
     * Redeclared abstract because the ManagedConnectionFactory contract requires equals, so every
     * concrete factory must supply its own comparison.
     */
    public abstract boolean equals(Object obj);

    /**
     * The direct superclass is Object, so this returns the identity hash rather than one built
     * from the configured properties.
     */
    public int hashCode() {
        return super.hashCode();
    }

    public abstract String getDatabaseName();

    public abstract void setDatabaseName(String databaseName);

    public abstract String getDataSourceName();

    public abstract void setDataSourceName(String datasourceName);

    public abstract String getDescription();

    public abstract void setDescription(String description);

    public abstract String getExtendedOptions();

    public abstract void setExtendedOptions(String extendedOptions);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    /**
     * Port number is a String property, unlike the numeric settings further down, which use
     * Integer.
     */
    public abstract String getPortNumber();

    public abstract void setPortNumber(String portNumber);

    public abstract String getRoleName();

    public abstract void setRoleName(String roleName);

    public abstract String getServerName();

    public abstract void setServerName(String serverName);

    /**
     * User and userName each have their own getter and setter pair; nothing declared here ties the
     * two together.
     */
    public abstract String getUser();

    public abstract String getUserName();

    public abstract void setUser(String user);

    public abstract void setUserName(String userName);

    public abstract String getAlternateServers();

    public abstract void setAlternateServers(String alternateServers);

    /**
     * Boolean properties use the wrapper type, so callers may pass or receive null rather than
     * only true or false.
     */
    public abstract Boolean getBatchPerformanceWorkaround();

    public abstract void setBatchPerformanceWorkaround(Boolean enabled);

    public abstract Boolean getLoadBalancing();

    public abstract void setLoadBalancing(Boolean loadBalancing);

    public abstract Boolean getJavaDoubleToString();

    public abstract void setJavaDoubleToString(Boolean javaDoubleToString);

    public abstract Boolean getEnableBulkLoad();

    public abstract void setEnableBulkLoad(Boolean enableBulkLoad);

    public abstract Integer getBulkLoadBatchSize();

    public abstract void setBulkLoadBatchSize(Integer bulkLoadBatchSize);

    public abstract Integer getJDBCBehavior();

    public abstract void setJDBCBehavior(Integer jdbcBehavior);

    /**
     * Uses Integer, so it is a separate method from the int getLoginTimeout of a JDBC DataSource
     * and can return null.
     */
    public abstract Integer getLoginTimeout();

    public abstract void setLoginTimeout(Integer loginTimeout);

    public abstract String getSpyAttributes();

    public abstract void setSpyAttributes(String spyAttrs);

    /**
     * Pool sizing and statement caching settings; the MaxIdleTime and PropertyCycle setters name
     * their parameter secs.
     */
    public abstract void setMaxStatements(Integer maxStatements);

    public abstract Integer getMaxStatements();

    public abstract void setInitialPoolSize(Integer size);

    public abstract Integer getInitialPoolSize();

    public abstract void setMinPoolSize(Integer size);

    public abstract Integer getMinPoolSize();

    public abstract void setMaxPoolSize(Integer size);

    public abstract Integer getMaxPoolSize();

    public abstract void setMaxPooledStatements(Integer size);

    public abstract Integer getMaxPooledStatements();

    public abstract void setMaxIdleTime(Integer secs);

    public abstract Integer getMaxIdleTime();

    public abstract void setPropertyCycle(Integer secs);

    public abstract Integer getPropertyCycle();

    /**
     * No setter is declared, so the resource adapter name is read-only through this type.
     */
    public abstract String getResourceAdaptorName();

    public abstract Integer getCatalogOptions();

    public abstract void setCatalogOptions(Integer options);

    public abstract Boolean getCatalogIncludesSynonyms();

    public abstract void setCatalogIncludesSynonyms(Boolean includesSynonyms);

    public abstract void setConnectionRetryCount(Integer count);

    public abstract Integer getConnectionRetryCount();

    /**
     * The retry delay setter names its parameter seconds, while the retry count is a plain
     * Integer.
     */
    public abstract void setConnectionRetryDelay(Integer seconds);

    public abstract Integer getConnectionRetryDelay();

    public abstract Integer getResultsetMetaDataOptions();

    public abstract void setResultsetMetaDataOptions(Integer options);

    public abstract void setInsensitiveResultSetBufferSize(Integer size);

    public abstract Integer getInsensitiveResultSetBufferSize();

    public abstract String getInitializationString();

    public abstract void setInitializationString(String initString);

    public abstract String getLoadLibraryPath();

    public abstract void setLoadLibraryPath(String loadLibraryPath);

    public abstract String getImportStatementPool();

    public abstract void setImportStatementPool(String pool);

    public abstract Integer getWorkarounds();

    public abstract void setWorkarounds(Integer workaroundMask);

    public abstract void setQueryTimeout(Integer timeout);

    public abstract Integer getQueryTimeout();

    public abstract Integer getConvertNull();

    public abstract void setConvertNull(Integer nullCType);

    /**
     * Failover mode and granularity are Strings, and preconnect is a Boolean.
     */
    public abstract String getFailoverMode();

    public abstract void setFailoverMode(String failoverMode);

    public abstract String getFailoverGranularity();

    public abstract void setFailoverGranularity(String failoverGranularity);

    public abstract Boolean getFailoverPreconnect();

    public abstract void setFailoverPreconnect(Boolean value);

    /**
     * Client information properties: application name, client user, host name, accounting info and
     * program ID, each a String getter and setter pair.
     */
    public abstract String getApplicationName();

    public abstract void setApplicationName(String applicationName);

    public abstract String getClientUser();

    public abstract void setClientUser(String user);

    public abstract void setClientHostName(String hostname);

    public abstract String getClientHostName();

    public abstract void setAccountingInfo(String info);

    public abstract String getAccountingInfo();

    public abstract void setProgramID(String id);

    public abstract String getProgramID();

    /**
     * No setter is declared, so each subclass must create and supply its own JCAExceptions
     * instance.
     */
    public abstract JCAExceptions getExceptions();

}
