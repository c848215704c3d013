/*
 * Turns raw socket reads into decoded messages and routes them. Network threads call
 * onDataReceived, which copies the bytes into the shared pendingData list under its monitor and
 * wakes the single run loop. run keeps the unparsed bytes for each channel and cuts out frames
 * that each begin with a 4-byte length. It answers heartbeat frames directly and decrypts or
 * builds every other frame into a KMessage. Those messages go onto one of two consumer queues,
 * whose threads pass JOIN handshakes to the node or NioClient and all other data to the server or
 * clone callback.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.util.Logger;
import org.quateria.util.crypto.rsa.RSAUtil;

final class NodeWorker implements Runnable {
	/**
	 * Raw read events in arrival order; remove(0) makes it FIFO. The list is also the lock and
	 * wait/notify monitor shared by onDataReceived and run.
	 */
	private List<NodeDataEvent> pendingData = new LinkedList<NodeDataEvent>();
	/**
	 * Bytes per channel that do not yet make a complete frame; in the code shown only run touches
	 * this map.
	 */
	private HashMap<SocketChannel, byte[]> partialData = new HashMap<>();
	private Node node;
	private ServerCallback serverCallback;
	private ClientCallback clientCallback;
	private CloneCallback cloneCallback;
	/**
	 * Holds exactly the "priority" and "memcaches" consumers, both created in the constructor.
	 */
	private ConcurrentHashMap<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
	private boolean running = false;
	private Logger logger;

	/**
	 * The consumer threads start before node and logger are assigned; they read them only once a
	 * message is taken from a queue.
	 */
	public NodeWorker(Node node) {
		this.startConsumer("priority", new LinkedBlockingQueue<PendingMessage>(), Thread.MAX_PRIORITY);
		this.startConsumer("memcaches", new LinkedBlockingQueue<PendingMessage>(), Thread.MIN_PRIORITY);
		this.node = node;
		this.logger = node.getLogger();
	}

	@Override
	public final void run() {
		while (true) {
			NodeDataEvent dataEvent;
			synchronized (this.pendingData) {
				// The loop re-checks emptiness, so a spurious wakeup goes back to waiting.
				while (this.pendingData.isEmpty()) {
					try {
						this.pendingData.wait();
					} catch (InterruptedException e) {
						this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
								"main loop InterruptedException");
						this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
						// Restores the interrupt flag and ends this thread; events still queued
						// stay unprocessed.
						Thread.currentThread().interrupt();
						return;
					}
				}
				dataEvent = this.pendingData.remove(0);
			}
			try {
				byte[] data = partialData.get(dataEvent.channel);
				// append the new bytes to whatever is still buffered for this channel
				if (data == null) {
					data = dataEvent.data;
					partialData.put(dataEvent.channel, data);
				} else {
					data = BytesArray.concatByteArrays(data, dataEvent.data);
					partialData.put(dataEvent.channel, data);
				}
				boolean moreFrames = true;

				while (moreFrames) {
					int frameSize = 0;
					// each frame starts with its total size as a 4-byte int
					if (data.length >= 4) {
						byte[] dataSizeByteData = new byte[] { data[0], data[1], data[2], data[3] };
						ByteBuffer bb = ByteBuffer.wrap(dataSizeByteData);
						frameSize = bb.getInt();
						// An impossible size empties the buffer, so the check below fails and
						// everything buffered for the channel is dropped.
						if (frameSize < 4) {
							// a frame can never be shorter than its own size field
							logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
									new StringBuilder("invalid frame size").append(" dataSize=")
											.append(frameSize).toString());
							data = new byte[0];
						}
					}
					// Cuts out a frame only when all of it has arrived: with 10 bytes buffered and
					// frameSize 20 the loop stops and the 10 bytes wait for the next read.
					if (data.length >= 4 && data.length >= frameSize) {
						// A 17-byte frame is taken as a plaintext control frame: the body after
						// the 4-byte prefix is built without decryption.
						if (frameSize == 17) {
							KMessage message = KMessage
									.build(Arrays.copyOfRange(data, 4, frameSize));
							// Keeps only the bytes after this frame, so a second frame from the
							// same read is parsed on the next pass.
							data = Arrays.copyOfRange(data, frameSize, data.length);
							// heartbeat: an AYT request is answered with IHY
							if (message.getFrame(0)[0] == KMessage.AYT) {
								logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.VERB, "AYT received");
								
								byte[][] pongFrames = new byte[1][1];
								pongFrames[0][0] = KMessage.IHY;
								KMessage pongMessage = new KMessage(pongFrames);
								if (dataEvent.isReadByServer) {
									// Replies only if the server still holds the channel.
									if (node.getNioServer().hasChannel(dataEvent.channel))
										node.getNioServer()
												.sendBuffer(dataEvent.channel,
														pongMessage.getBytes());
								} else
									dataEvent.client.sendBuffer(pongMessage.getBytes(), false);
							} else {
								// A pong is recorded only for server channels; on client
								// connections it is consumed and ignored.
								if (message.getFrame(0)[0] == KMessage.IHY) {
									if (dataEvent.isReadByServer) {
										node.getNioServer().addWorkingHeartbeat(dataEvent.channel);
									}
								}
							}
						} else {
							try {
								byte[] sessionKey = null;
								byte[] ivBytes = null;
								String deviceId = node.getDeviceId(dataEvent.channel);
								if (dataEvent.isReadByServer) {
									sessionKey = node.getNioServer().getSocketSessionKeyMap()
											.get(deviceId); // server's sessionKey
									ivBytes = node.getNioServer().getSocketIVMap().get(deviceId);
								} else {
									sessionKey = dataEvent.client.getSessionKey(); // client's sessionKey
									ivBytes = dataEvent.client.getIvBytes();
								}
								KMessage message = null;

								// && binds tighter than ||: frames on a server channel with a
								// session key, or on a joined client, are decrypted whole, prefix
								// included. Others are built as plaintext from byte 4 on, as
								// during the join handshake.
								if (dataEvent.isReadByServer && sessionKey != null
										|| !dataEvent.isReadByServer && dataEvent.client.isJoined()) {
									message = KMessage.decrypt(sessionKey, ivBytes,
											Arrays.copyOfRange(data, 0, frameSize),
											logger);
								} else {
									message = KMessage.build(Arrays.copyOfRange(data, 4, frameSize));
								}
								data = Arrays.copyOfRange(data, frameSize, data.length);

								// On a version mismatch the frame is dropped after onNewVersion;
								// it never reaches a queue.
								if (!KMessage.sameVersion(message.getFrame(KMessage.FRAME_TYPE)[0])) {
									clientCallback.onNewVersion(message.getMajver(),
											message.getMinver());
								} else {
									// REQUEST_PUB goes to clientCallback on this thread, bypassing
									// both queues.
									if (message.getType() == KMessage.REQUEST_PUB)
										clientCallback.putRequestData(dataEvent.channel, message);
									else {
										String strToken;
										// these types are routed by the token in the address frame
										if (message.getType() == KMessage.PUB
												|| message.getType() == KMessage.LEADER_PUB
												|| message.getType() == KMessage.SNAPSHOTRESP
												|| message.getType() == KMessage.VOTEREQ
												|| message.getType() == KMessage.VOTERESP
												|| message.getType() == KMessage.VOTEAYT
												|| message.getType() == KMessage.VOTEIHY)
											strToken = new String(message.getFrame(KMessage.FRAME_ADDRESS));
										else
											strToken = "priority";
										// Any message not routed by address frame, or whose
										// address frame is exactly "priority", goes to the
										// priority queue; all other address tokens go to
										// memcaches.
										PendingMessage pendingMessage = new PendingMessage(strToken,
												dataEvent.channel, message, dataEvent.isReadByServer,
												dataEvent.client);
										consumers
												.get(strToken.equals("priority") ? "priority" : "memcaches").getQueue()
												.add(pendingMessage);
									}
								}
							} catch (Exception e) {
								logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.ERR,
										new StringBuilder("processDataEvent Exception")
												.append(" localAddr=").append(dataEvent.channel.getLocalAddress())
												.append(" remoteAddr=")
												.append(dataEvent.channel.getRemoteAddress()).toString());
								logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.ERR, e);
								logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.ERR,
										new StringBuilder().append("dataSize=").append(frameSize).toString());
								// The empty array ends the frame loop and is stored after it,
								// replacing the null put here.
								data = new byte[0];
								partialData.put(dataEvent.channel, null);
							}
						}

					} else {
						moreFrames = false;
					}
				}
				// Saves the leftover partial frame, possibly empty, for the channel's next read.
				partialData.put(dataEvent.channel, data);
			} catch (Exception e) {
				this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
						"main loop Exception");
				this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
				// drop what is buffered for the channel, as for a frame that fails to decode
				this.partialData.put(dataEvent.channel, null);
			}
		}
	}

	/**
	 * Copies the buffer's remaining bytes, leaving its position at its limit. A null client marks
	 * a server-side read. It returns true in every case.
	 */
	protected final boolean onDataReceived(SocketChannel socket, ByteBuffer rspDataBB, NioClient client) {
		synchronized (this.pendingData) {
			byte[] requestData = new byte[rspDataBB.remaining()];
			this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.VERB,
					new StringBuilder().append("dataReceived").append(" rspData.length=").append(requestData.length)
							.toString());

			rspDataBB.get(requestData);
			if (client == null)
				this.pendingData.add(new NodeDataEvent(requestData, socket, true));
			else
				this.pendingData.add(new NodeDataEvent(requestData, socket, false, client));
			// Wakes run, which may be waiting on this monitor.
			this.pendingData.notifyAll();
			return true;
		}
	}

	protected final void setServerCallback(ServerCallback sCb) {
		this.serverCallback = sCb;
	}

	protected final void setClientCallback(ClientCallback cCb) {
		this.clientCallback = cCb;
	}

	protected final void setCloneCallback(CloneCallback cCb) {
		this.cloneCallback = cCb;
	}

	/**
	 * Registers the consumer under queueName and runs it on its own thread at the given priority.
	 */
	private void startConsumer(String queueName, BlockingQueue<PendingMessage> queue, int priority) {
		MessageConsumer consumer = new MessageConsumer(queue);
		this.consumers.put(queueName, consumer);
		Thread consumerThread = new Thread(consumer);
		consumerThread.setPriority(priority);
		consumerThread.start();
	}

	/**
	 * Takes queued messages off one queue and dispatches them, so slow handlers do not block frame
	 * parsing in run.
	 */
	final class MessageConsumer implements Runnable {
		private BlockingQueue<PendingMessage> queue;
		private NodeWorker worker;

		public MessageConsumer(BlockingQueue<PendingMessage> queue) {
			this.worker = NodeWorker.this;
			this.queue = queue;
		}

		@Override
		public final void run() {
			while (true) {
				try {
					// Blocks until run enqueues a message.
					PendingMessage pendingMessage = this.queue.take();

					try {
						KMessage message = pendingMessage.getMessage();
						// JOIN carries the join handshake, everything else is data
						if (message.getType() != KMessage.JOIN) {
							// Non-JOIN data from a server read goes to serverCallback. Otherwise,
							// including a server read with no serverCallback set, it goes to
							// cloneCallback. If neither applies it is dropped.
							if (pendingMessage.isReadByServer() && worker.serverCallback != null)
								worker.serverCallback.putData(pendingMessage.getSocket(), pendingMessage.getMessage());
							else if (worker.cloneCallback != null)
								worker.cloneCallback.putData(pendingMessage.getSocket(), pendingMessage.getMessage());
						} else if (pendingMessage.isReadByServer()) {
							// Only a JOIN_REQ with exactly five frames is handled; other shapes
							// are ignored.
							if (message.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.JOIN_REQ
									&& message.getFrames().length == 5) {
								worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.INFO,
										new StringBuilder("receive").append(" joinReq")
												.append(" public key=").append(message.getBase64PublicKey())
												.append(" deviceId=").append(message.getDeviceId()).toString());

								// Maps the device id to the socket before the node builds its join
								// response.
								worker.node.getNioServer().getSocketDevIdMap()
										.put(message.getDeviceId(), pendingMessage.getSocket());
								worker.node.joinRes(pendingMessage.getSocket(), message.getBase64PublicKey(),
										new String(message.getFrame(KMessage.FRAME_SERIALID)), message.getDeviceId());
							} else if (message.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.REJOIN_REQ
									&& message.getFrames().length == 5) {
								// Same shape and mapping as a join request, but answered through
								// rejoinRes.
								worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.INFO,
										new StringBuilder("receive").append(" rejoin")
												.append(" public key=").append(message.getBase64PublicKey())
												.append(" deviceId=").append(message.getDeviceId()).toString());

								worker.node.getNioServer().getSocketDevIdMap()
										.put(message.getDeviceId(), pendingMessage.getSocket());
								worker.node.rejoinRes(pendingMessage.getSocket(), message.getBase64PublicKey(),
										new String(message.getFrame(KMessage.FRAME_SERIALID)), message.getDeviceId());
							}
						} else if (!pendingMessage.isReadByServer()) {
							// With a null client the handshake reply is ignored.
							NioClient client = pendingMessage.getClient();
							if (client != null) {
								if (message.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.JOIN_RES) {
									worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.DEBUG,
											new StringBuilder("receive").append(" joinRes")
													.append(" public key=").append(message.getBase64PublicKey())
													.append(" deviceId=").append(message.getDeviceId()).toString());

									// session key and IV come encrypted with this node's public key
									byte[] encryptedSessionKey = message.getFrame(KMessage.FRAME_SESSION_KEY);
									byte[] encryptedIv = message.getFrame(KMessage.FRAME_IV);
									// The session key and IV are decrypted with the node's private
									// key and stored on the client; run reads them from there once
									// the client reports joined.
									byte[] sessionKey = RSAUtil.decrypt(encryptedSessionKey, worker.node.getPrivateKey());
									byte[] iv = RSAUtil.decrypt(encryptedIv, worker.node.getPrivateKey());
									client.setSessionKey(sessionKey);
									client.setIvBytes(iv);
									client.setDestDeviceId(message.getDeviceId());
									client.onJoined();
									if (worker.cloneCallback != null)
										worker.cloneCallback.onJoined(pendingMessage.getSocket());

								} else if (message.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.REJOIN_RES) {
									// A rejoin sets no new key or IV, so the client keeps the ones
									// it already has.
									client.setDestDeviceId(message.getDeviceId());
									client.onJoined();
									if (worker.cloneCallback != null)
										worker.cloneCallback.onJoined(pendingMessage.getSocket());

								} else if (message.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.JOIN_REJECT) {
									if (worker.clientCallback != null)
										worker.clientCallback.onReject(pendingMessage.getSocket());
								}
							}
						}
					} catch (Exception e) {
						// A failure in one message is logged and the loop goes on to the next.
						worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
					}

				} catch (InterruptedException e) {
					this.worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
							"MessageEventConsumer loop InterruptedException");
					this.worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
					Thread.currentThread().interrupt();
					// Interruption ends this consumer thread; messages left in its queue are not
					// handled.
					return;
				}
			}
		}

		/**
		 * run uses this to enqueue parsed messages.
		 */
		public final BlockingQueue<PendingMessage> getQueue() {
			return this.queue;
		}
	}
}
