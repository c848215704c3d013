package org.quateria.kalimamq.nodelib;

import org.quateria.kalimamq.message.KMessage;

/**
 * Callback interface for cache changes.
 */
public interface MemCacheCallback {

	/**
	 * Called when a message is stored in the cache.
	 */
	public void putData(KMessage msg);
	
	/**
	 * Callback used for removing data.
	 */
	public void removeData(KMessage msg, KMessage previousMsg);

	/**
	 * @return the address
	 */
	public String getAddress();
}
