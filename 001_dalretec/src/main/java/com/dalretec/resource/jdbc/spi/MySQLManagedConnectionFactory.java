/*
 * Adapts a MySQL data source to the managed connection factory. The constructor passes a new
 * MySQLDataSource up to the common base, and every getter and setter here casts the inherited
 * nativeDataSource to MySQLDataSource and forwards the call. Setters write entry, value and exit
 * lines only when the logger has a log writer, and they mask password values as **** or null.
 * implCompareProperties and implGetHashString supply the MySQL-only properties for comparing two
 * data sources and for building a hash string, keeping the same property order in both.
 */
package com.dalretec.resource.jdbc.spi;

import com.dalretec.jdbcx.mysql.MySQLDataSource;
import com.dalretec.jdbcx.mysqlbase.BaseDataSource;
import com.dalretec.resource.jdbcmysql.spi.JCAManagedConnectionFactoryCommon;
import com.dalretec.resource.jdbcmysql.spi.JCAUtil;

/**
 * Declared final, so no further subclass can add to or change these MySQL properties.
 */
public final class MySQLManagedConnectionFactory extends JCAManagedConnectionFactoryCommon {
    private static String footprint =  "$Revision: #2 $";

    public MySQLManagedConnectionFactory() {
        // Passes the name "MySQL" and a fresh MySQLDataSource to the base; every cast of
        // nativeDataSource below relies on it still being a MySQLDataSource and would throw
        // ClassCastException otherwise.
        super("MySQL", new MySQLDataSource());
    }

    /*
     * =============================================================
     * Public Functions
     * =============================================================
    */
    public Boolean getInOrderColumnAccess() {
        // Wraps the data source value in a new Boolean on each call, so callers that compare
        // results should use equals, not ==.
        return new Boolean(((MySQLDataSource)nativeDataSource).getInOrderColumnAccess());
    }

