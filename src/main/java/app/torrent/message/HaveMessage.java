/*
 * Announces that a piece is now held. The payload is the piece index as one big-endian int.
 */
package app.torrent.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class HaveMessage extends Message {
	
	private int pieceIndex;

	public HaveMessage(int pieceIndex) {
		this.pieceIndex = pieceIndex;
	}

	@Override
	public void writePayload(DataOutputStream out) throws IOException {
		out.writeInt(pieceIndex);
	}

	@Override
	public MessageType getType() {
		return MessageType.have;
	}

	@Override
	public int getLength() {
		// The length is 1 id byte plus a 4-byte index.
		return 5;
	}
	
	public int getPieceIndex() {
		return pieceIndex;
	}

	@Override
	public void accept(MessageVisitor visitor) {
        visitor.visitHave(this);
	}

}
