package com.dalretec.db2util;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Makes the Kerberos context for DRDA's Kerberos mechanism (SECMEC 11): a Kerberos V5 GSS
 * context with the server's principal, the one the connection names or the one the server sent
 * in ACCSECRD (KERSECPPL, 0x1C02). The client's credentials are the JDK's (ticket cache or JAAS
 * login).
 */
public final class DrdaCipherFactory
{
    private static String footprint = "$Revision: #1 $";

    private DrdaCipherFactory()
    {
    }

    public static DrdaCipher create(String serverPrincipal) throws DRDAProtocolException
    {
        try {
            GSSManager manager = GSSManager.getInstance();
            // The mechanism is Kerberos V5. The second OID makes the server's name a Kerberos
            // principal name, so it is not parsed as a host-based service name.
            Oid kerberos = new Oid("1.2.840.113554.1.2.2");
            // No client credentials are named (null), so GSS takes the JDK's default ones.
            return new DrdaCipher(manager.createContext(manager.createName(serverPrincipal, new Oid("1.2.840.113554.1.2.2.1")),
                kerberos, null, GSSContext.DEFAULT_LIFETIME));
        }
        catch (GSSException e) {
            throw new DRDAProtocolException(1009, e.toString());
        }
    }
}
