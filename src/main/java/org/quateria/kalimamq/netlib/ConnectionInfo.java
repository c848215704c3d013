package org.quateria.kalimamq.netlib;

import java.nio.channels.SocketChannel;

/**
 * A registration or interest-op change for one socket, queued for the selector thread: operation 1
 * registers the channel, 2 changes its interest ops, to the ops in writeIndex.
 */
final class ConnectionInfo {
	public SocketChannel channel;
	public int operation;
	public int writeIndex;

	public ConnectionInfo(SocketChannel channel, int readIndex, int writeIndex) {
		super();
		this.channel = channel;
		this.operation = readIndex;
		this.writeIndex = writeIndex;
	}

}
