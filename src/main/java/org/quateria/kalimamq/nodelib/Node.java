/*
 * Runs one messaging node that accepts peers on its own server and also opens outbound links to
 * notary nodes. A constructor builds the shared maps, a NodeWorker and an NioServer, and loads or
 * receives the device id and RSA key pair. connect must then be called to fetch the notary list,
 * hand the callbacks to the worker, start the server and worker threads and open one NioClient per
 * notary. Bytes from either side go through handleRead to the NodeWorker, which calls back here
 * for join, rejoin, subscribe and snapshot replies. Messages after the join handshake are
 * AES-encrypted: keys for inbound peers sit in the NioServer maps keyed by device id, and keys for
 * outbound links sit on each NioClient.
 */
package org.quateria.kalimamq.nodelib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;
import org.quateria.util.crypto.KKeyStore;
import org.quateria.util.crypto.aes.AESKeyGenerator;
import org.quateria.util.crypto.rsa.RSAUtil;

public class Node {

	/**
	 * Status code passed to CloneCallback.onConnectionChanged when disconnectFrom drops a notary
	 * link.
	 */
	public static final int CLIENT_STATUS_DISCONNECTED = 100;
	public static final int CLIENT_STATUS_CONNECTED = 103;

	public static final int KEEPALIVE_INTERVAL = 3000;

	private NioServer nioServer;
	private SocketChannel socketChannel;

	private String nodeName;

	/**
	 * Outbound notary links. The value is false when a link is created or reported disconnected
	 * and true after onClientConnected; keys leave the map only through disconnectFrom.
	 */
	private ConcurrentHashMap<NioClient, Boolean> clientsOfNotary;
	private String hostAddress;
	private int serverPort;
	private NodeWorker nodeWorker;
	/**
	 * Topic to inbound channels that pubToSubscribers writes to; handleConnectionClose replaces
	 * each queue with a copy that lacks the closed channel.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> subscribersMap;
	private ConcurrentHashMap<String, List<String>> subscribersAllowedMap;
	private ConcurrentHashMap<String, List<String>> publishersAllowedMap;

	private ServerCallback serverCallback;
	private ClientCallback clientCallback;
	private CloneCallback cloneCallback;

	/**
	 * Comma-separated "host:port" entries, filled by connect from the KNS service or from the
	 * config.
	 */
	private String notariesList = null;
	private String[] notaries;
	private Logger logger;
	private boolean notaryNode;
	private ConcurrentHashMap<String, Boolean> syncingKCaches;
	/**
	 * Sent as decimal text in SUB messages; the notary constructor never reads it from config, so
	 * there it stays -1.
	 */
	private int watchdog = -1;

	private String deviceId;
	private String serialId;
	private String publicKey;
	private String privateKey;
	
	private LoadConfig config;

	// key of the encrypted device id store
	private final byte[] storeKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Describes a remote peer from an accepted channel; only name, address, port, channel and
	 * logger are set, and the maps, worker and server stay null.
	 */
	public Node(String nodeName, SocketChannel socketChannel, Logger logger) {
		notaryNode = false;
		this.nodeName = nodeName;
		hostAddress = socketChannel.socket().getInetAddress().getHostAddress();
		serverPort = socketChannel.socket().getPort();
		this.socketChannel = socketChannel;
		this.logger = logger;
	}

