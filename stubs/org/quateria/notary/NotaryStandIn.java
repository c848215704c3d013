/*
 * STAND-IN for the notary node server, which is not part of this code and can't be had. It is the
 * project's own Node started as a notary (new Node(config, true)), so joining, encryption,
 * heartbeats and the wire format are the project's; only this ServerCallback is the stand-in. It
 * keeps its caches and their ledgers in memory, sequences publications, answers subscriptions,
 * snapshots, addTable and ledger queries, and can answer the KNS notaries lookup. Like every
 * notary Node, its watchdog ends the process after 60 s in which no client sent anything.
 * Start: NotaryStandIn <properties>, LoadConfig's keys plus CACHES, ALLOWED_DEVICES and KNS_PORT.
 */
package org.quateria.notary;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.quateria.cache.lib.KMsg;
import org.quateria.cache.lib.KProps;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.ServerCallback;
import org.quateria.node.rest.lib.RequestParser;
import org.quateria.util.Logger;

public class NotaryStandIn implements ServerCallback {

	/** One cache: its sequence, its ledger in sequence order and its live keys. */
	private static final class Cache {
		long sequence = -1;
		List<KMsg> ledger = new ArrayList<>();
		Map<String, KMsg> live = new TreeMap<>();

		long highestLive() {
			return live.values().stream().mapToLong(KMsg::getSequence).max().orElse(-1);
		}
	}

	private Node node;
	private Logger logger;
	private Set<String> allowedDevices = new HashSet<>();
	private Map<String, Cache> caches = new LinkedHashMap<>();
	private long globalSequence = -1;
	/** userToken@address -> {start, end} ledger indexes of the page last served */
	private Map<String, int[]> pages = new TreeMap<>();
	private ScheduledExecutorService expirer = Executors.newSingleThreadScheduledExecutor();

