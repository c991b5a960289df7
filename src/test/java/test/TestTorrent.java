/*
 * Builds the test torrents: a deterministic byte array, bencoded metainfo that hashes it in
 * 32768-byte pieces, Torrent objects with or without data, and a poll that waits for a download to
 * finish. Random is seeded with 1, so data() returns the same bytes on every call and the piece
 * hashes in metainfo() match it.
 */
package test;

import app.torrent.Torrent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertTrue;

// A fixed torrent of several pieces of two blocks each, the last one short; its info hash is in stubs/tracker-whitelist.txt
public class TestTorrent {
    public static final int PIECE_LENGTH = 32768;

    public static byte[] data() {
        byte[] data = new byte[3 * PIECE_LENGTH + 1000];
        new Random(1).nextBytes(data);
        return data;
    }

    public static byte[] metainfo() throws Exception {
        byte[] data = data();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // The 3 * 32768 + 1000 bytes give four SHA-1 digests, the last over just 1000 bytes, so
        // the pieces string is 80 bytes long.
        for (int i = 0; i < data.length; i += PIECE_LENGTH) {
            pieces.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, i, Math.min(data.length, i + PIECE_LENGTH))));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 30 before the announce URL is its length in bytes. As bencoding requires, integers
        // are wrapped in i...e and strings are prefixed by their length.
        out.write(("d8:announce30:http://localhost:6969/announce13:creation datei1785542400e4:infod6:lengthi" + data.length
                + "e4:name8:test.bin12:piece lengthi" + PIECE_LENGTH + "e6:pieces" + pieces.size() + ":").getBytes(StandardCharsets.US_ASCII));
        pieces.writeTo(out);
        out.write("ee".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    public static Torrent torrent(byte[] data) throws Exception {
        // A null data stream gives a torrent that has nothing yet and must download every piece.
        return new Torrent(new ByteArrayInputStream(metainfo()), data == null ? null : new ByteArrayInputStream(data));
    }

    public static Torrent bundled(boolean withData) throws IOException {
        ClassLoader loader = TestTorrent.class.getClassLoader();
        return new Torrent(loader.getResourceAsStream("data/LePetitPrince.torrent"),
                withData ? loader.getResourceAsStream("data/st_exupery_le_petit_prince.pdf") : null);
    }

    public static void waitUntilFinished(Torrent torrent) throws InterruptedException {
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, before failing the
        // assertion.
        for (int i = 0; i < 300 && !torrent.isFinished(); ++i) {
            Thread.sleep(100);
        }
        assertTrue("download did not finish", torrent.isFinished());
    }
}
