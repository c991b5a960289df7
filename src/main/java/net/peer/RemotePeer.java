/*
 * One remote peer of a torrent: where to reach it, the socket once there is one, and which pieces
 * it has announced. The tracker constructor leaves it unconnected until connect; the accepting
 * constructor stores the socket at once.
 */
package net.peer;

import app.torrent.Torrent;
import app.torrent.message.BitfieldMessage;

import java.io.IOException;
import java.net.Socket;

public class RemotePeer {
    private final String ip;
    private final int port;
    private final Torrent torrent;
    /**
     * Null until connect for peers from the tracker; set at construction for accepted ones.
     */
    private Socket socket;

    // The pieces this peer says it has
    private BitfieldMessage pieces;

    public RemotePeer(String ip, int port, Torrent torrent) {
        this.ip = ip;
        this.port = port;
        this.torrent = torrent;
        // Starts as an empty bitfield sized to the torrent, so hasPiece works before the peer
        // sends its own.
        this.pieces = new BitfieldMessage((torrent.getPieceCount() + 7) / 8);
    }

    public RemotePeer(Socket socket, Torrent torrent) {
        // The port is the remote end of the accepted connection.
        this(socket.getInetAddress().getHostAddress(), socket.getPort(), torrent);
        this.socket = socket;
    }

    public boolean isConnected() {
        return socket != null;
    }

    /**
     * Dials at most once; later calls return the same socket.
     */
    public Socket connect() throws IOException {
        if (socket == null) {
            socket = new Socket(ip, port);
        }
        return socket;
    }

    public boolean hasPiece(int index) {
        return pieces.hasPiece(index);
    }

    public void setPieces(BitfieldMessage pieces) {
        // Replaces the whole set with the peer's own bitfield message.
        this.pieces = pieces;
    }

    public void setPiece(int index) {
        pieces.setPiece(index, true);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public Torrent getTorrent() {
        return torrent;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
