package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * Non-blocking server on one selector thread. Other threads queue writes through sendBuffer, and
 * only run() touches interest ops.
 */
public class NioServer implements Runnable {
	// The stopped flag will tell the server to terminate
	private volatile boolean stopped;

	// The port to listen on
	
	private int port;

	// The channel on which we'll accept connections
	private ServerSocketChannel serverChannel;

	// The selector we'll be monitoring
	private Selector selector;

	// A list of pending interest-op changes
	private final List<ConnectionInfo> pendingChanges = new LinkedList<ConnectionInfo>();

	// Maps a SocketChannel to a list of ByteBuffer instances
	private final Map<SocketChannel, List<ByteBuffer>> outgoingBuffers = new HashMap<SocketChannel, List<ByteBuffer>>();

	ConcurrentHashMap<SocketChannel, Boolean> awaitingResponse = new ConcurrentHashMap<SocketChannel, Boolean>();
	ConcurrentHashMap<SocketChannel, Date> lastAytTimes = new ConcurrentHashMap<SocketChannel, Date>();

	private AtomicBoolean dataReceived = new AtomicBoolean(false);

	private ConcurrentHashMap<String, byte[]> socketSessionKeyMap;
	private ConcurrentHashMap<String, byte[]> socketIVMap;
	private ConcurrentHashMap<String, SocketChannel> socketDevIdMap;

	private ConcurrentLinkedQueue<SocketChannel> workingHeartbeat = new ConcurrentLinkedQueue<SocketChannel>();
	Node node;
	Logger logger;

