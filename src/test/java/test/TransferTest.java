/*
 * Runs real downloads over local sockets between a seeder started through Upload and a downloader
 * that writes its output, then checks the written file against the source bytes. The encryption
 * test puts a relay between the two peers that copies and records every byte in both directions.
 * The test can then look for a known block of piece data in what crossed the wire.
 */
package test;

import app.settings.Settings;
import app.torrent.Torrent;
import net.peer.PeerHandler;
import net.peer.RemotePeer;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class TransferTest {

    @BeforeClass
    public static void downloadsInATemporaryHome() throws IOException {
        // Points user.home at a new temporary directory before any test runs, so files written
        // under the home directory do not land in the real one.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    private static void assertDownloaded(Torrent downloader, byte[] expected) throws Exception {
        TestTorrent.waitUntilFinished(downloader);
        assertEquals(100.0, downloader.getProgress(), 0.001);
        assertArrayEquals(expected, Files.readAllBytes(downloader.getOutputFile().toPath()));
    }

    @Test
    public void downloadsFromTheSeederThroughTheTracker() throws Exception {
        byte[] pdf = TestTorrent.class.getClassLoader().getResourceAsStream("data/st_exupery_le_petit_prince.pdf").readAllBytes();
        new Upload().seedTorrent(TestTorrent.bundled(true), true, false);

        Torrent downloader = TestTorrent.bundled(false);
        downloader.setWritingEnabled(true);
        downloader.fetchPeers(Upload.MAX_CONNECTIONS);
        assertDownloaded(downloader, pdf);
    }

    @Test
    public void pieceDataIsEncryptedOnTheWireOnlyWhenBothPeersHaveItOn() throws Exception {
        Torrent seeder = TestTorrent.torrent(TestTorrent.data());
        new Upload().seedTorrent(seeder, true, true);
        // ISO-8859-1 maps each byte to exactly one char, so searching the recorded traffic as a
        // String finds these 64 raw bytes only if they were sent unchanged.
        String block = new String(Arrays.copyOf(TestTorrent.data(), 64), StandardCharsets.ISO_8859_1);

        // With the seeder started as above, the first 64 data bytes must not appear on the wire.
        // After Settings.setDimensions(-1, -1), the same download must carry them in the clear.
        assertEquals(false, downloadThroughRelay(seeder).contains(block));
        Settings.setDimensions(-1, -1);
        assertEquals(true, downloadThroughRelay(seeder).contains(block));
    }

    // Downloads the test torrent, of several pieces, from the seeder through a relay; gives back what crossed it
    private static String downloadThroughRelay(Torrent seeder) throws Exception {
        Torrent downloader = TestTorrent.torrent(null);
        downloader.setWritingEnabled(true);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        try (ServerSocket relay = new ServerSocket(0)) {
            // The accept call below takes the connection that this handler opens to the relay's
            // port, as it would to any peer.
            new PeerHandler(new RemotePeer("127.0.0.1", relay.getLocalPort(), downloader));
            Socket fromDownloader = relay.accept();
            Socket toSeeder = new Socket("127.0.0.1", seeder.getPort());
            // Two threads copy one direction each and share one ByteArrayOutputStream, whose write
            // methods are synchronized, so chunks from both sides interleave without loss. Closing
            // the ServerSocket afterwards only stops listening; the accepted socket stays open.
            relay(fromDownloader, toSeeder, wire);
            relay(toSeeder, fromDownloader, wire);
        }
        assertDownloaded(downloader, TestTorrent.data());
        return new String(wire.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void relay(Socket from, Socket to, ByteArrayOutputStream wire) {
        new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                byte[] buffer = new byte[8192];
                // The read call returns -1 when the sender closes, which ends the copy. An
                // IOException ends it too.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    wire.write(buffer, 0, n);
                    to.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException e) {
                // The relayed connection ended
            }
        }).start();
    }
}
