/*
 * Carries the RSA-encrypted symmetric key in the encryption handshake. It is written raw with no
 * size field, so its size is known only from the message length.
 */
package app.torrent.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class SendSymmetricKey extends Message {

	// The symmetric key, encrypted with the RSA public key of the peer
	private byte[] encryptedKey;

	public SendSymmetricKey(byte[] encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	@Override
	public void writePayload(DataOutputStream out) throws IOException {
		out.write(encryptedKey);
	}

	@Override
	public MessageType getType() {
		return MessageType.sendSymmetricKey;
	}

	@Override
	public int getLength() {
		// One id byte plus the encrypted key.
		return 1 + encryptedKey.length;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	@Override
	public void accept(MessageVisitor visitor) {
		visitor.visitSymmetricKey(this);
	}
}
