/*
 * Local key/message cache for a node. kvmap holds the latest message per key, and kvqueue maps
 * each stored message's sequence to its key, so the lowest entry marks the oldest change and is
 * the one evicted when maxSize is exceeded. The client, leader and snapshot queues hold messages
 * awaiting a counterpart, matched by signature bytes. storePendingMap holds matched messages by
 * sequence until the routing code in CacheFrame flushes them in consecutive order. storeLocal is
 * the only method here that writes both maps together, and it is synchronized.
 */
package org.quateria.cache.lib;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.util.Logger;

/**
 * MemCache provides the local storage for the QuateriaMQ nodes.
 */
public class MemCache implements KCache {

    /**
     * Used in log lines and returned by getAddress.
     */
    private String address;

    private ConcurrentNavigableMap<String, KMessage> kvmap;  // the local key/message map

    /**
     * Filled by routePending on the leader side and drained by removeClientPending when a
     * signature matches.
     */
    private ConcurrentLinkedQueue<KMessage> clientPending;

    /**
     * Filled by routePending on the client side; its head sequence gates flushing of
     * storePendingMap.
     */
    private ConcurrentLinkedQueue<KMessage> leaderPending;

    private ConcurrentLinkedQueue<KMessage> snapshotPending;

    /**
     * Ordered ascending by LongComparator, so firstKey is the lowest waiting sequence.
     */
    private ConcurrentNavigableMap<Long, KMessage> storePendingMap; // messages waiting to be stored, by sequence

    /**
     * Starts at -1 and is overwritten by each storeLocal call that has a key.
     */
    private long sequence; // incremental transaction seq#

    /**
     * Holds one entry per live key, keyed by the sequence of that key's latest message.
     */
    private ConcurrentNavigableMap<Long, String> kvqueue; // key/value queue to keep the track of changes in kvmap

    private Logger logger;

    /**
     * A value of zero or less disables eviction in storeLocal.
     */
    private int maxSize = -1;

    /**
     * Stays null until setCacheCallback; storeLocal checks it before each call.
     */
    private MemCacheCallback cacheCallback; // callback interface

    /**
     * Visitor passed to navigate, called once per cached message.
     */
    public interface NextKMsg {
        public void invoke(KMsg kmsg);
    }

    /**
     * The comparator orders kvmap keys; the sequence starts at -1, meaning nothing stored.
     */
    public MemCache(String address, Comparator<String> comparator, Logger logger) {
        this.address = address;
        this.kvmap = new ConcurrentSkipListMap<>(comparator);
        this.kvqueue = new ConcurrentSkipListMap<>(new LongComparator());
        this.storePendingMap = new ConcurrentSkipListMap<>(new LongComparator());
        this.clientPending = new ConcurrentLinkedQueue<>();
        this.leaderPending = new ConcurrentLinkedQueue<>();
        this.snapshotPending = new ConcurrentLinkedQueue<>();
        this.setSequence(-1);
        this.logger = logger;
    }

    /**
     * Same as above but keys are ordered lexicographically by StringComparator.
     */
    public MemCache(String address, Logger logger) {
        this.address = address;
        this.kvmap = new ConcurrentSkipListMap<>(new StringComparator());
        this.kvqueue = new ConcurrentSkipListMap<>(new LongComparator());
        this.storePendingMap = new ConcurrentSkipListMap<>(new LongComparator());
        this.clientPending = new ConcurrentLinkedQueue<>();
        this.leaderPending = new ConcurrentLinkedQueue<>();
        this.snapshotPending = new ConcurrentLinkedQueue<>();
        this.setSequence(-1);
        this.logger = logger;
    }

