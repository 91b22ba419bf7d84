/*
 * Makes an encrypted copy of a file and turns it back into a plain file. initWithKeyPhrase must
 * run first, since it sets the static key shared by both directions. Each file method then gets a
 * cipher from getCipher, using a fresh IV when writing or the stored IV when reading, and streams
 * the data through transform. A 20-byte source thus becomes 16 IV bytes plus 32 padded bytes, 48
 * in all.
 */
package com.lorrero.otc.utils;

import com.lorrero.otc.common.tool.log.OLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of files kept on the device (voice messages). The key is the SHA-256 of the key
 * phrase the application keeps in its preferences; files are AES/CBC encrypted, the random IV
 * written before the encrypted data.
 */
public class CryptUtil {

	private static final String TAG = "CryptUtil";

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int BUFFER_SIZE = 8 * 1024;

	private static SecretKeySpec key = null;

	public static void initWithKeyPhrase(String keyPhrase) {
		try {
			// SHA-256 always yields 32 bytes, so the key is 256-bit AES and the same phrase always
			// gives the same key; if the digest fails, the previous key stays.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyPhrase.getBytes(Charset.forName("UTF-8")));
			key = new SecretKeySpec(digest, "AES");
		} catch (NoSuchAlgorithmException e) {
			OLog.getLogger().error(TAG, "initWithKeyPhrase() no SHA-256: " + e.toString());
		}
	}

	/**
	 * Writes source, encrypted, to destination.
	 */
	public static void writeEncryptedFile(File source, File destination) throws IllegalBlockSizeException, BadPaddingException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV for each file, so encrypting the same source twice gives different
		// bytes.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);

		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				// The IV goes out unencrypted, ahead of the data; readEncryptedFile reads back
				// exactly these 16 bytes.
				out.write(iv);
				transform(cipher, in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes source, a file written by writeEncryptedFile, decrypted to destination.
	 */
	public static void readEncryptedFile(File source, File destination) throws IllegalBlockSizeException, BadPaddingException, IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(source));
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A source shorter than 16 bytes makes readFully throw EOFException before any cipher
			// is made.
			in.readFully(iv);
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, iv);

			OutputStream out = new FileOutputStream(destination);
			try {
				transform(cipher, in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static Cipher getCipher(int mode, byte[] iv) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			// no key (initWithKeyPhrase not run) or no AES
			throw new IOException("cannot set up " + TRANSFORMATION + ": " + e.toString());
		}
	}

	private static void transform(Cipher cipher, InputStream in, OutputStream out) throws IllegalBlockSizeException, BadPaddingException, IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1) {
			// update may return null while it holds back less than one 16-byte block, hence the
			// check.
			byte[] part = cipher.update(buffer, 0, n);
			if (part != null) {
				out.write(part);
			}
		}
		// On encryption doFinal adds the padding; on decryption it checks and removes it and may
		// throw BadPaddingException when the data or key do not match.
		out.write(cipher.doFinal());
	}
}