	public NioServer(int port, Node node) {
		this.port = port;
		this.logger = node.getLogger();
		// If binding or registering fails, the error is logged, the server channel is closed and a
		// closed selector is returned.
		// The result is null only when opening the selector itself failed.
		this.selector = this.initSelector();
		this.node = node;
		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO,
				"NEW SERVER port ServerSocketChannel:" + port);
		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO,
				"isNotaryNode " + node.isNotaryNode());

		socketSessionKeyMap = new ConcurrentHashMap<String, byte[]>();
		socketIVMap = new ConcurrentHashMap<String, byte[]>();
		socketDevIdMap = new ConcurrentHashMap<String, SocketChannel>();

		

	}

	private Selector initSelector() {
		Selector newSelector = null;
		try {
			newSelector = SelectorProvider.provider().openSelector();
			this.serverChannel = ServerSocketChannel.open();
			this.serverChannel.configureBlocking(false);
			this.serverChannel.socket().bind(
					new InetSocketAddress(this.port));
			this.serverChannel.register(newSelector, SelectionKey.OP_ACCEPT);
		} catch (IOException ex) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
					"initSelector IOException");
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex);
			if (newSelector != null)
				try {
					newSelector.close();
					if (this.serverChannel != null)
						this.serverChannel.close();
				} catch (IOException ex2) {
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
							"initSelector IOException during s.close");
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex2);
				}
		}
		return newSelector;
	}

	/**
	 * True only when the channel is registered with this server's selector.
	 */
	public boolean hasChannel(SocketChannel ch) {
		if (ch != null && ch.keyFor(this.selector) != null) {
			return true;
		} else {
			return false;
		}
	}

	// This thread simply sits around waiting for the Selector to fire an I/O
	// event.
	// Once that happens, we wake up and process as much data as we can.
	@Override
	public void run() {
		while (!this.stopped) {

			// Process any pending changes
			synchronized (this.pendingChanges) {
				// Interest-op changes are applied here, on the selector thread, before select(),
				// because sendBuffer runs on other threads and then calls wakeup() so this loop
				// picks them up.
				Iterator<ConnectionInfo> changes = this.pendingChanges.iterator();
				while (changes.hasNext()) {
					ConnectionInfo change = changes.next();
					if (change.channel.isOpen()) {
						switch (change.operation) {
						// Operation 2 is the code sendBuffer uses to request an interest-op
						// change, here to OP_WRITE.
						case 2:
							// change the interest ops of the channel's key
							SelectionKey key = change.channel
									.keyFor(this.selector);

							if (key.isValid()) {
								key.interestOps(change.ops);
							}
							break;
						default:
							;
						}
					} else {
						logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,
								"Server : Connection isn't established");
					}

				}
				this.pendingChanges.clear();

			}

			// Wait for an event one of the registered channels
			try {
				this.selector.select();
			} catch (IOException ex) {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
						"selector loop IOException");
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex);
			} catch (Exception ex2) {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
						"selector loop Exception");
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex2);
			}
			// Iterate over the set of keys for which events are available
			Iterator<SelectionKey> selectedKeys = this.selector.selectedKeys().iterator();
			while (selectedKeys.hasNext()) {
				SelectionKey key = selectedKeys.next();
				try {
					// The key must be removed from the selected set, otherwise the selector
					// reports it again on the next pass.
					selectedKeys.remove();

					if (!key.isValid()) {
						continue;
					}
					// Check what event is available and deal with it
					if (key.isAcceptable()) {
						this.accept(key);
					} else if (key.isReadable()) {
						this.readKey(key);
					} else if (key.isWritable()) {
						this.writeKey(key);
					}
				} catch (Exception ex3) {
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
							"main loop Exception");
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex3);
					// Any failure while handling a key closes its channel; a failed accept
					// leaves the server channel open.
					if (key.channel() instanceof SocketChannel)
						close((SocketChannel) key.channel());

				}

			}
		}
		try {
			this.selector.close();
			this.serverChannel.close();
		} catch (IOException ex) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "stop IOException");
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex);
		}
	}
	
	/**
	 * Exits the whole process when no read happened in a 60-second window. readKey sets the flag
	 * and each window clears it.
	 */
	public void runWatchdog() {
			new Thread(new Runnable() {

			public final void run() {
				while (true) {
					try {
						Thread.sleep(60000);
						if (!dataReceived.get()) {
							
							logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
									"server is dead, reboot process");
							 
							System.exit(-1);
						}
						dataReceived.set(false);
					} catch (InterruptedException iex) {
						logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
								"watchdog loop error " + iex.getLocalizedMessage());
						Thread.currentThread().interrupt();
					}
				}
			}
		}).start();
	}

	public void accept(SelectionKey key) throws IOException {
		// For an accept to be pending the channel must be a server socket
		// channel.
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
				.channel();

		// Accept the connection and make it non-blocking
		SocketChannel channel = serverSocketChannel.accept();
		// The channel must be non-blocking before it can be registered with the selector.
		channel.configureBlocking(false);
		Socket socket = channel.socket();
		socket.setSendBufferSize(1048576);
		socket.setReceiveBufferSize(1048576);
		socket.setKeepAlive(false);
		socket.setReuseAddress(true);
		socket.setSoLinger(false, 0);
		socket.setSoTimeout(0);
		socket.setTcpNoDelay(true);

		// Register the new SocketChannel with our Selector, indicating
		// we'd like to be notified when there's data waiting to be read
		channel.register(this.selector, SelectionKey.OP_READ);

		if (node.getServerCallBack() != null)
			node.getServerCallBack().nodeConnected(
					new Node("nodeName", channel, logger));

		// server accepted connection
		awaitingResponse.put(channel, false);
		// Per-connection heartbeat thread. Each 3-second cycle closes the channel if the previous
		// message went unanswered and its send time has passed. Otherwise it marks a reply as
		// pending and sends again. readKey clears the pending mark whenever data arrives.
		new Thread() {
			public final void run() {
				// sending initial aytrequest to trigger heartbit.
				byte[][] ayt = new byte[1][1];
				ayt[0][0] = KMessage.AYT;
				KMessage aytMsg = new KMessage(ayt);
				if (hasChannel(channel)) {
					sendBuffer(channel, aytMsg.getBytes());
				}
				try {
					Thread.sleep(Node.KEEPALIVE_INTERVAL);
					while (channel.isConnected()) {
						Date timeOutDate = lastAytTimes.get(channel);
						// Unboxing throws if close() already removed the entry. The outer catch
						// then ends the thread.
						boolean awaiting = awaitingResponse.get(channel);
						if (awaiting && timeOutDate != null) {

							if (new Date().after(timeOutDate)) {
								logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO,
										"No heartbit response, close channel");
								if (hasChannel(channel)) {
									close(channel);
								}
								break;
							}
						}
						awaitingResponse.put(channel, true);
						lastAytTimes.put(channel, new Date());
						if (hasChannel(channel)) {
							sendBuffer(channel, aytMsg.getBytes());
						}
						logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.VERB,
								"Sending AYT to " + node.getServerPort());
						try {
							Thread.sleep(Node.KEEPALIVE_INTERVAL);
						} catch (Exception ex) {
							logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
									"startHearbit Exception during sleep");
							logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex);
						}
					}
				}

				catch (Exception e1) {
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,
							"startHearbit Exception");
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e1);
					logger.log_srvMsg(
							"QuateriaMQ",
							"NioServer",
							Logger.ERR,
							"try date "
									+ new Date()
									+ " timeSinceLastAytMap.get(ch)="
									+ lastAytTimes.get(channel));
				}
			}
		}.start();

	}

	private void readKey(SelectionKey key) throws IOException {

		dataReceived.set(true);

		SocketChannel channel = (SocketChannel) key.channel();
		// A fresh 1 MiB buffer on every read, so at most 1 MiB is read per readable event.
		ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 1024);
		int numRead;

		numRead = channel.read(readBuffer);

		if (numRead > 0) {
			// channel has data
			this.setAwaitingIhy(channel, false);
		}
		readBuffer.flip();

		// If the number of bytes read is -1, the channel has closed and we need
		// to
		// deregister it
		if (numRead == -1 || node != null && (!node.handleRead(channel, readBuffer))) {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,
						"Read error, close channel numRead=" + numRead);
			this.close(channel);
		}
	
		
	}
	/**
	 * Hex-dumps the whole backing array, ignoring position and limit. For example, bytes 0A 0B 0C
	 * give "0A 0B 0C ".
	 */
	public String toString(ByteBuffer b) {
		String hex="";
		for (byte d:b.array()) {
			hex = hex + String.format("%02X ",d );
		}
		return hex;
	}

	/**
	 * Drains queued buffers for this channel in order. A partially written buffer stays at the
	 * head, and the next writable event resumes from its current position.
	 */
	private void writeKey(SelectionKey key) throws Exception {
		SocketChannel channel = (SocketChannel) key.channel();

		synchronized (this.outgoingBuffers) {
			List<ByteBuffer> queue = this.outgoingBuffers.get(channel);
			if (queue == null) {
				return;
			}
			int i = 0;
			while (queue.isEmpty() == false) {
				
				ByteBuffer buff = queue.get(0);
				channel.write(buff);
				if (buff.remaining() > 0) {
					// ... or the socket's buffer fills up
					break;
				}

				queue.remove(0);

				i++;
				// After every 100 fully written buffers, one read is done so a long write backlog
				// does not starve incoming data.
				if (i == 100) {
					readKey(key);
					i = 0;
					// the read may have closed the channel
					if (!key.isValid()) {
						return;
					}
				}
			}

			// Interest goes back to OP_READ only once the queue is empty. A partial write leaves
			// OP_WRITE set.
			if (key.isValid() && queue.isEmpty()) {
				// We wrote away all data, so we're no longer interested
				// in writing on this socket. Switch back to waiting for
				// data.
				key.interestOps(SelectionKey.OP_READ);
			}
		}
	}

	/**
	 * Locks pendingChanges, then outgoingBuffers. writeKey takes only outgoingBuffers, so keep
	 * this order wherever both locks are held.
	 */
	public void sendBuffer(SocketChannel ch, byte[] buff) {
		// Indicate we want the interest ops set changed
		synchronized (this.pendingChanges) {
			this.pendingChanges.add(new ConnectionInfo(ch,
					2, SelectionKey.OP_WRITE));

			// And queue the data we want written
			synchronized (this.outgoingBuffers) {
				List<ByteBuffer> queue = this.outgoingBuffers.get(ch);
				if (queue == null) {
					queue = new ArrayList<ByteBuffer>();
					this.outgoingBuffers.put(ch, queue);
				}

				// ByteBuffer.wrap shares the caller's array, so changes to it before sending show
				// up on the wire.
				queue.add(ByteBuffer.wrap(buff));
			}
		}

		// Finally, wake up our selecting thread so it can make the required
		// changes
		this.selector.wakeup();

	}

	public void sendBuffer(SocketChannel ch, ByteBuffer buff) {
		// Indicate we want the interest ops set changed

		buff.position(0);

		synchronized (this.pendingChanges) {
			this.pendingChanges.add(new ConnectionInfo(ch,
					2, SelectionKey.OP_WRITE));

			// And queue the data we want written
			synchronized (this.outgoingBuffers) {
				List<ByteBuffer> queue = this.outgoingBuffers.get(ch);
				if (queue == null) {
					queue = new ArrayList<ByteBuffer>();
					this.outgoingBuffers.put(ch, queue);
				}

				queue.add(buff);

			}
		}

		// Finally, wake up our selecting thread so it can make the required
		// changes
		this.selector.wakeup();
	}

	/**
	 * Drops the queued output and heartbeat state, notifies the node and callback, cancels the
	 * key, then closes the socket. Exceptions are logged, not rethrown.
	 */
	public void close(SocketChannel ch) {
		if (ch == null) {
			return;
		}
		try {
			synchronized (outgoingBuffers) {
				outgoingBuffers.remove(ch);
			}
			workingHeartbeat.remove(ch);

			this.node.handleConnectionClose(ch);

			if (node.getServerCallBack() != null)
				node.getServerCallBack().nodeDisconnected(
						new Node("nodeName", ch, logger));

			awaitingResponse.remove(ch);
			lastAytTimes.remove(ch);

			if (ch.keyFor(this.selector) != null) {
				ch.keyFor(this.selector).cancel();
			}

			ch.close();
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG, "Channel Closed");
			synchronized (pendingChanges) {
				Iterator<ConnectionInfo> changes = pendingChanges.iterator();
				while (changes.hasNext()) {
					ConnectionInfo req = changes.next();
					// Only the first pending request for this channel is removed. The break also
					// avoids iterating after the list was modified.
					if (req.channel == ch) {
						pendingChanges.remove(req);
						break;
					}
				}
			}
		} catch (Exception ex) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, "close Exception");
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex);
		}
	}

	public void setAwaitingIhy(SocketChannel ch, Boolean val) {
		awaitingResponse.put(ch, val);
	}

	public void stop() {
		this.stopped = true;
		this.selector.wakeup();
	}

	public ConcurrentHashMap<String, byte[]> getSocketSessionKeyMap() {
		return socketSessionKeyMap;
	}

	public ConcurrentHashMap<String, byte[]> getSocketIVMap() {
		return socketIVMap;
	}

	public ConcurrentHashMap<String, SocketChannel> getSocketDevIdMap() {
		return socketDevIdMap;
	}

	/**
	 * Duplicates are ignored, so each channel appears at most once.
	 */
	public void addWorkingHeartbeat(SocketChannel ch) {
		if (workingHeartbeat.contains(ch)) {
			return;
		}
		this.workingHeartbeat.add(ch);
		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ALERT,
				"addWorkingHeartbeat working heatbeat size =" + workingHeartbeat.size());
	}

	public boolean heartbeatIsWorking(SocketChannel ch) {
		return workingHeartbeat.contains(ch);
	}

}
