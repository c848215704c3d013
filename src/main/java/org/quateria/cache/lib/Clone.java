/*
 * Keeps local replicas of addressed key-value caches, fed by messages from notary nodes through
 * Node, and sends writes and cache requests back to those notary nodes. Incoming messages enter
 * through set. PUB and LEADER_PUB are publications checked by processPubMsg and checkSequence, and
 * SNAPSHOTRESP carries the cache list and the BEGINMEMCACHE/ENDMEMCACHE snapshot markers.
 * channelAddresses records, per connected channel, the addresses whose snapshot is still running.
 * Publications for those addresses wait in the cache's snapshot pending queue until the end marker
 * arrives. A sequence gap triggers resyncCaches, which asks for a snapshot from the last stored
 * sequence. On a notary node, stored messages go to cloneListener instead of the local cache.
 */
package org.quateria.cache.lib;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.CloneListener;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

public class Clone
{
	private ClonePreferences preferences;
	private Node node;
	protected Logger logger;
	
	/**
	 * Addresses that have completed a snapshot, so onCacheSynchronized fires only the first time
	 * an address is seen here.
	 */
	private ArrayList<String> syncedAddresses = new ArrayList<>();
	private ConcurrentHashMap<String, KCache> memCaches = new ConcurrentHashMap<>();
	/**
	 * Comparator per address, used to rebuild a cache's key ordering. addCache always resets an
	 * entry to StringComparator.
	 */
	private ConcurrentHashMap<String, Comparator<String>> cacheComparators = new ConcurrentHashMap<>(); 
	
	/**
	 * Selects the storage path: true routes stored messages to cloneListener and leaves local
	 * sequence adjustments to other code.
	 */
	private boolean notaryNode = false;
	/**
	 * Per connected channel, the addresses whose snapshot was requested and has not yet ended. The
	 * lists are plain ArrayLists, so every read and change is done inside synchronized
	 * (channelAddresses).
	 */
	private ConcurrentHashMap<SocketChannel, ArrayList<String>> channelAddresses = new ConcurrentHashMap<>();
	private CloneListener cloneListener;
	/**
	 * On a notary node, onJoined requests snapshots only once this is true.
	 */
	private AtomicBoolean notarySynchronized = new AtomicBoolean(false);
	
	/**
	 * @param preferences
	 */
	public Clone(ClonePreferences preferences)
	{
		this.preferences = preferences;
		logger = new Logger(preferences.getLoadConfig().getFilesPath());
		node = new Node(preferences.getLoadConfig());
		notaryNode = node.isNotaryNode();
	}
	
	/**
	 * @param preferences
	 * @param onlyClient
	 */
	public Clone(ClonePreferences preferences, boolean onlyClient)
	{
		this.preferences = preferences;
		logger = new Logger(preferences.getLoadConfig().getFilesPath());
		node = new Node(preferences.getLoadConfig(), onlyClient);
		// Here the notary flag follows onlyClient, not node.isNotaryNode(), so a client-only clone
		// stores through cloneListener.
		notaryNode = onlyClient;
	}
	
	/**
	 * Allows you to force the node type
	 * @param preferences
	 * @param loadConfig
	 * @param packageName
	 * @param nodeName
	 * @param version
	 */
	public Clone(ClonePreferences preferences, LoadConfig loadConfig, String packageName, String nodeName, String version)
	{
		this.preferences = preferences;
		logger = new Logger(preferences.getLoadConfig().getFilesPath());
		// The node uses the given loadConfig, while the logger still takes its path from the
		// preferences' config.
		node = new Node(loadConfig, packageName, nodeName,version);
		notaryNode = node.isNotaryNode();
	}
	
	/**
	 * Connects without a callback
	 */
	public void connect()
	{
		connect(null);
	}
	