    /**
     * A non-empty ttld property counts as pending without a scan; otherwise the queue is scanned
     * linearly and signatures compared byte by byte with Arrays.equals.
     */
    protected boolean wasClientPending(KMessage kmsg) {
        KMsg msg = KMsg.setMessage(kmsg);
        String val = msg.getProp("ttld");
        // a message with a ttld property is treated as pending
        if (val != null && !"".equals(val)) {
            return true;
        }
        // The raw double cast lets the loop read entries as KMsg; a queued entry of another type
        // would throw ClassCastException.
        for (KMsg omsg : (ConcurrentLinkedQueue<KMsg>) (ConcurrentLinkedQueue) this.clientPending) {
            if (Arrays.equals(omsg.getSign(), msg.getSign())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as wasClientPending, run against leaderPending.
     */
    protected boolean wasLeaderPending(KMessage kmsg) {
        KMsg msg = KMsg.setMessage(kmsg);
        String val = msg.getProp("ttld");
        // a message with a ttld property is treated as pending
        if (val != null && !"".equals(val)) {
            return true;
        }
        for (KMsg omsg : (ConcurrentLinkedQueue<KMsg>) (ConcurrentLinkedQueue) this.leaderPending) {
            if (Arrays.equals(omsg.getSign(), msg.getSign())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and returns the first entry whose signature bytes equal the message's, or null when
     * none matches.
     */
    protected KMsg removeClientPending(KMessage kmsg) {
        KMsg msg = KMsg.setMessage(kmsg);
        Iterator<KMessage> iter = this.clientPending.iterator();
        while (iter.hasNext()) {
            KMsg omsg = (KMsg) iter.next();
            if (Arrays.equals(omsg.getSign(), msg.getSign())) {
                iter.remove();
                return omsg;
            }
        }
        return null;
    }

    /**
     * Returns null for a ttld-only match that has no queued entry, which routePending then handles
     * by storing the incoming message itself.
     */
    protected KMsg removeLeaderPending(KMessage kmsg) {
        KMsg msg = KMsg.setMessage(kmsg);
        Iterator<KMessage> iter = this.leaderPending.iterator();
        while (iter.hasNext()) {
            KMsg omsg = (KMsg) iter.next();
            if (Arrays.equals(omsg.getSign(), msg.getSign())) {
                iter.remove();
                return omsg;
            }
        }
        return null;
    }

    protected KMsg removeSnapshotPending(KMessage kmsg) {
        KMsg msg = KMsg.setMessage(kmsg);
        Iterator<KMessage> iter = this.snapshotPending.iterator();
        while (iter.hasNext()) {
            KMsg omsg = (KMsg) iter.next();
            if (Arrays.equals(omsg.getSign(), msg.getSign())) {
                iter.remove();
                return omsg;
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        this.clientPending.clear();
        this.leaderPending.clear();
        this.kvmap.clear();
        this.kvqueue.clear();
    }

    /**
     * Synchronized so kvmap, kvqueue and the eviction check change together. A SNAPSHOTRESP
     * message or one with no key is only logged, but the eviction check still runs.
     */
    protected synchronized void storeLocal(KMessage kmsg, boolean snapshot) {
        KMsg msg = KMsg.setMessage(kmsg);
        String key = msg.getKey();
        if (msg.getType() == KMessage.SNAPSHOTRESP || key == null) {
            logger.log_srvMsg("NodeLib", "MemCache", Logger.WARNING, "StoreLocal msgType = KMessage.SNAPSHOTRESP or key==null");
        } else {
            this.setSequence(msg.getSequence());
            // A positive body size stores or updates the key; an empty body deletes it.
            if (msg.getBodySize() > 0) {
                // update message
                logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO, "StoreLocal add address=" + msg.getAddress() + " key="
                        + key);

                // Dropping the old sequence keeps one queue entry per key: key a stored at 3 then
                // updated at 7 turns kvqueue {3:a} into {7:a}.
                if (this.kvmap.containsKey(key)) {
                    KMsg ommsg = (KMsg) this.kvmap.get(key);
                    long seq = ommsg.getSequence();

                    // remove old msg from queue and then update on top with new msg
                    logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvqueue remove address=" + this.address
                            + " key=" + key + " seq=" + seq);
                    this.kvqueue.remove(seq);
                }

                logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG, "StoreLocal update kvqueue put address" + this.address
                        + " key=" + key);

                this.kvqueue.put(msg.getSequence(), key);

                this.kvmap.put(key, msg);

                if (this.cacheCallback != null) {
                    // Called only after both maps hold the new message.
                    this.cacheCallback.putData(msg);
                }
            } else {
                // delete message
                logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO, "StoreLocal remove address= " + this.address + " key=" + key);
                // Deleting an absent key changes nothing beyond the sequence.
                if (this.kvmap.containsKey(key)) {
                    KMsg ommsg = (KMsg) this.kvmap.get(key);
                    long seq = ommsg.getSequence();

                    // remove old msg from queue
                    this.kvqueue.remove(seq);

                    // now remove entry in kvmap
                    this.kvmap.remove(key);

                    if (this.cacheCallback != null) {
                        // Receives both the removed message and the deleting message.
                        cacheCallback.removeData(ommsg, msg);
                    }

                    // adjust the previous value of the next higher entry in the queue
                    Map.Entry<Long, String> entry = this.kvqueue.higherEntry(seq);
                    // The next newer entry takes over the deleted message's previous value: with
                    // entries at 3, 5 and 8, deleting 5 whose previous is 3 gives the entry at 8
                    // previous 3.
                    if (entry != null) {
                        KMsg hmsg = KMsg.setMessage(this.kvmap.get(entry.getValue()));
                        hmsg.setPrevious(ommsg.getPrevious());
                        logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG,
                                "StoreLocal update kvmap key=" + hmsg.getKey() + " seq=" + hmsg.getSequence() + " previous="
                                        + hmsg.getPrevious());
                        // Puts the adjusted message back so kvmap holds it under its key.
                        this.kvmap.put(hmsg.getKey(), hmsg);
                    }
                }
            }
        }

        // Evicts at most one entry per call, the one with the lowest sequence: with maxSize 2 and
        // a third key stored, the size 3 exceeds 2 and the oldest key goes.
        if (maxSize > 0) {
            if (this.kvmap.size() > maxSize) {
                String key_local = this.kvqueue.firstEntry().getValue();
                this.kvqueue.remove(this.kvqueue.firstKey());
                this.kvmap.remove(key_local);
            }
        }
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    /**
     * Values below -1 are ignored, so -1 is the lowest sequence that can be set.
     */
    protected void setSequence(long sequence) {
        if (sequence < -1) {
            return;
        }
        this.sequence = sequence;
    }

    /**
     * Not synchronized; increments first and returns the new value.
     */
    protected long incrSequence() {
        this.sequence++;
        return this.sequence;
    }

    /**
     * Newest sequence still held in kvqueue, or -1 when empty.
     */
    @Override
    public long getHighestRemainingSequence() {
        if (!this.kvqueue.isEmpty()) {
            return this.kvqueue.lastKey();
        }
        return -1;
    }

    /**
     * Oldest sequence still held in kvqueue, or -1 when empty.
     */
    @Override
    public long getLowestRemainingSequence() {
        if (!this.kvqueue.isEmpty()) {
            return this.kvqueue.firstKey();
        }
        return -1;
    }

    /**
     * Returns -1 when empty; canFlushStorePending compares this against the head of leaderPending.
     */
    protected long getLowestSequenceInStorePendingMap() {
        if (!this.storePendingMap.isEmpty()) {
            return this.storePendingMap.firstKey();
        }
        return -1;
    }

    /**
     * Returns the empty string when kvqueue is empty, and null when it has entries but none at
     * seq.
     */
    @Override
    public String getSequenceKey(long seq) {
        if (kvqueue != null && kvqueue.size() > 0)
            return this.kvqueue.get(seq);
        else
            return "";
    }

    @Override
    public KMessage get(String key) {
        // A null key returns null instead of reaching ConcurrentSkipListMap.get, which would throw
        // NullPointerException.
        if (key != null)
            return this.kvmap.get(key);
        else
            return null;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    /**
     * Returns the live map, so callers' changes alter the cache.
     */
    @Override
    public ConcurrentNavigableMap<String, KMessage> getKvmap() {
        return kvmap;
    }

    @Override
    public ConcurrentNavigableMap<Long, String> getKvqueue() {
        return kvqueue;
    }

    /**
     * Live queues, mutated directly by routePending.
     */
    protected ConcurrentLinkedQueue<KMessage> getClientPending() {
        return this.clientPending;
    }

    protected ConcurrentLinkedQueue<KMessage> getLeaderPending() {
        return this.leaderPending;
    }

    protected ConcurrentLinkedQueue<KMessage> getSnapshotPending() {
        return this.snapshotPending;
    }

    /**
     * Replaces kvmap without rebuilding kvqueue.
     */
    protected void setKvmap(ConcurrentSkipListMap<String, KMessage> kvmap) {
        this.kvmap = kvmap;
    }

    protected void setCacheCallback(MemCacheCallback cacheCallback) {
        this.cacheCallback = cacheCallback;
    }

    /**
     * True when leaderPending, in iteration order, continues the sequence one step at a time: with
     * sequence 4, queue 5,6,7 gives true and 5,7 gives false; an empty queue gives true.
     */
    protected boolean checkLeaderPendingSequences() {
        long id = this.sequence;
        for (KMessage msg : this.leaderPending) {
            KMsg lmsg = KMsg.setMessage(msg);
            if (lmsg.getSequence() != id + 1) {
                return false;
            }
            id = lmsg.getSequence();
        }
        return true;
    }

    protected ConcurrentNavigableMap<Long, KMessage> getStorePendingMap() {
        return storePendingMap;
    }

    /**
     * A value of zero or less turns eviction off.
     */
    @Override
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void setKvmap(ConcurrentNavigableMap<String, KMessage> kvmap) {
        this.kvmap = kvmap;
    }

    /**
     * Visits messages in kvmap key order; the iteration is weakly consistent, so concurrent
     * changes may or may not be seen.
     */
    public void navigate(NextKMsg next) {
        Set<Entry<String, KMessage>> entrySet = this.kvmap.entrySet();
        for (Entry<String, KMessage> entry : entrySet) {
            KMsg kmsg = KMsg.setMessage(entry.getValue());
            next.invoke(kmsg);
        }
    }
}
