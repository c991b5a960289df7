/*
 * Announces the torrent to one tracker over HTTP and turns its bencoded answer into peers. The
 * announce reports as left the total length of pieces not yet complete, and asks for the compact
 * peer list. The answer is handed to the listener only on success: a failure reason, an I/O error
 * or a bencode error is logged and fetchPeers returns without calling it.
 */
package app.torrent.tracker;

import app.bencode.BencodeParser;
import app.bencode.BencodeValue;
import app.http.HttpGet;
import app.http.UrlHashEncoder;
import app.torrent.Torrent;
import app.torrent.piece.Piece;
import net.peer.RemotePeer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Torrent torrent;
    private final String url;

    public Tracker(Torrent torrent, String url) {
        this.torrent = torrent;
        this.url = url;
    }

    public void fetchPeers(int maxPeers, TrackerListener listener) {
        // Only incomplete pieces count, so a finished download announces 0.
        long left = 0;
        for (Piece piece : torrent.getPieces()) {
            if (!piece.isComplete()) left += piece.getLength();
        }

        try {
            // The uploaded and downloaded counters are always sent as 0.
            HttpGet request = new HttpGet(url)
                    .addParameter("info_hash", UrlHashEncoder.encode(torrent.getInfoHash().getBytes()))
                    .addParameter("peer_id", torrent.getPeerId())
                    .addParameter("port", String.valueOf(torrent.getPort()))
                    .addParameter("uploaded", "0")
                    .addParameter("downloaded", "0")
                    .addParameter("left", String.valueOf(left))
                    .addParameter("numwant", String.valueOf(maxPeers))
                    .addParameter("compact", "1");

            Map<String, BencodeValue> answer = new BencodeParser(new ByteArrayInputStream(request.fetch())).parse().asMap();
            // A failure reason takes precedence over any peers in the same answer.
            if (answer.containsKey("failure reason")) {
                System.out.println("[Tracker] " + url + " refused the announce: " + answer.get("failure reason").asString());
                return;
            }

            // Compact form: 4 bytes of IPv4 address and 2 of port for each peer
            byte[] compact = answer.get("peers").asBytes();
            List<RemotePeer> peers = new ArrayList<RemotePeer>();
            // A trailing partial entry shorter than 6 bytes is ignored.
            for (int i = 0; i + 6 <= compact.length; i += 6) {
                String ip = InetAddress.getByAddress(Arrays.copyOfRange(compact, i, i + 4)).getHostAddress();
                // Big-endian, with bytes masked to stay unsigned: 0x1A 0xE1 gives 26 * 256 + 225 =
                // 6881.
                int port = (compact[i + 4] & 0xFF) << 8 | (compact[i + 5] & 0xFF);
                peers.add(new RemotePeer(ip, port, torrent));
            }
            System.out.println("[Tracker] " + url + " gave " + peers.size() + " peers");
            listener.onResponse(new TrackerResponse(peers));

        } catch (IOException e) {
            // BencodeException is an IOException, so an unreadable answer also lands here.
            System.out.println("[Tracker] announce to " + url + " failed: " + e);
        }
    }
}
