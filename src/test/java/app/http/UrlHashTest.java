/*
 * Checks that decoding the encoded form of a 20-byte hash gives back the same bytes.
 */
package app.http;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class UrlHashTest {

    @Test
    public void decodeGivesBackEveryByteValueEncoded() {
        // Thirteen batches, starting at 0 to 240, cover values 0 to 259; the byte cast wraps 256
        // to 259 onto 0 to 3, so every byte value is tried.
        for (int start = 0; start < 256; start += 20) {
            byte[] hash = new byte[20];
            for (int i = 0; i < hash.length; ++i) hash[i] = (byte) (start + i);
            assertArrayEquals(hash, UrlHashDecoder.decode(UrlHashEncoder.encode(hash)));
        }
    }
}
