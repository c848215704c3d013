/*
 * Routes connection events from the clone to the admin side. Request data goes to
 * NodeAdmin.putRequestData, each synchronized cache gets a CacheCallback registered on the clone,
 * and a rejection ends the process. Version and new-cache notifications are ignored.
 */
package org.quateria.node.admin;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.node.adminlib.NodeAdmin;

public class QuateriaClientCallBack implements ClientCallback {

    private Client client;
    private NodeAdmin admin;

    public QuateriaClientCallBack(Client client, NodeAdmin admin) {
        this.client = client;
        this.admin = admin;
    }

    @Override
    public void putRequestData(SocketChannel requester, KMessage kmsg) {
        // The requesting channel is not used; only the message is passed on.
        admin.putRequestData(kmsg);
    }

    @Override
    public void onNewVersion(int vmaj, int vmin) {
    }

    @Override
    public void onNewCache(String address) {

    }

    /**
     * A callback is registered each time a cache finishes synchronizing.
     */
    @Override
    public void onCacheSynchronized(String address) {
        // Only the address and the shared NodeAdmin go into the new callback.
        client.getClone().addMemCacheCallback(new CacheCallback(address, admin));
    }

    @Override
    public void onReject(SocketChannel requester) {
        // Both lines are printed before the process exits with status -1.
        System.out.println("You are not authorized on this Blockchain.");
        System.out.println("Please contact an administrator");
        System.exit(-1);
    }

}
