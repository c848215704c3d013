package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;

/**
 * Callbacks a notary node's server raises: data from its clients, connections, and the check of a
 * joining device.
 */
public interface ServerCallback {
	public void putData(SocketChannel socket, KMessage data);

	public void nodeConnected(Node node);

	public void nodeDisconnected(Node node);

	/**
	 * @return true when the device may join with this public key
	 */
	public boolean publicKeyExist(String deviceId, String publicKey, String serialId);
}
