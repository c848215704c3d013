package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * Callbacks a node raises towards its clone: data from a notary, connection changes, joins.
 */
public interface CloneCallback {
	public void putData(SocketChannel socket, KMessage data);

	/**
	 * @param status Node.CLIENT_STATUS_CONNECTED or Node.CLIENT_STATUS_DISCONNECTED
	 */
	public void onConnectionChanged(int status, NioClient nioClient);

	public void onJoined(SocketChannel socket);
}
