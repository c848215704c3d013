package org.quateria.kalimamq.netlib;

import java.util.Date;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * Heartbeat thread for one NioClient: sends a one-byte AYT message every 3 seconds while
 * the client is connected.
 */
final class NioClientClosure extends Thread {
	private NioClient client;

	NioClientClosure(NioClient nioClient) {
		super();
		this.client = nioClient;
	}

	@Override
	public final void run() {
		// sending initial ayt request to trigger heartbit. 
		byte[][] ayt = new byte[1][1];
		ayt[0][0] = KMessage.AYT;
		KMessage aytMsg = new KMessage(ayt);
		client.sendBuffer(aytMsg.getBytes(), true);
		try {
			Thread.sleep(Node.KEEPALIVE_INTERVAL);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
					"startHeartBit Exception");
			client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
		}
		while (client.isConnected()) {
			// When awaitingResponse is on, the client is disconnected if the current time has
			// passed lastAytTime, which each cycle resets to the send time. readData turns
			// awaitingResponse off whenever data arrives, so only a peer silent for a whole cycle
			// is disconnected.
			if (client.awaitingResponse && client.lastAytTime != null) {
				if (new Date().after(client.lastAytTime)) {
					client.logger
							.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING,
									"disconnect nio client ["
											+ client.hostAddress.toString() + ":"
											+ client.port
											+ " ] because no data received since keep alive interval");
					client.disconnect();
				}
			}
			client.awaitingResponse = true;
			client.lastAytTime = new Date();
			client.sendBuffer(aytMsg.getBytes(), true);
			client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.VERB,
					"Sending AYT to " + client.node.getServerPort());
			try {
				Thread.sleep(Node.KEEPALIVE_INTERVAL);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				// An interrupt during the wait ends the heartbeat loop, while any other exception
				// only gets logged.
				break;
			} catch (Exception e) {
				client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR,
						"startHeartBit Exception2");
				client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
			}
		}
	}
}
