package com.dalretec.db2util;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * The Kerberos context of DRDA's Kerberos security mechanism (SECMEC 11, KERSEC), through the
 * JDK's GSS-API: turns the server's security token (none at first) into the token the client
 * sends after SECCHK. A GSS failure is error 1009 with its text.
 */
public class DrdaCipher
{
    private static String footprint = "$Revision: #1 $";

    private final GSSContext context;

    public DrdaCipher(GSSContext context)
    {
        this.context = context;
    }

    /**
     * Each call is one step of the GSS exchange on the same context. The server's token of the
     * last reply goes in, and the token to send comes out.
     */
    public byte[] encrypt(byte[] serverToken) throws DRDAProtocolException
    {
        try {
            // The first step has no server token yet, so GSS is given an empty array rather than
            // null.
            byte[] in = serverToken != null ? serverToken : new byte[0];
            return context.initSecContext(in, 0, in.length);
        }
        catch (GSSException e) {
            throw new DRDAProtocolException(1009, e.toString());
        }
    }
}