	/**
	 * Full node built from config: device id from the stored file, RSA key files created and read
	 * under the files path. Any failure is logged and rethrown as IllegalStateException, so
	 * callers never receive a half-built node.
	 */
	public Node(LoadConfig config) {
		try {
			this.config = config;
			logger = config.getLogger();
			// The stored bytes are turned into a String with the platform default charset.
			deviceId = new String(loadDeviceId(config, storeKey));
			watchdog = config.getWatchdog();
			notaryNode = false;
			socketChannel = SocketChannel.open();
			serverPort = config.getServerPort();
			nodeName = config.getNodeName();
			serialId = config.getSerialId();
			clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();
			subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>>();
			syncingKCaches = new ConcurrentHashMap<String, Boolean>();
			nodeWorker = new NodeWorker(this);
			// The server is only constructed here; connect runs it on its own thread.
			nioServer = new NioServer(serverPort, this);
			RSAUtil.generateKeyPairFiles(config.getFilesPath());
			publicKey = RSAUtil.readPublicKeyFromFile(config.getFilesPath());
			privateKey = RSAUtil.readPrivateKeyFromFile(config.getFilesPath());
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "init Exception");
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
			throw new IllegalStateException("Node init failed", e);
		}
	}

	/**
	 * Same setup, but the caller supplies the device id and key strings instead of loading files;
	 * publicKey must be Base64 because joinReq decodes it.
	 */
	public Node(LoadConfig config, String deviceId, String publicKey, String privateKey) {
		try {
			this.config = config;
			logger = config.getLogger();
			this.deviceId = deviceId;
			watchdog = config.getWatchdog();
			notaryNode = false;
			socketChannel = SocketChannel.open();
			serverPort = config.getServerPort();
			nodeName = config.getNodeName();
			serialId = config.getSerialId();
			clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();
			subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>>();
			syncingKCaches = new ConcurrentHashMap<String, Boolean>();
			nodeWorker = new NodeWorker(this);
			nioServer = new NioServer(serverPort, this);
			this.publicKey = publicKey;
			this.privateKey = privateKey;
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "init Exception");
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
			throw new IllegalStateException("Node init failed", e);
		}
	}

	/**
	 * Notary variant: the flag makes connect start the server watchdog, and the watchdog field is
	 * not taken from config.
	 */
	public Node(LoadConfig config, boolean notaryNode) {
		try {
			this.config = config;
			logger = config.getLogger();
			deviceId = new String(loadDeviceId(config, storeKey));
			this.notaryNode = notaryNode;
			socketChannel = SocketChannel.open();
			serverPort = config.getServerPort();
			nodeName = config.getNodeName();
			clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();
			serialId = config.getSerialId();
			subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>>();
			syncingKCaches = new ConcurrentHashMap<String, Boolean>();
			nodeWorker = new NodeWorker(this);
			nioServer = new NioServer(serverPort, this);
			RSAUtil.generateKeyPairFiles(config.getFilesPath());
			publicKey = RSAUtil.readPublicKeyFromFile(config.getFilesPath());
			privateKey = RSAUtil.readPrivateKeyFromFile(config.getFilesPath());
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "init Exception notaryNode=" + notaryNode);
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
			throw new IllegalStateException("Node init failed", e);
		}
	}

	/**
	 * Must be called once after construction. The HTTP fetch runs first, so an IOException from
	 * the KNS request leaves the threads unstarted.
	 */
	public void connect(ServerCallback serverCallback, ClientCallback clientCallback, CloneCallback cloneCallback) throws IOException {

		String knsUrl = config.getKnsURL();
		String privaChain = config.getPrivachain();
		if (knsUrl != null && privaChain != null) {
			// Lines of the response are joined with no separator and used as the list as-is; an
			// empty body gives a non-null empty list, so the config list is then not used.
			URL url = new URL(knsUrl + "/notaries?privachain=" + privaChain);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			StringBuffer content = new StringBuffer();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					content.append(inputLine);
				}
			} finally {
				con.disconnect();
			}
			notariesList = content.toString();
		}

		if (notariesList == null) {
			notariesList = config.getNotariesList();
		}
		// Callbacks reach the worker before its thread starts, so the first incoming message
		// already sees them.
		this.serverCallback = serverCallback;
		this.clientCallback = clientCallback;
		this.cloneCallback = cloneCallback;
		nodeWorker.setClientCallback(clientCallback);
		nodeWorker.setCloneCallback(cloneCallback);
		nodeWorker.setServerCallback(serverCallback);
		// With serverPort, this address is what equals and hashCode compare.
		hostAddress = InetAddress.getLocalHost().getHostAddress();
		new Thread(nioServer).start();
		new Thread(nodeWorker).start();
		if (isNotaryNode()) {
			nioServer.runWatchdog();
		}
		if (notariesList == null) {
			notaries = new String[0];
		} else {
			notaries = notariesList.split(",");
		}
		// connect to all notary nodes if exist
		for (int i = 0; i < notaries.length; i++) {
			String[] notariesInNode = notaries[i].split(":");
			try {
				connect(notariesInNode[0], Integer.parseInt(notariesInNode[1]));
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "connect bad host:port=" + Arrays.toString(notariesInNode));
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "connect IOException host=" + Arrays.toString(notariesInNode));
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
			}
		}
	}

	/**
	 * With no server callback, joinRes and rejoinRes reject every incoming join.
	 */
	public void connect(ClientCallback clientCallback, CloneCallback cloneCallback) throws IOException {
		connect(null, clientCallback, cloneCallback);
	}

	/**
	 * The link is registered as not connected before its thread starts; onClientConnected flips it
	 * to true.
	 */
	public void connect(String host, int port) throws IOException {
		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "[connect new NioClient] " + host + ":" + port);
		final NioClient nioClient = new NioClient(InetAddress.getByName(host), port, this);
		clientsOfNotary.put(nioClient, false);
		new Thread(nioClient).start();
	}

	/**
	 * Linear scan comparing the resolved IP of host and the port with each link's remote address.
	 * host is resolved again on every pass; a name that does not resolve throws
	 * UnknownHostException, and no match returns null.
	 */
	private NioClient findClient(String host, int port) throws UnknownHostException {
		Enumeration<NioClient> e = clientsOfNotary.keys();
		while (e.hasMoreElements()) {
			NioClient nioClient = e.nextElement();
			Socket socket = nioClient.getChannel().socket();
			String clientHostAddress = socket.getInetAddress().getHostAddress();
			int clientPort = socket.getPort();
			if (clientHostAddress.equals(InetAddress.getByName(host).getHostAddress()) && clientPort == port) {
				return nioClient;
			}
		}
		return null;
	}

	/**
	 * Matches by channel equality; returns null when no outbound link uses this channel.
	 */
	private NioClient findClientByChannel(SocketChannel channel) {
		Enumeration<NioClient> e = clientsOfNotary.keys();
		while (e.hasMoreElements()) {
			NioClient nioClient = e.nextElement();
			SocketChannel clientChannel = nioClient.getChannel();
			if (clientChannel.equals(channel)) {
				return nioClient;
			}
		}
		return null;
	}

	/**
	 * Acts on the first matching link: disconnect, stop, remove from the map, then notify the
	 * clone callback. Removing while iterating a ConcurrentHashMap view throws no
	 * ConcurrentModificationException, and the method returns right away. Returns false if nothing
	 * matched.
	 */
	public boolean disconnectFrom(String host, int port) throws UnknownHostException {
		Set<Entry<NioClient, Boolean>> entries = clientsOfNotary.entrySet();
		for (Entry<NioClient, Boolean> entryNode : entries) {
			Socket socket = entryNode.getKey().getChannel().socket();
			String clientHostAddress = socket.getInetAddress().getHostAddress();
			int clientPort = socket.getPort();
			if (clientHostAddress.equals(InetAddress.getByName(host).getHostAddress()) && clientPort == port) {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "[disconnect from NioClient] " + entryNode.getKey().getHostAddress() + ":"
						+ entryNode.getKey().getPort());
				entryNode.getKey().disconnect();
				entryNode.getKey().stop();
				clientsOfNotary.remove(entryNode.getKey());
				if (cloneCallback != null) {
					cloneCallback.onConnectionChanged(CLIENT_STATUS_DISCONNECTED, entryNode.getKey());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes only through a channel the server still tracks; any other non-null channel is closed
	 * instead, so a peer unknown to the server gets no data.
	 */
	private void sendToChannel(SocketChannel channel, byte[] buffer) {
		if (nioServer.hasChannel(channel)) {
			nioServer.sendBuffer(channel, buffer);
		} else {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
					logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "sendBuffer IOException");
					logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
				}
			}
		}

	}

	/**
	 * Bytes from an inbound peer: the null client tells the worker they came through NioServer.
	 * Always returns true.
	 */
	public boolean handleRead(SocketChannel socketChannel, ByteBuffer buffer) {
		nodeWorker.onDataReceived(socketChannel, buffer, null);
		return true;
	}

	/**
	 * Bytes from an outbound notary link, passed with its NioClient. Always returns true.
	 */
	public boolean handleRead(SocketChannel socketChannel, ByteBuffer buffer, NioClient client) {
		nodeWorker.onDataReceived(socketChannel, buffer, client);
		return true;
	}

	/**
	 * Each topic queue is rebuilt without the closed channel and replaced with put. Topics left
	 * with no subscribers keep an empty queue, and failures are only logged.
	 */
	public void handleConnectionClose(SocketChannel socketChannel) {
		try {
			Set<Entry<String, ConcurrentLinkedQueue<SocketChannel>>> entries = subscribersMap.entrySet();
			for (Entry<String, ConcurrentLinkedQueue<SocketChannel>> entry : entries) {
				ConcurrentLinkedQueue<SocketChannel> clients = new ConcurrentLinkedQueue<SocketChannel>();
				for (SocketChannel client : entry.getValue()) {
					if (!client.equals(socketChannel)) {
						clients.add(client);
					}
				}
				subscribersMap.put(entry.getKey(), clients);
			}
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "handleConnectionClose Exception");
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
		}
	}

	/**
	 * Each link encrypts with its own session key and IV, so every notary gets its own ciphertext.
	 * A link with no session key has not finished joining and is disconnected instead of being
	 * sent the message.
	 */
	public void sendToNotaryNodes(KMessage kMessage, boolean sendNow) {
		// send message to all notary nodes
		Enumeration<NioClient> e = clientsOfNotary.keys();
		while (e.hasMoreElements()) {
			NioClient nioClient = e.nextElement();
			if (nioClient.getSessionKey() != null) {
				nioClient.sendBuffer(kMessage.getEncryptedBytes(nioClient.getSessionKey(), nioClient.getIvBytes(), logger), sendNow);
			} else {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.WARNING, "sendToNotaryNodes you are not joined with " + nioClient.getDestDeviceId());
				nioClient.disconnect();
			}
		}
	}

	/**
	 * Resolves the link by host and port; if none exists the message is logged and dropped.
	 */
	public void sendToNotaryNode(String host, int port, KMessage kMessage, boolean sendNow) throws UnknownHostException {
		// send message to the notary node at host:port
		NioClient nioClient = findClient(host, port);
		if (nioClient == null) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "sendToNotaryNode nioClient not found host=" + host + " port=" + port);
			return;
		}
		sendToNotaryNode(nioClient, kMessage, sendNow);
	}

	public void sendToNotaryNode(NioClient nioClient, KMessage kMessage, boolean sendNow) {
		// send message to nioClient
		String devId = getDeviceId(nioClient.getChannel());
		if (nioClient.getSessionKey() != null) {
			nioClient.sendBuffer(kMessage.getEncryptedBytes(nioClient.getSessionKey(), nioClient.getIvBytes(), logger), sendNow);
		} else {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.WARNING, "sendToNotaryNode you are not joined with " + devId);
			nioClient.disconnect();
		}
	}

	/**
	 * Inbound peer: the device id comes from a reverse lookup of the channel, and the session key
	 * and IV come from it. A peer with no key has not joined, so it is warned about and its
	 * channel closed.
	 */
	public void sendToNode(SocketChannel socketChannel, KMessage kMessage) {
		String devId = getDeviceId(socketChannel);

		if (nioServer.getSocketSessionKeyMap().containsKey(devId)) {
			// Node have a session key with the corresponding node
			sendToChannel(socketChannel, kMessage.getEncryptedBytes(nioServer.getSocketSessionKeyMap().get(devId),
					nioServer.getSocketIVMap().get(devId), logger));
		} else {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.WARNING, "sendToNode you are not joined with " + devId);
			nioServer.close(socketChannel);
		}
	}

	public void joinReq(String host, int port) throws UnknownHostException {
		NioClient nioClient = findClient(host, port);
		if (nioClient == null) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "joinReq nioClient not found host=" + host + " port=" + port);
			return;
		}
		joinReq(nioClient);
	}

	/**
	 * Sends REJOIN_REQ when this link already holds a session key from an earlier join, otherwise
	 * JOIN_REQ. The message is sent unencrypted because a session key may not exist yet, and it
	 * carries the device id, serial id and raw public key bytes decoded from Base64.
	 */
	public void joinReq(NioClient nioClient) {
		byte joinStatus = KMessage.JOIN_REQ;
		if (nioClient.getSessionKey() != null) {
			joinStatus = KMessage.REJOIN_REQ;
		}
		byte[][] body = new byte[5][];

		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.JOIN)).array();
		body[KMessage.FRAME_SERIALID] = serialId.getBytes();
		body[KMessage.FRAME_SUB_TYPE] = ByteBuffer.allocate(1).put(joinStatus).array();
		body[KMessage.FRAME_PUBLIC_KEY] = Base64.getDecoder().decode(publicKey);

		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node joinReq");
		final KMessage kMessage = new KMessage(body);
		nioClient.sendBuffer(kMessage.getBytes(), true);
	}

	/**
	 * Accepts a peer only if serverCallback.publicKeyExist confirms its device id, public key and
	 * key serial; otherwise a JOIN_REJECT goes back.
	 */
	public void joinRes(SocketChannel socketChannel, String pubKey, String devKeySer, String remDevId) {

		// with no server callback, no device can be checked and none is accepted
		if (serverCallback == null || !serverCallback.publicKeyExist(remDevId, pubKey, devKeySer)) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.WARNING, "deviceId " + remDevId
					+ " not found in /Quateria_Keys or not corresponding with this public key");
			sendJoinReject(socketChannel, remDevId);
			return;
		}

		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node send joinRes, save keys for deviceId=" + remDevId);
		byte[][] body = new byte[6][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.JOIN)).array();
		body[KMessage.FRAME_SERIALID] = "".getBytes();
		body[KMessage.FRAME_SUB_TYPE] = ByteBuffer.allocate(1).put(KMessage.JOIN_RES).array();
		// A fresh AES key and IV are each RSA-encrypted with the peer's public key and sent in the
		// clear reply, then stored under the remote device id for sendToNode. On a crypto error
		// nothing is sent or stored.
		try {
			byte[] aesKey = AESKeyGenerator.getAESKey();
			byte[] iv = AESKeyGenerator.getIV();
			body[KMessage.FRAME_SESSION_KEY] = RSAUtil.encrypt(aesKey, pubKey);
			body[KMessage.FRAME_IV] = RSAUtil.encrypt(iv, pubKey);
			sendToChannel(socketChannel, new KMessage(body).getBytes());
			nioServer.getSocketSessionKeyMap().put(remDevId, aesKey);
			nioServer.getSocketIVMap().put(remDevId, iv);
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException e) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "joinRes generate AES Key error " + e.getLocalizedMessage());
		}
	}

	/**
	 * A device id with no stored session key falls back to a full join with new keys. Otherwise
	 * the public key is checked again and REJOIN_RES goes back without key frames, so the peer
	 * keeps its earlier key and IV.
	 */
	public void rejoinRes(SocketChannel socketChannel, String pubKey, String devKeySer, String remDevId) {

		if (nioServer.getSocketSessionKeyMap().get(remDevId) == null) {
			// no session to resume: a plain join answers it
			joinRes(socketChannel, pubKey, devKeySer, remDevId);
			return;
		}
		// with no server callback, no device can be checked and none is accepted
		if (serverCallback == null || !serverCallback.publicKeyExist(remDevId, pubKey, devKeySer)) {
			logger.log_srvMsg("QuateriaMQ","Node", Logger.WARNING, "deviceId " + remDevId
					+ " not found in /Quateria_Keys or not corresponding with this public key");
			sendJoinReject(socketChannel, remDevId);
			return;
		}
		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node send rejoinRes for deviceId=" + remDevId);
		byte[][] body = new byte[4][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.JOIN)).array();
		body[KMessage.FRAME_SERIALID] = "".getBytes();
		body[KMessage.FRAME_SUB_TYPE] = ByteBuffer.allocate(1).put(KMessage.REJOIN_RES).array();
		sendToChannel(socketChannel, new KMessage(body).getBytes());
	}

	/**
	 * Unencrypted four-frame reply carrying JOIN_REJECT; the channel is left open here.
	 */
	private void sendJoinReject(SocketChannel socketChannel, String remDevId) {
		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node send joinReject for deviceId=" + remDevId);
		byte[][] body = new byte[4][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.JOIN)).array();
		body[KMessage.FRAME_SERIALID] = "".getBytes();
		body[KMessage.FRAME_SUB_TYPE] = ByteBuffer.allocate(1).put(KMessage.JOIN_REJECT).array();
		sendToChannel(socketChannel, new KMessage(body).getBytes());
	}

	/**
	 * Sends SUB over the single notary link using this channel, encrypted through
	 * sendToNotaryNode, so that link must have finished joining. With watchdog -1 the frame holds
	 * the text "-1".
	 */
	public void subscribe(SocketChannel socketChannel) {
		NioClient nioClient = findClientByChannel(socketChannel);
		if (nioClient == null) {
			try {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "subscribe nioClient not found " + socketChannel.getRemoteAddress().toString());
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "subscribe IOException");
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
			}
			return;
		}
		byte[][] body = new byte[4][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SUB)).array();
		body[KMessage.FRAME_SERIALID] = serialId.getBytes();
		body[KMessage.FRAME_WATCHDOG] = String.valueOf(watchdog).getBytes();
		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node subscribe");
		final KMessage kMessage = new KMessage(body);
		sendToNotaryNode(nioClient, kMessage, true);
	}

	/**
	 * Same SUB message as subscribe, sent immediately to every notary link.
	 */
	public void subscribeToNotaryNodes() throws InterruptedException {
		byte[][] body = new byte[4][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SUB)).array();
		body[KMessage.FRAME_SERIALID] = serialId.getBytes();
		body[KMessage.FRAME_WATCHDOG] = String.valueOf(watchdog).getBytes();
		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node subscribe");
		final KMessage kMessage = new KMessage(body);
		sendToNotaryNodes(kMessage, true);
	}

	public void getSnapshotFromNotaryNodes(String cachePathSeq, boolean snapshotForAllCaches, boolean extra)
			throws InterruptedException {
		byte[][] body = new byte[4][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();

		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SNAPSHOTREQ)).array();
		body[KMessage.FRAME_ADDRESS] = cachePathSeq.getBytes();
		body[KMessage.FRAME_SNASPHOT_TYPE] = new byte[1];
		// Bit 0 asks for all caches, bit 1 for extra data: extra=true with all=false gives 2, and
		// both true gives 3.
		body[KMessage.FRAME_SNASPHOT_TYPE][0] = (byte) ((extra ? 2 : 0) | (snapshotForAllCaches ? 1 : 0));
		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node getSnapshotFromNotaryNodes snapshotForAllCaches=" + snapshotForAllCaches);
		logger.log_srvMsg("QuateriaMQ","Node", Logger.VERB, "Node getSnapshotFromNotaryNodes cachePathSeq=" + cachePathSeq);
		final KMessage kMessage = new KMessage(body);
		// Queued rather than sent at once (sendNow false).
		sendToNotaryNodes(kMessage, false);
	}

	public void getSnapshot(SocketChannel socketChannel, String cachePathSeq, boolean snapshotForAllCaches, boolean extra)
			throws InterruptedException {
		NioClient nioClient = findClientByChannel(socketChannel);
		if (nioClient == null) {
			try {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "getSnapshot nioClient not found " + socketChannel.getRemoteAddress().toString());
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, "getSnapshot IOException");
				logger.log_srvMsg("QuateriaMQ","Node", Logger.ERR, e);
			}
			return;
		}
		byte[][] body = new byte[4][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.SNAPSHOTREQ)).array();
		body[KMessage.FRAME_ADDRESS] = cachePathSeq.getBytes();
		body[KMessage.FRAME_SNASPHOT_TYPE] = new byte[1];
		body[KMessage.FRAME_SNASPHOT_TYPE][0] = (byte) ((extra ? 2 : 0) | (snapshotForAllCaches ? 1 : 0));

		logger.log_srvMsg("QuateriaMQ","Node", Logger.INFO, "Node getSnapshot snapshotForAllCaches=" + snapshotForAllCaches
				+ " cachePathsSeq=" + cachePathSeq);
		final KMessage kMessage = new KMessage(body);
		sendToNotaryNode(nioClient, kMessage, false);
	}

	/**
	 * Request name and parameter go immediately to every notary link.
	 */
	public void sendNodeActionRequest(String mRequest, String mParam) {
		byte[][] body = new byte[4][];
		body[KMessage.FRAME_DEVICE_ID] = deviceId.getBytes();
		body[KMessage.FRAME_TYPE] = ByteBuffer.allocate(1).put(KMessage.encodeType(KMessage.NODEACTION)).array();
		body[KMessage.NODEACTION_REQUEST] = mRequest.getBytes();
		body[KMessage.NODEACTION_FILENAME] = mParam.getBytes();
		logger.log_srvMsg("QuateriaMQ","Node", Logger.DEBUG, "Node sendNodeActionRequest request=" + mRequest);
		final KMessage kMessage = new KMessage(body);
		sendToNotaryNodes(kMessage, true);
	}

	public String getNotariesList() {
		return notariesList;
	}

	public NioServer getNioServer() {
		return nioServer;
	}

	public ClientCallback getClientCallBack() {
		return clientCallback;
	}

	public CloneCallback getCloneCallback() {
		return cloneCallback;
	}

	public ServerCallback getServerCallBack() {
		return serverCallback;
	}

	public Logger getLogger() {
		return logger;
	}

	public NodeWorker getNodeWorker() {
		return nodeWorker;
	}

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public String getNodeName() {
		return nodeName;
	}

	public boolean isNotaryNode() {
		return notaryNode;
	}

	/**
	 * Identity is host address plus port only, so two Node objects with different names or
	 * channels but the same address and port are equal. A config-built node has no hostAddress
	 * until connect, so its hash changes then.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hostAddress == null) ? 0 : hostAddress.hashCode());
		result = prime * result + serverPort;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Node other = (Node) obj;
		if (hostAddress == null) {
			if (other.hostAddress != null) {
				return false;
			}
		} else if (!hostAddress.equals(other.hostAddress)) {
			return false;
		}
		if (serverPort != other.serverPort) {
			return false;
		}
		return true;
	}

	/**
	 * put also adds a link that was not yet in the map.
	 */
	public void onClientConnected(NioClient nioClient) {
		clientsOfNotary.put(nioClient, true);
	}

	/**
	 * Only updates a known link, so a late disconnect event does not re-add a link that
	 * disconnectFrom removed.
	 */
	public void onClientDisconnected(NioClient nioClient) {
		if (clientsOfNotary.containsKey(nioClient)) {
			clientsOfNotary.put(nioClient, false);
		}
	}

	public ConcurrentHashMap<String, Boolean> getSyncingKCaches() {
		return syncingKCaches;
	}

	public ConcurrentHashMap<NioClient, Boolean> getClientsOfNotary() {
		return clientsOfNotary;
	}

	/**
	 * Sends a quateria message to all subscribers of the specified topic.
	 * 
	 * @param topic the topicId of the notification
	 * @param msg   the notification object.
	 */

	public void pubToSubscribers(String topic, KMessage msg) {
		// An unknown topic is a no-op. Each subscriber goes through sendToNode, so a subscriber
		// with no session key is closed instead of receiving the message.
		ConcurrentLinkedQueue<SocketChannel> clients = subscribersMap.get(topic);
		if (clients == null) {
			return;
		}
		for (SocketChannel client : clients) {
			sendToNode(client, msg);
		}
	}

	/**
	 * Sets the network availability on every client connected to a notary node.
	 * 
	 * @param status - true to set available false else.
	 */
	public void setNetworkAvailable(boolean status) {
		// Passes the flag to every outbound notary link, connected or not.
		Set<Entry<NioClient, Boolean>> entries = clientsOfNotary.entrySet();
		for (Entry<NioClient, Boolean> entryNode : entries) {
			entryNode.getKey().setNetworkAvailable(status);
		}
	}

	/**
	 * Reverse linear search of the server's device-to-channel map; the first match wins. With no
	 * match the default is returned, so sendToNode finds no session key and closes the channel.
	 */
	public String getDeviceId(SocketChannel socketChannel) {
		String devIdChannel = "";
		Set<Entry<String, SocketChannel>> entries = nioServer.getSocketDevIdMap().entrySet();
		for (Entry<String, SocketChannel> entryNode : entries) {
			if (entryNode.getValue().equals(socketChannel)) {
				devIdChannel = entryNode.getKey();
				break;
			}
		}
		return devIdChannel;
	}

	/**
	 * Opens the "deviceID" store under the files path and, when it holds no id yet, saves one
	 * built from BytesArray.getDevID plus "_" and the server port, for example "<id>_7000". The
	 * stored string's bytes are returned.
	 */
	private static byte[] loadDeviceId(LoadConfig config, byte[] key) {
		while (true) {
			Logger logger = config.getLogger();
			try {
				String filesPath = config.getFilesPath();
				boolean generateMacAddr = config.getGenerateMacAddr();
				KKeyStore keyStore = new KKeyStore(filesPath, "deviceID", key, logger);
				if (keyStore.getKey("deviceID").equals("")) {
					keyStore.putKey("deviceID", BytesArray.getDevID(generateMacAddr).toString() + "_" + config.getServerPort());
					if (logger != null) {
						logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.INFO, "deviceID saved in a crypted file");
					}
				}
				byte[] deviceIDCrypted = keyStore.getKey("deviceID").getBytes();
				if (logger != null) {
					logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.INFO, "setDevId deviceID=" + new String(deviceIDCrypted));
				}
				return deviceIDCrypted;
			} catch (Exception e) {
				if (logger != null) {
					logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, "setDevId Exception");
					logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, e);
					// drop the unreadable store and retry
					File deviceIDFile = new File(config.getFilesPath(), "deviceID");
					if (deviceIDFile.exists() && deviceIDFile.delete()) {
						continue;
					}
				}
			}
			return null;
		}
	}

	public int getServerPort() {
		return serverPort;
	}

	/**
	 * Returns the live map shared with the worker, not a copy; changes through it affect
	 * pubToSubscribers.
	 */
	public ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> getSubscribersMap() {
		return subscribersMap;
	}

	public ConcurrentHashMap<String, List<String>> getSubscribersAllowedMap() {
		return subscribersAllowedMap;
	}

	public ConcurrentHashMap<String, List<String>> getPublishersAllowedMap() {
		return publishersAllowedMap;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

}
