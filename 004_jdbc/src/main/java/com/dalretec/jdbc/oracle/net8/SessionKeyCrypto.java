package com.dalretec.jdbc.oracle.net8;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The password exchange of the login (the 11g verifier, type 6949), as the protocol's public
 * description gives it. The server keeps SHA-1(password + salt); the salt comes as AUTH_VFR_DATA.
 * That hash with four zero bytes is an AES-192 key, under which the server sends its 48-byte
 * session key (AUTH_SESSKEY) and the client sends its own. Bytes 16 to 39 of the two keys, XORed,
 * give through MD5 the key under which the password goes, after 16 random bytes
 * (AUTH_PASSWORD). Values go as upper-case hex.
 */
public final class SessionKeyCrypto {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static final int VERIFIER_11G = 6949;

    private static final SecureRandom random = new SecureRandom();

    private SessionKeyCrypto() {
    }

    /** The AES-192 key of the password: SHA-1(password + salt) and four zeros. */
    public static byte[] passwordKey(String password, byte[] salt) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update(password.getBytes(StandardCharsets.UTF_8));
        sha.update(salt);
        // 20 SHA-1 bytes and four zero bytes left by the array's initial values: 24 bytes, an
        // AES-192 key.
        byte[] key = new byte[24];
        System.arraycopy(sha.digest(), 0, key, 0, 20);
        return key;
    }

    /** The key the password travels under, from both session keys. */
    public static byte[] comboKey(byte[] serverKey, byte[] clientKey) throws GeneralSecurityException {
        // Uses bytes 16 to 39, so both keys must hold at least 40 bytes (they hold 48).
        byte[] mixed = new byte[24];
        for (int i = 0; i < 24; i++) {
            mixed[i] = (byte) (serverKey[16 + i] ^ clientKey[16 + i]);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = new byte[24];
        // digest() resets the MessageDigest. Key bytes 0-15 are MD5 of mixed bytes 0-15; key bytes
        // 16-23 are the first 8 bytes of MD5 of mixed bytes 16-23.
        md5.update(mixed, 0, 16);
        System.arraycopy(md5.digest(), 0, key, 0, 16);
        md5.update(mixed, 16, 8);
        System.arraycopy(md5.digest(), 0, key, 16, 8);
        return key;
    }

    /** AES-CBC with a zero vector, without padding (the session keys) or with it (the password). */
    public static byte[] aes(int mode, byte[] key, byte[] data, boolean padded) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(padded ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
        // A zero vector of 16 bytes, one AES block.
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /**
     * The client's side: from the server's AUTH_SESSKEY and AUTH_VFR_DATA (hex) and the password,
     * the client's AUTH_SESSKEY and the AUTH_PASSWORD to send, as hex text.
     */
    public static String[] clientValues(byte[] serverSessionKey, byte[] salt, String password)
            throws GeneralSecurityException {
        // Salt and server key come as ASCII hex text, decoded to bytes here.
        byte[] key = passwordKey(password, fromHex(new String(salt, StandardCharsets.US_ASCII)));
        // No padding: 48 bytes are exactly three AES blocks.
        byte[] serverKey = aes(Cipher.DECRYPT_MODE, key, fromHex(new String(serverSessionKey, StandardCharsets.US_ASCII)), false);
        byte[] clientKey = new byte[48];
        random.nextBytes(clientKey);
        // 16 random bytes, then the password. An 8-byte password makes 24 bytes, padded to 32,
        // sent as 64 hex digits.
        byte[] plain = password.getBytes(StandardCharsets.UTF_8);
        byte[] salted = new byte[16 + plain.length];
        random.nextBytes(salted);
        System.arraycopy(plain, 0, salted, 16, plain.length);
        return new String[]{
            toHex(aes(Cipher.ENCRYPT_MODE, key, clientKey, false)),
            toHex(aes(Cipher.ENCRYPT_MODE, comboKey(serverKey, clientKey), salted, true))};
    }

    public static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder(2 * b.length);
        for (byte x : b) {
            s.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)));
            s.append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
        }
        return s.toString();
    }

    public static byte[] fromHex(String s) {
        // An odd last digit is ignored; a non-hex pair throws NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
