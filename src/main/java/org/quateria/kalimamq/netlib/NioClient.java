/*
 * Runs a non-blocking TCP connection on one selector thread: run() opens the socket, applies
 * registration and interest changes queued in pendingOps, and dispatches connect, read and write
 * events until the channel closes, then disconnects, sleeps with a growing backoff and retries.
 * Other threads call sendBuffer, which queues the buffer plus an OP_WRITE change and wakes the
 * selector; while disconnected, buffers are parked in completedBuffers instead. After
 * reconnecting, finishConnect decrypts the parked buffers into queuedMessages, and onJoined
 * re-encrypts and sends them. Received bytes go to the Node's handleRead, and connection changes
 * are reported to the Node and its clone callback.
 */
package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

public class NioClient implements Runnable {
	/**
	 * Limit applied by sendBuffer only when enforceSizeLimit is true; notary nodes raise it to
	 * 32*512 = 16384 bytes.
	 */
	private int maxMessageSize = 8192;
	// The host:port combination to connect
	InetAddress hostAddress;
	int port;
	// The selector we'll be monitoring
	private Selector selector;
	private SocketChannel channel;
	Node node;

	/**
	 * Cleared when a read returns bytes and on disconnect; onJoined passes it to sendBuffer as the
	 * size-limit flag.
	 */
	boolean awaitingResponse=false;
	Date lastAytTime=null;

	// Registrations and interest-op changes requested by other threads
	private final List<ConnectionInfo> pendingOps= new LinkedList<ConnectionInfo>();
	// Buffers waiting to be written to the channel
	private final List<ByteBuffer> outgoingBuffers = new ArrayList <ByteBuffer>();
	// Buffers already written (or queued while disconnected), kept until data is read back
	private final List<ByteBuffer> completedBuffers = new ArrayList <ByteBuffer>();
	/**
	 * Plaintext message bytes recovered by finishConnect, held until onJoined encrypts and sends
	 * them.
	 */
	private final List<byte[]> queuedMessages = new ArrayList <byte[]>();

	/**
	 * Set only after finishConnect succeeds and cleared by disconnect; it decides whether
	 * sendBuffer queues for writing or parks the data.
	 */
	private final AtomicBoolean connected= new AtomicBoolean(false);

	/**
	 * Milliseconds to sleep between connection cycles; starts at 500 and is reset to 500 on a
	 * successful connect or when the network comes back.
	 */
	private long reconnectInterval ;

	Logger logger ;

	/**
	 * Also used as the monitor that run waits on while the network is down.
	 */
	private AtomicBoolean networkAvailable =new AtomicBoolean(true);

	private Thread pingThread;

	/**
	 * Volatile so run sees stop() from another thread; it is checked once per connection cycle.
	 */
	private volatile boolean stopped=false;

	private String destDeviceId;

	private byte[] sessionKey;

	private byte[] ivBytes;

	private boolean joined=false;

