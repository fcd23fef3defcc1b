package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaExecuteRequest;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaSecurityManager;
import com.dalretec.jdbc.db2.drda.SessionRequest;
import com.dalretec.jdbc.db2base.BaseParameters;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The DB2 driver's own connection to its server: the connection context (the socket and what
 * was negotiated), the output requests are written to, the settings given at connect time and
 * the state of the unit of work. DriverUtil builds it by its name for DB2Driver; open connects.
 */
public class DB2ImplConnection extends DrdaCodecSettings {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The connection context. */
    public DrdaContext drda;
    /** The output every request of this connection is written to. */
    public DrdaOutputStream writer;

    // settings given at connect time
    public String host;
    /**
     * The port is kept as text and is 50000 when PortNumber is not given.
     */
    public String port;
    public String databaseName;
    public String userName;
    public String password;
    /** The product id sent in place of the driver's own when it is 8 characters long. */
    public String authorizationId;
    public String applicationName;
    /** A CCSID name that, when set, chooses the single-byte converter. */
    public String clientCodepage;
    public String packageCollection;
    public String currentSchema;
    public String schemaPath;
    public String sqlNormalization = "true";
    public boolean cipherEnabled;
    public boolean encryptionRequired;
    public boolean bidiRequested;
    public boolean unicodeRequested;
    public boolean extendedProtocol;
    public boolean keepCursorsOpen;
    public boolean retryBatchOnError;
    public boolean singleResultCommit;
    public boolean streamingFlag;
    public boolean strictMode;
    /**
     * Read by DrdaPreparedStatement under these names: with supportsUnicodeDecl and protocolTrace
     * both set, a commit is chained after each statement in the same request; with errorFactory
     * set too, the unit of work is opened and ended by SYNCCTL (when the server supports it)
     * instead of RDBCMM. No setting sets them yet.
     */
    public boolean errorFactory;
    public boolean protocolTrace;
    public boolean supportsUnicodeDecl;
    public boolean supportsSimpleKeys = true;
    /** 0: result set metadata gives no table names. */
    public int tableNameReporting;
    /** The JDBC type XML parameters are sent as (CLOB, BLOB or other). */
    public int xmlParameterType;
    /** Kilobytes of LOB data fetched at a time; 0 or less takes the default. */
    public int lobBlockSizeKb;
    /** The query block size asked for with each fetch. */
    public int blockSize = 32767;
    /** The JDBC type LOB column data is read as (BLOB as bytes, CLOB as characters). */
    public int jdbcType;
    /** The character set binary column data is decoded in as text; none: it stays bytes. */
    public String binaryCharset;
    /** Character data of timestamp and numeric text columns is kept as text. */
    public boolean bitData;
    /** Fetch one row at a time rather than blocks of rows. */
    public boolean preferSingleRow;
    /** Send the statement attributes ahead of a fetch when the server takes them. */
    public boolean attributesRequested;
    public boolean attributesAllowed;
    /** The largest LOB a result-based LOB object reads. */
    public long maxLength;

    // set from the server's replies
    public String serverHost;
    public String serverPort;
    /** The server's interrupt token, kept from the connect for cancel. */
    public byte[] serverSeed;

    // state of the unit of work
    public boolean autoCommit = true;
    public boolean transactionStarted;
    /** Moves on whenever the server forgets the statements prepared before. */
    public int prepareSequence;
    /** A request written but not yet sent, with its parameters. */
    public DrdaOverflowReader pendingRequest;
    public BaseParameters pendingData;
    public List<Db2ImplStatement> statements = new ArrayList<Db2ImplStatement>();

    /** A statement of this connection. */
    public Db2ImplStatement createStatement(int resultSetType, int holdability) throws SQLException {
        Db2ImplStatement statement = new Db2ImplStatement(this, resultSetType, holdability, errors);
        statements.add(statement);
        return statement;
    }

    /** The unit-of-work state the server reports (UOWDSP): 1 committed, 2 rolled back. */
    public void setState(byte state) {
        // The value is not looked at: whether committed or rolled back, the unit of work has
        // ended.
        transactionStarted = false;
    }

    /** Commits the unit of work and reads the server's reply. */
    public void commit() throws SQLException {
        endUnitOfWork(1);
    }

    /** Sends the pending commit of a statement that ended in autocommit. */
    public void flushBatch() throws SQLException {
        // The pending commit is sent as an ordinary commit, and its reply is read.
        commit();
    }

    /** Sends what has been written for the pending request. */
    public void flushPending() throws SQLException {
        try {
            writer.flush();
        } catch (Exception e) {
            // Any failure of the write, checked or not, reaches the caller as an SQLException.
            throw toSQLException(e);
        }
    }

    /**
     * type is 1 for a commit and 2 for a rollback (see endTransaction).
     */
    private void endUnitOfWork(int type) throws SQLException {
        // The borrowed reader goes back in finally, also when the request fails.
        DrdaPacketReader reader = drda.getCachedSession();
        try {
            SessionRequest request = new SessionRequest(this, drda, reader, writer);
            request.sendTransaction(type);
            request.processReplies(readContext);
            // This is reached only when the replies were read without error. On failure, the unit
            // of work stays marked as started and prepareSequence does not move.
            transactionStarted = false;
            // the request cleared the sections: a statement prepares again before it runs
            prepareSequence++;
        } finally {
            drda.releaseSession(reader);
        }
    }

