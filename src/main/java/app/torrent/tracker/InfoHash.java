/*
 * Wraps hash bytes; getBytes returns that same array, not a copy.
 */
package app.torrent.tracker;

public class InfoHash {
    private final byte[] bytes;

    public InfoHash(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
