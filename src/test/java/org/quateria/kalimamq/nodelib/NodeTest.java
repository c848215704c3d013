/*
 * Starts client Nodes on freshly freed ports and talks to their server over a plain blocking
 * socket. join sends a five-frame JOIN message with a chosen status and returns the status frame
 * of the reply. answer reads that reply by its length prefix, skipping 17-byte messages. The tests
 * cover a join refused when no ServerCallback is given, a rejoin answered with JOIN_RES alone, and
 * a Node whose files path is a regular file.
 */
package org.quateria.kalimamq.nodelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

/**
 * A client Node's own server, reached the way a remote device reaches it.
 */
class NodeTest {

	@TempDir
	Path dir;

	private Node node(String filesPath, String notariesList) throws IOException {
		int port;
		// Port 0 makes the system pick a free port, which the socket releases on close so the Node
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		return new Node(new LoadConfig("n", port, notariesList, filesPath, null, "", new Logger(dir.toString())));
	}

	/** Sends a join request with the given status and gives the status of the answer. */
	private static byte join(Socket socket, byte status, byte[] publicKey) throws IOException {
		// The frames are the device id, the encoded JOIN type, an empty frame, the one-byte status
		// and the public key. The status sits at index 3, where answer reads it in the reply.
		byte[][] body = { "remote_1".getBytes(), { KMessage.encodeType(KMessage.JOIN) }, "".getBytes(), { status },
				publicKey };
		socket.getOutputStream().write(new KMessage(body).getBytes());
		return answer(socket);
	}

	/** The status frame of the next message, heartbeats skipped. */
	private static byte answer(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true) {
			int size = in.readInt();
			// The size counts its own 4 bytes, so size - 4 bytes follow; a 17-byte heartbeat
			// leaves 13.
			byte[] rest = new byte[size - 4];
			in.readFully(rest);
			if (size != 17) {
				return KMessage.build(rest).getFrame(3)[0];
			}
		}
	}

	@Test
	void nodeWithoutServerCallbackSkipsABadNotaryAndRefusesEveryJoin() throws Exception {
		// The notaries list names a host with no port, and the Node is expected to pass over it
		// rather than fail.
		Node node = node(dir.toString(), "127.0.0.1");
		node.connect(null, null);
		node.pubToSubscribers("/none", new KMessage(new byte[][] { { 6 } }));

		try (Socket socket = new Socket("127.0.0.1", node.getServerPort())) {
			// The Node's own public key is sent, yet JOIN_REJECT is expected, because no
			// ServerCallback was given to approve it.
			assertEquals(KMessage.JOIN_REJECT, join(socket, KMessage.JOIN_REQ, Base64.getDecoder().decode(node.getPublicKey())));
		}
	}

	@Test
	void rejoinWithoutASessionGetsTheJoinResponseOnly() throws Exception {
		Node node = node(dir.toString(), null);
		node.connect(new ServerCallback() {
			public void putData(SocketChannel socket, KMessage data) {
			}
			public void nodeConnected(Node n) {
			}
			public void nodeDisconnected(Node n) {
			}
			public boolean publicKeyExist(String d, String p, String s) {
				return true;
			}
		}, null, null);

		try (Socket socket = new Socket("127.0.0.1", node.getServerPort())) {
			assertEquals(KMessage.JOIN_RES, join(socket, KMessage.REJOIN_REQ, Base64.getDecoder().decode(node.getPublicKey())));
			// Nothing more may arrive within 1.5 s after JOIN_RES; the read timing out shows that
			// no further message followed.
			socket.setSoTimeout(1500);
			assertThrows(SocketTimeoutException.class, () -> answer(socket));
		}
	}

	@Test
	void nodeThatCannotKeepItsDeviceIdFailsAtOnce() throws Exception {
		Path notADirectory = Files.createFile(dir.resolve("file"));
		// The files path is a regular file, so the Node can't keep its device id there, and
		// constructing it must throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> node(notADirectory.toString(), null));
	}
}