    /**
     * Interrupts the request running on this connection: on a connection of its own to the same
     * server, EXCSAT and INTRDBRQS with the interrupt token the server gave at connect
     * (DrdaExecuteRequest).
     */
    public void cancel() throws SQLException {
        // This context is set up the same way open sets up drda, but on a socket of its own.
        DrdaContext other = new DrdaContext(this, host, port, errors);
        try {
            other.initCcsid(-1);
            other.initConverters();
            DrdaExecuteRequest request = new DrdaExecuteRequest(this, other, other.getCachedSession(),
                    new DrdaOutputStream(other, other.ebcdicConverter));
            // a server that gave no token at connect is sent an empty one
            request.execute(serverSeed == null ? new byte[0] : serverSeed);
            request.finishRequest();
            request.processReplies(readContext);
        } finally {
            // The cancel's socket is closed whether or not the interrupt worked. This connection's
            // socket stays open.
            other.closeSocket();
        }
    }

    /** True when the client asks for UTF-8 (CCSID 1208) as the server's single-byte CCSID. */
    public boolean isUtf8Preferred() {
        // Only the exact text "1208" counts; "utf-8" or " 1208" does not.
        return "1208".equals(clientCodepage);
    }

    /** Settings taken before the server's platform is read; none by default. */
    public void prepareServerSettings() {
    }

    /** Settings of DB2 on Unix and Windows servers; none by default. */
    public void applyUnixWindowsSettings() {
    }

    private boolean closed;

    /**
     * Connects to ServerName:PortNumber (50000 by default) and opens DatabaseName as User:
     * DrdaContext opens the socket, DrdaSecurityManager sends EXCSAT, then ACCSEC, then SECCHK
     * and ACCRDB chained, with the security mechanism AuthenticationMethod names (ClearText,
     * SECMEC 3, by default), and reads their replies; the server's class and level then choose
     * its profile. ProductId, when 8 characters long, is sent as the client's product id.
     */
    public void open(Properties p) throws SQLException {
        // exceptions is set before anything in the connect can fail.
        exceptions = errors;
        properties.putAll(p);
        baseConnection.properties = properties;
        // Only a missing setting gets the default; a given encryptionMethod stays as it is.
        if (properties.getProperty("encryptionMethod") == null) {
            properties.setProperty("encryptionMethod", "noEncryption");
        }
        host = p.getProperty("ServerName", "localhost");
        port = p.getProperty("PortNumber", "50000");
        // Database, user and password default to empty strings, never null.
        databaseName = p.getProperty("DatabaseName", "");
        userName = p.getProperty("User", "");
        password = p.getProperty("Password", "");
        // This is empty by default, so the driver's own product id is sent.
        authorizationId = p.getProperty("ProductId", "");
        applicationName = p.getProperty("ApplicationName");
        // The collection is NULLID unless PackageCollection is given.
        packageCollection = p.getProperty("PackageCollection", "NULLID");
        drda = new DrdaContext(this, host, port, errors);
        try {
            // The order is the same as in cancel: initCcsid(-1), then initConverters, then the
            // output built on ebcdicConverter.
            drda.initCcsid(-1);
            drda.initConverters();
            writer = new DrdaOutputStream(drda, drda.ebcdicConverter);
            DrdaPacketReader reader = drda.getCachedSession();
            try {
                DrdaSecurityManager security = new DrdaSecurityManager(this, drda, reader, writer);
                security.setSecurityOption(p.getProperty("AuthenticationMethod"), "AuthenticationMethod");
                // EXCSAT offers the XA manager to a connection that runs XA branches
                security.passwordSecurityFlag = Boolean.parseBoolean(p.getProperty("XAManager"));
                security.finishRequest();
                security.processReplies(readContext);
            } finally {
                // The reader is released in finally, so a failed security exchange still returns
                // it.
                drda.releaseSession(reader);
            }
            // This runs only after the security replies were processed, on what they set in drda.
            drda.configureServer();
            drda.adjustProtocol();
            // DatabaseMetaData's product version: the product id of ACCRDB's reply, and its version and release
            serverVersionText = drda.serverType;
            // Example: version 11, release 5 gives 110500.
            serverVersion = drda.serverMajorVersion * 10000 + drda.serverMinorVersion * 100;
        } catch (SQLException e) {
            // A failed connect closes its socket before the error is passed on.
            drda.closeSocket();
            throw e;
        }
        // Warnings of the connect move to the connection and are cleared from readContext, so a
        // later request does not report them again.
        warnings = readContext.warnings;
        readContext.warnings = null;
    }

    public com.dalretec.jdbc.mysqlbase.StatementBase createStatement() throws SQLException {
        return new DB2Statement(this);
    }

    public com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator getEscapeTranslator() {
        return new Db2SqlTranslator(this);
    }

    /** Commit and rollback are RDBCMM and RDBRLLBCK (SessionRequest), not SQL text. */
    public boolean endTransaction(boolean commit) throws SQLException {
        endUnitOfWork(commit ? 1 : 2);
        return true;
    }

    /**
     * The server keeps no autocommit of its own: with it on, each statement's unit of work is
     * committed when the statement has run (flushBatch), a query's when its rows are closed.
     */
    public boolean setAutoCommit(boolean on) throws SQLException {
        // Turning autocommit on commits an open unit of work first. Turning it off commits
        // nothing.
        if (on && transactionStarted) {
            commit();
        }
        autoCommit = on;
        return true;
    }

    /** Ends the socket; the server rolls back what was not committed. */
    public void close() throws SQLException {
        // closed is set even when open never made drda, and a second close does nothing.
        if (!closed && drda != null) {
            drda.closeSocket();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean ignoresMoreResults() {
        return false;
    }

    /** The server class the EXCSAT reply named (Derby: "Apache Derby"). */
    public String getDatabaseProductName() {
        return drda.serverProductId;
    }

    /** The database connected to, the RDBNAM that ACCRDB named: no query. */
    public String getCatalog() {
        // This is the given DatabaseName, or an empty string when none was given.
        return databaseName;
    }
}
