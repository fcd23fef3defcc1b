/*
 * Keeps one session's key-exchange and cipher state for exchanging encrypted data with the peer.
 * The constructor picks AES/CBC/PKCS5Padding for mechanism 2 and DES/CBC/PKCS5Padding otherwise.
 * The calls must run in order: generatePublicValue creates the local secret, the caller stores the
 * peer's value in peerKeyData, deriveSharedSecret combines the two, deriveKeys sets keySpec from
 * the result, and deriveIv sets ivSpec. The encrypt and decrypt methods then initialise their
 * cipher from keySpec and ivSpec, which setKey and setIv can also supply directly. Every failure
 * is turned into an SQLException by the connection's errorFactory.
 */
package com.dalretec.jdbc.db2.drda;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.dalretec.db2util.CcsidConverter;

/**
 *  Environment for security objects needed by this session.
 *
 */
public class DrdaSecurityContext
{
	private static String footprint = "$Revision: #1 $";

	/** Bytes for modulus field. */
	private static final byte[] modulusBytes = {
		(byte) 0xC6, (byte) 0x21, (byte) 0x12, (byte) 0xD7, (byte) 0x3E, (byte) 0xE6, (byte) 0x13, (byte) 0xF0,
		(byte) 0x94, (byte) 0x7A, (byte) 0xB3, (byte) 0x1F, (byte) 0x0F, (byte) 0x68, (byte) 0x46, (byte) 0xA1,
		(byte) 0xBF, (byte) 0xF5, (byte) 0xB3, (byte) 0xA4, (byte) 0xCA, (byte) 0x0D, (byte) 0x60, (byte) 0xBC,
		(byte) 0x1E, (byte) 0x4C, (byte) 0x7A, (byte) 0x0D, (byte) 0x8C, (byte) 0x16, (byte) 0xB3, (byte) 0xE3 };

	/** Modulus for DH protocol. */
	private BigInteger modulus = new BigInteger( 1, modulusBytes );

	/** Bytes for generator field. */
	private static final byte[] generatorBytes = {
		(byte) 0x46, (byte) 0x90, (byte) 0xFA, (byte) 0x1F, (byte) 0x7B, (byte) 0x9E, (byte) 0x1D, (byte) 0x44,
		(byte) 0x42, (byte) 0xC8, (byte) 0x6C, (byte) 0x91, (byte) 0x14, (byte) 0x60, (byte) 0x3F, (byte) 0xDE,
		(byte) 0xCF, (byte) 0x07, (byte) 0x1E, (byte) 0xDC, (byte) 0xEC, (byte) 0x5F, (byte) 0x62, (byte) 0x6E,
		(byte) 0x21, (byte) 0xE2, (byte) 0x56, (byte) 0xAE, (byte) 0xD9, (byte) 0xEA, (byte) 0x34, (byte) 0xE4 };

	/** Generator for modulus. */
	private BigInteger generator = new BigInteger( 1, generatorBytes );

	/** Bytes for prime field. */
	private static final byte[] primeBytes = {};

	/** Prime for DH protocol. */
	private static final BigInteger prime = new BigInteger
		( 1, primeBytes );

	/** Bytes for base field. */
	private static final byte[] baseBytes = {};

	/** Base for DH protocol. */
	private static final BigInteger base = new BigInteger( 1, baseBytes );

	/**
	 * A value of 2 selects AES with a JCE Diffie-Hellman exchange, and any other value selects DES
	 * with BigInteger.modPow arithmetic.
	 */
	public int securityMechanism ;
	/**
	 * Filled from peerKeyData, read as unsigned, by deriveSharedSecret.
	 */
	public BigInteger peerPublicValue;
	private BigInteger localPublicValue;
	/**
	 * Set only by the DES branch of generatePublicValue, which the DES branch of
	 * deriveSharedSecret needs first.
	 */
	private BigInteger secretExponent;
	private BigInteger sharedSecretValue;
	private byte[] desKeyBytes, aesKeyBytes;
	private byte[] ivBytes;
	/**
	 * The caller must assign this before deriveSharedSecret. For mechanism 2 it must also be in
	 * place before deriveIv, which reads bytes 24 to 39.
	 */
	public byte[] peerKeyData;

