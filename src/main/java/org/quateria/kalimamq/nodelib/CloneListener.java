/*
 * Declares one hook, onSet, that receives a KMessage.
 */
package org.quateria.kalimamq.nodelib;

import org.quateria.kalimamq.message.KMessage;

public interface CloneListener {
	public void onSet(KMessage msg);
}
