package app.torrent.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SendRSAKey extends Message {

	// The RSA public key, X.509 encoded
	private byte[] key;

	public SendRSAKey(byte[] key) {
		this.key = key;
	}

	// The message says the size of its key, as it is read with no length given
	public static SendRSAKey read(DataInputStream in) throws IOException {
		byte[] key = new byte[in.readInt()];
		in.readFully(key);
		return new SendRSAKey(key);
	}

	@Override
	public void writePayload(DataOutputStream out) throws IOException {
		out.writeInt(key.length);
		out.write(key);
	}

	@Override
	public MessageType getType() {
		return MessageType.sendRSAKey;
	}

	@Override
	public int getLength() {
		return 1 + 4 + key.length;
	}

	public byte[] getKey() {
		return key;
	}

	@Override
	public void accept(MessageVisitor visitor) {
		visitor.visitRsaKey(this);
	}
}
