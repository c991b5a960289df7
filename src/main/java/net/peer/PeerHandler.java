/*
 * Runs one peer connection on its own thread. It exchanges handshakes, may start the RSA-then-AES
 * key exchange, and sends our bitfield. It then reads messages forever and dispatches each back to
 * itself through the visitor methods. The visitor methods share choked, interested and
 * pendingRequests to keep at most five block requests outstanding while unchoked. The loop ends
 * only through an exception; all blocks requested from this peer are then released to other peers
 * and the socket is closed.
 */
package net.peer;

import app.settings.Settings;
import app.torrent.Torrent;
import app.torrent.message.BitfieldMessage;
import app.torrent.message.ChokeMessage;
import app.torrent.message.Handshake;
import app.torrent.message.HaveMessage;
import app.torrent.message.InterestedMessage;
import app.torrent.message.KeepAliveMessage;
import app.torrent.message.Message;
import app.torrent.message.MessageReader;
import app.torrent.message.MessageVisitor;
import app.torrent.message.NotInterestedMessage;
import app.torrent.message.PieceMessage;
import app.torrent.message.Request;
import app.torrent.message.SendRSAKey;
import app.torrent.message.SendSymmetricKey;
import app.torrent.message.Unchoke;
import app.torrent.piece.Piece;
import app.torrent.piece.PieceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PeerHandler implements Runnable, MessageVisitor {
    /**
     * Cap on block requests sent but not yet answered by a piece.
     */
    private static final int MAX_PENDING_REQUESTS = 5;
    private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String AES = "AES/GCM/NoPadding";
    /**
     * 12-byte random nonce placed before each encrypted block.
     */
    private static final int IV_LENGTH = 12;

    private final RemotePeer peer;
    private final Torrent torrent;
    private final PieceManager pieceManager;

    /**
     * Set in run before any message is sent; every send writes through it.
     */
    private DataOutputStream out;

    /**
     * Starts choked: no requests are sent until the peer unchokes us.
     */
    private boolean choked = true;
    private boolean interested = false;
    /**
     * Reset to 0 on choke, since the released blocks will not arrive from this peer.
     */
    private int pendingRequests = 0;

    // Encryption extension: the side that connected sends its RSA public key,
    // the other answers with the symmetric key that piece data is then encrypted with
    private KeyPair rsaKeys;
    private SecretKey symmetricKey;

    public PeerHandler(RemotePeer peer) {
        this.peer = peer;
        this.torrent = peer.getTorrent();
        this.pieceManager = torrent.getPieceManager();
        new Thread(this).start();
    }

    @Override
    public void run() {
        Socket socket = null;
        try {
            // Only peers accepted by the server already hold a socket, so a missing socket means
            // this side dials out.
            boolean weConnect = !peer.isConnected();
            socket = peer.connect();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            Handshake handshake = new Handshake(torrent.getInfoHash(), torrent.getPeerId());
            // The dialing side writes first; the accepting side reads theirs before answering, so
            // both never wait on each other.
            if (weConnect) handshake.write(out);
            Handshake theirs = Handshake.read(in);
            if (theirs == null) {
                System.out.println("[PeerHandler] bad handshake from " + peer + ", closing");
                return;
            }
            if (!weConnect) handshake.write(out);

            // Encrypted only when Settings.hasDimensions() is true and their handshake reports
            // extension support.
            boolean encrypted = Settings.hasDimensions() && theirs.supportsExtensions();
            System.out.println("[PeerHandler] connected to " + peer + (encrypted ? ", encrypted" : ", plain"));
            // Only the dialing side makes the 2048-bit RSA pair; the accepting side replies from
            // visitRsaKey.
            if (encrypted && weConnect) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                rsaKeys = generator.generateKeyPair();
                send(new SendRSAKey(rsaKeys.getPublic().getEncoded()));
            }

            // One bit per piece, rounded up to whole bytes: 10 pieces take 2 bytes.
            BitfieldMessage bitfield = new BitfieldMessage((torrent.getPieceCount() + 7) / 8);
            for (int i = 0; i < torrent.getPieceCount(); ++i) {
                if (torrent.getPieces().get(i).isComplete()) bitfield.setPiece(i, true);
            }
            send(bitfield);

            MessageReader reader = new MessageReader(peer);
            while (true) {
                // Each message calls back into one visit method on this thread, so the handler's
                // fields need no locking among themselves.
                reader.readMessage(in).accept(this);
            }
        } catch (Exception e) {
            System.out.println("[PeerHandler] connection to " + peer + " ended: " + e);
        } finally {
            // Runs on every exit, including a bad handshake, so no block stays reserved for a dead
            // peer.
            pieceManager.release(peer);
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    /**
     * The visitor methods declare no IOException, so the failure is wrapped unchecked; run's catch
     * ends the connection.
     */
    private void send(Message message) {
        try {
            message.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void updateInterest() {
        // Sent at most once per connection: nothing here clears interested.
        if (!interested && pieceManager.wants(peer)) {
            interested = true;
            send(new InterestedMessage());
        }
    }

    private void requestBlocks() {
        // Tops up to MAX_PENDING_REQUESTS after an unchoke and after each received block; stops
        // early when the piece manager has nothing this peer can serve.
        while (!choked && pendingRequests < MAX_PENDING_REQUESTS) {
            Request request = pieceManager.nextRequest(peer);
            if (request == null) return;
            send(request);
            ++pendingRequests;
        }
    }

    /**
     * Encrypts to IV followed by ciphertext and the 16-byte GCM tag, so a 16384-byte block becomes
     * 12 + 16384 + 16 = 16412 bytes; decrypts by reading the IV back from the front.
     */
    private byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(AES);
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[IV_LENGTH];
                // A fresh random IV for each block, since GCM must never reuse one under the same
                // key.
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, symmetricKey, new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(data);
                byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
                System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
                return result;
            }
            cipher.init(mode, symmetricKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // A tag mismatch throws here, which ends the connection through run's catch.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void visitBitfield(BitfieldMessage bitfieldMessage) {
        peer.setPieces(bitfieldMessage);
        updateInterest();
    }

    @Override
    public void visitChoke(ChokeMessage chokeMessage) {
        choked = true;
        // Blocks asked from a choking peer are given back so other peers can request them.
        pendingRequests = 0;
        pieceManager.release(peer);
    }

    @Override
    public void visitHave(HaveMessage haveMessage) {
        peer.setPiece(haveMessage.getPieceIndex());
        updateInterest();
    }

    @Override
    public void visitInterested(InterestedMessage interestedMessage) {
        // Answers every interested message with an unchoke; this side keeps no upload choke state.
        send(new Unchoke());
    }

    @Override
    public void visitKeepAlive(KeepAliveMessage keepAliveMessage) {
    }

    @Override
    public void visitNotInterested(NotInterestedMessage notInterestedMessage) {
    }

    @Override
    public void visitPiece(PieceMessage pieceMessage) {
        // Decrypts only once a symmetric key is known; before that, data is taken as plain.
        byte[] block = symmetricKey == null ? pieceMessage.getData() : crypt(Cipher.DECRYPT_MODE, pieceMessage.getData());
        // Counted down before requestBlocks below so the freed slot is refilled at once.
        --pendingRequests;
        pieceManager.receive(pieceMessage.getPieceIndex(), pieceMessage.getOffset(), block, peer);
        if (Settings.isDebug()) System.out.println("[PeerHandler] progress " + torrent.getProgress() + "%");
        requestBlocks();
    }

    @Override
    public void visitRequest(Request request) {
        Piece piece = torrent.getPieces().get(request.getPieceIndex());
        // Requests for pieces we do not hold yet are dropped without reply.
        if (!piece.isComplete()) return;

        // The offset and length come from the peer and are not checked against the piece length
        // here.
        byte[] block = Arrays.copyOfRange(piece.getData(), request.getOffset(), request.getOffset() + request.getBlockLength());
        send(new PieceMessage(symmetricKey == null ? block : crypt(Cipher.ENCRYPT_MODE, block), request.getPieceIndex(), request.getOffset()));
    }

    @Override
    public void visitUnchoke(Unchoke unchoke) {
        choked = false;
        requestBlocks();
    }

    @Override
    public void visitRsaKey(SendRSAKey sendRSAKeyMessage) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // 128-bit AES key; only the accepting side generates it.
            generator.init(128);
            SecretKey key = generator.generateKey();
            Cipher cipher = Cipher.getInstance(RSA);
            // Their public key arrives X.509-encoded and is encrypted to with OAEP using SHA-256.
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(sendRSAKeyMessage.getKey())));
            send(new SendSymmetricKey(cipher.doFinal(key.getEncoded())));
            // Stored only after the send succeeds; the piece messages sent from then on are
            // encrypted.
            symmetricKey = key;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void visitSymmetricKey(SendSymmetricKey sendSymmetricKeyMessage) {
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            // Uses the private half of the pair made in run, which only the dialing side holds.
            cipher.init(Cipher.DECRYPT_MODE, rsaKeys.getPrivate());
            symmetricKey = new SecretKeySpec(cipher.doFinal(sendSymmetricKeyMessage.getEncryptedKey()), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
