/*
 * Fixes the driver name and driver class that the base data source uses to connect, and adds typed
 * accessors for this driver's own connection properties. Each accessor reads or writes one text
 * entry in the base class's property set under the same name. Those entries reach the driver as
 * connection properties on every connect, and getReference copies them into a naming Reference.
 */
package com.dalretec.jdbcx.mysql;

import com.dalretec.jdbc.mysql.MySQLDriver;
import com.dalretec.jdbc.mysqlbase.BaseDriver;
import com.dalretec.jdbcx.mysqlbase.BaseDataSource;

/**
 * The MySQL data source (for MySQL and MariaDB servers): the common properties and the MySQL
 * driver's own ones, such as InOrderColumnAccess, TreatBinaryAsChar and EncryptionMethod.
 */
public class MySQLDataSource extends BaseDataSource
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The public no-argument constructor is the one getObjectInstance calls to rebuild this data
     * source from a Reference.
     */
    public MySQLDataSource()
    {
        // connect lowercases this name to form the URL scheme after the base prefix.
        super("MySQL");
    }

    /**
     * A new driver object is made on each call, and connect asks for one on every connection.
     */
    protected BaseDriver getDriver()
    {
        return new MySQLDriver();
    }

    /** On unless set off. */
    public boolean getValidateServerCertificate() { return getBoolean("ValidateServerCertificate", true); }
    /**
     * The flag is stored as the text "true" or "false". The getter parses it with
     * Boolean.parseBoolean, so any other stored text reads as false, while an absent entry reads
     * as true.
     */
    public void setValidateServerCertificate(boolean validateServerCertificate) { setProperty("ValidateServerCertificate", String.valueOf(validateServerCertificate)); }
    /**
     * The String getters return null when the entry is not set, and passing null to a setter
     * removes the entry rather than storing it.
     */
    public String getCodePageOverride() { return getProperty("CodePageOverride"); }
    public void setCodePageOverride(String codePageOverride) { setProperty("CodePageOverride", codePageOverride); }
    public String getEncryptionMethod() { return getProperty("EncryptionMethod"); }
    public void setEncryptionMethod(String encryptionMethod) { setProperty("EncryptionMethod", encryptionMethod); }
    public String getTrustStore() { return getProperty("TrustStore"); }
    public void setTrustStore(String trustStore) { setProperty("TrustStore", trustStore); }
    /**
     * The password entries are kept as plain text with the other properties, so getReference
     * copies them into the Reference like any other entry.
     */
    public String getTrustStorePassword() { return getProperty("TrustStorePassword"); }
    public void setTrustStorePassword(String trustStorePassword) { setProperty("TrustStorePassword", trustStorePassword); }
    public String getKeyPassword() { return getProperty("KeyPassword"); }
    public void setKeyPassword(String keyPassword) { setProperty("KeyPassword", keyPassword); }
    public String getKeyStore() { return getProperty("KeyStore"); }
    public void setKeyStore(String keyStore) { setProperty("KeyStore", keyStore); }
    public String getKeyStorePassword() { return getProperty("KeyStorePassword"); }
    public void setKeyStorePassword(String keyStorePassword) { setProperty("KeyStorePassword", keyStorePassword); }
    public String getHostNameInCertificate() { return getProperty("HostNameInCertificate"); }
    public void setHostNameInCertificate(String hostNameInCertificate) { setProperty("HostNameInCertificate", hostNameInCertificate); }
    /**
     * Returns 0 when unset. Text that is not a whole number, for example from a Reference, makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getLobCommandSize() { return getInt("LobCommandSize", 0); }
    /**
     * Any value is stored, including 0 and negative ones; setPortNumber is the only setter that
     * drops values up to 0.
     */
    public void setLobCommandSize(int lobCommandSize) { setProperty("LobCommandSize", String.valueOf(lobCommandSize)); }
    public boolean getInOrderColumnAccess() { return getBoolean("InOrderColumnAccess", false); }
    public void setInOrderColumnAccess(boolean inOrderColumnAccess) { setProperty("InOrderColumnAccess", String.valueOf(inOrderColumnAccess)); }
    public boolean getInteractiveClient() { return getBoolean("InteractiveClient", false); }
    public void setInteractiveClient(boolean interactiveClient) { setProperty("InteractiveClient", String.valueOf(interactiveClient)); }
    public boolean getFetchTWFSasTime() { return getBoolean("FetchTWFSasTime", false); }
    public void setFetchTWFSasTime(boolean fetchTWFSasTime) { setProperty("FetchTWFSasTime", String.valueOf(fetchTWFSasTime)); }
    public boolean getTreatBinaryAsChar() { return getBoolean("TreatBinaryAsChar", false); }
    public void setTreatBinaryAsChar(boolean treatBinaryAsChar) { setProperty("TreatBinaryAsChar", String.valueOf(treatBinaryAsChar)); }
}