	private DHParameterSpec dhParamSpec;
	/**
	 * Created in the AES branch of generatePublicValue and completed by deriveSharedSecret.
	 */
	KeyAgreement keyAgreement;	
	public Cipher encryptCipher, decryptCipher;
	IvParameterSpec ivSpec;
	SecretKeySpec keySpec;

	/**
	 * Set when decryptUpdate first initialises decryptCipher for a multi-part decryption, and
	 * cleared by decryptFinal or by any decryption failure.
	 */
	private boolean decryptStarted = false;
	private DrdaContext connection;
	
	public DrdaSecurityContext( DrdaContext cnxn, int securityMechanism ) throws SQLException
	{
		// Exceptions from Cipher.getInstance, such as an unknown algorithm or padding, are wrapped
		// by errorFactory, as is the 7130 error raised below.
		try
		{
			connection = cnxn;
			this.securityMechanism = securityMechanism;
			
			// mechanism 2 uses AES, every other one DES
			if (securityMechanism == 2) 
				{
					if (!isAes256Available()) 
					{
						// Mechanism 2 fails construction before any cipher is created if the JVM
						// policy does not allow 256-bit AES.
						throw connection.errorFactory.newException( 7130, "" );
					}				
					encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				}
			else 
				{
				encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				}
		}
		catch( SecurityException se ) { throw connection.errorFactory.newException( se ); }
		catch( Exception e ) { throw connection.errorFactory.newException( e ); }
	}
	/**
     * Return true if AES_256 is available to the JVM.
     */
	public static boolean isAes256Available() 
	{
        int maxAllowedKeyLength = 0;
        // On Java 1.4 or lower the limit is never queried, and a NoSuchAlgorithmException also
        // leaves it at 0. Both cases return false.
        if ( com.dalretec.mysqlutil.VersionUtil.getJavaVersion() > 1.4f ) 
			{
			try 
				{
				maxAllowedKeyLength = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding");
				} 
			catch( NoSuchAlgorithmException nsae ) {}
            }

        // For example, a policy limit of 128 gives false, while an unlimited policy returning
        // Integer.MAX_VALUE gives true.
        return maxAllowedKeyLength >= 256;
    }

	public void setIv( IvParameterSpec ivSpec )
	{
		this.ivSpec = ivSpec;
	}
	public void setKey( SecretKeySpec keySpec )
	{
		this.keySpec = keySpec;
	}

	public byte[] generatePublicValue() throws SQLException
	{
		byte[] intermediate;
		if (securityMechanism == 2) 
			{
			// Generates a DH key pair from the class's prime and base with a 512-bit private value
			// length. The private key initialises keyAgreement for deriveSharedSecret.
			dhParamSpec = new DHParameterSpec(prime, base, 512);
			try 
				{
				KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
				gen.initialize(dhParamSpec);
				KeyPair pair = gen.generateKeyPair();
				keyAgreement = KeyAgreement.getInstance("DH");

				keyAgreement.init(pair.getPrivate());
			
				localPublicValue = ((DHPublicKey)(pair.getPublic())).getY();
				intermediate = localPublicValue.toByteArray();
				}
			catch (Exception e) {
				// Any failure in generation becomes errorFactory exception 7107 with empty message
				// text.
				throw connection.errorFactory.newException(7107,"");
				}
			// The result is fitted to 64 bytes. toByteArray adds a zero sign byte when the top bit
			// is set, so a 65-byte result starting with 0x00 loses that byte. A 62-byte result is
			// copied to offsets 2 to 63 behind zeros, and anything else is returned as is.
			byte[] destByteArray = new byte[64];
			int length = intermediate.length;
			if ((length>64) && (intermediate[0] == 0x00))
				System.arraycopy(intermediate, 1, destByteArray, 0, 64);
			else if (length<64)
				System.arraycopy(intermediate, 0, destByteArray, 64-length, length);
			else
				destByteArray = intermediate;

				return destByteArray;
			}
		else
			{

			SecureRandom rand = new SecureRandom();

			//keep generating number for the desired length until we don't get a number smaller than the expected length
			BigInteger secretDecimal = new BigInteger(80, rand); //generates secret decimal
			intermediate = new byte[32];
			// An 80-bit random value converts to 10 bytes or more only when its bit length is at
			// least 73, so smaller draws are repeated.
			while (secretDecimal.toByteArray().length<10)
				{
				secretDecimal = new BigInteger(80, rand);
				}
			// Copies 10 bytes into positions 22 to 31, since 32/3 is 10 in integer division.
			// Positions 0 to 21 stay zero, so secretExponent holds at most 80 bits.
			System.arraycopy(secretDecimal.toByteArray(), 0, intermediate, 32 - (32 / 3), 10);
			secretExponent = new BigInteger(1, intermediate);

			// The DES-path public value is generator raised to secretExponent modulo modulus, sent
			// as exactly 32 bytes.
			localPublicValue = generator.modPow(secretExponent, modulus);

			return toFixedLength(localPublicValue); 
			}
	}

