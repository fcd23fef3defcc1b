package com.dalretec.db2util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One key of the security mechanisms that encrypt with DES or AES in CBC mode (javax.crypto):
 * encrypts the tokens sent to the server. A failure of the cipher is error 1009 with its text.
 */
public class DrdaCipher
{
    private static String footprint = "$Revision: #1 $";

    private final String transformation;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    /** algorithm "DES" (8-byte key) or "AES" (16, 24 or 32 bytes); iv of the cipher's block size. */
    public DrdaCipher(String algorithm, byte[] key, byte[] iv)
    {
        this.transformation = algorithm + "/CBC/PKCS5Padding";
        this.key = new SecretKeySpec(key, algorithm);
        this.iv = new IvParameterSpec(iv);
    }

    public byte[] encrypt(byte[] data) throws DRDAProtocolException
    {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        }
        catch (GeneralSecurityException e) {
            throw new DRDAProtocolException(1009, e.toString());
        }
    }
}
