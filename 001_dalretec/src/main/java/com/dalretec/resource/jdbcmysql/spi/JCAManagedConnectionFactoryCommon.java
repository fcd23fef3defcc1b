/*
 * Implements the JCA managed connection factory over a driver's data source.
 * createConnectionFactory returns a JCADataSource bound either to the container's manager or to an
 * unpooled JCAConnectionManager. createManagedConnection resolves user and password through
 * credentials() and opens an XA connection for them. matchManagedConnections reuses a connection
 * only for an equal factory and the same credentials. Property setters pass values straight to
 * nativeDataSource, logging each one while a log writer is set; numeric and boolean setters ignore
 * null. equals and hashCode read the same property list, so changing a property changes the
 * factory's identity.
 */
package com.dalretec.resource.jdbcmysql.spi;

import com.dalretec.jdbcx.mysqlbase.BaseDataSource;
import com.dalretec.resource.jdbc.spi.JCAManagedConnectionFactory;
import com.dalretec.resource.jdbcmysql.JCADataSource;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * What the managed connection factories of the drivers share: every property is kept by the
 * driver's data source (nativeDataSource), whose XA connections the managed connections are.
 * Two factories are equal when all their properties are; a driver's own ones are compared by
 * implCompareProperties and hashed by implGetHashString.
 */
public abstract class JCAManagedConnectionFactoryCommon extends JCAManagedConnectionFactory {
    private static String footprint = "$Revision: #1 $";

    /**
     * Every property getter and setter reads or writes this object, and createManagedConnection
     * opens its XA connections from it.
     */
    protected BaseDataSource nativeDataSource;
    /**
     * Shared through getLogger with every JCADataSource of this factory, which sets its log writer
     * through it.
     */
    protected JCALogger logger = new JCALogger();
    private final String driverName;
    /**
     * Shared through getExceptions with JCADataSource and JCAManagedConnection, which use it to
     * convert between SQLException and ResourceException.
     */
    private final JCAExceptions exceptions = new JCAExceptions();

    protected JCAManagedConnectionFactoryCommon(String driverName, BaseDataSource nativeDataSource) {
        this.driverName = driverName;
        this.nativeDataSource = nativeDataSource;
    }

    /*
     * =============================================================
     * Connections
     * =============================================================
     */
    public Object createConnectionFactory(ConnectionManager cm) throws ResourceException {
        // The container's connection manager decides pooling and calls back into
        // createManagedConnection and matchManagedConnections.
        return new JCADataSource(this, cm);
    }

