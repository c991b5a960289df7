/*
 * Provides one callback per concrete message type. Each Message.accept calls exactly one of these,
 * so a handler can react to received messages without type checks.
 */
package app.torrent.message;

public interface MessageVisitor {
	public void visitBitfield(BitfieldMessage bitfieldMessage);
    public void visitChoke(ChokeMessage chokeMessage);
	public void visitHave(HaveMessage haveMessage);
	public void visitInterested(InterestedMessage interestedMessage);
	public void visitKeepAlive(KeepAliveMessage keepAliveMessage);
	public void visitNotInterested(NotInterestedMessage notInterestedMessage);
	public void visitPiece(PieceMessage pieceMessage);
	public void visitRequest(Request request);
	public void visitUnchoke(Unchoke unchoke);
	public void visitRsaKey(SendRSAKey sendRSAKeyMessage);
	public void visitSymmetricKey(SendSymmetricKey sendSymmetricKeyMessage);
}
