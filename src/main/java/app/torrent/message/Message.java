/*
 * Defines the framing shared by every peer message: a 4-byte big-endian length covering the id and
 * payload, one id byte taken from the MessageType ordinal, and the payload supplied by the
 * subclass. accept routes each message to the matching MessageVisitor method.
 */
package app.torrent.message;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Message {
	
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(getLength());
		out.writeByte(getType().ordinal());
		writePayload(out);
		out.flush();
	}
	
	public abstract void writePayload(DataOutputStream out) throws IOException;
	
	public abstract MessageType getType();
	
	public abstract int getLength();

	public abstract void accept(MessageVisitor visitor);
}
