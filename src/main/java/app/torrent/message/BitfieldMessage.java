/*
 * Carries a piece-availability bitmap, one bit per piece index. As a message it is written as the
 * id byte followed by the raw bitmap bytes, and MessageReader fills the bitmap directly when
 * reading.
 */
package app.torrent.message;

import java.io.DataOutputStream;
import java.io.IOException;

public class BitfieldMessage extends Message {

    byte[] bits;

    public BitfieldMessage(int bytesLength) {
        bits = new byte[bytesLength];
    }

    @Override
    public void writePayload(DataOutputStream out) throws IOException {
        out.write(bits);
    }

    @Override
    public MessageType getType() {
        return MessageType.bitfield;
    }

    @Override
    public int getLength() {
        // The length counts one id byte plus the bitmap.
        return 1 + bits.length;
    }

    public boolean hasPiece(int index) {
        int byteIndex = index / 8;
        // Bits run from the most significant end of each byte. For index 10, byteIndex is 1 and
        // the mask is 1 << (7 - 2) = 0x20. An index beyond the array throws
        // ArrayIndexOutOfBoundsException.
        int mask = 1 << (7 - (index - byteIndex * 8));
        return (bits[byteIndex] & mask) != 0;
    }

    public void setPiece(int index, boolean has) {
        int byteIndex = index / 8;
        int mask = 1 << (7 - (index - byteIndex * 8));
        if (has) bits[byteIndex] |= mask; else bits[byteIndex] &= ~mask;
    }

    public int getByteLength() {
        return bits.length;
    }

    @Override
    public void accept(MessageVisitor visitor) {
        visitor.visitBitfield(this);
    }

    public void clear() {
        for(int i = 0; i < bits.length; ++i) {
            bits[i] = 0x00;
        }
    }
}
