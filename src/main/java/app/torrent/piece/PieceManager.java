package app.torrent.piece;

import app.torrent.Torrent;
import app.torrent.message.Request;
import net.peer.RemotePeer;

import java.util.List;

public class PieceManager {
	private final Torrent torrent;

	public PieceManager(Torrent torrent) {
		this.torrent = torrent;
	}

	// Whether the peer has a piece we lack
	public synchronized boolean wants(RemotePeer peer) {
		List<Piece> pieces = torrent.getPieces();
		for (int i = 0; i < pieces.size(); ++i) {
			if (!pieces.get(i).isComplete() && peer.hasPiece(i)) return true;
		}
		return false;
	}

	// The next block to ask this peer for, that no other peer is asked for; null if none
	public synchronized Request nextRequest(RemotePeer peer) {
		List<Piece> pieces = torrent.getPieces();
		for (int i = 0; i < pieces.size(); ++i) {
			Piece piece = pieces.get(i);
			if (piece.isComplete() || !peer.hasPiece(i)) continue;

			int offset = piece.requestBlock(peer);
			if (offset != -1) {
				return new Request(i, offset, Math.min(Piece.BLOCK_SIZE, piece.getLength() - offset));
			}
		}
		return null;
	}

	// The peer will not send the blocks it was asked for: they may be asked from others
	public synchronized void release(RemotePeer peer) {
		for (Piece piece : torrent.getPieces()) {
			piece.releaseBlocks(peer);
		}
	}

	public synchronized void receive(int pieceIndex, int offset, byte[] block, RemotePeer from) {
		torrent.getPieces().get(pieceIndex).addBlock(offset, block, from);
		if (torrent.hasAllPieces()) {
			torrent.download();
		}
	}
}
