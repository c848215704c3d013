/*
 * Makes 128-bit AES keys and 16-byte IVs from one shared SecureRandom. The 16-byte IV is the size
 * AES/CBC needs.
 */
package org.quateria.util.crypto.aes;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * Fresh session keys and IVs.
 */
public class AESKeyGenerator {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static byte[] getAESKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// 128 bits gives a 16-byte encoded key.
		generator.init(128, RANDOM);
		return generator.generateKey().getEncoded();
	}

	public static byte[] getIV() {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		return iv;
	}
}
