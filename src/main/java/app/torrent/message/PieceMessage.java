/*
 * Carries one block of piece data: the piece index, the byte offset within the piece, and the raw
 * bytes. The data array's length alone decides the frame length.
 */
package app.torrent.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class PieceMessage extends Message {

	int pieceIndex;
	int offset;
	byte[] data;

	public PieceMessage(byte[] data, int pieceIndex, int offset) {
		this.data = data;
		this.pieceIndex = pieceIndex;
		this.offset = offset;
	}

	/**
	 * Allocates an empty buffer of the given size for MessageReader to fill, together with the
	 * index and offset fields.
	 */
	PieceMessage(int dataLength) {
		this.data = new byte[dataLength];
	}

	@Override
	public void writePayload(DataOutputStream out) throws IOException {
		out.writeInt(pieceIndex);
		out.writeInt(offset);
		out.write(data);
	}

	@Override
	public MessageType getType() {
		return MessageType.piece;
	}

	@Override
	public int getLength() {
		// The length counts the id, the index and the offset, plus the data. A 16384-byte block
		// gives 16393.
		return 1 + 4 + 4 + data.length;
	}

    public int getDataLength() {
        return data.length;
    }

    public int getPieceIndex() {
		return pieceIndex;
	}

	public int getOffset() {
		return offset;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public void accept(MessageVisitor visitor) {
		visitor.visitPiece(this);
	}

}