	/**
	 * @param callback
	 */
	public void connect(ClientCallback callback)
	{
		try
		{
			// The IOException is only logged, so the caller gets no sign that the connection
			// failed.
			node.connect(callback, new CloneCallbackAdapter(this));
		}
		catch (IOException e)
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
		}
	}
	
	public ConcurrentHashMap<String, KCache> getMemCaches()
	{
		return memCaches;
	}
	
	/**
	 * Returns a cache starting from its address
	 * @param address
	 * @return
	 */
	public KCache getMemCache(String address)
	{
		return memCaches.get(address);
	}
	
	/**
	 * @param address
	 * @param key
	 * @return
	 */
	public KMsg get(String address, String key)
	{
		KCache memCache = getMemCache(address);
		if(memCache != null)
		{
			// Null means either an unknown address or a missing key. The cast relies on every
			// stored value being a KMsg.
			return (KMsg) memCache.getKvmap().get(key);
		}		
		return null;
	}
	
	/**
	 * Puts a value in a key from a specific cache TTL can be used on the key
	 * 
	 * @param address
	 * @param key
	 * @param value
	 * @param props
	 * @return
	 */
	public boolean put(String address, String key, byte[] value, KProps props)
	{	
		// only alphanumerics, space and :.@+_-/ characters
		String regex = "^[a-z0-9[ :.@+_-[/]]]+$";		
		// The pattern is anchored with ^ and $, so find() must match the whole key, and + rejects
		// an empty key. CASE_INSENSITIVE also admits upper-case letters.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(key);
		if(!matcher.find())
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put key not accepted key="+key);
			return false;
		}
		// Only addresses already held locally can be written. An unknown address returns false and
		// nothing is sent.
		if(!memCaches.containsKey(address))
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put invalid address="+address
					+" or you are not allowed on this address");
			return false;
		}
		KMsg msg = new KMsg();
		// The local cache is not changed here; it changes only when the message comes back through
		// set. True means the message was handed to the notary nodes, not that it was stored.
		node.sendToNotaryNodes(msg.getMessage(node.getDeviceId(), KMessage.PUB, address, key, value, props), true);
		return true;
	}
	
	/**
	 * Puts a value in a key from a specific cache without TTL
	 * @param address
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean put(String address, String key, byte[] value)
	{
		// KProps("-1") is the no-TTL value, as in the other overloads.
		return put(address, key, value, new KProps("-1"));
	}
	
	/**
	 * Puts a string in a key from a specific cache without TTL
	 * 
	 * @param address
	 * @param key
	 * @param string
	 * @return
	 */
	public boolean put(String address, String key, String string)
	{
		return put(address, key, string.getBytes(), new KProps("-1"));
	}
	
	/**
	 * Puts a value in a key from a specific cache. TTL can be used on the key
	 * 
	 * @param address
	 * @param key
	 * @param value
	 * @param ttl is the time to live
	 * @return
	 */
	public boolean put(String address, String key, byte[] value, int ttl)
	{		
		try
		{
			return put(address, key, value, new KProps(String.valueOf(ttl)));
		}
		catch(Exception e)
		{
			// Any exception while building the props, not only a bad TTL, ends here and yields
			// false.
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put invalid ttl="+ttl);
		}
		return false;
	}
	
	public boolean remove(String address, String key)
	{
		// Removal is a put of an empty value with no TTL, so it passes the same key and address
		// checks.
		return put(address, key, "".getBytes());
	}
	
	
	/**
	 * Requests a new cache only if it does not already exist
	 * 
	 * @param address
	 * @return
	 */
	public boolean addAddressRequest(String address)
	{
		// Only local addresses are compared. With no caches, the split yields a single empty
		// string.
		for (String addr : getAddressesStr().split(","))
		{
			if(addr.equals(address))
			{
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "address "+addr+" already exist");
				return false;
			}
		}
		KMsg msg = new KMsg();
		// No cache is created here. Caches are added locally only when a QUATERIA_CACHE_LIST message
		// names them.
		node.sendToNotaryNodes(msg.getMessage(node.getDeviceId(), KMessage.ADMIN, "/Quateria_requests", "addTable", address.getBytes(), new KProps("-1")), true);
		return true;
	}
	
	/**
	 * Sends a node action request
	 * 
	 * @param nodeActionRequest
	 * @param nodeActionParam
	 */
	public void sendNodeActionRequest(String nodeActionRequest, String nodeActionParam)
	{
		node.sendNodeActionRequest(nodeActionRequest, nodeActionParam);
	}

	/**
	 * Set new memCache comparator
	 * 
	 * @param comparator
	 * @param address
	 */
	public void setCacheComparator(Comparator<String> comparator, String address)
	{
		logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "setCacheComparator address="+address);
		KCache memCache;
		if(memCaches != null)
		{
			memCache = memCaches.get(address);
			// A skip list's ordering is fixed when it is built, so changing the comparator means
			// building a new map and reinserting every message under its own key.
			ConcurrentSkipListMap<String, KMessage> newKvmap = new ConcurrentSkipListMap<>(comparator);
			if(memCache != null)
			{
				// storeLocal holds the same lock, so no message is stored between the copy and
				// the swap.
				synchronized (memCache)
				{
					if (memCache.getKvmap().size() > 0)
					{
						for (Map.Entry<String, KMessage> element : memCache.getKvmap().entrySet())
						{
							KMsg value = (KMsg) element.getValue();
							newKvmap.put(value.getKey(), value);
						}
					}
					// The map is replaced rather than changed, so code still holding the old map
					// keeps seeing the old ordering.
					memCache.setKvmap(newKvmap);
				}
			}
			// The comparator is recorded even when the cache does not exist yet. A later addCache
			// for that address overwrites it with StringComparator.
			cacheComparators.put(address, comparator);
		}
	}
	
	/**
	 * return the clone preferences
	 * @return
	 */
	public ClonePreferences getClonePreferences()
	{
		return preferences;
	}
	
	
	
	/**
	 * return addresses of all caches
	 * @return
	 */
	public String[] getAddresses()
	{
		// Order follows ConcurrentHashMap iteration, not insertion or sorting.
		ArrayList<String> keyAsList = new ArrayList<>(memCaches.keySet());
		return keyAsList.toArray(new String[0]);
	}
	
	/**
	 * return addresses of all caches separated by comma
	 * @return
	 */
	public String getAddressesStr()
	{
		return String.join(",", getAddresses());
	}
	
	/**
	 * Add a callback to a cache
	 * 
	 * @param cacheCallback
	 * @return
	 */
	public boolean addMemCacheCallback(MemCacheCallback cacheCallback)
	{
		// Only MemCache instances can take a callback. When the address is unknown, false is
		// returned and the callback is not kept for later.
		if(memCaches.containsKey(cacheCallback.getAddress()))
		{
			((MemCache) memCaches.get(cacheCallback.getAddress())).setCacheCallback(cacheCallback);
			return true;
		}
		else
		{
			return false;
		}
	}

	protected synchronized void addCache(KCache cache)
	{
		String address = cache.getAddress();
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "addCache : "+address);
		memCaches.put(address, cache);
		cacheComparators.put(address, new StringComparator());
		
		synchronized (channelAddresses)
		{
			Iterator<Entry<SocketChannel, ArrayList<String>>> itr = channelAddresses.entrySet().iterator();
			while(itr.hasNext())
			{
				// The new address is marked as in progress on every connected channel.
				// Publications for it are then parked until an ENDMEMCACHE arrives, and
				// resyncCaches will not request it again on those channels.
				itr.next().getValue().add(address);
			} 
		}		
		if(!node.getSubscribersMap().contains(address))
		{
			node.getSubscribersMap().put(address, new ConcurrentLinkedQueue<>());
		}
		if(node.getClientCallBack() != null)
		{
			node.getClientCallBack().onNewCache(address);
		}
		// Rebuilds the kvmap with the default ordering that was just recorded.
		setCacheComparator(cacheComparators.get(address), address);
	}
	
	protected void set(SocketChannel channel, String address, KMessage mess, boolean snapshotForAllAdresses)
	{
		KMsg op = KMsg.setMessage(mess);
		if(snapshotForAllAdresses)
		{
			// A snapshot covering all addresses on this channel makes it the only channel tracking
			// this address, so the address is dropped from every other channel's in-progress list.
			synchronized (channelAddresses)
			{
				Iterator<Entry<SocketChannel, ArrayList<String>>> itr = channelAddresses.entrySet().iterator();
				while(itr.hasNext())
				{
					Entry<SocketChannel, ArrayList<String>> entry = itr.next();
					if(!entry.getKey().equals(channel))
					{
						entry.getValue().remove(address);
					}				
				}	
			}
			
		}
		
		// PUB and LEADER_PUB are publications and SNAPSHOTRESP carries snapshot and control
		// messages. Every other type is ignored.
		if(op.getType() == KMessage.PUB || op.getType() == KMessage.LEADER_PUB)
		{
			processPubMsg(channel, op, snapshotForAllAdresses);
		}
		else if(op.getType() == KMessage.SNAPSHOTRESP)
		{			
			MemCache memCache = (MemCache) getMemCache(address);
			switch (op.getKey())
            {
				case "QUATERIA_CACHE_LIST":
					// The body is a comma-separated address list. Addresses not yet held get a new
					// MemCache, and existing ones are left as they are.
					String[] quateriaCacheListArray = new String(op.getBody()).split(",");
					for (String caddr : quateriaCacheListArray)
					{
						MemCache memCacheInLoop = (MemCache) getMemCache(caddr);
						if(memCacheInLoop == null)
						{
							addCache(new MemCache(caddr, logger));
						}
					}
					break;
	
				case "BEGINMEMCACHE":
					synchronized (channelAddresses)
					{
						// Markers and snapshot entries for an address not in progress on this
						// channel are dropped. A channel with no entry in the map is not filtered.
						if(channelAddresses.get(channel) != null)
						{
							if(!channelAddresses.get(channel).contains(address))
							{
								return;
							}
						}
					}
					processBeginMemCache(memCache, op);
					break;
				case "ENDMEMCACHE":
					synchronized (channelAddresses)
					{
						if(channelAddresses.get(channel) != null)
						{
							if(!channelAddresses.get(channel).contains(address))
							{
								return;
							}
						}
					}
					processEndMemCache(channel, memCache, op);
					break;
                default:
					synchronized (channelAddresses)
					{
						if(channelAddresses.get(channel) != null)
						{
							if(!channelAddresses.get(channel).contains(address))
							{
								return;
							}
						}	
					}
					// Snapshot entries are stored only when they are newer than the cache's
					// sequence. For example, with the cache at 12, entries 1 to 12 are skipped and
					// 13 is stored.
					if(op.getSequence() > memCache.getSequence())
					{ 
						storeMessage(address, op, memCache);
					}
					break;
            }	
		}
	}
	
	/**
	 * @param connected
	 * @param nioClient
	 */
	protected synchronized void onConnectedChange(AtomicBoolean connected, NioClient nioClient)
	{
		if(connected.get())
		{
			try
			{
				// The channel is registered only after joinReq succeeds. If joinReq throws, the
				// channel has no entry and the in-progress checks are skipped for it.
				node.joinReq(nioClient);
				channelAddresses.put(nioClient.getChannel(), new ArrayList<String>());
			}
			catch (Exception e)
			{
				logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
			}
		}
		else
		{
			// Disconnecting discards that channel's in-progress marks.
			channelAddresses.remove(nioClient.getChannel());
		}		
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "onConnectedChange connected="+connected.get());
	}
	
	protected synchronized void onJoined(SocketChannel channel)
	{
		// Subscription happens before the snapshot request. A non-notary always resyncs all local
		// addresses, while a notary waits until notarySynchronized is set.
		node.subscribe(channel);
		if(!node.isNotaryNode() || getNotarySynchronized().get())
		{
			resyncCaches(channel, getAddressesStr(), true /*snapshotForAllAdresses*/);
		}
	}
	

	/**
	 * @param cloneListener
	 */
	protected void setCloneListener(CloneListener cloneListener)
	{
		this.cloneListener = cloneListener;		
	}
	
	protected Node getNode()
	{
		return node;
	}	
	
	private void processBeginMemCache(MemCache memCache, KMsg op)
	{	
		if(memCache != null)
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processBeginMemCache received BEGINMEMCACHE address="+
					memCache.getAddress());
			// With previous at or above the cache sequence, the sequence becomes previous-1, so
			// previous is the next one checkSequence accepts. For example, cache at 10 and
			// previous 15 give 14, and 15 is then accepted. A lower previous leaves the cache
			// unchanged.
			if(!notaryNode && op.getPrevious() >= memCache.getSequence())
			{
				memCache.setSequence(op.getPrevious()-1);
			}	
		}
		else
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processBeginMemCache MemCache NULL : "+op.getAddress());
		}
	}

	private void processEndMemCache(SocketChannel channel, MemCache memCache, KMsg op)
	{
		synchronized (channelAddresses)
		{
			if(channelAddresses.get(channel) != null)
			{
				// The address leaves the in-progress list before the check, so later publications
				// on this channel are stored directly instead of parked.
				channelAddresses.get(channel).remove(memCache.getAddress());
			}
		}
	
		if(memCache != null)
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processEndMemCache address="+memCache.getAddress()
				+" HighestRemainingSequence="+
				memCache.getHighestRemainingSequence()+" msg sequence="+op.getSequence()+" msg previous ="+op.getPrevious());				
			// The snapshot is complete when the highest remaining sequence equals the marker's
			// previous. Otherwise every notary channel is asked for a fresh snapshot.
			if(memCache.getHighestRemainingSequence() == op.getPrevious())
			{
				if(!syncedAddresses.contains(memCache.getAddress()))
				{				
					if(node.getClientCallBack() != null)
					{
						node.getClientCallBack().onCacheSynchronized(memCache.getAddress());
					}
				}
				syncedAddresses.add(memCache.getAddress());
				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processEndMemCache SEQ_OK address="+memCache.getAddress()+" memCache.sequence="+memCache.getSequence()+" memCache.getHighestRemainingSequence()="+memCache.getHighestRemainingSequence()
						+" sequence="+op.getSequence()+" lastChecksum="+Arrays.toString(op.getBody()));				
				if(!notaryNode)
				{
					// The end marker's sequence becomes the cache's position, so parked messages
					// continue from there.
					memCache.setSequence(op.getSequence());
				}
				processSnapshotPending(memCache);
			}
			else
			{
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processEndMemCache STATE_RE_SYNCING address="+memCache.getAddress()+" memCache.sequence="+memCache.getSequence()+" memCache.getHighestRemainingSequence()="+memCache.getHighestRemainingSequence()
					+" sequence="+op.getSequence()+" previous="+op.getPrevious());
				resyncCachesOnAllNotary(memCache.getAddress(), false /*snapshotForAllAdresses*/);
			}
		}
		else
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processEndMemCache MemCache NULL : "+op.getAddress());
		}	
	}
	
	private void processSnapshotPending(MemCache memCache)
	{
		// Messages are taken in queue order and each is removed before it is checked. The drain
		// stops at the first one that is not exactly next, whether stale or after a gap, and
		// leaves the rest queued. A gap also triggers resync on all notaries, because the channel
		// passed is null.
		for (KMessage mess : memCache.getSnapshotPending())
		{
			memCache.removeSnapshotPending(mess);
			if(checkSequence(null, KMsg.setMessage(mess), memCache))
			{
				storeMessage(memCache.getAddress(), KMsg.setMessage(mess), memCache);
			}
			else
			{
				return;
			}
		} 						
	}

	private void processPubMsg(SocketChannel channel, KMsg op, boolean snapshotForAllAdresses)
	{		
		String address = op.getAddress();
		MemCache memCache = (MemCache) getMemCache(address);
		if(memCache == null)
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processPubMsg "+address+" NULL");
			return;
		}
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processPubMsg address="+address+
			" key="+op.getKey()+" sequence="+op.getSequence());
		ArrayList<KMsg> clonePubList;
		if(notaryNode)
		{
			// On a notary, CacheFrame decides which messages are ready in order, and the result
			// may be null.
			clonePubList = CacheFrame.routePending(op, memCache, snapshotForAllAdresses);
			// When 100 or more messages wait out of order, they are discarded and a full resync of
			// the address replaces them.
			if(memCache.getStorePendingMap().size() >= 100)
			{
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processPubMsg pending size > 100 for "+memCache.getAddress());
				memCache.getStorePendingMap().clear();
				resyncCachesOnAllNotary(op.getAddress(), false /*snapshotForAllAdresses*/);
				return;
			}
		}
		else
		{
			clonePubList = new ArrayList<>();
			clonePubList.add(op);
		}
			
		
		// Only the first message's sequence is checked, and the rest of the list is stored after
		// it in order.
		if(clonePubList != null && checkSequence(channel, clonePubList.get(0), memCache))
		{
			for (KMsg clonePub : clonePubList)
			{
				synchronized (channelAddresses)
				{
					// a snapshot is in progress on this channel: keep the message until it ends
					if(channelAddresses.get(channel) != null && channelAddresses.get(channel).contains(address))
					{
						memCache.getSnapshotPending().add(clonePub);
					}
					else
					{
						storeMessage(address, clonePub, memCache);
					}
				}				
			}
		}		
	}

	private boolean checkSequence(SocketChannel channel, KMsg op, MemCache memCache)
	{
		boolean sequenceOK = false;
		// With the cache at 10: sequence 9 or 10 is already stored and gives false, 11 gives true,
		// and 13 is a gap that triggers a resync and gives false. The cache sequence itself is
		// never changed here.
		if(op.getSequence() <= memCache.getSequence())
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "checkSequence this message was already stored address="+op.getAddress()
			+" key="+op.getKey()
			+" sequence="+op.getSequence());
		}
		else if(op.getSequence() == (memCache.getSequence() + 1) )
		{
			sequenceOK = true;
		}
		else
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "checkSequence we missed some message on "+op.getAddress()
			+" memCache.getSequence="+memCache.getSequence()
			+" msg.getSequence="+op.getSequence());
			if(channel == null)
			{
				// A null channel, as used while draining snapshot pending, requests a resync from
				// every notary.
				resyncCachesOnAllNotary(op.getAddress(), false /*snapshotForAllAdresses*/);
			}
			else
			{
				boolean resync = false;
				synchronized (channelAddresses)
				{
					if(channelAddresses.get(channel) != null)
					{
						// A gap on a channel that is already running a snapshot for this address
						// does not request another one.
						if(!channelAddresses.get(channel).contains(memCache.getAddress()))
						{
							resync = true;
						}
					}
				}
				// Called outside the channelAddresses lock: resyncCaches takes this object's lock
				// first, as addCache and onJoined do.
				if(resync)
				{
					resyncCaches(channel, op.getAddress(), false /*snapshotForAllAdresses*/); 
				}
			}
		}
		return sequenceOK;
	}
	
	private void storeMessage(String address, KMsg op, MemCache memCache)
	{			
		// Snapshot entries (SNAPSHOTRESP) are stored as ordinary PUB publications.
		op.setType(KMessage.PUB);
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "store msg address="+address+
				" key="+op.getKey()+" sequence="+op.getSequence());
		if(notaryNode)
		{
			// On a notary, setCloneListener must have been called before any message is stored.
			cloneListener.onSet(op);
		}
		else
		{
			memCache.storeLocal(op, true);
		}		
	}
	
	/**
	 * Requests a snapshot of the given comma-separated addresses on the channel
	 * 
	 * @param channel
	 * @param addresses
	 * @param snapshotForAllAdresses
	 */
	private synchronized void resyncCaches(SocketChannel channel, String addresses, boolean snapshotForAllAdresses)
	{
		try
		{
			KCache cache;
			String addressesPerRequest = "";
		
			if(!addresses.equals(""))
			{			
				for(String address : addresses.split(","))
				{
					synchronized (channelAddresses)
					{
						if(channelAddresses.get(channel) != null && !channelAddresses.get(channel).contains(address))
						{
							channelAddresses.get(channel).add(address);
							cache = getMemCaches().get(address);
							// Builds address,sequence pairs with a trailing comma. For example, a
							// at 5 and b at 7 give "a,5,b,7,". Each address is marked as in
							// progress so it is not requested twice.
							addressesPerRequest = addressesPerRequest+address+","+cache.getSequence()+",";
						}
						else
						{
							// One address that is already in progress, or a channel with no entry,
							// turns off the all-addresses request.
							snapshotForAllAdresses = false;
						}
					}
				}
			}
			
			// With the all-addresses flag still set, the request is sent even with an empty list,
			// which happens when no caches exist yet.
			if(snapshotForAllAdresses || !addressesPerRequest.equals(""))
			{
				node.getSnapshot(channel, addressesPerRequest, snapshotForAllAdresses, notaryNode);
			}
			
		}
		catch (InterruptedException e)
		{
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, "resyncCaches InterruptedException addresses="+addresses
					+" snapshotForAllAdresses"+snapshotForAllAdresses+" isNotaryNode="+notaryNode);
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
			// Restores the interrupt flag after logging, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * @param addresses
	 * @param snapshotForAllAdresses
	 */
	protected synchronized void resyncCachesOnAllNotary(String addresses, boolean snapshotForAllAdresses)
	{
		// Each notary channel keeps its own in-progress list, so an address skipped on one channel
		// may still be requested on another.
		for (NioClient nioClient : node.getClientsOfNotary().keySet())
		{
			resyncCaches(nioClient.getChannel(), addresses, snapshotForAllAdresses);
		}
	}
	
	protected AtomicBoolean getNotarySynchronized()
	{
		return notarySynchronized;
	}
	
	public String getDeviceId()
	{
		return node.getDeviceId();
	}
	
	/**
	 * @param networkAvailable
	 */
	public void setNetworkAvailable(boolean networkAvailable)
	{
		node.setNetworkAvailable(networkAvailable);
	}
}
