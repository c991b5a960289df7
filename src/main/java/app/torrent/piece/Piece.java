/*
 * Tracks one piece of the download: which of its blocks arrived, which peer each outstanding block
 * was asked from, and the assembled bytes. Once all bytes are in, the SHA-1 check decides whether
 * the data is kept or everything is reset so the blocks are fetched again.
 */
package app.torrent.piece;

import net.peer.RemotePeer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Piece {
	/**
	 * 16 KiB; every block but a piece's last has this size.
	 */
	public static final int BLOCK_SIZE = 16384;

	private final int index;
	private final int length;
	private final byte[] sha1;

	private byte[] data;
	private boolean valid;
	/**
	 * Sum of the received block sizes, set to the full length once the check passes; it drives
	 * getPercent.
	 */
	private int receivedLength;

	// For each block: whether it arrived, and which peer it was asked from
	private boolean[] received;
	private RemotePeer[] requestedFrom;

	public Piece(int index, int length, byte[] sha1) {
		this.index = index;
		this.length = length;
		this.sha1 = sha1;
		reset();
	}

	/**
	 * Also used on data that did not come block by block; a failed check leaves the stored data
	 * untouched, and only a non-null sender gets a log line.
	 */
	public boolean check(byte[] data, RemotePeer from) {
		try {
			valid = Arrays.equals(sha1, MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		if (valid) {
			this.data = data;
			receivedLength = length;
		} else if (from != null) {
			System.out.println("[Piece] piece " + this + " from " + from + " failed its hash check, fetching it again");
		}
		return valid;
	}

	public void reset() {
		data = null;
		valid = false;
		receivedLength = 0;
		// Ceiling division: a 40000-byte piece gives (40000 + 16383) / 16384 = 3 blocks, the last
		// holding 7232 bytes.
		int blocks = (length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		received = new boolean[blocks];
		requestedFrom = new RemotePeer[blocks];
	}

	// Returns the offset of a block neither received nor asked from another peer, or -1
	public int requestBlock(RemotePeer peer) {
		for (int block = 0; block < received.length; ++block) {
			if (!received[block] && requestedFrom[block] == null) {
				requestedFrom[block] = peer;
				return block * BLOCK_SIZE;
			}
		}
		return -1;
	}

	public void releaseBlocks(RemotePeer peer) {
		for (int block = 0; block < requestedFrom.length; ++block) {
			// Compared by identity, so only blocks asked from this very RemotePeer object are
			// freed.
			if (requestedFrom[block] == peer) requestedFrom[block] = null;
		}
	}

	public void addBlock(int offset, byte[] block, RemotePeer from) {
		// Assumes block-aligned offsets. Blocks already received, and every block of a valid
		// piece, are ignored, so duplicates do not inflate receivedLength.
		int blockIndex = offset / BLOCK_SIZE;
		if (valid || received[blockIndex]) return;

		if (data == null) data = new byte[length];
		System.arraycopy(block, 0, data, offset, block.length);
		received[blockIndex] = true;
		receivedLength += block.length;

		// On a failed hash, reset clears the data and both block tables, so every block of the
		// piece can be requested again.
		if (receivedLength == length && !check(data, from)) {
			reset();
		}
	}

	public boolean isValid() {
		return valid;
	}

	// A piece is complete once its whole data passed the hash check
	public boolean isComplete() {
		return valid;
	}

	public int getLength() {
		return length;
	}

	public byte[] getData() {
		return data;
	}

	public int getPercent() {
		// Widened to long so 100 times a large length cannot overflow an int.
		return (int) (100L * receivedLength / length);
	}

	@Override
	public String toString() {
		return "#" + index + " (" + getPercent() + "%)";
	}
}