	/**
	 * Applies the same 64-byte fitting as generatePublicValue. For example, a 60-byte secret
	 * becomes 4 zero bytes followed by its data.
	 */
	private final byte[] normalizeTo64( byte[] toNormalize ) throws SQLException 
	{
		byte[] destByteArray;
		if ((toNormalize.length>64) && (toNormalize[0] == 0x00)) 
			{
			destByteArray = new byte[64];
			for (int i=0; i<64; i++) 
				{
				destByteArray[i] = toNormalize[i+1];
				}	
			} 
		else if (toNormalize.length<64)
			{
			destByteArray = new byte[64];
			int	index, padLength;
			for (padLength=0; padLength<64-toNormalize.length; padLength++) 
				{
				destByteArray[padLength] = 0;
				}
			for (index=padLength; index<64; index++)
				{
				destByteArray[index] = toNormalize[index-padLength];
				}
			}
		else // already at least 64 bytes
			{
			destByteArray = toNormalize;
			}
			return destByteArray;
	}

    public byte[] deriveSharedSecret() throws SQLException 
	{
		byte[] returnByteArray;

		// Reads peerKeyData as an unsigned number; a null peerKeyData throws here before either
		// branch.
		peerPublicValue = new BigInteger( 1, peerKeyData );

		if (securityMechanism == 2) 
			{					
			try 
				{
				// The peer value is rebuilt as a DH public key with the same prime and base used
				// for the local pair. A keyAgreement missing because generatePublicValue was not
				// called surfaces as exception 7107.
				DHPublicKeySpec keySpec = new DHPublicKeySpec(peerPublicValue, prime, base);
				KeyFactory keyFactory = KeyFactory.getInstance("DH");
				PublicKey otherPublicKey = keyFactory.generatePublic(keySpec);

				// Passing true marks this as the last phase, so generateSecret can run next.
				keyAgreement.doPhase(otherPublicKey, true);

				returnByteArray = keyAgreement.generateSecret();
				return normalizeTo64(returnByteArray);
			} 
			catch (Exception e) 
				{
				throw connection.errorFactory.newException( 7107, "" );
				}
			} 
		else 
			{
			// Both sides raise the other's public value to their own exponent, so this result is
			// the shared secret, fitted to 32 bytes.
			sharedSecretValue = peerPublicValue.modPow(secretExponent, modulus);
			returnByteArray = toFixedLength(sharedSecretValue);
			return returnByteArray;
			}
    }

