/*
 * Listens on the torrent's port in a background thread, started by the constructor only if the
 * socket opened, and hands each incoming connection to its own PeerHandler.
 */
package net.peer;

import app.torrent.Torrent;

import java.io.IOException;
import java.net.ServerSocket;

public class PeerAccepter implements Runnable {
    private final Torrent torrent;
    private ServerSocket serverSocket;

    public PeerAccepter(Torrent torrent) {
        this.torrent = torrent;
        try {
            serverSocket = new ServerSocket(torrent.getPort());
        } catch (IOException e) {
            System.out.println("[PeerAccepter] cannot listen on port " + torrent.getPort() + ": " + e);
            // Without a socket no thread starts, so run is never reached with a null serverSocket.
            return;
        }
        System.out.println("[PeerAccepter] listening on port " + torrent.getPort());
        new Thread(this).start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The RemotePeer already holds a socket, so its handler acts as the accepting
                // side; the PeerHandler constructor starts its own thread.
                new PeerHandler(new RemotePeer(serverSocket.accept(), torrent));
            } catch (IOException e) {
                System.out.println("[PeerAccepter] stopped accepting peers: " + e);
                // The first accept failure ends the loop for good.
                return;
            }
        }
    }
}
