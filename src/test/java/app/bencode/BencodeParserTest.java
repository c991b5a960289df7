/*
 * Checks that the bundled torrent decodes to its expected metadata and info hash, that an undated
 * torrent with an escaping name is read and its output stays in the Downloads folder, that
 * multi-file torrents are rejected, and that malformed bencode fails with BencodeException.
 */
package app.bencode;

import app.torrent.Torrent;
import org.junit.Test;
import test.TestTorrent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class BencodeParserTest {

    @Test
    public void readsTheBundledTorrentAndRefusesMultiFile() throws Exception {
        Torrent torrent = TestTorrent.bundled(false);
        assertEquals("st_exupery_le_petit_prince.pdf", torrent.getName());
        assertEquals(329, torrent.getTotalLength());
        assertEquals(1, torrent.getPieceCount());
        assertEquals(1785542400000L, torrent.getCreationDate().getTime());
        // The expected hash is the first line of the stub whitelist file, as lowercase hex.
        assertEquals(Files.readAllLines(Paths.get("stubs/tracker-whitelist.txt")).get(0),
                HexFormat.of().formatHex(torrent.getInfoHash().getBytes()));

        // No creation date, and a name that would leave the Downloads folder
        Torrent undated = new Torrent(new ByteArrayInputStream("d4:infod6:lengthi1e4:name4:../x12:piece lengthi1e6:pieces20:aaaaaaaaaaaaaaaaaaaaee".getBytes()), null);
        assertNull(undated.getCreationDate());
        // Although the name is "../x", the output file's parent must still be the user's Downloads
        // folder.
        assertEquals(new File(System.getProperty("user.home"), "Downloads"), undated.getOutputFile().getParentFile());

        String multiFile = "d13:creation datei0e4:infod5:filesle4:name1:x12:piece lengthi1e6:pieces0:ee";
        // A dictionary with a "files" list is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Torrent(new ByteArrayInputStream(multiFile.getBytes()), null));
    }

    @Test
    public void malformedInputEndsInBencodeException() throws Exception {
        // Each case hits one failure path: empty input, unterminated integer, non-numeric integer,
        // a length past the end, a negative length, unterminated list, key without a value, and
        // "x" never reaching ':'.
        for (String input : new String[] {"", "i12", "ixe", "5:abc", "-1:a", "l", "d3:foo", "x"}) {
            assertThrows(input, BencodeException.class, () -> new BencodeParser(new ByteArrayInputStream(input.getBytes())).parse());
        }
        // An integer value asked for as a string fails the type check.
        assertThrows(BencodeException.class, () -> new BencodeParser(new ByteArrayInputStream("i1e".getBytes())).parse().asString());
    }
}
