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
	private List<NodeDataEvent> pendingData = new LinkedList<NodeDataEvent>();
	private HashMap<SocketChannel, byte[]> partialData = new HashMap<>();
	private Node node;
	private ServerCallback serverCallback;
	private ClientCallback clientCallback;
	private CloneCallback cloneCallback;
	private ConcurrentHashMap<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
	private boolean running = false;
	private Logger logger;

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
				while (this.pendingData.isEmpty()) {
					try {
						this.pendingData.wait();
					} catch (InterruptedException e) {
						this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
								"main loop InterruptedException");
						this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
						Thread.currentThread().interrupt();
						return;
					}
				}
				dataEvent = this.pendingData.remove(0);
			}
			try {
				NodeWorker nodeWorker = this;
				NodeDataEvent processData = dataEvent;
				byte[] data = processData.data;
				// append the new bytes to whatever is still buffered for this channel
				if ((data = nodeWorker.partialData.get(processData.channel)) == null) {
					data = processData.data;
					nodeWorker.partialData.put(processData.channel, data);
				} else {
					data = BytesArray.concatByteArrays(data, processData.data);
					nodeWorker.partialData.put(processData.channel, data);
				}
				boolean checkExpiredLoop = true;

				data = nodeWorker.partialData.get(processData.channel);
				while (checkExpiredLoop) {
					int magicIndicator = 0;
					// each frame starts with its total size as a 4-byte int
					if (data.length >= 4) {
						byte[] dataSizeByteData = new byte[] { data[0], data[1], data[2], data[3] };
						ByteBuffer bb = ByteBuffer.wrap(dataSizeByteData);
						magicIndicator = bb.getInt();
						if (magicIndicator < 4) {
							// a frame can never be shorter than its own size field
							nodeWorker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
									new StringBuilder("invalid frame size").append(" dataSize=")
											.append(magicIndicator).toString());
							data = new byte[0];
						}
					}
					if (data.length >= 4 && data.length >= magicIndicator) {
						if (magicIndicator == 17) {
							KMessage message = KMessage
									.build(Arrays.copyOfRange(data, 4, magicIndicator));
							data = Arrays.copyOfRange(data, magicIndicator, data.length);
							// heartbeat: an AYT request is answered with IHY
							if (message.getFrame(0)[0] == KMessage.AYT) {
								NodeDataEvent processPingEventData = processData;
								NodeWorker processPingEventNode = nodeWorker;
								
								processPingEventNode.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.VERB, "AYT received");
								
								byte[][] pongFrames = new byte[1][1];
								pongFrames[0][0] = KMessage.IHY;
								KMessage pongMessage = new KMessage(pongFrames);
								if (processPingEventData.isReadByServer) {
									if (processPingEventNode.node.getNioServer().hasChannel(processPingEventData.channel))
										processPingEventNode.node.getNioServer()
												.sendBuffer(processPingEventData.channel,
														pongMessage.getBytes());
								} else
									processPingEventData.client.sendBuffer(pongMessage.getBytes(), false);
							} else {
								if (message.getFrame(0)[0] == KMessage.IHY) {
									if (processData.isReadByServer) {
										nodeWorker.node.getNioServer().addWorkingHeartbeat(processData.channel);
									}
								}
							}
						} else {
							try {
								byte[] sessionKey = null;
								byte[] ivBytes = null;
								String deviceId = nodeWorker.node.getDeviceId(processData.channel);
								if (processData.isReadByServer) {
									sessionKey = (byte[]) nodeWorker.node.getNioServer().getSocketSessionKeyMap()
											.get(deviceId); // server's sessionKey
									ivBytes = (byte[]) nodeWorker.node.getNioServer().getSocketIVMap().get(deviceId);
								} else {
									sessionKey = processData.client.getSessionKey(); // client's sessionKey
									ivBytes = processData.client.getIvBytes();
								}
								KMessage message = null;

								if (processData.isReadByServer && sessionKey != null
										|| !processData.isReadByServer && processData.client.isJoined()) {
									message = KMessage.decrypt(sessionKey, ivBytes,
											Arrays.copyOfRange(data, 0, magicIndicator),
											nodeWorker.logger);
								} else {
									message = KMessage.build(Arrays.copyOfRange(data, 4, magicIndicator));
								}
								data = Arrays.copyOfRange(data, magicIndicator, data.length);

								if (!KMessage.sameVersion(message.getFrame(KMessage.FRAME_TYPE)[0])) {
									nodeWorker.clientCallback.onNewVersion(message.getMajver(),
											message.getMinver());
								} else {
									if (message.getType() == KMessage.REQUEST_PUB)
										nodeWorker.clientCallback.putRequestData(processData.channel, message);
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
										PendingMessage passToSenderData = new PendingMessage(strToken,
												processData.channel, message, processData.isReadByServer,
												processData.client);
										nodeWorker.consumers
												.get(strToken.equals("priority") ? "priority" : "memcaches").getQueue()
												.add(passToSenderData);
									}
								}
							} catch (Exception e) {
								nodeWorker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.ERR,
										new StringBuilder("processDataEvent Exception")
												.append(" localAddr=").append(processData.channel.getLocalAddress())
												.append(" remoteAddr=")
												.append(processData.channel.getRemoteAddress()).toString());
								nodeWorker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.ERR, e);
								nodeWorker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.ERR,
										new StringBuilder().append("dataSize=").append(magicIndicator).toString());
								data = new byte[0];
								nodeWorker.partialData.put(processData.channel, null);
							}
						}

					} else {
						checkExpiredLoop = false;
					}
				}
				nodeWorker.partialData.put(processData.channel, data);
			} catch (Exception e) {
				this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
						"main loop Exception");
				this.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
				// drop what is buffered for the channel, as for a frame that fails to decode
				this.partialData.put(dataEvent.channel, null);
			}
		}
	}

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

	private void startConsumer(String queueName, BlockingQueue<PendingMessage> queue, int priority) {
		MessageConsumer consumer = new MessageConsumer(queue);
		this.consumers.put(queueName, consumer);
		Thread consumerThread = new Thread(consumer);
		consumerThread.setPriority(priority);
		consumerThread.start();
	}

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
				NodeWorker worker = this.worker;
				try {
					PendingMessage pendingMessage = this.queue.take();

					NodeWorker passToSenderWorkder = worker;
					PendingMessage passToSenderMessage = pendingMessage;

					try {
						NodeWorker nativeWorkerRef = passToSenderWorkder;
						PendingMessage pm = passToSenderMessage;
						KMessage passMessage = pm.getMessage();
						// JOIN carries the join handshake, everything else is data
						if (passMessage.getType() != KMessage.JOIN) {
							if (pm.isReadByServer() && nativeWorkerRef.serverCallback != null)
								nativeWorkerRef.serverCallback.putData(pm.getSocket(), pm.getMessage());
							else if (nativeWorkerRef.cloneCallback != null)
								nativeWorkerRef.cloneCallback.putData(pm.getSocket(), pm.getMessage());
						} else if (pm.isReadByServer()) {
							if (passMessage.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.JOIN_REQ
									&& passMessage.getFrames().length == 5) {
								nativeWorkerRef.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.INFO,
										new StringBuilder("receive").append(" joinReq")
												.append(" public key=").append(passMessage.getBase64PublicKey())
												.append(" deviceId=").append(passMessage.getDeviceId()).toString());

								nativeWorkerRef.node.getNioServer().getSocketDevIdMap()
										.put(passMessage.getDeviceId(), pm.getSocket());
								nativeWorkerRef.node.joinRes(pm.getSocket(), passMessage.getBase64PublicKey(),
										new String(passMessage.getFrame(KMessage.FRAME_SERIALID)), passMessage.getDeviceId());
							} else if (passMessage.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.REJOIN_REQ
									&& passMessage.getFrames().length == 5) {
								nativeWorkerRef.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(),
										Logger.INFO,
										new StringBuilder("receive").append(" rejoin")
												.append(" public key=").append(passMessage.getBase64PublicKey())
												.append(" deviceId=").append(passMessage.getDeviceId()).toString());

								nativeWorkerRef.node.getNioServer().getSocketDevIdMap()
										.put(passMessage.getDeviceId(), pm.getSocket());
								nativeWorkerRef.node.rejoinRes(pm.getSocket(), passMessage.getBase64PublicKey(),
										new String(passMessage.getFrame(KMessage.FRAME_SERIALID)), passMessage.getDeviceId());
							}
						} else if (!pm.isReadByServer()) {
							NioClient client = pm.getClient();
							if (client != null) {
								if (passMessage.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.JOIN_RES) {
									NodeWorker nw = nativeWorkerRef;
									nw.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.DEBUG,
											new StringBuilder("receive").append(" joinRes")
													.append(" public key=").append(passMessage.getBase64PublicKey())
													.append(" deviceId=").append(passMessage.getDeviceId()).toString());

									// session key and IV come encrypted with this node's public key
									byte[] _sessionKey = passMessage.getFrame(KMessage.FRAME_SESSION_KEY);
									byte[] _ivBytes = passMessage.getFrame(KMessage.FRAME_IV);
									byte[] sk = RSAUtil.decrypt(_sessionKey, nw.node.getPrivateKey());
									byte[] iv = RSAUtil.decrypt(_ivBytes, nw.node.getPrivateKey());
									client.setSessionKey(sk);
									client.setIvBytes(iv);
									client.setDestDeviceId(passMessage.getDeviceId());
									client.onJoined();
									if (nw.cloneCallback != null)
										nw.cloneCallback.onJoined(pm.getSocket());

								} else if (passMessage.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.REJOIN_RES) {
									client.setDestDeviceId(passMessage.getDeviceId());
									client.onJoined();
									if (nativeWorkerRef.cloneCallback != null)
										nativeWorkerRef.cloneCallback.onJoined(pm.getSocket());

								} else if (passMessage.getFrame(KMessage.FRAME_SUB_TYPE)[0] == KMessage.JOIN_REJECT) {
									if (nativeWorkerRef.clientCallback != null)
										nativeWorkerRef.clientCallback.onReject(pm.getSocket());
								}
							}
						}
					} catch (Exception e) {
						worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
					}

				} catch (InterruptedException e) {
					this.worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR,
							"MessageEventConsumer loop InterruptedException");
					this.worker.logger.log_srvMsg("QuateriaMQ", NodeWorker.class.getSimpleName(), Logger.ERR, e);
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		public final BlockingQueue<PendingMessage> getQueue() {
			return this.queue;
		}
	}
}
