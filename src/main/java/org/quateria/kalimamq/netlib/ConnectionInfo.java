package org.quateria.kalimamq.netlib;

import java.nio.channels.SocketChannel;

/**
 * A registration or interest-op change for one socket, queued for the selector thread: operation 1
 * registers the channel for the ops in ops, 2 changes its interest ops to them.
 */
final class ConnectionInfo {
	public SocketChannel channel;
	public int operation;
	public int ops;

	public ConnectionInfo(SocketChannel channel, int operation, int ops) {
		super();
		this.channel = channel;
		this.operation = operation;
		this.ops = ops;
	}

}
