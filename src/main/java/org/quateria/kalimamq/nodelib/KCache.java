/*
 * Declares a store of KMessage values in a navigable map keyed by string, plus a map from long
 * sequences to those keys, with queries for the current, lowest and highest remaining sequence.
 */
package org.quateria.kalimamq.nodelib;

import java.util.concurrent.ConcurrentNavigableMap;

import org.quateria.kalimamq.message.KMessage;

public interface KCache {

	public void destroy();

	public KMessage get(String clientId);

	public long getSequence();

	public long getHighestRemainingSequence();

	public long getLowestRemainingSequence();

	public String getSequenceKey(long seq);

	public String getAddress();

	public ConcurrentNavigableMap<String, KMessage> getKvmap();

	public void setKvmap(ConcurrentNavigableMap<String, KMessage> map);

	public ConcurrentNavigableMap<Long, String> getKvqueue();
	
	public void setMaxSize(int size);
}
