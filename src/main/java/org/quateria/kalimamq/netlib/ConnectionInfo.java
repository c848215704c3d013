package org.quateria.kalimamq.netlib;

import java.nio.channels.SocketChannel;

/**
 * Holds one socket together with its read and write positions, all public and mutable.
 */
final class ConnectionInfo {
	public SocketChannel channel;
	public int readIndex;
	public int writeIndex;

	public ConnectionInfo(SocketChannel channel, int readIndex, int writeIndex) {
		super();
		this.channel = channel;
		this.readIndex = readIndex;
		this.writeIndex = writeIndex;
	}

}
