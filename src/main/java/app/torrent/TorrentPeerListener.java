/*
 * Receives tracker responses and turns their peers into connections for one Torrent. It stops
 * adding peers once the torrent's shared peer list reaches maxPeers.
 */
package app.torrent;

import net.peer.PeerHandler;
import net.peer.RemotePeer;

import app.torrent.tracker.TrackerListener;
import app.torrent.tracker.TrackerResponse;

class TorrentPeerListener implements TrackerListener {
    final int maxPeers;
    final Torrent torrent;

    TorrentPeerListener(Torrent torrent, int maxPeers) {
        this.torrent = torrent;
        this.maxPeers = maxPeers;
    }

    @Override
    public void onResponse(TrackerResponse response) {
        for (RemotePeer peer : response.getPeers()) {
            // The size check runs before each peer, so a response with more peers than the
            // remaining room is cut off and the extra peers are dropped.
            if(torrent.peers.size() < maxPeers) {
                torrent.peers.add(peer);
                System.out.println("Connecting to a " + torrent.peers.size() + "th peer");
                // The handler is created for its side effect and is not stored here.
                new PeerHandler(peer);
            }
        }
    }
}
