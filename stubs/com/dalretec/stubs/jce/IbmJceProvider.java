package com.dalretec.stubs.jce;

/*
 * A stand-in for the JCE provider "IBMJCE", which can't be had here: Derby's network server
 * offers DRDA's encrypted user id and password (SECMEC 9) only when a provider of that name is
 * installed, and asks it for DH key pairs, key agreement and key factory and the DES cipher.
 * The JDK's own provider does all of that except DH key pairs over DRDA's 256-bit prime, which
 * it refuses as too short: those are made here (y = g^x mod p), the rest is the JDK's.
 */

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class IbmJceProvider extends Provider
{
    private final Provider jdk = Security.getProvider("SunJCE");

    public IbmJceProvider()
    {
        super("IBMJCE", "1.0", "stand-in: DH key pairs of any size, the rest from SunJCE");
        putService(new Service(this, "KeyPairGenerator", "DH", DhKeyPairGenerator.class.getName(), null, null));
    }

    @Override
    public synchronized Service getService(String type, String algorithm)
    {
        Service own = super.getService(type, algorithm);
        return own != null ? own : jdk.getService(type, algorithm);
    }

    /** Installs the stand-in once, for a server started in this JVM. */
    public static void install()
    {
        if (Security.getProvider("IBMJCE") == null)
            Security.addProvider(new IbmJceProvider());
    }

    public static final class DhKeyPairGenerator extends KeyPairGeneratorSpi
    {
        private DHParameterSpec params;
        private SecureRandom random = new SecureRandom();

        @Override
        public void initialize(int keysize, SecureRandom random)
        {
            // A key size alone is refused here, while the JDK's DH generator accepts one and picks
            // a prime and base itself.
            throw new UnsupportedOperationException("DH key pairs need the prime and base");
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException
        {
            if (!(spec instanceof DHParameterSpec))
                throw new InvalidAlgorithmParameterException("DHParameterSpec expected");
            params = (DHParameterSpec) spec;
            if (random != null)
                this.random = random;
        }

        @Override
        public KeyPair generateKeyPair()
        {
            BigInteger p = params.getP(), g = params.getG();
            int bits = params.getL() > 0 ? params.getL() : p.bitLength() - 1;
            BigInteger x = new BigInteger(bits, random).setBit(bits - 1);
            try {
                KeyFactory factory = KeyFactory.getInstance("DH", "SunJCE");
                return new KeyPair(factory.generatePublic(new DHPublicKeySpec(g.modPow(x, p), p, g)),
                    factory.generatePrivate(new DHPrivateKeySpec(x, p, g)));
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
