package com.dalretec.db2util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Makes the cipher keyed by a password: the key is the start of the password's SHA-256 digest
 * (UTF-8 bytes), for AES with a 16-byte key where the JVM allows it and else for DES with an
 * 8-byte key; the IV is the digest's next bytes.
 */
public final class DrdaCipherFactory
{
    private static String footprint = "$Revision: #1 $";

    private DrdaCipherFactory()
    {
    }

    public static DrdaCipher create(String password) throws DRDAProtocolException
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            if (Cipher.getMaxAllowedKeyLength("AES") >= 128)
                return new DrdaCipher("AES", Arrays.copyOfRange(digest, 0, 16), Arrays.copyOfRange(digest, 16, 32));
            return new DrdaCipher("DES", Arrays.copyOfRange(digest, 0, 8), Arrays.copyOfRange(digest, 8, 16));
        }
        catch (GeneralSecurityException e) {
            throw new DRDAProtocolException(1009, e.toString());
        }
    }
}
