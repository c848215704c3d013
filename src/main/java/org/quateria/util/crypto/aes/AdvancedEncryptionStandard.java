package org.quateria.util.crypto.aes;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.quateria.util.Logger;

/**
 * AES/CBC/PKCS5Padding with a session key and a 16-byte IV.
 */
public class AdvancedEncryptionStandard {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, Logger logger) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
		} catch (Exception e) {
			if (logger != null) logger.log_srvMsg("QuateriaMQ", "AES", Logger.ERR, e);
			return null;
		}
	}

	/**
	 * Null, never an exception, for a null or wrong key, a bad IV or data that doesn't decrypt.
	 */
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, Logger logger) {
		try {
			return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
		} catch (Exception e) {
			if (logger != null) logger.log_srvMsg("QuateriaMQ", "AES", Logger.DEBUG, "decrypt failed " + e);
			return null;
		}
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
