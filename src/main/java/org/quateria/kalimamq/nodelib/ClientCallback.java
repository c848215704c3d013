/*
 * Declares the events a node reports back: request data on a socket, a new or synchronized cache
 * address, a new version, and a rejected socket.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;

public interface ClientCallback {
	public void putRequestData(SocketChannel socket, KMessage data);
	
	public void onNewCache(String address);
	
	public void onCacheSynchronized(String address);
	
	public void onNewVersion(int majver, int minver);
	
	public void onReject(SocketChannel socket);
}