	public NotaryStandIn(LoadConfig config) throws IOException {
		logger = config.getLogger();
		for (String address : config.getProperties().getProperty("CACHES", "").split(",")) {
			if (!address.isEmpty()) addCache(address);
		}
		for (String device : config.getProperties().getProperty("ALLOWED_DEVICES", "").split(",")) {
			if (!device.isEmpty()) allowedDevices.add(device);
		}
		node = new Node(config, true);
		node.connect(this, null, null);
		String knsPort = config.getProperties().getProperty("KNS_PORT");
		if (knsPort != null) {
			HttpServer kns = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(knsPort)), 0);
			kns.createContext("/notaries", exchange -> {
				byte[] answer = ("127.0.0.1:" + config.getServerPort()).getBytes();
				exchange.sendResponseHeaders(200, answer.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			});
			kns.start();
		}
		System.out.println("notary stand-in on port " + config.getServerPort() + ", deviceId " + node.getDeviceId());
	}

	public static void main(String[] args) throws IOException {
		new NotaryStandIn(new LoadConfig(args[0]));
	}

	@Override
	public synchronized void putData(SocketChannel channel, KMessage data) {
		KMsg msg = KMsg.setMessage(data);
		switch (msg.getType()) {
			case KMessage.SUB:
				for (String address : caches.keySet()) {
					subscribe(address, channel);
				}
				break;
			case KMessage.SNAPSHOTREQ:
				snapshot(channel, new String(msg.getFrame(KMessage.FRAME_ADDRESS)), msg.isSnapshotForAllCaches());
				break;
			case KMessage.PUB:
				publish(msg);
				break;
			case KMessage.ADMIN:
				if (msg.getKey().equals("addTable") && msg.getAddress().equals("/Quateria_requests")) {
					addTable(new String(msg.getBody(), KMsg.CHARSET));
				}
				break;
			case KMessage.NODEACTION:
				nodeAction(channel, new String(msg.getFrame(KMessage.NODEACTION_REQUEST)),
						new String(msg.getFrame(KMessage.NODEACTION_FILENAME)));
				break;
			default:
				logger.log_srvMsg("QuateriaNotary", "StandIn", Logger.WARNING, "ignored message type " + msg.getType());
		}
	}

	private void addCache(String address) {
		caches.putIfAbsent(address, new Cache());
	}

	private void subscribe(String address, SocketChannel channel) {
		ConcurrentLinkedQueue<SocketChannel> subscribers = node.getSubscribersMap()
				.computeIfAbsent(address, a -> new ConcurrentLinkedQueue<>());
		if (!subscribers.contains(channel)) subscribers.add(channel);
	}

	/**
	 * @param addressSeqs "addr,seq,addr,seq," the addresses asked for, each from its sequence
	 * @param all the cache list first, then every other cache from the start
	 */
	private void snapshot(SocketChannel channel, String addressSeqs, boolean all) {
		Map<String, Long> from = new LinkedHashMap<>();
		String[] parts = addressSeqs.split(",");
		for (int i = 0; i + 1 < parts.length; i += 2) {
			from.put(parts[i], Long.parseLong(parts[i + 1]));
		}
		if (all) {
			node.sendToNode(channel, control("", "QUATERIA_CACHE_LIST", String.join(",", caches.keySet())));
			for (String address : caches.keySet()) {
				from.putIfAbsent(address, -1L);
			}
		}
		for (Map.Entry<String, Long> entry : from.entrySet()) {
			if (caches.containsKey(entry.getKey())) sendCache(channel, entry.getKey(), entry.getValue());
		}
	}

	private void sendCache(SocketChannel channel, String address, long fromSequence) {
		Cache cache = caches.get(address);
		KMsg begin = control(address, "BEGINMEMCACHE", "");
		begin.setPrevious(fromSequence + 1);
		node.sendToNode(channel, begin);
		for (KMsg entry : cache.ledger) {
			if (entry.getSequence() > fromSequence) node.sendToNode(channel, copy(entry, KMessage.SNAPSHOTRESP));
		}
		KMsg end = control(address, "ENDMEMCACHE", "");
		end.setSequence(cache.sequence);
		end.setPrevious(cache.highestLive());
		node.sendToNode(channel, end);
	}

	private void publish(KMsg msg) {
		String address = msg.getAddress();
		Cache cache = caches.get(address);
		if (cache == null) {
			logger.log_srvMsg("QuateriaNotary", "StandIn", Logger.WARNING, "publish on unknown address " + address + " dropped");
			return;
		}
		msg.setPrevious(cache.highestLive());
		msg.setSequence(++cache.sequence);
		msg.setGlobalSequence(++globalSequence);
		Date now = new Date();
		msg.setProp("date", "%tF", now);
		msg.setProp("time", "%tT", now);
		msg.setType(KMessage.PUB);
		msg.constructHeader();
		if (msg.getBodySize() > 0) cache.live.put(msg.getKey(), msg);
		else cache.live.remove(msg.getKey());
		cache.ledger.add(msg);
		logger.log_srvMsg("QuateriaNotary", "StandIn", Logger.INFO, "publish " + address + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
		node.pubToSubscribers(address, copy(msg, KMessage.LEADER_PUB));
		int ttl;
		try {
			ttl = Integer.parseInt(msg.getProp("ttl"));
		} catch (NumberFormatException e) {
			ttl = -1;
		}
		if (ttl > 0) {
			String key = msg.getKey();
			long sequence = msg.getSequence();
			expirer.schedule(() -> expire(address, key, sequence), ttl, TimeUnit.SECONDS);
		}
	}

	private synchronized void expire(String address, String key, long sequence) {
		KMsg current = caches.get(address).live.get(key);
		if (current != null && current.getSequence() == sequence) {
			KMsg delete = new KMsg();
			delete.getMessage(node.getDeviceId(), KMessage.PUB, address, key, new byte[0], new KProps("-1"));
			publish(delete);
		}
	}

	private void addTable(String address) {
		if (address.isEmpty()) return;
		addCache(address);
		Set<SocketChannel> channels = new HashSet<>();
		node.getSubscribersMap().values().forEach(channels::addAll);
		KMsg cacheList = control("", "QUATERIA_CACHE_LIST", String.join(",", caches.keySet()));
		for (SocketChannel channel : channels) {
			subscribe(address, channel);
			node.sendToNode(channel, cacheList);
			sendCache(channel, address, -1);
		}
	}

	/**
	 * Answers a /ledger query with BEGINHISTO, one message per entry (its bytes as body), ENDHISTO.
	 */
	private void nodeAction(SocketChannel channel, String request, String fileName) {
		List<KMsg> entries = new ArrayList<>();
		try {
			URI uri = new URI(request);
			Map<String, Object> params = RequestParser.getQueryParams(uri.getQuery());
			String address = (String) params.get("address");
			Cache cache = caches.get(address);
			if (cache != null) entries = query(cache, uri.getPath(), params, params.get("userToken") + "@" + address);
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaNotary", "StandIn", Logger.WARNING, "ledger query " + request + " answered empty: " + e);
		}
		node.sendToNode(channel, history("BEGINHISTO", new byte[0], fileName));
		for (KMsg entry : entries) {
			node.sendToNode(channel, history("HISTO", entry.getByteArray(), fileName));
		}
		node.sendToNode(channel, history("ENDHISTO", new byte[0], fileName));
	}

	private List<KMsg> query(Cache cache, String path, Map<String, Object> params, String user) {
		List<KMsg> ledger = cache.ledger;
		int size = ledger.size();
		List<KMsg> found = new ArrayList<>();
		int start;
		int end;
		switch (path) {
			case "/ledger/bySequence":
				long seq = Long.parseLong((String) params.get("seq"));
				ledger.stream().filter(m -> m.getSequence() == seq).forEach(found::add);
				return found;
			case "/ledger/betweenSequences":
				long fromSeq = Long.parseLong((String) params.get("fromSeq"));
				long toSeq = Long.parseLong((String) params.get("toSeq"));
				ledger.stream().filter(m -> m.getSequence() >= fromSeq && m.getSequence() <= toSeq)
						.limit(Math.max(0, Integer.parseInt((String) params.get("pageSize")))).forEach(found::add);
				return found;
			case "/ledger/fromLast":
				return new ArrayList<>(ledger.subList(Math.max(0, size - Math.max(0, Integer.parseInt((String) params.get("n")))), size));
			default:
				break;
		}
		int pageSize = Math.max(0, Integer.parseInt((String) params.get("pageSize")));
		int[] last = pages.get(user);
		if (path.equals("/ledger/firstSearch") || path.equals("/ledger/nextSearch") && last == null) {
			start = 0;
			end = Math.min(pageSize, size);
		} else if (path.equals("/ledger/lastSearch") || path.equals("/ledger/previousSearch") && last == null) {
			start = Math.max(0, size - pageSize);
			end = size;
		} else if (path.equals("/ledger/nextSearch")) {
			start = Math.min(last[1], size);
			end = Math.min(start + pageSize, size);
		} else if (path.equals("/ledger/previousSearch")) {
			end = Math.min(last[0], size);
			start = Math.max(0, end - pageSize);
		} else {
			return found;
		}
		pages.put(user, new int[] { start, end });
		return new ArrayList<>(ledger.subList(start, end));
	}

	/** A snapshot marker or the cache list: SNAPSHOTRESP, carried like any cache message. */
	private KMsg control(String address, String key, String body) {
		KMsg msg = new KMsg();
		msg.getMessage(node.getDeviceId(), KMessage.SNAPSHOTRESP, address, key, body.getBytes(KMsg.CHARSET), new KProps("-1"));
		return msg;
	}

	private KMsg history(String key, byte[] body, String fileName) {
		KProps props = new KProps();
		props.setProp("fileName", "%s", fileName);
		KMsg msg = new KMsg();
		msg.getMessage(node.getDeviceId(), KMessage.REQUEST_PUB, "", key, body, props);
		return msg;
	}

	/** A copy of a ledger entry under another type, so the ledger itself is never changed. */
	private static KMsg copy(KMsg entry, byte type) {
		KMsg copy = KMsg.setMessage(KMessage.build(entry.getByteArray()));
		copy.setType(type);
		return copy;
	}

	@Override
	public void nodeConnected(Node node) {
		logger.log_srvMsg("QuateriaNotary", "StandIn", Logger.INFO, "node connected");
	}

	@Override
	public void nodeDisconnected(Node node) {
		logger.log_srvMsg("QuateriaNotary", "StandIn", Logger.INFO, "node disconnected");
	}

	@Override
	public boolean publicKeyExist(String deviceId, String publicKey, String serialId) {
		return allowedDevices.isEmpty() || allowedDevices.contains(deviceId);
	}
}
