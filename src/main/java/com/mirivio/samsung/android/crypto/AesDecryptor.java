/*
 * Decrypts content in two AES stages. A 16-byte key is hashed from the repository's getLastError()
 * value joined with the current user's getUserKey(). That key decrypts the decoded token block by
 * block with AesCipherEngine. The resulting bytes become the key for the "BC" provider's
 * AES/ECB/PKCS7Padding cipher, which decrypts the data. Every helper is static and stateless, and
 * decrypt turns any failure into a logged KoboException.
 */
package com.mirivio.samsung.android.crypto;

import android.util.Log;

import com.mirivio.samsung.android.KoboException;
import com.mirivio.samsung.android.data.BookStorage;
import com.mirivio.samsung.android.data.ContentRepository;
import com.mirivio.samsung.android.util.StringBytes;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor
{
	private static final String	ERROR_MESSAGE	= "Failed to decrypt data.";
	private static final String	TAG				= AesDecryptor.class.getSimpleName();

	/**
	 * Asking for provider "BC" by name means getInstance throws when that provider is not
	 * registered; decrypt reports that as a KoboException.
	 */
	private static Cipher createCipher() throws Exception
	{
		return Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
	}

	private static SecretKey createKey(final byte[] keydata)
	{
		return new SecretKeySpec(keydata, "AES");
	}

	/**
	 * The result is 16 bytes, the AES-128 key size, or null if UTF-8 or SHA-256 is unavailable.
	 */
	private static byte[] deriveKeyBytes(final String deviceSerial, final String token)
	{
		byte[] key = null;

		try
		{
			final String userKeyData = deviceSerial + token;
			final MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
			sha256Digest.update(userKeyData.getBytes("UTF-8"));

			key = new byte[16];
			final byte[] digest = sha256Digest.digest();
			// the key is made of the last 16 bytes of the digest
			for (int r = digest.length - key.length; r < digest.length; r++)
			{
				// With a 32-byte digest, r runs from 16 to 31 and lands at key indexes 0 to 15.
				key[r - (digest.length - key.length)] = digest[r];
			}
		}
		catch (final UnsupportedEncodingException e)
		{
			key = null;
		}
		catch (final NoSuchAlgorithmException e)
		{
			key = null;
		}

		return key;

	}

	public static byte[] decrypt(final byte[] data, final String token)
	{
		try
		{
			final BookStorage bStorage = ContentRepository.getInstance();
			
			final String token2 = bStorage.getCurrentUser().getUserKey();
			// The derived key has to exist before the token can be decrypted, because it is the
			// only key that opens the token.
			final byte[] derivedKey = deriveKeyBytes(bStorage.getLastError(), token2);
			final byte[] decodedData = decryptBlocks(StringBytes.decode(token), derivedKey);
			
			// The key length equals the decoded token length, because decryptBlocks returns an
			// array the same size as its input.
			final SecretKey keyObj = createKey(decodedData);
			final Cipher cipher = createCipher();
			return runCipher(data, cipher, keyObj);
		}
		catch (final Exception e)
		{
			Log.e(TAG, ERROR_MESSAGE, e);
			throw new KoboException(ERROR_MESSAGE, e);
		}

	}

	private static byte[] runCipher(final byte[] data, final Cipher cipher, final SecretKey keyObj) throws Exception
	{
		cipher.init(Cipher.DECRYPT_MODE, keyObj);
		return cipher.doFinal(data);
	}

	/**
	 * Each 16-byte block is decrypted on its own with the same key and written at the same offset,
	 * and no padding is stripped. A 32-byte token is handled at cursor 0 and cursor 16.
	 */
	private static byte[] decryptBlocks(final byte[] token, final byte[] key)
	{

		final byte[] decryptedData = new byte[token.length];

		final AesCipherEngine castle = new AesCipherEngine();

		Object secretKeyAsBytes = null;
		try
		{
			secretKeyAsBytes = castle.makeKey(key, 16);
		}
		catch (final InvalidKeyException ex)
		{
		}

		int cursor = 0;

		while (cursor < token.length)
		{
			castle.decryptBlock(token, cursor, decryptedData, cursor, secretKeyAsBytes, 16);
			cursor += 16;
		}

		return decryptedData;
	}
}
