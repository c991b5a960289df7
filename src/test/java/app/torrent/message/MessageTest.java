/*
 * Round-trips every message type through MessageReader, checks that the reader skips a cancel and
 * an unknown id, rejects a too-short piece and an oversized length, and reads back a handshake
 * while refusing one with an altered protocol name.
 */
package app.torrent.message;

import app.settings.Settings;
import app.torrent.tracker.InfoHash;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MessageTest {

    /**
     * Serializes a message so written and read copies can be compared byte for byte.
     */
    private static byte[] bytes(Message message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void everyMessageReadsBackAsWritten() throws Exception {
        BitfieldMessage bitfield = new BitfieldMessage(2);
        // A 2-byte bitfield holds 16 pieces; setting piece 9 puts it in the second byte.
        bitfield.setPiece(9, true);
        Message[] messages = {new KeepAliveMessage(), new ChokeMessage(), new Unchoke(), new InterestedMessage(),
                new NotInterestedMessage(), new HaveMessage(7), bitfield, new Request(1, 16384, 1000),
                new PieceMessage(new byte[] {1, 2, 3}, 4, 16384), new SendRSAKey(new byte[] {5, 6}),
                new SendSymmetricKey(new byte[] {7, 8, 9})};

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        // A cancel and a message id it does not know (the extension protocol's 20) are skipped by the reader
        out.writeInt(13);
        out.writeByte(MessageType.cancel.ordinal());
        out.write(new byte[12]);
        // Length 3 covers id 20 plus two payload bytes, all of which the reader must skip.
        out.writeInt(3);
        out.write(new byte[] {20, 0, 0});
        for (Message message : messages) message.write(out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
        // The reader is built with no peer here.
        MessageReader reader = new MessageReader(null);
        for (Message message : messages) {
            Message read = reader.readMessage(in);
            assertEquals(message.getClass(), read.getClass());
            // Same class and identical serialized bytes show each field survived the round trip.
            assertArrayEquals(bytes(message), bytes(read));
        }
    }

    @Test
    public void refusesAShortPieceAndAHugeLength() throws Exception {
        // Length 5 is too short to hold a piece's index and offset, and 0x7fffff00 is far above
        // any bitfield; both must fail before the payload is read.
        for (int[] message : new int[][] {{5, MessageType.piece.ordinal()}, {0x7fffff00, MessageType.bitfield.ordinal()}}) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(message[0]);
            out.writeByte(message[1]);
            // Only 8 payload bytes follow, so any attempt to read the full claimed length would
            // hit end of stream instead.
            out.write(new byte[8]);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(stream.toByteArray()));
            assertThrows(IllegalArgumentException.class, () -> new MessageReader(null).readMessage(in));
        }
    }

    @Test
    public void handshakeReadsBackAndRefusesAnotherProtocol() throws Exception {
        Settings.setDimensions(Settings.DEFAULT_WIDTH, Settings.DEFAULT_HEIGHT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Handshake(new InfoHash(new byte[20]), "abcdefghijklmnopqrst").write(new DataOutputStream(bytes));
        // The dimensions are cleared before reading, yet the handshake read back must still report
        // extension support.
        Settings.setDimensions(-1, -1);

        Handshake read = Handshake.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("BitTorrent protocol", read.getProtocol());
        assertArrayEquals("abcdefghijklmnopqrst".getBytes(), read.getPeerId());
        assertTrue(read.supportsExtensions());

        byte[] other = bytes.toByteArray();
        // Altering the second byte changes the protocol name, so read must return null.
        other[1] = 'b';
        assertNull(Handshake.read(new DataInputStream(new ByteArrayInputStream(other))));
    }
}
