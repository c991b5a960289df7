/*
 * Seeds one torrent whose .torrent file and data file are bundled as classpath resources. main
 * reads the command-line flags, builds a Torrent from both streams, and passes it to seedTorrent.
 * seedTorrent can replace the trackers with a single local one, then creates a PeerAccepter and
 * fetches peers. Parse or read failures are printed to stderr and end the run.
 */
package test;

import app.bencode.BencodeException;

import app.settings.Settings;

import app.torrent.Torrent;

import app.torrent.tracker.Tracker;

import net.peer.PeerAccepter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class Upload {
	/**
	 * Cap on connections, passed to fetchPeers.
	 */
	public static final int MAX_CONNECTIONS = 20;

	public static void main(String[] args) {
		List<String> args_list = Arrays.asList(args);

		// Flags are matched exactly, anywhere in args, so their order does not matter; encryption
		// stays on unless disabled.
		boolean useEncryption = !args_list.contains("--disableEncryption");
		Settings.setDebug(args_list.contains("--debug"));

		try {
			// getResourceAsStream returns null instead of throwing when a resource is absent.
			InputStream inputTorrent =  Upload.class.getClassLoader().getResourceAsStream("data/LePetitPrince.torrent");
			InputStream inputFile =  Upload.class.getClassLoader().getResourceAsStream("data/st_exupery_le_petit_prince.pdf");
			Torrent torrent = new Torrent(inputTorrent, inputFile);
			new Upload().seedTorrent(torrent, true, useEncryption);


		} catch (BencodeException e) {
			System.err.println("Check that the torrent is valid, or that the tracker works properly");
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("One of the file provided (torrent, data...) is not readable");
			e.printStackTrace();
		}
	}

	public void seedTorrent(Torrent torrent, boolean useLocalTracker, boolean useEncryption) {
		if (useLocalTracker) {
			// Clearing first makes the local tracker the only one; without it, it would sit beside
			// the torrent's own trackers.
			torrent.getTrackers().clear();
			torrent.getTrackers().add(
					new Tracker(torrent, "http://localhost:6969/announce"));
		}

		if (useEncryption) {
			System.out.println("Encryption is enabled on this peer");
			Settings.setDimensions(Settings.DEFAULT_WIDTH, Settings.DEFAULT_HEIGHT);
		}
		else
			System.out.println("Encryption is disabled on this peer");

		// The accepter is created before peers are fetched.
		new PeerAccepter(torrent);
		torrent.fetchPeers(MAX_CONNECTIONS);
	}
}
