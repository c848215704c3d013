package org.quateria.kalimamq.message;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Byte array helpers: CRC of a buffer, concatenation and the device id source.
 */
public class BytesArray {

	/**
	 * CRC32 of length bytes of buffer, starting at offset.
	 */
	public long putCrc(byte[] buffer, int length, int offset) {
		CRC32 crc = new CRC32();
		crc.update(buffer, offset, length);
		return crc.getValue();
	}

	public static byte[] concatByteArrays(byte[] a, byte[] b) {
		byte[] bytes = new byte[a.length + b.length];
		System.arraycopy(a, 0, bytes, 0, a.length);
		System.arraycopy(b, 0, bytes, a.length, b.length);
		return bytes;
	}

	/**
	 * A device id: derived from the first hardware address found when generateMacAddr is set (a
	 * random one when the machine shows none), otherwise random.
	 */
	public static UUID getDevID(boolean generateMacAddr) throws Exception {
		if (generateMacAddr) {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				byte[] mac = interfaces.nextElement().getHardwareAddress();
				if (mac != null && mac.length > 0) {
					return UUID.nameUUIDFromBytes(mac);
				}
			}
		}
		return UUID.randomUUID();
	}
}