    /** Outside an application server: a connection manager without a pool. */
    public Object createConnectionFactory() throws ResourceException {
        // Each getConnection then opens a new managed connection, which is destroyed when its
        // handle is closed or fails.
        return new JCADataSource(this, new JCAConnectionManager());
    }

    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        // Credentials are resolved before logging so the trace shows the user actually used; the
        // password is never written.
        String[] credentials = credentials(subject, cxRequestInfo);
        if(logger.getLogWriter() != null) logger.printEnter("ManagedConnectionFactory.createManagedConnection, user " + credentials[0]);
        try {
            // The same user and password are stored in the managed connection so that isFor can
            // compare them during matching.
            return new JCAManagedConnection(this, nativeDataSource.getXAConnection(credentials[0], credentials[1]),
                credentials[0], credentials[1]);
        } catch(SQLException e) {
            // The driver's vendor code becomes the error code, with the SQLException as the cause.
            throw exceptions.createException(e);
        }
    }

    /** A managed connection of an equal factory, opened for the same user and password. */
    public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        String[] credentials = credentials(subject, cxRequestInfo);
        // The container passes a raw Set; members of other types are skipped rather than rejected.
        for(Iterator i = connectionSet.iterator(); i.hasNext();) {
            Object candidate = i.next();
            if(candidate instanceof JCAManagedConnection) {
                JCAManagedConnection connection = (JCAManagedConnection)candidate;
                // Compared with equals, not identity, so a connection made by another factory
                // instance with the same properties can be reused. The first match wins, and a
                // destroyed connection never matches because isFor is false for it.
                if(equals(connection.factory) && connection.isFor(credentials[0], credentials[1])) return connection;
            }
        }
        // Null tells the container to call createManagedConnection instead.
        return null;
    }

    /**
     * User and password: the container's PasswordCredential for this factory, else those the
     * application asked for, else the data source's.
     */
    private String[] credentials(Subject subject, ConnectionRequestInfo info) {
        if(subject != null) {
            // A subject can hold credentials for several factories; only one whose factory equals
            // this factory is used.
            for(PasswordCredential credential : subject.getPrivateCredentials(PasswordCredential.class)) {
                if(equals(credential.getManagedConnectionFactory())) {
                    // The password is a char array in PasswordCredential and is turned into a
                    // String here.
                    return new String[] {credential.getUserName(), new String(credential.getPassword())};
                }
            }
        }
        // A null info or one of another type falls through to the data source's own values.
        if(info instanceof JCAConnectionRequestInfo) {
            JCAConnectionRequestInfo request = (JCAConnectionRequestInfo)info;
            return new String[] {request.user, request.password};
        }
        // For example, JCADataSource.getConnection() under JCAConnectionManager has a null subject
        // and null info, so it connects as the data source's user.
        return new String[] {nativeDataSource.getUser(), nativeDataSource.getPassword()};
    }

    public void setLogWriter(PrintWriter out) throws ResourceException {
        logger.setLogWriter(out);
        // Passed to the driver's data source as well, so driver output and adapter trace go to the
        // same writer.
        nativeDataSource.setLogWriter(out);
    }

    public PrintWriter getLogWriter() throws ResourceException {
        // Only the adapter's writer is returned; the data source's copy is not read back.
        return logger.getLogWriter();
    }

    public JCALogger getLogger() {
        return logger;
    }

    public JCAExceptions getExceptions() {
        return exceptions;
    }

    public String getResourceAdaptorName() {
        return driverName;
    }

    /*
     * =============================================================
     * Equality
     * =============================================================
     */
    public boolean equals(Object obj) {
        if(obj == this) return true;
        // The exact class must match, so factories of two different driver subclasses are never
        // equal, even with identical common properties.
        if(obj == null || obj.getClass() != getClass()) return false;
        JCAManagedConnectionFactoryCommon other = (JCAManagedConnectionFactoryCommon)obj;
        // Properties are compared with JCAUtil.isEqual in the same order hashCode appends them.
        // When adding a property, add it to both lists so that equal factories keep equal hash
        // codes.
        if(!JCAUtil.isEqual(getDatabaseName(), other.getDatabaseName())) return false;
        if(!JCAUtil.isEqual(getDataSourceName(), other.getDataSourceName())) return false;
        if(!JCAUtil.isEqual(getDescription(), other.getDescription())) return false;
        if(!JCAUtil.isEqual(getExtendedOptions(), other.getExtendedOptions())) return false;
        // The password counts toward equality, so two factories that differ only in password do
        // not share managed connections.
        if(!JCAUtil.isEqual(getPassword(), other.getPassword())) return false;
        if(!JCAUtil.isEqual(getRoleName(), other.getRoleName())) return false;
        if(!JCAUtil.isEqual(getServerName(), other.getServerName())) return false;
        if(!JCAUtil.isEqual(getUser(), other.getUser())) return false;
        if(!JCAUtil.isEqual(getAlternateServers(), other.getAlternateServers())) return false;
        if(!JCAUtil.isEqual(getSpyAttributes(), other.getSpyAttributes())) return false;
        if(!JCAUtil.isEqual(getInitializationString(), other.getInitializationString())) return false;
        if(!JCAUtil.isEqual(getLoadLibraryPath(), other.getLoadLibraryPath())) return false;
        if(!JCAUtil.isEqual(getImportStatementPool(), other.getImportStatementPool())) return false;
        if(!JCAUtil.isEqual(getFailoverMode(), other.getFailoverMode())) return false;
        if(!JCAUtil.isEqual(getFailoverGranularity(), other.getFailoverGranularity())) return false;
        if(!JCAUtil.isEqual(getApplicationName(), other.getApplicationName())) return false;
        if(!JCAUtil.isEqual(getClientUser(), other.getClientUser())) return false;
        if(!JCAUtil.isEqual(getClientHostName(), other.getClientHostName())) return false;
        if(!JCAUtil.isEqual(getAccountingInfo(), other.getAccountingInfo())) return false;
        if(!JCAUtil.isEqual(getProgramID(), other.getProgramID())) return false;
        // Compared as text, so an unset port and an explicit 0 both read "0" and compare equal.
        if(!JCAUtil.isEqual(getPortNumber(), other.getPortNumber())) return false;
        if(!JCAUtil.isEqual(getBulkLoadBatchSize(), other.getBulkLoadBatchSize())) return false;
        if(!JCAUtil.isEqual(getJDBCBehavior(), other.getJDBCBehavior())) return false;
        // Numeric and boolean getters box a primitive, so these comparisons never see null.
        if(!JCAUtil.isEqual(getLoginTimeout(), other.getLoginTimeout())) return false;
        if(!JCAUtil.isEqual(getMaxStatements(), other.getMaxStatements())) return false;
        if(!JCAUtil.isEqual(getInitialPoolSize(), other.getInitialPoolSize())) return false;
        if(!JCAUtil.isEqual(getMinPoolSize(), other.getMinPoolSize())) return false;
        if(!JCAUtil.isEqual(getMaxPoolSize(), other.getMaxPoolSize())) return false;
        if(!JCAUtil.isEqual(getMaxPooledStatements(), other.getMaxPooledStatements())) return false;
        if(!JCAUtil.isEqual(getMaxIdleTime(), other.getMaxIdleTime())) return false;
        if(!JCAUtil.isEqual(getPropertyCycle(), other.getPropertyCycle())) return false;
        if(!JCAUtil.isEqual(getCatalogOptions(), other.getCatalogOptions())) return false;
        if(!JCAUtil.isEqual(getConnectionRetryCount(), other.getConnectionRetryCount())) return false;
        if(!JCAUtil.isEqual(getConnectionRetryDelay(), other.getConnectionRetryDelay())) return false;
        if(!JCAUtil.isEqual(getResultsetMetaDataOptions(), other.getResultsetMetaDataOptions())) return false;
        if(!JCAUtil.isEqual(getInsensitiveResultSetBufferSize(), other.getInsensitiveResultSetBufferSize())) return false;
        if(!JCAUtil.isEqual(getWorkarounds(), other.getWorkarounds())) return false;
        if(!JCAUtil.isEqual(getQueryTimeout(), other.getQueryTimeout())) return false;
        if(!JCAUtil.isEqual(getConvertNull(), other.getConvertNull())) return false;
        if(!JCAUtil.isEqual(getBatchPerformanceWorkaround(), other.getBatchPerformanceWorkaround())) return false;
        if(!JCAUtil.isEqual(getLoadBalancing(), other.getLoadBalancing())) return false;
        if(!JCAUtil.isEqual(getJavaDoubleToString(), other.getJavaDoubleToString())) return false;
        if(!JCAUtil.isEqual(getEnableBulkLoad(), other.getEnableBulkLoad())) return false;
        if(!JCAUtil.isEqual(getCatalogIncludesSynonyms(), other.getCatalogIncludesSynonyms())) return false;
        if(!JCAUtil.isEqual(getFailoverPreconnect(), other.getFailoverPreconnect())) return false;
        // Driver-specific properties decide last, once every common one is equal.
        return implCompareProperties(nativeDataSource, other.nativeDataSource);
    }

    public int hashCode() {
        StringBuilder text = new StringBuilder();
        // A null value is appended as "null". The ';' separators keep neighbours apart, so "ab"
        // then "c" gives "ab;c;" and "a" then "bc" gives "a;bc;".
        text.append(getDatabaseName()).append(';');
        text.append(getDataSourceName()).append(';');
        text.append(getDescription()).append(';');
        text.append(getExtendedOptions()).append(';');
        // The password is only part of this temporary text, which is hashed and then dropped.
        text.append(getPassword()).append(';');
        text.append(getRoleName()).append(';');
        text.append(getServerName()).append(';');
        text.append(getUser()).append(';');
        text.append(getAlternateServers()).append(';');
        text.append(getSpyAttributes()).append(';');
        text.append(getInitializationString()).append(';');
        text.append(getLoadLibraryPath()).append(';');
        text.append(getImportStatementPool()).append(';');
        text.append(getFailoverMode()).append(';');
        text.append(getFailoverGranularity()).append(';');
        text.append(getApplicationName()).append(';');
        text.append(getClientUser()).append(';');
        text.append(getClientHostName()).append(';');
        text.append(getAccountingInfo()).append(';');
        text.append(getProgramID()).append(';');
        text.append(getPortNumber()).append(';');
        text.append(getBulkLoadBatchSize()).append(';');
        text.append(getJDBCBehavior()).append(';');
        text.append(getLoginTimeout()).append(';');
        text.append(getMaxStatements()).append(';');
        text.append(getInitialPoolSize()).append(';');
        text.append(getMinPoolSize()).append(';');
        text.append(getMaxPoolSize()).append(';');
        text.append(getMaxPooledStatements()).append(';');
        text.append(getMaxIdleTime()).append(';');
        text.append(getPropertyCycle()).append(';');
        text.append(getCatalogOptions()).append(';');
        text.append(getConnectionRetryCount()).append(';');
        text.append(getConnectionRetryDelay()).append(';');
        text.append(getResultsetMetaDataOptions()).append(';');
        text.append(getInsensitiveResultSetBufferSize()).append(';');
        text.append(getWorkarounds()).append(';');
        text.append(getQueryTimeout()).append(';');
        text.append(getConvertNull()).append(';');
        text.append(getBatchPerformanceWorkaround()).append(';');
        text.append(getLoadBalancing()).append(';');
        text.append(getJavaDoubleToString()).append(';');
        text.append(getEnableBulkLoad()).append(';');
        text.append(getCatalogIncludesSynonyms()).append(';');
        text.append(getFailoverPreconnect()).append(';');
        // The driver's hash string goes last, so drivers whose implCompareProperties compares
        // extra fields must include them here too.
        return text.append(implGetHashString()).toString().hashCode();
    }

    //compare driver specific properties
    protected abstract boolean implCompareProperties(BaseDataSource nativeDataSource1, BaseDataSource nativeDataSource2);

    //get the driver specific properties as a hash string
    protected abstract String implGetHashString();

    /*
     * =============================================================
     * Properties
     * =============================================================
     */
    private void log(String method, Object value) {
        // Returns before building any text when no writer is set.
        if(logger.getLogWriter() == null) return;
        logger.printEnter("ManagedConnectionFactory." + method);
        // Strips the leading "set" from the method name, so log("setUser", "app") writes "User =
        // app" between the Enter and Exit lines. Every caller in this class passes a name of that
        // form.
        logger.println(method.substring(3) + " = " + value);
        logger.printExit("ManagedConnectionFactory." + method);
    }

    /** Text as the container gives it; the data source holds a number, 0 for the driver's default. */
    public String getPortNumber() {
        // The data source holds an int, so an unset port comes back as "0", never null.
        return String.valueOf(nativeDataSource.getPortNumber());
    }

    public void setPortNumber(String portNumber) {
        log("setPortNumber", portNumber);
        // Surrounding spaces are trimmed, so " 5000 " becomes 5000. A null sets 0, while an empty
        // or non-numeric string throws NumberFormatException out of the setter.
        nativeDataSource.setPortNumber(portNumber == null ? 0 : Integer.parseInt(portNumber.trim()));
    }

    /** The same property as User. */
    public String getUserName() {
        // Reads the same data source field as getUser, so equals and hashCode cover it once,
        // through getUser.
        return nativeDataSource.getUser();
    }

    public void setUserName(String userName) {
        // Goes through setUser, so the log line reads "User = ..." and the value lands in the same
        // field.
        setUser(userName);
    }

    public String getDatabaseName() {
        return nativeDataSource.getDatabaseName();
    }

    public void setDatabaseName(String databaseName) {
        log("setDatabaseName", databaseName);
        // String setters pass null through to the data source, unlike the numeric and boolean
        // setters further down.
        nativeDataSource.setDatabaseName(databaseName);
    }

    public String getDataSourceName() {
        return nativeDataSource.getDataSourceName();
    }

    public void setDataSourceName(String dataSourceName) {
        log("setDataSourceName", dataSourceName);
        nativeDataSource.setDataSourceName(dataSourceName);
    }

    public String getDescription() {
        return nativeDataSource.getDescription();
    }

    public void setDescription(String description) {
        log("setDescription", description);
        nativeDataSource.setDescription(description);
    }

    public String getExtendedOptions() {
        return nativeDataSource.getExtendedOptions();
    }

    public void setExtendedOptions(String extendedOptions) {
        log("setExtendedOptions", extendedOptions);
        nativeDataSource.setExtendedOptions(extendedOptions);
    }

    public String getPassword() {
        return nativeDataSource.getPassword();
    }

    public void setPassword(String password) {
        // Only whether a password is set is logged: null stays null, and any other value appears
        // as "****".
        log("setPassword", password == null ? null : "****");
        nativeDataSource.setPassword(password);
    }

    public String getRoleName() {
        return nativeDataSource.getRoleName();
    }

    public void setRoleName(String roleName) {
        log("setRoleName", roleName);
        nativeDataSource.setRoleName(roleName);
    }

    public String getServerName() {
        return nativeDataSource.getServerName();
    }

    public void setServerName(String serverName) {
        log("setServerName", serverName);
        nativeDataSource.setServerName(serverName);
    }

    public String getUser() {
        return nativeDataSource.getUser();
    }

    public void setUser(String user) {
        // The user name is logged in clear text, unlike the password.
        log("setUser", user);
        nativeDataSource.setUser(user);
    }

    public String getAlternateServers() {
        return nativeDataSource.getAlternateServers();
    }

    public void setAlternateServers(String alternateServers) {
        log("setAlternateServers", alternateServers);
        nativeDataSource.setAlternateServers(alternateServers);
    }

    public String getSpyAttributes() {
        return nativeDataSource.getSpyAttributes();
    }

    public void setSpyAttributes(String spyAttributes) {
        log("setSpyAttributes", spyAttributes);
        nativeDataSource.setSpyAttributes(spyAttributes);
    }

    public String getInitializationString() {
        return nativeDataSource.getInitializationString();
    }

    public void setInitializationString(String initializationString) {
        log("setInitializationString", initializationString);
        // Passed through as given; this class does not check the text.
        nativeDataSource.setInitializationString(initializationString);
    }

    public String getLoadLibraryPath() {
        return nativeDataSource.getLoadLibraryPath();
    }

    public void setLoadLibraryPath(String loadLibraryPath) {
        log("setLoadLibraryPath", loadLibraryPath);
        nativeDataSource.setLoadLibraryPath(loadLibraryPath);
    }

    public String getImportStatementPool() {
        return nativeDataSource.getImportStatementPool();
    }

    public void setImportStatementPool(String importStatementPool) {
        log("setImportStatementPool", importStatementPool);
        nativeDataSource.setImportStatementPool(importStatementPool);
    }

    public String getFailoverMode() {
        return nativeDataSource.getFailoverMode();
    }

    public void setFailoverMode(String failoverMode) {
        log("setFailoverMode", failoverMode);
        nativeDataSource.setFailoverMode(failoverMode);
    }

    public String getFailoverGranularity() {
        return nativeDataSource.getFailoverGranularity();
    }

    public void setFailoverGranularity(String failoverGranularity) {
        log("setFailoverGranularity", failoverGranularity);
        nativeDataSource.setFailoverGranularity(failoverGranularity);
    }

    public String getApplicationName() {
        return nativeDataSource.getApplicationName();
    }

    public void setApplicationName(String applicationName) {
        log("setApplicationName", applicationName);
        nativeDataSource.setApplicationName(applicationName);
    }

    public String getClientUser() {
        return nativeDataSource.getClientUser();
    }

    public void setClientUser(String clientUser) {
        log("setClientUser", clientUser);
        nativeDataSource.setClientUser(clientUser);
    }

    public String getClientHostName() {
        return nativeDataSource.getClientHostName();
    }

    public void setClientHostName(String clientHostName) {
        log("setClientHostName", clientHostName);
        nativeDataSource.setClientHostName(clientHostName);
    }

    public String getAccountingInfo() {
        return nativeDataSource.getAccountingInfo();
    }

    public void setAccountingInfo(String accountingInfo) {
        log("setAccountingInfo", accountingInfo);
        nativeDataSource.setAccountingInfo(accountingInfo);
    }

    public String getProgramID() {
        return nativeDataSource.getProgramID();
    }

    public void setProgramID(String programID) {
        log("setProgramID", programID);
        nativeDataSource.setProgramID(programID);
    }

    public Integer getBulkLoadBatchSize() {
        // Boxed from an int on each call, so it always returns a fresh non-null value.
        return Integer.valueOf(nativeDataSource.getBulkLoadBatchSize());
    }

    public void setBulkLoadBatchSize(Integer bulkLoadBatchSize) {
        log("setBulkLoadBatchSize", bulkLoadBatchSize);
        // A null from the container leaves the current value in place instead of resetting it.
        if(bulkLoadBatchSize != null) nativeDataSource.setBulkLoadBatchSize(bulkLoadBatchSize.intValue());
    }

    public Integer getJDBCBehavior() {
        return Integer.valueOf(nativeDataSource.getJDBCBehavior());
    }

    public void setJDBCBehavior(Integer jdbcBehavior) {
        log("setJDBCBehavior", jdbcBehavior);
        // Same null rule as above; no range check is made here, and any limits are the data
        // source's.
        if(jdbcBehavior != null) nativeDataSource.setJDBCBehavior(jdbcBehavior.intValue());
    }

    public Integer getLoginTimeout() {
        return Integer.valueOf(nativeDataSource.getLoginTimeout());
    }

    public void setLoginTimeout(Integer loginTimeout) {
        log("setLoginTimeout", loginTimeout);
        // Also written by JCADataSource.setLoginTimeout, so both paths change the same value and
        // hence the factory's equality.
        if(loginTimeout != null) nativeDataSource.setLoginTimeout(loginTimeout.intValue());
    }

    public Integer getMaxStatements() {
        return Integer.valueOf(nativeDataSource.getMaxStatements());
    }

    public void setMaxStatements(Integer maxStatements) {
        log("setMaxStatements", maxStatements);
        if(maxStatements != null) nativeDataSource.setMaxStatements(maxStatements.intValue());
    }

    public Integer getInitialPoolSize() {
        return Integer.valueOf(nativeDataSource.getInitialPoolSize());
    }

    public void setInitialPoolSize(Integer initialPoolSize) {
        log("setInitialPoolSize", initialPoolSize);
        // In this class the pool sizes are read only by equals and hashCode; changing one makes
        // the factory unequal to factories still holding the old value.
        if(initialPoolSize != null) nativeDataSource.setInitialPoolSize(initialPoolSize.intValue());
    }

    public Integer getMinPoolSize() {
        return Integer.valueOf(nativeDataSource.getMinPoolSize());
    }

    public void setMinPoolSize(Integer minPoolSize) {
        log("setMinPoolSize", minPoolSize);
        if(minPoolSize != null) nativeDataSource.setMinPoolSize(minPoolSize.intValue());
    }

    public Integer getMaxPoolSize() {
        return Integer.valueOf(nativeDataSource.getMaxPoolSize());
    }

    public void setMaxPoolSize(Integer maxPoolSize) {
        log("setMaxPoolSize", maxPoolSize);
        // As with the minimum, nothing here checks that the maximum is at least the minimum pool
        // size.
        if(maxPoolSize != null) nativeDataSource.setMaxPoolSize(maxPoolSize.intValue());
    }

    public Integer getMaxPooledStatements() {
        return Integer.valueOf(nativeDataSource.getMaxPooledStatements());
    }

    public void setMaxPooledStatements(Integer maxPooledStatements) {
        log("setMaxPooledStatements", maxPooledStatements);
        if(maxPooledStatements != null) nativeDataSource.setMaxPooledStatements(maxPooledStatements.intValue());
    }

    public Integer getMaxIdleTime() {
        return Integer.valueOf(nativeDataSource.getMaxIdleTime());
    }

    public void setMaxIdleTime(Integer maxIdleTime) {
        log("setMaxIdleTime", maxIdleTime);
        // Stored unchanged; null keeps the previous idle time.
        if(maxIdleTime != null) nativeDataSource.setMaxIdleTime(maxIdleTime.intValue());
    }

    public Integer getPropertyCycle() {
        return Integer.valueOf(nativeDataSource.getPropertyCycle());
    }

    public void setPropertyCycle(Integer propertyCycle) {
        log("setPropertyCycle", propertyCycle);
        if(propertyCycle != null) nativeDataSource.setPropertyCycle(propertyCycle.intValue());
    }

    public Integer getCatalogOptions() {
        return Integer.valueOf(nativeDataSource.getCatalogOptions());
    }

    public void setCatalogOptions(Integer catalogOptions) {
        log("setCatalogOptions", catalogOptions);
        if(catalogOptions != null) nativeDataSource.setCatalogOptions(catalogOptions.intValue());
    }

    public Integer getConnectionRetryCount() {
        return Integer.valueOf(nativeDataSource.getConnectionRetryCount());
    }

    public void setConnectionRetryCount(Integer connectionRetryCount) {
        log("setConnectionRetryCount", connectionRetryCount);
        // Stored unchanged, with null ignored; the retry count and delay are only passed to the
        // driver from here.
        if(connectionRetryCount != null) nativeDataSource.setConnectionRetryCount(connectionRetryCount.intValue());
    }

    public Integer getConnectionRetryDelay() {
        return Integer.valueOf(nativeDataSource.getConnectionRetryDelay());
    }

    public void setConnectionRetryDelay(Integer connectionRetryDelay) {
        log("setConnectionRetryDelay", connectionRetryDelay);
        if(connectionRetryDelay != null) nativeDataSource.setConnectionRetryDelay(connectionRetryDelay.intValue());
    }

    public Integer getResultsetMetaDataOptions() {
        return Integer.valueOf(nativeDataSource.getResultsetMetaDataOptions());
    }

    public void setResultsetMetaDataOptions(Integer resultsetMetaDataOptions) {
        log("setResultsetMetaDataOptions", resultsetMetaDataOptions);
        if(resultsetMetaDataOptions != null) nativeDataSource.setResultsetMetaDataOptions(resultsetMetaDataOptions.intValue());
    }

    public Integer getInsensitiveResultSetBufferSize() {
        return Integer.valueOf(nativeDataSource.getInsensitiveResultSetBufferSize());
    }

    public void setInsensitiveResultSetBufferSize(Integer insensitiveResultSetBufferSize) {
        log("setInsensitiveResultSetBufferSize", insensitiveResultSetBufferSize);
        // Stored unchanged; a null value leaves the current buffer size.
        if(insensitiveResultSetBufferSize != null) nativeDataSource.setInsensitiveResultSetBufferSize(insensitiveResultSetBufferSize.intValue());
    }

    public Integer getWorkarounds() {
        return Integer.valueOf(nativeDataSource.getWorkarounds());
    }

    public void setWorkarounds(Integer workarounds) {
        log("setWorkarounds", workarounds);
        if(workarounds != null) nativeDataSource.setWorkarounds(workarounds.intValue());
    }

    public Integer getQueryTimeout() {
        return Integer.valueOf(nativeDataSource.getQueryTimeout());
    }

    public void setQueryTimeout(Integer queryTimeout) {
        log("setQueryTimeout", queryTimeout);
        // Stored unchanged; null keeps the previous timeout.
        if(queryTimeout != null) nativeDataSource.setQueryTimeout(queryTimeout.intValue());
    }

    public Integer getConvertNull() {
        return Integer.valueOf(nativeDataSource.getConvertNull());
    }

    public void setConvertNull(Integer convertNull) {
        log("setConvertNull", convertNull);
        if(convertNull != null) nativeDataSource.setConvertNull(convertNull.intValue());
    }

    public Boolean getBatchPerformanceWorkaround() {
        // Boxed from the data source's boolean, so it is never null and takes part in equals as
        // TRUE or FALSE.
        return Boolean.valueOf(nativeDataSource.getBatchPerformanceWorkaround());
    }

    public void setBatchPerformanceWorkaround(Boolean batchPerformanceWorkaround) {
        log("setBatchPerformanceWorkaround", batchPerformanceWorkaround);
        // A null Boolean leaves the flag unchanged rather than clearing it.
        if(batchPerformanceWorkaround != null) nativeDataSource.setBatchPerformanceWorkaround(batchPerformanceWorkaround.booleanValue());
    }

    public Boolean getLoadBalancing() {
        return Boolean.valueOf(nativeDataSource.getLoadBalancing());
    }

    public void setLoadBalancing(Boolean loadBalancing) {
        log("setLoadBalancing", loadBalancing);
        // As with every boolean setter here, only a non-null value reaches the data source.
        if(loadBalancing != null) nativeDataSource.setLoadBalancing(loadBalancing.booleanValue());
    }

    public Boolean getJavaDoubleToString() {
        return Boolean.valueOf(nativeDataSource.getJavaDoubleToString());
    }

    public void setJavaDoubleToString(Boolean javaDoubleToString) {
        log("setJavaDoubleToString", javaDoubleToString);
        if(javaDoubleToString != null) nativeDataSource.setJavaDoubleToString(javaDoubleToString.booleanValue());
    }

    public Boolean getEnableBulkLoad() {
        return Boolean.valueOf(nativeDataSource.getEnableBulkLoad());
    }

    public void setEnableBulkLoad(Boolean enableBulkLoad) {
        log("setEnableBulkLoad", enableBulkLoad);
        // Same null rule; the flag is stored in the data source and compared by equals.
        if(enableBulkLoad != null) nativeDataSource.setEnableBulkLoad(enableBulkLoad.booleanValue());
    }

    public Boolean getCatalogIncludesSynonyms() {
        return Boolean.valueOf(nativeDataSource.getCatalogIncludesSynonyms());
    }

    public void setCatalogIncludesSynonyms(Boolean catalogIncludesSynonyms) {
        log("setCatalogIncludesSynonyms", catalogIncludesSynonyms);
        if(catalogIncludesSynonyms != null) nativeDataSource.setCatalogIncludesSynonyms(catalogIncludesSynonyms.booleanValue());
    }

    public Boolean getFailoverPreconnect() {
        return Boolean.valueOf(nativeDataSource.getFailoverPreconnect());
    }

    public void setFailoverPreconnect(Boolean failoverPreconnect) {
        log("setFailoverPreconnect", failoverPreconnect);
        // Last of the common properties; any property added after it must also be added to equals
        // and hashCode.
        if(failoverPreconnect != null) nativeDataSource.setFailoverPreconnect(failoverPreconnect.booleanValue());
    }

}
