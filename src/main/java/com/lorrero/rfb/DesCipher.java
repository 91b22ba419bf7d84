package com.lorrero.rfb;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES as VNC authentication uses it: one 8-byte block at a time (ECB), with the bits of each key
 * byte taken in mirrored order.
 */
public class DesCipher {

	private final Cipher cipher;

	public DesCipher(byte[] key) throws GeneralSecurityException {
		byte[] mirrored = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Bit 0 of the password byte becomes bit 7 of the DES key byte, and so on.
			mirrored[i] = (byte) (Integer.reverse(key[i] & 0xFF) >>> 24);
		}
		cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mirrored, "DES"));
	}

	/**
	 * Encrypts the 8 bytes at inOffset into out at outOffset; in and out may be the same array.
	 */
	public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset) throws GeneralSecurityException {
		cipher.doFinal(in, inOffset, 8, out, outOffset);
	}
}
