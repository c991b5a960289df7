/*
 * Announces to the tracker named in the bundled torrent, at localhost:6969, and checks both a
 * successful exchange and announces that must end without an exception or a callback. The peer
 * list is only seen through the callback given to fetchPeers.
 */
package app.torrent.tracker;

import app.torrent.Torrent;
import net.peer.RemotePeer;
import org.junit.Test;
import test.TestTorrent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TrackerTest {

    @Test
    public void secondAnnounceListsTheFirstPeer() throws Exception {
        Torrent first = TestTorrent.bundled(true);
        Torrent second = TestTorrent.bundled(false);
        first.getTrackers().get(0).fetchPeers(20, response -> { });

        List<RemotePeer> peers = new ArrayList<RemotePeer>();
        second.getTrackers().get(0).fetchPeers(20, response -> peers.addAll(response.getPeers()));
        assertTrue(peers.stream().anyMatch(peer -> peer.getIp().equals("127.0.0.1") && peer.getPort() == first.getPort()));
    }

    @Test
    public void refusedOrUnreachableAnnounceEndsQuietly() throws Exception {
        // A one-byte, one-piece torrent named as not on the whitelist. The test passes as long as
        // fetchPeers returns without throwing.
        String notWhitelisted = "d8:announce30:http://localhost:6969/announce13:creation datei0e"
                + "4:infod6:lengthi1e4:name1:x12:piece lengthi1e6:pieces20:aaaaaaaaaaaaaaaaaaaaee";
        new Torrent(new ByteArrayInputStream(notWhitelisted.getBytes()), null).fetchPeers(20);

        // Port 1 on localhost is expected to refuse the connection, so the announce fails and the
        // callback, which would fail the test, must not run.
        new Tracker(TestTorrent.bundled(false), "http://localhost:1/announce").fetchPeers(20, response -> fail());
    }
}
