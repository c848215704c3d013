/*
 * Checks the length-prefixed KMessage wire format. It covers NodeWorker reassembling messages
 * split or joined across reads, the 17-byte heartbeat, KMessage.build rejecting malformed headers,
 * and the AES-encrypted form. pub builds a four-frame PUB message: device id, encoded type,
 * address and body.
 */
package org.quateria.kalimamq.nodelib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AESKeyGenerator;

class WireFormatTest {

	@TempDir
	Path dir;

	private static KMessage pub(String address, String body) {
		return new KMessage(new byte[][] { "dev".getBytes(), { KMessage.encodeType(KMessage.PUB) },
				address.getBytes(), body.getBytes() });
	}

	@Test
	void nodeWorkerFramesMessagesSplitAndJoinedOnTheWire() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Logger logger = new Logger(dir.toString());
		Node node = new Node(new LoadConfig("n", port, null, dir.toString(), null, "", logger), "dev", "", "");
		NodeWorker worker = new NodeWorker(node);
		LinkedBlockingQueue<KMessage> received = new LinkedBlockingQueue<>();
		// putData queues each complete message in received, and the assertions poll it with a 10 s
		// limit.
		worker.setServerCallback(new ServerCallback() {
			public void putData(SocketChannel socket, KMessage data) {
				received.add(data);
			}
			public void nodeConnected(Node n) {
			}
			public void nodeDisconnected(Node n) {
			}
			public boolean publicKeyExist(String d, String p, String s) {
				return true;
			}
		});
		new Thread(worker).start();

		KMessage first = pub("/a", "hello");
		KMessage second = pub("/a", "world!");
		byte[] a = first.getBytes();
		byte[] b = second.getBytes();
		byte[] wire = new byte[a.length + b.length];
		System.arraycopy(a, 0, wire, 0, a.length);
		System.arraycopy(b, 0, wire, a.length, b.length);
		// The channel is opened but never connected; bytes reach the worker only through direct
		// onDataReceived calls.
		SocketChannel channel = SocketChannel.open();
		// a heartbeat-sized frame that does not parse is dropped
		byte[] badHeartbeat = new byte[17];
		// Bytes 0 to 2 stay zero and byte 3 is 17, so the big-endian length reads 17, the
		// heartbeat size. The 0x7f bytes give a frame count far beyond the data.
		Arrays.fill(badHeartbeat, 4, 17, (byte) 0x7f);
		badHeartbeat[3] = 17;
		worker.onDataReceived(channel, ByteBuffer.wrap(badHeartbeat), null);
		// the first message cut in two, then the rest of it joined to the second
		worker.onDataReceived(channel, ByteBuffer.wrap(wire, 0, 7), null);
		worker.onDataReceived(channel, ByteBuffer.wrap(wire, 7, wire.length - 7), null);

		KMessage got = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(got);
		// Each message arrives whole and in order despite the split and the join.
		assertArrayEquals(first.getBytes(), got.getBytes());
		got = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(got);
		assertArrayEquals(second.getBytes(), got.getBytes());
	}

	@Test
	void heartbeatIsSeventeenBytesOnTheWire() {
		// One frame of a single byte 6 takes 4 length bytes, a (2+1)*4 = 12-byte header and 1 body
		// byte: 17 in all.
		byte[][] ayt = { { 6 } };
		byte[] bytes = new KMessage(ayt).getBytes();
		assertEquals(17, bytes.length);
		// The length prefix counts itself, so it equals the full 17.
		assertEquals(17, ByteBuffer.wrap(bytes).getInt());
		// build takes the 13 bytes after the prefix.
		assertEquals(6, KMessage.build(Arrays.copyOfRange(bytes, 4, 17)).getFrame(0)[0]);
	}

	@Test
	void malformedHeadersAreRejected() {
		// The 4-byte length prefix is dropped, leaving the header and frames in the form build
		// expects.
		byte[] good = Arrays.copyOfRange(pub("/a", "x").getBytes(), 4, pub("/a", "x").getBytes().length);
		byte[] hugeCount = good.clone();
		// 0x7f in the top byte makes the frame count above two billion.
		hugeCount[0] = 0x7f;
		byte[] frameTooLong = good.clone();
		// Byte 11 is the low byte of the first frame size, the int after the frame count and
		// header size. Setting it to 100 claims more bytes than the message holds.
		frameTooLong[4 * 2 + 3] = 100;
		// The empty array and the 4-byte array are both too short to hold the two header ints.
		for (byte[] bad : new byte[][] { {}, { 0, 0, 0, 1 }, hugeCount, frameTooLong }) {
			assertThrows(IllegalArgumentException.class, () -> KMessage.build(bad));
		}
	}

	@Test
	void encryptedMessageRoundTripsAndAWrongKeyGivesNull() throws Exception {
		byte[] key = AESKeyGenerator.getAESKey();
		byte[] iv = AESKeyGenerator.getIV();
		KMessage message = pub("/a", "secret");
		byte[] wire = message.getEncryptedBytes(key, iv, null);
		// The encrypted form also begins with its own total length as a big-endian int.
		assertEquals(wire.length, ByteBuffer.wrap(wire).getInt());

		assertArrayEquals(message.getBytes(), KMessage.decrypt(key, iv, wire, null).getBytes());
		// A wrong key here, and a null key below, must give null rather than an exception.
		assertNull(KMessage.decrypt(AESKeyGenerator.getAESKey(), iv, wire, null));
		assertNull(KMessage.decrypt(null, iv, wire, null));
	}
}
