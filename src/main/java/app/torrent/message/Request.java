/*
 * Asks a peer for one block of a piece. The payload is three big-endian ints in a fixed order:
 * piece index, byte offset within the piece, then block length. Visitor dispatch routes it to
 * visitRequest.
 */
package app.torrent.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class Request extends Message {

	private int pieceIndex;
	private int offset;
	private int blockLength;

	public Request(int pieceIndex, int offset, int blockLength) {
		this.pieceIndex = pieceIndex;
		this.offset = offset;
		this.blockLength = blockLength;
	}

	@Override
	public void writePayload(DataOutputStream out) throws IOException {
		out.writeInt(pieceIndex);
		out.writeInt(offset);
		out.writeInt(blockLength);
	}

	@Override
	public MessageType getType() {
		return MessageType.request;
	}

	@Override
	public int getLength() {
		// One id byte plus three 4-byte ints.
		return 13;
	}

	public int getPieceIndex() {
		return pieceIndex;
	}

	public int getOffset() {
		return offset;
	}

	public int getBlockLength() {
		return blockLength;
	}

	@Override
	public void accept(MessageVisitor visitor) {
		visitor.visitRequest(this);
	}
}
