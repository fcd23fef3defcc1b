package com.dalretec.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.dalretec.stubs.jce.IbmJceProvider;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Security mechanisms and settings against Derby's network server (started as DB2ConnectionTest
 * starts it, with authentication on and the user APP).
 */
public class DB2SecurityTest
{
    static {
        // Derby offers SECMEC 9 only with a JCE provider named IBMJCE (a stand-in in stubs/)
        IbmJceProvider.install();
    }

    /**
     * The server comes from DB2ConnectionTest's rule, so it runs while this class's tests run.
     */
    @ClassRule
    public static final ExternalResource server = DB2ConnectionTest.SERVER;

    @Test
    public void encryptedUserAndPassword() throws Exception
    {
        // SECMEC 9: Diffie-Hellman with the DRDA prime and base, user and password DES-encrypted
        String url = DB2ConnectionTest.url + ";AuthenticationMethod=EncryptedUIDPassword";
        // With the right password the connection works for DDL and an insert.
        try (Connection c = DriverManager.getConnection(url, "APP", "app"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE sec1 (id INTEGER)");
            assertEquals(1, s.executeUpdate("INSERT INTO sec1 VALUES (1)"));
        }
        try {
            // close() is reached only if the wrong password is let in.
            DriverManager.getConnection(url, "APP", "wrong").close();
            fail("no error");
        } catch (SQLException e) {
            // The message is passed along so that a failed check shows the server's text.
            assertEquals(e.getMessage(), "28000", e.getSQLState());
        }
    }

    @Test
    public void mechanismDerbyRefuses() throws Exception
    {
        // SECMEC 7, which Derby's ACCSECRD does not offer
        try {
            // close() is reached only if the mechanism is accepted.
            DriverManager.getConnection(DB2ConnectionTest.url + ";AuthenticationMethod=EncryptedPassword", "APP", "app").close();
            fail("no error");
        } catch (SQLException e) {
            assertEquals(e.getMessage(), "08000", e.getSQLState());
        }
    }

    @Test
    public void protocolVersionSetting() throws Exception
    {
        // the SQLAM level EXCSAT asks for, named in any case; Derby answers 7, so 10 is refused
        DriverManager.getConnection(DB2ConnectionTest.url + ";ProtocolVersion=7", "APP", "app").close();
        try {
            // The property name is lower case here, so names match in any case.
            DriverManager.getConnection(DB2ConnectionTest.url + ";protocolversion=10", "APP", "app").close();
            fail("no error");
        } catch (SQLException e) {
            // The message is compared whole, so it names the requested level.
            assertEquals("The server does not support protocol version 10.", e.getMessage());
        }
    }
}
