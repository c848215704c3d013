/*
 * Carries one block of raw bytes together with the socket it belongs to, plus a NioClient when one
 * is passed. isReadByServer is fixed by the constructor chosen: true for the three-argument form,
 * false for the four-argument form.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.quateria.kalimamq.netlib.NioClient;

final class NodeDataEvent {
	public byte[] data;
	public SocketChannel channel;
	public boolean isReadByServer;
	public NioClient client;

	public NodeDataEvent(byte[] data, SocketChannel socket, boolean readByServer) {
		this.data = data;
		this.channel = socket;
		isReadByServer = true;
	}
	
	public NodeDataEvent(byte[] data, SocketChannel socket, boolean readByServer, NioClient client) {
		this.data = data;
		this.channel = socket;
		isReadByServer = false;
		this.client = client;
	}
	
	@Override
	public final String toString() {
		return "NodeDataEvent [data=" + Arrays.toString(data)
				+ ", socket=" + channel + ", isReadByaServer=" + isReadByServer
				+ "]";
	}
}
