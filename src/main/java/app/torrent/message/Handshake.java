/*
 * Builds, writes and parses the fixed-layout handshake sent before any other message. The layout
 * is a length byte, the protocol string, 8 reserved bytes, a 20-byte info hash and the peer id.
 * The reserved bytes advertise extension support only when Settings has dimensions set.
 * supportsExtensions reads the same flag back from a received handshake.
 */
package app.torrent.message;

import app.settings.Settings;
import app.torrent.tracker.InfoHash;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Handshake {
    byte protocolLength;
    String protocol;
    InfoHash infoHash;
    byte[] peerId;
    byte[] reserved;

    /**
     * Only bit 0x10 of the last byte is set. This is the same bit that supportsExtensions tests.
     */
    public static byte[] extensionReserved = new byte[] {0,0,0,0,0,0,0,0b00010000};
    public static byte[] noReserved = new byte[] {0,0,0,0,0,0,0,0};

    public Handshake(InfoHash infoHash, String peerId) {
        this.protocol = "BitTorrent protocol";
        // The protocol string has 19 characters, which is the exact value read() requires.
        this.protocolLength = (byte) this.protocol.length();
        this.infoHash = infoHash;
        this.reserved = Settings.hasDimensions() ? extensionReserved : noReserved;
        try {
            // The ASCII bytes are stored as given. read() always expects 20 bytes here, so an
            // outgoing id of any other length would misalign the receiving side.
            this.peerId = peerId.getBytes("ASCII");
        } catch (Exception e) {
            System.err.println("Your Java implementation doesn't support ASCII. Sucks to be you.");
            System.exit(1);
        }
    }

    /**
     * Instantiates an empty handshake to be filled from a stream
     *
     */
    private Handshake() {
        protocol = null;
        protocolLength = -1;
        infoHash = null;
        peerId = new byte[20];
        reserved = new byte[8];
    }

    /**
     * With a 20-byte peer id the handshake is 1 + 19 + 8 + 20 + 20 = 68 bytes. The flush sends it
     * immediately, because a reply is awaited before anything else is written.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(protocolLength);
        out.writeBytes(protocol);
        out.write(reserved);
        out.write(infoHash.getBytes());
        out.write(peerId);
        out.flush();
    }

    /**
     * A wrong length byte or protocol string returns null instead of throwing, so callers must
     * check for null. A stream that ends early throws EOFException from readFully.
     */
    public static Handshake read(DataInputStream in) throws IOException {
        Handshake handshake = new Handshake();

        handshake.protocolLength = in.readByte();

        if (handshake.protocolLength != 19) {
            System.err.println("Handshake failure, expected 19, got " + handshake.protocolLength);
            return null;
        }

        byte[] protocolBytes = new byte[handshake.protocolLength];
        in.readFully(protocolBytes);
        handshake.protocol = new String(protocolBytes);

        if (!handshake.protocol.equals("BitTorrent protocol")) {
            System.err.println("Handshake failure, expected BitTorrent protocol, got " + handshake.protocol);
            return null;
        }

        // This fills the 8-byte and 20-byte arrays that the private constructor allocated.
        in.readFully(handshake.reserved);

        byte[] infoHash = new byte[20];
        in.readFully(infoHash);
        handshake.infoHash = new InfoHash(infoHash);

        in.readFully(handshake.peerId);

        return handshake;
    }

    public String getProtocol() {
        return protocol;
    }
    public byte[] getPeerId() {
        return peerId;
    }

    // Bit 0x10 of the last reserved byte flags extension protocol support
    public boolean supportsExtensions() {
        return (this.reserved[7] & 0x10) != 0;
    }
}
