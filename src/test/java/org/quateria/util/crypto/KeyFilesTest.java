/*
 * Checks that a second RSA key generation keeps the existing key files, and that an AES session
 * key encrypted with the public key decrypts with the stored private key. Checks that KKeyStore
 * starts empty, persists a value that a new instance can read back, and throws IOException when
 * its file holds unreadable bytes.
 */
package org.quateria.util.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.crypto.aes.AESKeyGenerator;
import org.quateria.util.crypto.rsa.RSAUtil;

class KeyFilesTest {

	@TempDir
	Path dir;

	@Test
	void sessionKeyCrossesWithTheKeyFilesWhichASecondStartKeeps() throws Exception {
		String filesPath = dir.toString();
		RSAUtil.generateKeyPairFiles(filesPath);
		String publicKey = RSAUtil.readPublicKeyFromFile(filesPath);
		// The public key is unchanged after this call, so generating again must not replace the
		// existing key files.
		RSAUtil.generateKeyPairFiles(filesPath);
		assertEquals(publicKey, RSAUtil.readPublicKeyFromFile(filesPath));

		// as joinReq sends the key and joinRes reads it back through KMessage.getBase64PublicKey
		String sent = Base64.getEncoder().encodeToString(Base64.getDecoder().decode(publicKey));
		byte[] sessionKey = AESKeyGenerator.getAESKey();
		byte[] encrypted = RSAUtil.encrypt(sessionKey, sent);
		// Only the private key read back from the files can decrypt what the transmitted public
		// key encrypted.
		assertArrayEquals(sessionKey, RSAUtil.decrypt(encrypted, RSAUtil.readPrivateKeyFromFile(filesPath)));
	}

	@Test
	void keyStoreValueIsReadBackByANewInstanceAndAnUnreadableFileThrows() throws Exception {
		byte[] key = new byte[16];
		KKeyStore store = new KKeyStore(dir.toString(), "deviceID", key, null);
		// With no file yet, an absent entry reads as an empty string, not null.
		assertEquals("", store.getKey("deviceID"));
		store.putKey("deviceID", "abc_9118");

		// A new instance over the same folder and key returns the value, so putKey must have
		// written it to disk.
		assertEquals("abc_9118", new KKeyStore(dir.toString(), "deviceID", key, null).getKey("deviceID"));
		Files.write(dir.resolve("deviceID"), "garbage".getBytes());
		// The store's file takes the name given as the second constructor argument, so overwriting
		// it with plain bytes makes construction fail with IOException.
		assertThrows(IOException.class, () -> new KKeyStore(dir.toString(), "deviceID", key, null));
	}
}