    public void setInOrderColumnAccess(Boolean inOrderColumnAccess) {
        // The log writer is checked first so nothing is formatted or printed when logging is off;
        // the Boolean then goes straight to the data source with no null check.
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.InOrderColumnAccess(Boolean inOrderColumnAccess)");
            logger.println( "inOrderColumnAccess = " + inOrderColumnAccess);
        }
        ((MySQLDataSource)nativeDataSource).setInOrderColumnAccess(inOrderColumnAccess);
        // The writer is read again rather than reused, so exit is logged only if a writer is set
        // at that moment.
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.InOrderColumnAccess");
    }

    public Boolean getInteractiveClient() {
        return new Boolean(((MySQLDataSource)nativeDataSource).getInteractiveClient());
    }

    public void setInteractiveClient(Boolean interactiveClient) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.InteractiveClient(Boolean interactiveClient)");
            logger.println( "interactiveClient = " + interactiveClient);
        }
        ((MySQLDataSource)nativeDataSource).setInteractiveClient(interactiveClient);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.InteractiveClient");
    }

    /**
     * Same wrapping as the other Boolean getters: a new object on each call.
     */
    public Boolean getFetchTWFSasTime() {
        return new Boolean(((MySQLDataSource)nativeDataSource).getFetchTWFSasTime());
    }

    public void setFetchTWFSasTime(Boolean fetchTWFSasTime) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.setFetchTWFSasTime(Boolean fetchTWFSasTime)");
            logger.println("fetchTWFSasTime = " + fetchTWFSasTime);
        }
        ((MySQLDataSource)nativeDataSource).setFetchTWFSasTime(fetchTWFSasTime);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.setFetchTWFSasTime");
    }

    public Integer getLobCommandSize() {
        // Boxes the data source value into a new Integer on each call.
        return new Integer(((MySQLDataSource)nativeDataSource).getLobCommandSize());
    }

    public void setLobCommandSize(Integer lobCommandSize) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.LobCommandSize(Integer lobCommandSize)");
            logger.println( "lobCommandSize = " + lobCommandSize);
        }
        ((MySQLDataSource)nativeDataSource).setLobCommandSize(lobCommandSize);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.LobCommandSize");
    }

    public Boolean getTreatBinaryAsChar() {
         return new Boolean(((MySQLDataSource)nativeDataSource).getTreatBinaryAsChar());
    }

    public void setTreatBinaryAsChar(Boolean treatBinaryAsChar) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.TreatBinaryAsChar(Boolean treatBinaryAsChar)");
            logger.println( "treatBinaryAsChar = " + treatBinaryAsChar);
        }
        ((MySQLDataSource)nativeDataSource).setTreatBinaryAsChar(treatBinaryAsChar);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.TreatBinaryAsChar");
    }

    public String getCodePageOverride() {
        // String properties are returned as the data source holds them, with no wrapping.
        return ((MySQLDataSource)nativeDataSource).getCodePageOverride();
    }

    public void setCodePageOverride(String codePageOverride) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.setCodePageOverride(String codePageOverride)");
            logger.println("codePageOverride = " + codePageOverride);
        }
        ((MySQLDataSource)nativeDataSource).setCodePageOverride(codePageOverride);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.setCodePageOverride");
    }

    public String getEncryptionMethod() {
        return ((MySQLDataSource)nativeDataSource).getEncryptionMethod();
    }

    public void setEncryptionMethod(String encryptionMethod) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.setEncryptionMethod(String encryptionMethod)");
            logger.println("encryptionMethod = " + encryptionMethod);
        }
        ((MySQLDataSource)nativeDataSource).setEncryptionMethod(encryptionMethod);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.setEncryptionMethod");
    }

    public String getTrustStore() {
        return ((MySQLDataSource)nativeDataSource).getTrustStore();
    }

    public void setTrustStore(String trustStore) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.setTrustStore(String trustStore)");
            logger.println("trustStore = " + trustStore);
        }
        ((MySQLDataSource)nativeDataSource).setTrustStore(trustStore);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.setTrustStore");
    }

    public String getTrustStorePassword() {
        return ((MySQLDataSource)nativeDataSource).getTrustStorePassword();
    }

    public void setTrustStorePassword(String trustStorePassword) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.setTrustStorePassword(String trustStorePassword)");
            // Logs **** for a non-null password and null for a null one, so this method never
            // writes the password text to the log.
            logger.println("trustStorePassword = " + (trustStorePassword == null ? null : "****"));
        }
        ((MySQLDataSource)nativeDataSource).setTrustStorePassword(trustStorePassword);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.setTrustStorePassword");
    }

    public String getKeyPassword() {
        return ((MySQLDataSource)nativeDataSource).getKeyPassword();
    }

    public void setKeyPassword(String keyPassword) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.KeyPassword(String keyPassword)");
            // Masked in the same way as the trust store password.
            logger.println("keyPassword = " + (keyPassword == null ? null : "****"));
        }
        ((MySQLDataSource)nativeDataSource).setKeyPassword(keyPassword);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.KeyPassword");
    }

    public String getKeyStore() {
        return ((MySQLDataSource)nativeDataSource).getKeyStore();
    }

    public void setKeyStore(String keyStore) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.KeyStore(String keyStore)");
            // The key store location is logged in full; only the password properties are masked.
            logger.println("keyStore = " + keyStore);
        }
        ((MySQLDataSource)nativeDataSource).setKeyStore(keyStore);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.KeyStore");
    }

    public String getKeyStorePassword() {
        return ((MySQLDataSource)nativeDataSource).getKeyStorePassword();
    }

    public void setKeyStorePassword(String keyStorePassword) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.KeyStorePassword(String keyStorePassword)");
            // Masked like the other password properties before logging.
            logger.println("keyStorePassword = " + (keyStorePassword == null ? null : "****"));
        }
        ((MySQLDataSource)nativeDataSource).setKeyStorePassword(keyStorePassword);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.KeyStorePassword");
    }

    public Boolean getValidateServerCertificate() {
        return new Boolean(((MySQLDataSource)nativeDataSource).getValidateServerCertificate());
    }

    public void setValidateServerCertificate(Boolean validateServerCertificate) {
        // A null argument is ignored outright: nothing is logged and the data source keeps its
        // current setting, which no other setter here does.
        if(validateServerCertificate == null) return;
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.setValidateServerCertificate(Boolean b)");
            logger.println( "b = " + validateServerCertificate);
        }
        ((MySQLDataSource)nativeDataSource).setValidateServerCertificate(validateServerCertificate);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.setValidateServerCertificate");
    }

    public String getHostNameInCertificate() {
        return ((MySQLDataSource)nativeDataSource).getHostNameInCertificate();
    }

    public void setHostNameInCertificate(String hostNameInCertificate) {
        if(logger.getLogWriter()!= null) {
            logger.printEnter("ManagedConnectionFactory.setHostNameInCertificate(String hostNameInCertificate)");
            logger.println("hostNameInCertificate = " + hostNameInCertificate);
        }
        ((MySQLDataSource)nativeDataSource).setHostNameInCertificate(hostNameInCertificate);
        if(logger.getLogWriter()!= null) logger.printExit("ManagedConnectionFactory.setHostNameInCertificate");
    }




    /*
     * =============================================================
     * Protected functions
     * =============================================================
      */

    //compare driver specific properties
    protected boolean implCompareProperties(BaseDataSource nativeDataSource1, BaseDataSource nativeDataSource2) {
        // Compares only when both sources are MySQLDataSource; if either is another type, the
        // block is skipped and the method returns true, leaving these properties out of the
        // result.
        if(nativeDataSource1 instanceof MySQLDataSource && nativeDataSource2 instanceof MySQLDataSource) {
            MySQLDataSource source1 = (MySQLDataSource)nativeDataSource1;
            MySQLDataSource source2 = (MySQLDataSource)nativeDataSource2;

            // Returns false at the first property that differs; string properties go through
            // JCAUtil.isEqual rather than equals.
            if(source1.getInOrderColumnAccess()!= source2.getInOrderColumnAccess()) return false;
            if(source1.getInteractiveClient()!= source2.getInteractiveClient()) return false;
            if(source1.getLobCommandSize()!= source2.getLobCommandSize()) return false;
            if(source1.getTreatBinaryAsChar()!= source2.getTreatBinaryAsChar()) return false;
            if(!JCAUtil.isEqual(source1.getCodePageOverride(), source2.getCodePageOverride())) return false;
            if(!JCAUtil.isEqual(source1.getEncryptionMethod(), source2.getEncryptionMethod())) return false;
            if(!JCAUtil.isEqual(source1.getTrustStore(), source2.getTrustStore())) return false;
            // Passwords take part in the comparison, so two factories that differ only in a trust
            // store or key password compare unequal.
            if(!JCAUtil.isEqual(source1.getTrustStorePassword(), source2.getTrustStorePassword())) return false;
            if(!JCAUtil.isEqual(source1.getKeyPassword(), source2.getKeyPassword())) return false;
            if(!JCAUtil.isEqual(source1.getKeyStore(), source2.getKeyStore())) return false;
            if(!JCAUtil.isEqual(source1.getKeyStorePassword(), source2.getKeyStorePassword())) return false;
            // These two follow the string properties here, in the same position as in
            // implGetHashString.
            if(source1.getFetchTWFSasTime() != source2.getFetchTWFSasTime()) return false;
            if(source1.getValidateServerCertificate() != source2.getValidateServerCertificate()) return false;
            if(!JCAUtil.isEqual(source1.getHostNameInCertificate(), source2.getHostNameInCertificate())) return false;
        }
        // Reached when every property matches, or when either source is not a MySQLDataSource.
        return true;
    }

    //get the driver specific properties as a hash string
    protected String  implGetHashString() {
        // Appends the fourteen MySQL properties back to back with no separator, and a null string
        // adds the text null. For example, in-order access false, interactive true, LOB size 0,
        // binary-as-char false and a null code page override start the string as
        // falsetrue0falsenull.
        if(this.nativeDataSource instanceof MySQLDataSource) {
            MySQLDataSource source = (MySQLDataSource)this.nativeDataSource;
            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(source.getInOrderColumnAccess());
            stringBuffer.append(source.getInteractiveClient());
            stringBuffer.append(source.getLobCommandSize());
            stringBuffer.append(source.getTreatBinaryAsChar());
            stringBuffer.append(source.getCodePageOverride());
            stringBuffer.append(source.getEncryptionMethod());
            stringBuffer.append(source.getTrustStore());
            // Password values go into the string as the data source returns them, at the same
            // positions they hold in the comparison.
            stringBuffer.append(source.getTrustStorePassword());
            stringBuffer.append(source.getKeyPassword());
            stringBuffer.append(source.getKeyStore());
            stringBuffer.append(source.getKeyStorePassword());
            stringBuffer.append(source.getFetchTWFSasTime());
            stringBuffer.append(source.getValidateServerCertificate());
            stringBuffer.append(source.getHostNameInCertificate());
            return stringBuffer.toString();
        }
        // When nativeDataSource is not a MySQLDataSource, these properties add nothing to the hash
        // string.
        return "";
    }
}
