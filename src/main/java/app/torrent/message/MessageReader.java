/*
 * Parses framed peer messages from a stream into Message objects. It reads the length, rejects
 * out-of-range values, maps the id byte to a MessageType, and builds the matching message. Frames
 * with unknown ids, and cancel and port frames, are skipped, and reading moves on to the next
 * frame, so the caller always receives a usable message.
 */
package app.torrent.message;

import app.settings.Settings;

import net.peer.RemotePeer;

import java.io.DataInputStream;
import java.io.IOException;

public class MessageReader {

	@SuppressWarnings("unused")
	private RemotePeer peer;

	/**
	 * 1 << 20 = 1,048,576 bytes is the largest frame accepted.
	 */
	private static final int MAX_LENGTH = 1 << 20;

	public MessageReader(RemotePeer peer) {
		this.peer = peer;
	}

	public Message readMessage(DataInputStream in) throws IOException {
		Message message;
		// The loop repeats only for skipped frames. Every accepted message leaves through break
		// outer.
		outer: while (true) {
			int length = in.readInt();

			if (length == 0) {
				message = new KeepAliveMessage();
				break outer;
			}

			if (length < 0 || length > MAX_LENGTH) {
				throw new IllegalArgumentException("MessageReader : received message with invalid length " + length);
			}

			if(Settings.isDebug()) System.out.println("MessageReader : about to read a message of length " + length);

			int id = in.readUnsignedByte();
			// An unknown id is skipped over using its declared length minus the id byte already
			// read.
			if (id >= MessageType.values().length) {
				in.skipBytes(length - 1);
				continue;
			}

			switch (MessageType.values()[id]) {

			case choke:
				message = new ChokeMessage();
				break outer;
			case unchoke:
				message = new Unchoke();
				break outer;
			case interested:
				message = new InterestedMessage();
				break outer;
			case notInterested:
				message = new NotInterestedMessage();
				break outer;
			case have:
				// Exactly 4 bytes are read, whatever the declared length.
				message = new HaveMessage(in.readInt());
				break outer;
			case bitfield:
			    System.out.println("MessageReader : reading bitfield");
				message = readBitfield(in, length - 1);
				break outer;
			case request:
                System.out.println("MessageReader : reading request");
				message = readRequest(in, length - 1);
				break outer;
			case piece:
				// A piece frame needs at least 9 bytes: the id, a 4-byte index and a 4-byte
				// offset. A length of 16393 therefore leaves 16384 data bytes.
				if (length < 9) throw new IllegalArgumentException("MessageReader : received piece message with invalid length " + length);
				message = readPiece(in, length - 9);
				break outer;
			case cancel:
				in.skipBytes(length - 1);
				// This plain break leaves only the switch, so the loop goes on to read the next
				// frame.
				break;
			case port:
				in.skipBytes(length - 1);
				break;

			case sendRSAKey:
				// The length is not passed on, so the number of bytes consumed is decided by
				// SendRSAKey.read.
				message = readRsaKey(in);
				break outer;
			case sendSymmetricKey:
				message = readSymmetricKey(in, length - 1);
				break outer;
			}
		}
		return message;
	}


	private Message readRsaKey(DataInputStream in) throws IOException {
		return SendRSAKey.read(in);
	}

	private Message readRequest(DataInputStream in, int messageLength) throws IOException {
		int index = in.readInt();
		int offset = in.readInt();
		int length = in.readInt();

		return new Request(index, offset, length);
	}

	private PieceMessage readPiece(DataInputStream in, int messageLength) throws IOException {
		PieceMessage result = new PieceMessage(messageLength);
		result.pieceIndex = in.readInt();
		result.offset = in.readInt();
		in.readFully(result.data);
		return result;
	}

	private Message readBitfield(DataInputStream in, int messageLength) throws IOException {
		BitfieldMessage result = new BitfieldMessage(messageLength);
		in.readFully(result.bits);
		return result;
	}

	private Message readSymmetricKey(DataInputStream in, int messageLength) throws IOException {
		byte[] encryptedKey = new byte[messageLength];
		in.readFully(encryptedKey);
		return new SendSymmetricKey(encryptedKey);
	}
}
