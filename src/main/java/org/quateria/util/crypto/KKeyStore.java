package org.quateria.util.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AESKeyGenerator;
import org.quateria.util.crypto.aes.AdvancedEncryptionStandard;

/**
 * Named values kept in the file FILES_PATH/<name>, AES-encrypted with the given key: a random IV,
 * then the encrypted properties text.
 */
public class KKeyStore {

	private File file;
	private byte[] key;
	private Logger logger;
	private Properties values = new Properties();

	/**
	 * @throws IOException when the file exists but can't be read back with this key
	 */
	public KKeyStore(String filesPath, String name, byte[] key, Logger logger) throws IOException {
		this.file = new File(filesPath, name);
		this.key = key;
		this.logger = logger;
		if (file.exists()) {
			byte[] stored = Files.readAllBytes(file.toPath());
			byte[] plain = stored.length > 16 ? AdvancedEncryptionStandard.decrypt(
					Arrays.copyOfRange(stored, 16, stored.length), key, Arrays.copyOf(stored, 16), logger) : null;
			if (plain == null) {
				throw new IOException("unreadable key store " + file);
			}
			values.load(new ByteArrayInputStream(plain));
		}
	}

	/**
	 * @return the value, "" while nothing is stored under that name
	 */
	public String getKey(String name) {
		return values.getProperty(name, "");
	}

	public void putKey(String name, String value) throws IOException {
		values.setProperty(name, value);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		values.store(plain, null);
		byte[] iv = AESKeyGenerator.getIV();
		byte[] encrypted = AdvancedEncryptionStandard.encrypt(plain.toByteArray(), key, iv, logger);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iv);
		out.write(encrypted);
		Files.write(file.toPath(), out.toByteArray());
	}
}
