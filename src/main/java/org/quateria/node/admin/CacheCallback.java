/*
 * Adapts a NodeAdmin to the mem cache callback for one address. Both data callbacks feed a message
 * to NodeAdmin.putData, and removeData passes the removed message rather than the current one.
 */
package org.quateria.node.admin;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.node.adminlib.NodeAdmin;

public class CacheCallback implements MemCacheCallback {

    private String address;
    private NodeAdmin admin;

    public CacheCallback(String address, NodeAdmin admin) {
        this.address = address;
        this.admin = admin;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void putData(KMessage data) {
        admin.putData(data);
    }

    @Override
    public void removeData(KMessage data, KMessage removed) {
        admin.putData(removed);
    }
}
