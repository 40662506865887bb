/*
 * Wraps a JCE AES cipher in ECB mode with no padding, set up for decryption: callers build the key
 * object once with makeKey, then pass it to decryptBlock for each block.
 */
package com.mirivio.samsung.android.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Raw AES block decryption, one block at a time, for unwrapping a book's content key.
 */
public class AesCipherEngine
{
	/**
	 * blockSize is not used. The key length alone selects AES-128, 192 or 256, and any other
	 * length fails in init.
	 */
	public Object makeKey(final byte[] key, final int blockSize) throws InvalidKeyException
	{
		try
		{
			final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher;
		}
		catch (final InvalidKeyException e)
		{
			throw e;
		}
		catch (final GeneralSecurityException e)
		{
			// Other provider or mode errors are wrapped, so callers handle only
			// InvalidKeyException.
			throw new InvalidKeyException(e);
		}
	}

	/**
	 * key must be the Cipher from makeKey. With blockSize 16, each call returns exactly one
	 * decrypted block.
	 */
	public void decryptBlock(final byte[] in, final int inOff, final byte[] out, final int outOff,
			final Object key, final int blockSize)
	{
		try
		{
			((Cipher) key).update(in, inOff, blockSize, out, outOff);
		}
		catch (final ShortBufferException e)
		{
			// update throws ShortBufferException when out has fewer than blockSize bytes after
			// outOff.
			throw new IllegalArgumentException(e);
		}
	}
}
