/*
 * Holds the list of peers from one tracker answer, unchanged.
 */
package app.torrent.tracker;

import net.peer.RemotePeer;

import java.util.List;

public class TrackerResponse {
    private final List<RemotePeer> peers;

    public TrackerResponse(List<RemotePeer> peers) {
        this.peers = peers;
    }

    public List<RemotePeer> getPeers() {
        return peers;
    }
}