	public void deriveKeys( byte[] data )  throws SQLException 
	{
		int i;

		// The AES branch reads data bytes 0 to 63, so data must hold at least 64 bytes.
		if( securityMechanism == 2)
			{ // if AES
			aesKeyBytes = new byte[32];
			try 
				{
				MessageDigest digestObject =    
					MessageDigest.getInstance("SHA-1");
				//- 32 bytes of the shared secret bytes are used as input to generate
				//the encryption zone.
				byte[] shaInputBytes = new byte[32];

				System.arraycopy(data, 0, shaInputBytes, 0, 32);
				digestObject.update(shaInputBytes);
				//- all of the sha outputs are 20 bytes long.
				byte[] sha1Bytes = digestObject.digest();
				// The 32-byte key is laid out as follows: bytes 0 to 11 come from the first
				// digest's bytes 0 to 11, bytes 12 to 19 are written later from the XOR, and bytes
				// 20 to 31 come from the second digest's bytes 8 to 19.
				System.arraycopy(sha1Bytes, 0, aesKeyBytes, 0, 12); 
				byte[] key1 = new byte[8];
				System.arraycopy(sha1Bytes, 12, key1, 0, 8); 
				// Resetting the digest keeps the first half from mixing into the second.
				digestObject.reset();
				System.arraycopy(data, 32, shaInputBytes, 0, 32);
				digestObject.update(shaInputBytes);
				byte[]sha2Bytes = digestObject.digest(); 
				System.arraycopy(sha2Bytes, 8, aesKeyBytes, 12+8, 12);
				byte[] key2 = new byte[8];
				System.arraycopy(sha2Bytes, 0, key2, 0, 8); 
				byte[] keyApp = new byte[8];
				i = 0;
				while (i<8) 
					{
					keyApp[i] = (byte) (key1[i] ^ key2[i]);
					i++;
					}
				// Fills key bytes 12 to 19 with the first digest's bytes 12 to 19 XORed with the
				// second digest's bytes 0 to 7.
				System.arraycopy(keyApp, 0, aesKeyBytes, 12, 8);

				} 
			catch (Exception e) 
				{
				throw connection.errorFactory.newException( 7107, "" );				
				}

			keySpec = new SecretKeySpec( aesKeyBytes, "AES" );
			} 
		else 
			{ // else DES

			// The DES key is data bytes 12 to 19 with each low bit set so that the byte has odd
			// parity.
			desKeyBytes = new byte[8];
			int j, count = 0;
			byte temp;
			for (i = 0; i < 8; i++) 
				{
				temp = data[i + 12];
				// Counts the set bits among the top seven bits of the byte.
				for (j = 0, count = 0; j < 7; j++) 
					{
					if ((byte) (temp & 0x80) == (byte) 0x80) 
						{
						count++;
						}
						temp <<= 1;
					}

					int ans = 0; 
					// An even count gets low bit 1. For example, 0x30 has two set bits and becomes
					// 0x31, while 0x10 has one and stays 0x10.
					if ((count & 1) != 1) 
						{
						ans = 1;
						}
					// Sign extension to int is harmless because the cast back to byte keeps only
					// the low eight bits.
					int temp2a = (byte) (data[i + 12] & 0xFE);
					int temp2 = temp2a | ans;
					desKeyBytes[i] = (byte)temp2;
				}
				keySpec = new SecretKeySpec( desKeyBytes, "DES" );
			}
	}

	public void deriveIv( byte[] iv_18 )
	{
		// For AES the argument is ignored and the IV is taken from peerKeyData bytes 24 to 39, so
		// peerKeyData needs at least 40 bytes.
		if( securityMechanism == 2 )
			{  
			//if AES
			ivBytes = new byte[16];
			for (int i = 0; i < 16; i++) 
				{
				ivBytes[i] = peerKeyData[i + 24];
				}
			} 
		else 
			{
			ivBytes = new byte[8];
			int i, ivIndex;
			ivIndex = iv_18.length;
			// A DES source shorter than 8 bytes is copied and zero-filled. For example, 5 bytes
			// give the IV bytes 0 to 4 followed by three zeros.
			if (ivIndex < 8) 
				{
	
				for (i = 0; i < 8; i++) 
					{
					if (i <= ivIndex - 1) 
						{
						ivBytes[i] = iv_18[i]	;
						} 
					else 
						{
						ivBytes[i] = (byte) 0x00;
						}
					}
				} 
			else 
				{
				int midPoint, midPointStart;
				// Longer sources give their middle 8 bytes. For example, 32 bytes start at 12 and
				// use bytes 12 to 19, and exactly 8 bytes start at 0.
				midPoint = (ivIndex / 2) - 4;
				midPointStart = midPoint;
	
				for (i = 0; i < 8; i++) 
					{
					ivBytes[i] = iv_18[i + midPointStart];
					}
				}
			}
		ivSpec = new IvParameterSpec( ivBytes ); 
	}

