/*
 * Checks that a torrent rebuilt from partial data keeps only the pieces whose hashes match, and
 * how PieceManager hands out block requests. Both tests use TestTorrent's four pieces of 32768,
 * 32768, 32768 and 1000 bytes, two blocks each except the last, so seven blocks in all. Requests
 * are drawn from nextRequest until it returns null, and release and receive are then checked to
 * put blocks back in play.
 */
package app.torrent.piece;

import app.torrent.Torrent;
import app.torrent.message.BitfieldMessage;
import app.torrent.message.Request;
import net.peer.RemotePeer;
import org.junit.Test;
import test.TestTorrent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PieceTest {

    /**
     * Reads each piece's isComplete flag into an array, index for index, so a whole torrent's
     * state can be compared in one assertion.
     */
    private static boolean[] complete(Torrent torrent) {
        boolean[] complete = new boolean[torrent.getPieceCount()];
        for (int i = 0; i < complete.length; ++i) complete[i] = torrent.getPieces().get(i).isComplete();
        return complete;
    }

    @Test
    public void resumeKeepsOnlyThePiecesThatMatch() throws Exception {
        byte[] data = TestTorrent.data();
        Torrent full = TestTorrent.torrent(data);
        assertTrue(full.hasAllPieces());
        assertEquals(100.0, full.getProgress(), 0.001);

        // Flips one bit inside piece 1 and then cuts the data to 65636 bytes. Piece 0 still
        // matches, piece 1 is corrupt, piece 2 has only 100 bytes and piece 3 has none, so one of
        // four pieces (25 percent) survives.
        data[TestTorrent.PIECE_LENGTH + 5] ^= 1;
        Torrent resumed = TestTorrent.torrent(Arrays.copyOf(data, 2 * TestTorrent.PIECE_LENGTH + 100));
        assertTrue(Arrays.equals(new boolean[] {true, false, false, false}, complete(resumed)));
        assertEquals(25.0, resumed.getProgress(), 0.001);
    }

    @Test
    public void blocksAreAskedOnceAndRefetchedWhenReleasedOrCorrupt() throws Exception {
        Torrent torrent = TestTorrent.torrent(null);
        PieceManager manager = torrent.getPieceManager();
        BitfieldMessage all = new BitfieldMessage(1);
        for (int i = 0; i < 4; ++i) all.setPiece(i, true);
        RemotePeer a = new RemotePeer("127.0.0.1", 1, torrent);
        RemotePeer b = new RemotePeer("127.0.0.1", 2, torrent);
        a.setPieces(all);
        b.setPieces(all);

        List<Request> requests = new ArrayList<Request>();
        // Alternates peers by the count of requests so far: requests 0, 2, 4 and 6 go to a, and 1,
        // 3 and 5 go to b. Because blocks are handed out in order, b holds the second block of
        // pieces 0 to 2, which is what release(b) puts back below.
        for (Request r; (r = manager.nextRequest(requests.size() % 2 == 0 ? a : b)) != null; ) requests.add(r);
        Set<String> blocks = new HashSet<String>();
        for (Request r : requests) blocks.add(r.getPieceIndex() + "/" + r.getOffset());
        assertEquals(7, blocks.size());
        assertEquals(7, requests.size());
        assertEquals(1000, requests.get(6).getBlockLength());

        manager.release(b);
        Set<String> again = new HashSet<String>();
        for (Request r; (r = manager.nextRequest(a)) != null; ) again.add(r.getPieceIndex() + "/" + r.getOffset());
        assertEquals(Set.of("0/16384", "1/16384", "2/16384"), again);

        // Two zero-filled blocks fill piece 0 but fail its hash against the random data. The piece
        // therefore stays incomplete and its first block is asked for again.
        manager.receive(0, 0, new byte[Piece.BLOCK_SIZE], a);
        manager.receive(0, Piece.BLOCK_SIZE, new byte[Piece.BLOCK_SIZE], a);
        assertFalse(torrent.getPieces().get(0).isComplete());
        Request refetch = manager.nextRequest(b);
        assertEquals(0, refetch.getPieceIndex());
        assertEquals(0, refetch.getOffset());
    }
}