	// Constructor for connect mode
	public NioClient(InetAddress hostAddress, int port,Node node) throws IOException {
		this.hostAddress = hostAddress;
		this.port = port;
		// run replaces this selector through initiateConnection before its first cycle.
		this.selector=SelectorProvider.provider().openSelector();
		this.node=node;
		reconnectInterval=500;
		this.logger=node.getLogger();
		if(node.isNotaryNode() ) this.maxMessageSize=32*512;

		logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.INFO,
				"isNotaryNode "+node.isNotaryNode());
	}

	// Constructor for listen mode
	public NioClient(SocketChannel socketChannel, Node node) throws IOException {
		// Listen mode gets an already accepted channel and asks for OP_WRITE through pendingOps
		// (operation 1 means register).
		this.selector= SelectorProvider.provider().openSelector();
		channel=socketChannel;

		this.node=node;
		configureSocket(channel);
		this.logger=node.getLogger();
		synchronized (pendingOps) {
			pendingOps.add(new ConnectionInfo(socketChannel, 1, SelectionKey.OP_WRITE));
		}
		if(node.isNotaryNode() ) this.maxMessageSize=32*512;
		logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.INFO,
				"isNotaryNode "+node.isNotaryNode());

	}

	/////////////////////////////////////   <<<<<< CLIENT Part <<<<<<<<<<<<<<<<<<<<<<<<<
	private SocketChannel initiateConnection() {
		try {
			// A fresh selector is needed for each attempt because disconnect closes the previous
			// one.
			this.selector=Selector.open() ;
			// Create a non-blocking socket channel
			channel= SocketChannel.open();
			configureSocket(channel);

			// On a non-blocking channel this normally returns before the handshake ends;
			// completion arrives as OP_CONNECT and is handled in finishConnect.
			channel.connect(new InetSocketAddress(hostAddress, port));

			synchronized (pendingOps) {
				pendingOps.add(new ConnectionInfo(channel, 1, SelectionKey.OP_CONNECT));
			}

		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, "initiateConnection IOException");
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
			// A failure leaves the returned channel closed, so run skips the event loop and goes
			// straight to disconnect and backoff.
			if(channel!=null)
				try {
					channel.close();
				} catch (IOException e1) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, "initiateConnection IOException when socketChannel.close");
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e1);
				}
		}
		return channel;
	}

	public SocketChannel getChannel() {
		return channel;
	}
	public boolean isConnected() {
		return connected.get( );
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				try {
					// network is not available, so we can't connect. Waiting until it becomes available
					synchronized (networkAvailable) {
						// An if rather than a loop, so any wakeup lets the cycle proceed.
						if (!networkAvailable.get()) {
							networkAvailable.wait();
						}
					}
					this.channel= initiateConnection();

					// Loops until disconnect closes the channel, for example on end-of-stream in
					// readData.
					while (channel!=null && channel.isOpen()) {
						// Process any pending changes
						synchronized (pendingOps) {
							Iterator<ConnectionInfo> changes = pendingOps.iterator();
							while (changes.hasNext()) {
								ConnectionInfo change = changes.next();
								// Requests for closed channels are only logged and then dropped by
								// the clear below.
								if(change.channel.isOpen()) {
									switch (change.operation) {
									case 2:
										SelectionKey key = change.channel.keyFor(selector);
										// Operation 2 ORs in the new ops, so OP_READ stays set
										// while OP_WRITE is added.
										key.interestOps(key.interestOps() | change.ops);
										break;
									case 1:
										change.channel.register(selector, change.ops);
										break;
									}
								}else {
									logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, 
											"Client : Connection isn't established");
								}
							}
							// Clearing under the same lock as the apply loop means no request can
							// be added between applying and clearing.
							pendingOps.clear();
						}

						// Wait for an event one of the registered channels
						if (selector.select() > 0) {
							// Iterate over the set of keys for which events are available
							Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
							while (selectedKeys.hasNext()) {
								SelectionKey key = selectedKeys.next();
								// Removing the key from the selected set keeps it from being
								// handled again after the next select.
								selectedKeys.remove();

								if (key.isValid()) {
									// Check what event is available and deal with it
									if (key.isConnectable()) {
										finishConnect(key);
									} else if (key.isReadable()) {
										readData();
									} else if (key.isWritable()) {
										writeData(key);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, "main loop Exception");
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
				}
				finally{
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "Connection closed"  );
					// Runs on normal exit and on exceptions, so the channel and selector are
					// always closed before the retry sleep.
					disconnect();
				}
				try {
					Thread.sleep(reconnectInterval);
					// increase  reconnectInterval up to 30s
					if(reconnectInterval < 30000)
						reconnectInterval=reconnectInterval<<1;
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.DEBUG, 
							"reconnecting to " + hostAddress +" reconnectInterval="+reconnectInterval );
				} catch (InterruptedException e) {
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, "main loop InterruptedException");
					logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
					// Restores the interrupt flag and ends the thread instead of retrying.
					Thread.currentThread().interrupt();//  To avoid EndlessLoop
					return;//  To avoid EndlessLoop
				}
			} catch (Exception e) {
				// Keeps the thread alive if disconnect or logging throws.
				logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e.getMessage());
			}
		}
	}

	private static void configureSocket(SocketChannel channel) throws IOException {
		channel.configureBlocking(false);
		// 1 MiB socket buffers, and TCP_NODELAY so small messages are sent without delay.
		channel.socket().setSendBufferSize(1024*1024);
		channel.socket().setReceiveBufferSize(1024*1024);

		channel.socket().setKeepAlive(false);
		channel.socket().setReuseAddress(true);
		channel.socket().setSoLinger(false, 0);
		channel.socket().setSoTimeout(0);
		channel.socket().setTcpNoDelay(true);
	}

	private void finishConnect(SelectionKey key) throws IOException {
		// Finish the connection. If the connection operation failed
		// this will raise an IOException.
		try {
			channel.finishConnect();
			reconnectInterval=500; // reseting connection interval
			joined=false;
			// Buffers parked while disconnected or written since the last read are decrypted with
			// the current session key and IV, and kept as plaintext so onJoined can re-encrypt
			// them; buffers that fail to decrypt are dropped.
			synchronized(completedBuffers) {
				for(ByteBuffer bd :completedBuffers) {
					if(bd.array().length ==17) continue;
					KMessage msg =KMessage.decrypt(sessionKey,ivBytes, bd.array(), logger);
					if(msg==null) {
						continue;
					}
					synchronized (queuedMessages){
						queuedMessages.add(msg.getByteArray());
					}
				}
				completedBuffers.clear();
			}
		} catch (Exception e) {
			// Cancel the channel's registration with our selector
			key.cancel();
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
			return;
		}

		// Register an interest in reading on this channel
		key.interestOps(SelectionKey.OP_READ);
		connected.set(true);
		node.onClientConnected(this);
		if(node.getCloneCallback()!=null) node.getCloneCallback().onConnectionChanged(Node.CLIENT_STATUS_CONNECTED,this);
		// A new NioClientClosure thread is started for each connection, and disconnect interrupts
		// it.
		pingThread = new NioClientClosure(this);
		pingThread.start();
	}

	private void readData() throws IOException {
		// A fresh 1 MiB buffer is allocated on every call.
		ByteBuffer dataBuffer = ByteBuffer.allocate(1024*1024);
		int bytesRead=-1;
		if(channel.isOpen()&&
				(bytesRead =channel.read(dataBuffer))>0) {
			awaitingResponse=false;
			// Receiving bytes means data written so far is not replayed after a reconnect.
			completedBuffers.clear();
		}
		// The flip exposes exactly the bytes read; when read returns 0 the buffer is empty but
		// still passed to handleRead.
		dataBuffer.flip();
		// bytesRead also stays -1 when the channel is already closed, which triggers disconnect.
		if (bytesRead == -1  ||
				((node!= null) && !node.handleRead(channel, dataBuffer, this))) {
			// Remote entity shut the socket down, or the node rejected the data.
			// Do the same from our end.
			disconnect();
		}
	}

	private void writeData(SelectionKey key) throws IOException {
		// Process the outgoingBuffers queue
		synchronized(outgoingBuffers) {

			int index=0;
			// Writes from the head, so order is kept; on a partial write the buffer stays at the
			// head with its position advanced and resumes on the next OP_WRITE.
			while(!outgoingBuffers.isEmpty()) {
				ByteBuffer buf = outgoingBuffers.get(0);
				channel.write(buf);
				if ( buf.remaining() > 0) {
					// ... or the socket's buffer fills up
					break;
				}
				synchronized(completedBuffers) {
					completedBuffers.add(buf);
				}
				outgoingBuffers.remove(0);

				// Read incoming data every 100 written buffers
				if((++index)== 100) {
					this.readData();
					index=0;
				}
			}

			// Once the queue is drained, OP_WRITE is dropped; sendBuffer adds it back with the
			// next buffer.
			if (outgoingBuffers.isEmpty()){
				if(key.isValid()) key.interestOps(SelectionKey.OP_READ);
			}
		}
	}
	// Asynchronous request to send data
	public void sendBuffer(byte[] data, boolean enforceSizeLimit) {
		// Oversized data is discarded with only a warning.
		if(enforceSizeLimit && data.length > maxMessageSize) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "sendBuffer messages size can't exceed 8Ko data.length="+data.length);
			return;
		}
		// While disconnected the data is parked for replay by finishConnect and onJoined rather
		// than written.
		if(!connected.get()) {
			synchronized (completedBuffers) {
				completedBuffers.add(ByteBuffer.wrap(data));
			}
			return;
		}

		// The buffer and its interest change are queued under the pendingOps lock, so the selector
		// thread sees both together; wakeup makes select return and apply them.
		synchronized (pendingOps) {
			// Indicate we want the interest ops set changed
			pendingOps.add(new ConnectionInfo(channel, 2, SelectionKey.OP_WRITE));

			synchronized(outgoingBuffers) {
				outgoingBuffers.add(ByteBuffer.wrap(data));
			}
		}
		// Finally, wake up our selecting thread so it can make the required changes
		selector.wakeup();
	}

	// Asynchronous request to send data
	public void sendBuffer(ByteBuffer data, boolean enforceSizeLimit) {
		// Rewinds to position 0, so the whole buffer up to its limit is measured and sent.
		data.position(0);
		if(enforceSizeLimit && data.remaining() > maxMessageSize) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "sendBuffer messages size can't exceed 8Ko data.remaining="+data.remaining());
			return;
		}
		if(!connected.get()) {
			synchronized (completedBuffers) {
				completedBuffers.add(data);
			}
			return;
		}

		synchronized (pendingOps) {
			// Indicate we want the interest ops set changed
			pendingOps.add(new ConnectionInfo(channel, 2, SelectionKey.OP_WRITE));

			// And queue the data we want written
			synchronized(outgoingBuffers) {
				outgoingBuffers.add(data);
			}
		}
		// Finally, wake up our selecting thread so it can make the required changes
		selector.wakeup();
	}

	public void disconnect() {
		logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.DEBUG, "Channel Closed" );
		// Cleared first so concurrent sendBuffer calls start parking data instead of queuing
		// writes.
		connected.set(false);
		if(pingThread!=null) {
			awaitingResponse=false;
			lastAytTime=null;
			pingThread.interrupt();
		}
		node.onClientDisconnected(this);
		if(node.getCloneCallback()!=null)
			node.getCloneCallback().onConnectionChanged(Node.CLIENT_STATUS_DISCONNECTED,this);
		try {
			channel.close();
			selector.close();
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, "disconnect Exception");
			logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
		}
		synchronized (pendingOps) {
			// Pending changes refer to the closed channel, so they are discarded.
			pendingOps.clear();
		}
	}

	public InetAddress getHostAddress() {
		return hostAddress;
	}

	public int getPort() {
		return port;
	}

	@Override
	public int hashCode() {
		// Based only on host and port, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hostAddress == null) ? 0 : hostAddress.hashCode());
		result = prime * result + port;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NioClient other = (NioClient) obj;
		if (hostAddress == null) {
			if (other.hostAddress != null)
				return false;
		} else if (!hostAddress.equals(other.hostAddress))
			return false;
		if (port != other.port)
			return false;
		return true;
	}

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Client Part ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	public AtomicBoolean getNetworkAvailable() {
		return networkAvailable;
	}

	public void setNetworkAvailable(boolean newState) {
		synchronized (networkAvailable) {
			networkAvailable.set(newState);
			// Only the change to available resets the backoff and wakes run.
			if (networkAvailable.get()){
				reconnectInterval=500; // reseting connection interval
				networkAvailable.notifyAll();
			}
		}
	}

	public void stop() {
		// Takes effect only when run next checks the flag, after the current connection ends and
		// the backoff sleep.
		this.stopped=true;
		
	}

	public void onJoined() {
		// Each queued message is encrypted with the current key and IV; if the client is not
		// connected, sendBuffer parks it in completedBuffers again.
		joined=true;
		synchronized (queuedMessages){
			for(byte[] msg :queuedMessages) {
				sendBuffer(KMessage.encrypt(sessionKey, msg, ivBytes, logger),awaitingResponse );
			}
			queuedMessages.clear();
		}
		
	}

	public String getDestDeviceId() {
		return destDeviceId;
	}

	public void setDestDeviceId(String destDeviceId) {
		this.destDeviceId = destDeviceId;
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	public byte[] getIvBytes() {
		return ivBytes;
	}

	public void setIvBytes(byte[] ivBytes) {
		this.ivBytes = ivBytes;
	}

	public boolean isJoined() {
		return joined;
	}
	
}