	public byte[] encryptString( String str, CcsidConverter cvtr ) throws SQLException
	{
		try
		{
			byte[] passwordBytes = cvtr.encode( str );
			// The cipher is re-initialised with the current keySpec and ivSpec on every call, so
			// each string is encrypted as a separate padded message.
			encryptCipher.init( Cipher.ENCRYPT_MODE, keySpec, ivSpec );
			return encryptCipher.doFinal( passwordBytes );
		}
		catch ( Exception e )  { throw connection.errorFactory.newException( 7107, new String[] { e.getMessage() } ); }
	}
	public byte[] encryptChars( char[] chars,  CcsidConverter cvtr ) throws SQLException
	{
		byte[] buffer;
		try
		{
			buffer = cvtr.encode( chars, 0, chars.length );
			encryptCipher.init( Cipher.ENCRYPT_MODE, keySpec, ivSpec );
			return encryptCipher.doFinal( buffer );
		}
		catch ( Exception e ) { throw connection.errorFactory.newException( 7107, new String[] { e.getMessage() } ); }
	}
	/**
	 * Returns the number of bytes written. output needs room from outputOffset for
	 * getEncryptedLength(inputLen) bytes, otherwise the failure surfaces as exception 7107.
	 */
	public int encryptInto(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset ) throws SQLException
    {
		int result = -1;
		try
		{
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			return encryptCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
		catch (Exception e) { throw connection.errorFactory.newException( 7107, new String[] { e.getMessage() } );}

    }
	public int getEncryptedLength( int dataLen ) throws SQLException
	{
		try
		{
			// getOutputSize needs an initialised cipher. With PKCS5 padding, 10 bytes under DES
			// give 16, and 16 bytes under AES give 32 because a full padding block is added.
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec );
		}
		catch (Exception e) {throw connection.errorFactory.newException( 7107, new String[] { e.getMessage() } );}
		return encryptCipher.getOutputSize(dataLen);
	}

    public int decryptInto( byte[] input, int inputOffset, int inputLen,  byte[] output, int outputOffset ) throws SQLException
    {
		int result = -1;
		try
		{
			// This is a one-shot decryption that initialises its own cipher state; decryptUpdate
			// and decryptFinal are for input arriving in pieces.
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			return decryptCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
		catch (Exception e) { throw connection.errorFactory.newException( 7107, new String[] { e.getMessage() } ); }

    }
	public int decryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws SQLException
    {
		int result = -1;
		try
		{
			// Only the first piece initialises the cipher, and later pieces continue its CBC
			// state. The count returned can be below inputLen because a padded cipher holds back
			// the last block.
			if (!decryptStarted)
			{
				decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
				decryptStarted = true;
			}

			return decryptCipher.update(input, inputOffset, inputLen, output, outputOffset);
		}
		catch (Exception e) { decryptStarted = false; throw connection.errorFactory.newException( 7107, new String[] { e.getMessage() } );
		}
	}
	public int decryptFinal( byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset ) throws SQLException
    {
		int     result = -1;
		int     outputSize;
		try
		{
			// Finishes the multi-part decryption and removes the padding. It does not initialise
			// the cipher itself, so decryptUpdate must have run first.
			outputSize = decryptCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
			decryptStarted = false;
			return outputSize;
		}
		catch (Exception e) { decryptStarted = false; throw  connection.errorFactory.newException( 7107, new String[] { e.getMessage() } );}
	}
//Converts a BigInteger to a byte array of a fixed, 32 byte length
	private final byte[] toFixedLength(BigInteger inputBigInt) 
	{
		// Fitting to 32 bytes follows the same rules as normalizeTo64. For example, a 33-byte
		// array starting with a 0x00 sign byte loses it, and a 30-byte array lands at offsets 2 to
		// 31.
		byte[] destByteArray = new byte[32];

		int length = inputBigInt.toByteArray().length;
		if ((length>32) && (inputBigInt.toByteArray()[0] == 0x00))
			System.arraycopy(inputBigInt.toByteArray(), 1, destByteArray, 0, 32);
		else if (length<32)
			System.arraycopy(inputBigInt.toByteArray(), 0, destByteArray, 32-length, length);
		else
			destByteArray = inputBigInt.toByteArray();

		return destByteArray;
	}
}
