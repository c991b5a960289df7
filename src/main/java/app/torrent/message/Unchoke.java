/*
 * Message with no payload that lets the peer start requesting blocks.
 */
package app.torrent.message;

import java.io.DataOutputStream;

public class Unchoke extends Message {

    @Override
    public void writePayload(DataOutputStream out) {
        // No payload
    }

    @Override
    public MessageType getType() {
        return MessageType.unchoke;
    }

    @Override
    public int getLength() {
        // Only the id byte.
        return 1;
    }

    @Override
    public void accept(MessageVisitor visitor) {
        visitor.visitUnchoke(this);
    }
}
