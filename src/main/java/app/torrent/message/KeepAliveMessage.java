/*
 * Keep-alive is a bare zero length prefix with no id byte or payload.
 */
package app.torrent.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class KeepAliveMessage extends Message {

	/**
	 * This overrides Message.write, which would call getType() and throw. Only the 4-byte length,
	 * which is 0, is sent.
	 */
	@Override
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(getLength());
		out.flush();
	}

	@Override
	public void writePayload(DataOutputStream out) {
		// No payload
	}

	@Override
	public MessageType getType() {
		throw new UnsupportedOperationException("KeepAlive packets don't have an ID!");
	}

	@Override
	public int getLength() {
		return 0;
	}

	@Override
	public void accept(MessageVisitor visitor) {
        visitor.visitKeepAlive(this);
	}
}
