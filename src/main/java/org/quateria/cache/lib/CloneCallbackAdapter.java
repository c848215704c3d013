/*
 * Adapts the node library's clone callbacks to a Clone instance. Each incoming message, connection
 * change and join is forwarded to the same Clone given at construction, with the connection status
 * reduced to a connected-or-not flag.
 */
package org.quateria.cache.lib;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.CloneCallback;
import org.quateria.kalimamq.nodelib.Node;

/**
 * callback for Clone
 */

final class CloneCallbackAdapter implements CloneCallback {

    /**
     * Target of every forwarded callback, fixed at construction.
     */
    private Clone clone;

    public CloneCallbackAdapter( Clone clone ) {
        this.clone = clone;
    }

    @Override
    public final void putData( SocketChannel channel, KMessage kmsg ) {
        KMsg msg = KMsg.setMessage(kmsg);
        // The message is viewed as a KMsg only to read its address; the original KMessage is what
        // is passed on, with the final flag set to true.
        clone.set(channel, msg.getAddress(), kmsg, true);
    }

    @Override
    public final void onConnectionChanged(int connected, NioClient nioClient) {
        // CLIENT_STATUS_CONNECTED means connected to the leader; any other value is passed on as
        // not connected.
        clone.onConnectedChange(connected == Node.CLIENT_STATUS_CONNECTED ? new AtomicBoolean(true) : // isConnectedToLeader
                                   new AtomicBoolean(false), nioClient);
    }

    @Override
    public final void onJoined(SocketChannel ch) {
        clone.onJoined(ch);
    }

}
