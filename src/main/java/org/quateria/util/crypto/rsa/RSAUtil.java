/*
 * Creates a 2048-bit RSA key pair once, as two Base64 text files in a directory, and reads each
 * one back as a trimmed string. It also encrypts or decrypts with RSA/ECB/PKCS1Padding. encrypt
 * and decrypt share crypt, which decodes the Base64 key as X.509 for encryption and as PKCS#8 for
 * decryption. The strings from the two read methods are therefore the keys callers pass in.
 */
package org.quateria.util.crypto.rsa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The node's RSA key pair, kept as Base64 text in FILES_PATH, and RSA encryption with it.
 */
public class RSAUtil {

	private static final String PUBLIC_KEY_FILE = "publicKey";
	private static final String PRIVATE_KEY_FILE = "privateKey";
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * Makes the key pair once: existing key files are kept.
	 */
	public static void generateKeyPairFiles(String filesPath) throws IOException, NoSuchAlgorithmException {
		File publicFile = new File(filesPath, PUBLIC_KEY_FILE);
		File privateFile = new File(filesPath, PRIVATE_KEY_FILE);
		// The method returns early only when both files exist. If just one exists, a new pair is
		// written over both files, so they come from the same pair.
		if (publicFile.exists() && privateFile.exists()) return;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// getEncoded gives X.509 for the public key and PKCS#8 for the private one, the forms
		// crypt expects after Base64 decoding.
		Files.write(publicFile.toPath(), Base64.getEncoder().encode(pair.getPublic().getEncoded()));
		Files.write(privateFile.toPath(), Base64.getEncoder().encode(pair.getPrivate().getEncoded()));
	}

	public static String readPublicKeyFromFile(String filesPath) throws IOException {
		// trim drops surrounding whitespace, such as a final newline, which Base64.getDecoder
		// would reject.
		return new String(Files.readAllBytes(new File(filesPath, PUBLIC_KEY_FILE).toPath()), StandardCharsets.US_ASCII).trim();
	}

	public static String readPrivateKeyFromFile(String filesPath) throws IOException {
		return new String(Files.readAllBytes(new File(filesPath, PRIVATE_KEY_FILE).toPath()), StandardCharsets.US_ASCII).trim();
	}

	public static byte[] encrypt(byte[] data, String base64PublicKey) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		return crypt(Cipher.ENCRYPT_MODE, data, base64PublicKey);
	}

	public static byte[] decrypt(byte[] data, String base64PrivateKey) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		return crypt(Cipher.DECRYPT_MODE, data, base64PrivateKey);
	}

	/**
	 * Encrypts with a Base64 X.509 public key, decrypts with a Base64 PKCS#8 private key.
	 */
	private static byte[] crypt(int mode, byte[] data, String base64Key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Invalid Base64 (IllegalArgumentException) and a key of the wrong form are both rethrown
		// as InvalidKeyException, so callers handle one type for any unusable key string.
		try {
			byte[] key = Base64.getDecoder().decode(base64Key);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? factory.generatePublic(new X509EncodedKeySpec(key))
					: factory.generatePrivate(new PKCS8EncodedKeySpec(key)));
		} catch (InvalidKeySpecException | IllegalArgumentException e) {
			throw new InvalidKeyException(e);
		}
		// With PKCS1 padding and a 2048-bit key, at most 245 bytes (256 - 11) can be encrypted;
		// larger input throws IllegalBlockSizeException.
		return cipher.doFinal(data);
	}
}
