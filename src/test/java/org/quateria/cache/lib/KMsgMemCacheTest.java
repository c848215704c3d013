/*
 * Unit tests for the cache layer. A KMsg must survive framing and parsing, and MemCache.storeLocal
 * must replace, delete and evict entries while keeping the sequence links. CacheFrame.routePending
 * must release a message carrying ttld, and KProps must keep its byte size. pub builds a PUB
 * message on /a with explicit sequence and previous numbers, so each test controls the chain.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

class KMsgMemCacheTest {

	@TempDir
	Path dir;

	private static KMsg pub(String key, String body, long sequence, long previous) {
		KMsg msg = new KMsg();
		// Every helper message carries KProps("-1"); the framing test passes "30" instead and
		// reads it back as ttl.
		msg.getMessage("dev", KMessage.PUB, "/a", key, body.getBytes(), new KProps("-1"));
		msg.setSequence(sequence);
		msg.setPrevious(previous);
		return msg;
	}

	@Test
	void messageFramesKeepAddressKeyBodyAndTtl() {
		KMsg sent = new KMsg();
		// The non-ASCII key checks that the key frame round-trips its bytes, not just ASCII text.
		sent.getMessage("dev", KMessage.PUB, "/orders", "clé 1", "body".getBytes(), new KProps("30"));

		KMsg got = KMsg.setMessage(KMessage.build(sent.getByteArray()));
		assertEquals("/orders", got.getAddress());
		assertEquals("clé 1", got.getKey());
		assertArrayEquals("body".getBytes(), got.getBody());
		assertEquals("30", got.getProp("ttl"));
		assertEquals(KMessage.PUB, got.getType());
	}

	@Test
	void storeLocalReplacesAndDeletesRelinkingTheNextEntry() {
		MemCache cache = new MemCache("/a", new Logger(dir.toString()));
		cache.storeLocal(pub("k1", "v1", 0, -1), true);
		cache.storeLocal(pub("k2", "v2", 1, 0), true);
		cache.storeLocal(pub("k3", "v3", 2, 1), true);
		// k1 arrives again at sequence 3 and replaces its sequence-0 entry. The queue therefore
		// holds three keys, and sequence 0 no longer maps to a key.
		cache.storeLocal(pub("k1", "v1b", 3, 2), true);
		assertEquals(3, cache.getKvqueue().size());
		assertEquals("k1", cache.getSequenceKey(3));
		assertNull(cache.getSequenceKey(0));

		// deleting k2 (sequence 1): k3, the next entry, takes over k2's previous link
		cache.storeLocal(pub("k2", "", 4, 3), true);
		assertNull(cache.get("k2"));
		assertEquals(0, ((KMsg) cache.get("k3")).getPrevious());
		// The counter moves to 4 with the delete, while the highest remaining sequence stays 3,
		// the replaced k1.
		assertEquals(4, cache.getSequence());
		assertEquals(3, cache.getHighestRemainingSequence());
	}

	@Test
	void leaderMessageAcceptedThroughTtldIsReleasedOnItsOwn() {
		MemCache cache = new MemCache("/a", new Logger(dir.toString()));
		KMsg msg = pub("k", "v", 0, -1);
		// With ttld set, routePending must return this single message as released rather than hold
		// it.
		msg.setProp("ttld", "5");
		List<KMsg> released = CacheFrame.routePending(msg, cache, false);
		assertEquals(1, released.size());
		assertEquals("k", released.get(0).getKey());
	}

	@Test
	void propsKeepTheirByteSizeThroughDecodeAndRemove() {
		KProps props = new KProps();
		props.decodeProps("a=1\nb=é".getBytes(KProps.CHARSET));
		// toString writes each pair followed by a newline, so the result is exactly one byte
		// longer than the input, whatever CHARSET is.
		assertEquals(9, props.toString().getBytes(KProps.CHARSET).length);
		// After a is removed, only b's line remains, with its trailing newline.
		props.removeProp("a", "");
		assertEquals("b=é\n", props.toString());
	}

	@Test
	void maxSizeEvictsTheOldestKey() {
		MemCache cache = new MemCache("/a", new Logger(dir.toString()));
		cache.setMaxSize(2);
		cache.storeLocal(pub("k1", "v", 0, -1), true);
		cache.storeLocal(pub("k2", "v", 1, 0), true);
		// Rewriting k1 at sequence 2 makes k2 the oldest key. Adding k3 beyond the limit of 2 then
		// evicts k2, and the lowest remaining sequence becomes 2.
		cache.storeLocal(pub("k1", "w", 2, 1), true);
		cache.storeLocal(pub("k3", "v", 3, 2), true);
		assertNull(cache.get("k2"));
		assertEquals(2, cache.getKvmap().size());
		assertEquals(2, cache.getLowestRemainingSequence());
	}
}
