/*
 * Pairs a KMessage with its socket, a flag for whether the server side read it, and a NioClient.
 * Every field is set once in the constructor and has no setter, so a PendingMessage keeps these
 * references for its whole life.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

final class PendingMessage {
	private SocketChannel socket;
	private KMessage message;
	private boolean readByServer;
	private NioClient client;

	public PendingMessage(String name, SocketChannel socket, KMessage message,
			boolean readByServer, NioClient client) {
		super();
		this.socket = socket;
		this.message = message;
		this.readByServer = readByServer;
		this.client = client;
	}
	
	public final SocketChannel getSocket() {
		return socket;
	}
	
	public final KMessage getMessage() {
		return message;
	}

	public final boolean isReadByServer() {
		return readByServer;
	}

	public final NioClient getClient() {
		return client;
	}
}
