/*
 * Callback that turns a collected ledger history into the response text to be written.
 */
package org.quateria.node.adminlib;

import java.util.List;

import org.quateria.cache.lib.KMsg;

public interface LedgerResponseCallback {

    public String onNewResponse(List<KMsg> kmsgs);
}
