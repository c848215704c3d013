package org.quateria.cache.lib;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;

/**
 * Routes pending messages of a MemCache and computes the CRC of a frame set.
 */

class CacheFrame {
    
    /**
     * Pairs each message with its counterpart from the other side. It returns the messages that
     * can be stored in sequence order, or null when nothing can be released yet.
     */
    protected static ArrayList<KMsg> routePending(KMsg kmsg, MemCache memCache, boolean isClient) {
        if (isClient) {
            // a leader publication is returned on its own
            if (kmsg.getType() == KMessage.LEADER_PUB){
                ArrayList<KMsg> arrayList = new ArrayList<>();
                arrayList.add(kmsg);
                return arrayList;
            }
            else if (memCache.wasClientPending(kmsg)) {

                memCache.removeClientPending(kmsg);

                // now store kmsg in storePendingMap
                memCache.getStorePendingMap().put(kmsg.getSequence(), kmsg);

                // flush the stored messages when no sequence gap blocks them
                if (canFlushStorePending(memCache))
                    return flushStorePending(memCache);

            } else {
                // not yet pending: keep it in leaderPending
                memCache.getLeaderPending().add(kmsg);
            }
        } else {

          if (memCache.wasLeaderPending(kmsg)) {

           KMsg lmsg = memCache.removeLeaderPending(kmsg);  // remove from leaderPending

             // removeLeaderPending returns null if the matching entry was already removed by
             // another thread, or for a message accepted only through its ttld property: the
             // message itself is stored then.
             if (lmsg == null) lmsg = kmsg;
             memCache.getStorePendingMap().put(lmsg.getSequence(), lmsg); 
             
             if (canFlushStorePending(memCache))
                 return flushStorePending(memCache);
           }
           else {
             memCache.getClientPending().add(kmsg);
           }
       }
        
        return null;
        
    }
    
    /**
     * Flushing is allowed when leaderPending is empty, or when the lowest stored sequence comes
     * before the head of leaderPending. For example, lowest stored 7 with leader head 9 flushes;
     * with head 5 it does not.
     */
    private static boolean canFlushStorePending(MemCache memCache) {

        long lowSeq = memCache.getLowestSequenceInStorePendingMap();
        // if leader pending empty then no sequence gap check needed
        if (memCache.getLeaderPending().isEmpty())
            return true;
        if (lowSeq < KMsg.setMessage(memCache.getLeaderPending().iterator().next()).getSequence())
            return true;

        return false;

    }
    
    /**
     * Takes the run of consecutive sequences from the lowest upward and stops at the first gap.
     * For example, {4,5,7} yields 4 and 5 and leaves 7.
     */
    private static ArrayList<KMsg> flushStorePending(MemCache memCache) {
        ArrayList<KMsg> arrayList = new ArrayList<>();
        boolean consecutive = true;
        long seq = -1;
        while (consecutive && !memCache.getStorePendingMap().isEmpty()) {
            KMsg lowest = KMsg.setMessage(memCache.getStorePendingMap().firstEntry().getValue());

            if (seq == -1 || lowest.getSequence() == seq + 1) {
                seq = lowest.getSequence();
                arrayList.add(lowest);
                memCache.getStorePendingMap().remove(lowest.getSequence());
            } else
                consecutive = false;
        }
        
        return arrayList;
    }
    
    
    private byte[] crc = new byte[8];
    private BytesArray bytesArray = new BytesArray();
    
    
    /**
     * Requires at least 5 frames; a shorter array throws ArrayIndexOutOfBoundsException, and any
     * extra frames are ignored.
     */
    public CacheFrame(byte[][] frames) {
        
        int length = frames[ 0 ].length + frames[ 1 ].length + frames[ 2 ].length + frames[ 3 ].length + frames[ 4 ].length;
        
        byte[] buffer = new byte[ length ];
        
        int n = 0;
        
        // only the first 5 frames are part of the CRC
        for (int i = 0; i < 5; i++) {
            byte[] part = frames[ i ];
            System.arraycopy(part, 0, buffer, n, part.length);
            n += part.length;
        }
        
        // The CRC is stored as 8 big-endian bytes, ByteBuffer's default byte order.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(bytesArray.putCrc(buffer, buffer.length, 0));
        crc = bb.array();
        
    }
    
    /**
     * size is not used; only frames 0 to 12 are covered, so the array needs at least 13 entries.
     */
    public CacheFrame(byte[][] frames, int size) {
        
        int length = 0;
        
        // only the first 13 frames are part of the CRC
        for (int i = 0; i < 13; i++) {
            length += frames[ i ].length;
        }
        
        byte[] buffer = new byte[ length ];
        
        int n = 0;
        
        for (int i = 0; i < 13; i++) {
            System.arraycopy(frames[ i ], 0, buffer, n, frames[ i ].length);
            n += frames[ i ].length;
        }
        
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(bytesArray.putCrc(buffer, buffer.length, 0));
        crc = bb.array();
        
    }

    public byte[] getCrc() {
        return crc;
    }
    
}
