/*
 * Represents one single-file torrent. It parses the bencoded metainfo, splits the data into hashed
 * pieces, checks any existing data against those hashes, and gathers HTTP trackers. The
 * constructor's steps must run in order: pieces must exist before existing data can be verified,
 * and trackers are built last because each receives this Torrent. Peers found by trackers
 * accumulate in the shared peers list through TorrentPeerListener. Once all pieces are present,
 * saveTo writes them out in sequence, and the finished flag stops any second write.
 */
package app.torrent;

import app.bencode.BencodeException;
import app.bencode.BencodeParser;
import app.bencode.BencodeValue;

import net.peer.PeerIdGenerator;
import net.peer.RemotePeer;

import app.torrent.piece.Piece;
import app.torrent.piece.PieceManager;

import app.torrent.tracker.InfoHash;
import app.torrent.tracker.Tracker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Torrent {

	private List<Tracker> trackers = new LinkedList<Tracker>();
	/**
	 * Package-private so that TorrentPeerListener can append peers directly and check its size
	 * against the cap.
	 */
	List<RemotePeer> peers;

	private File file;

	private String name;
	private Date creationDate;
	private InfoHash infoHash;
	private String peerId;
	private int port;

	private Map<String, BencodeValue> metainfo;
	private Map<String, BencodeValue> info;

	private int pieceLength;
	private int pieceCount;

	private long totalLength;

	private PieceManager pieceManager;

	private List<Piece> pieces;

	/**
	 * Set by a successful full verification, by a completed write, or when writing is disabled.
	 * saveTo returns at once while it is true.
	 */
	boolean finished = false;

	private boolean writingEnabled;

	public Torrent(InputStream metainfoStream, InputStream dataStream) throws IOException {
		// The port is chosen at random, so a second Torrent in the same process normally gets a
		// different port and therefore a different default output file name.
		port = pickRandomPort();
		System.out.println("[Torrent] Our client port = " + port);
		peers = new ArrayList<RemotePeer>();

		BencodeParser parser = new BencodeParser(metainfoStream);
		metainfoStream.close();

		metainfo = parser.parse().asMap();
		// The info hash comes from the parser's captured bytes for the info dictionary rather than
		// from re-encoding the parsed map.
		infoHash = new InfoHash(parser.getInfoHashBytes());
		peerId = PeerIdGenerator.generate();

		info = metainfo.get("info").asMap();
		name = info.get("name").asString();
		// The metainfo stores the creation date in seconds since the epoch, and Date expects
		// milliseconds, hence the factor of 1000.
		creationDate = metainfo.containsKey("creation date") ? new Date(1000L * metainfo.get("creation date").asInt()) : null;

		// Only the single-file form, with a top-level "length", is accepted. Metainfo without it
		// is rejected before any pieces are built.
		if(info.containsKey("length")) {
			totalLength = info.get("length").asLong();
		} else {
			throw new IllegalArgumentException("Multi-file torrents aren't supported yet :)");
		}

		initPieces();
		System.out.println("[Torrent] Downloading torrent " + name);
		System.out.println("This torrent is divided into " + pieceCount + " pieces of " + (pieceLength / 1024) + "KiB each.");
		verifyExistingData(dataStream);

		loadTrackers();
	}

	public Torrent(File metainfoFile, File dataFile) throws IOException {
		this(new FileInputStream(metainfoFile), dataFile == null ? null : new FileInputStream(dataFile));
	}
	public Torrent(File metainfoFile) throws IOException {
		this(metainfoFile, null);
	}

	private static int pickRandomPort() {
		// The result lies between 6881 and 36880 inclusive.
		return 6881 + new Random().nextInt(30000);
	}

	private void initPieces() throws BencodeException {
		pieceLength = info.get("piece length").asInt();
		byte[] hashes = info.get("pieces").asBytes();

		pieces = new ArrayList<Piece>();

		// "pieces" is a run of 20-byte hashes, so its byte count divided by 20 gives the number of
		// pieces.
		pieceCount = hashes.length / 20;
		long remainingLength = totalLength;
		for (int i = 0; i < pieceCount; i++) {
			byte[] hash = Arrays.copyOfRange(hashes, i * 20, (i + 1) * 20);
			// Only the last piece is shorter. For example, a total of 600 KiB with 256 KiB pieces
			// gives 256, 256 and 88 KiB. Once remainingLength runs out, min() yields the tail
			// length.
			pieces.add(new Piece(i, (int) Math.min(pieceLength, remainingLength), hash));
			remainingLength -= pieceLength;
		}

		pieceManager = new PieceManager(this);
	}

    private void loadTrackers() throws BencodeException {
        if(metainfo.containsKey("announce-list")) {
			for (BencodeValue trackerTier : metainfo.get("announce-list").asList()) {
				String url = trackerTier.asList().get(0).asString();

                if(url.startsWith("udp://")) continue;

                trackers.add(new Tracker(this, url));
			}
		} else if(metainfo.containsKey("announce")) {
			trackers.add(new Tracker(this, metainfo.get("announce").asString()));
		}
    }

    /**
     * Each tracker receives its own listener, but every listener adds to the same peers list, so
     * maxPeers caps the total across trackers rather than per tracker.
     */
    public void fetchPeers(int maxPeers) {
        for(Tracker tracker : trackers) {
            tracker.fetchPeers(maxPeers, new TorrentPeerListener(this, maxPeers));
        }
    }

    /**
     * Reads the existing file piece by piece in order and hashes each piece. A piece that fails
     * the check is reset, so it will be downloaded again. A file shorter than the torrent raises
     * EOFException, which leaves later pieces untouched and the torrent marked incomplete. Only a
     * file in which every piece passes sets finished.
     */
    private boolean verifyExistingData(InputStream dataStream) {
        boolean complete = true;

        if(dataStream == null) {
            System.out.println("No data found, downloading from scratch.");
            return false;
        }

        try {

            DataInputStream dataInput = new DataInputStream(new BufferedInputStream(dataStream));

            for(Piece piece : pieces) {
                byte[] pieceData = new byte[piece.getLength()];
                dataInput.readFully(pieceData);

                piece.check(pieceData, null);

                if(!piece.isValid()) {
                    System.out.println("[Torrent] the check() of piece " + piece + " returned false \u21d2 cannot read from file");
                    complete = false;
                    piece.reset();
                }

            }

            dataInput.close();

        } catch(EOFException e) {
            complete = false;

        } catch (Exception e) {
            complete = false;
            e.printStackTrace();
        } finally {
            try { dataStream.close(); } catch (IOException e) { }
        }

        if (complete) {
            finished = true;
        }

        return complete;
    }

    /**
     * The path is computed once and cached. It resolves to ~/Downloads/<port>_suffix_<name>, where
     * getName() removes any directory components from the torrent name.
     */
    public File getOutputFile() {
        if(file != null) {
            return file;
        }

        return file = new File(
                System.getProperty("user.home"),
                "Downloads"
                        + File.separator
                        + port + "_suffix_" + new File(name).getName());
    }

    public void download() {
        saveTo(getOutputFile());
    }

    /**
     * Each piece is written in order. When remaining is smaller than pieceLength, only remaining
     * bytes of the last piece are written: with 600 KiB total and 256 KiB pieces, the third write
     * is 88 KiB. Any exception ends the whole process.
     */
    public void saveTo(File file) {
		if (finished) {
			return;
		}

        if (!isWritingEnabled()) {
            finished = true;
            System.out.println(">> Torrent complete! Writing disabled, skipping.");
            return;
        }

        System.out.println(">> Torrent complete! Writing...");
		
		long remaining = totalLength;

		System.out.println("Writing downloaded file to " + file.getPath());
		file.getParentFile().mkdirs();

		try {
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));

			for(Piece piece : pieces) {

				if(remaining < pieceLength) {
					dos.write(piece.getData(), 0, (int)remaining);
				} else {
					dos.write(piece.getData());
				}

				remaining -= pieceLength;
			}

			dos.close();
			finished = true;
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public String getPeerId() {
		return peerId;
	}

	public int getPort() {
		return port;
	}

	public List<RemotePeer> getPeers() {
		return peers;
	}

	public List<Tracker> getTrackers() {
		return trackers;
	}

	public String getName() {
		return name;
	}

	public List<Piece> getPieces() {
		return pieces;
	}

	public PieceManager getPieceManager() {
		return pieceManager;
	}

	public InfoHash getInfoHash() {
		return infoHash;
	}

	public int getPieceCount() {
		return pieceCount;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public String getComment() {
		try {
			return metainfo.get("comment").asString();
		} catch (BencodeException e) {
			throw new RuntimeException(e);
		}
	}

	public String getCreatedBy() {
		try {
			return metainfo.get("created by").asString();
		} catch (BencodeException e) {
			throw new RuntimeException(e);
		}
	}

	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Only complete pieces contribute, each adding getPercent()/100. The sum is then averaged over
	 * the piece count and scaled to a percentage between 0 and 100.
	 */
	public double getProgress() {
		double progressSum = 0.0;
		for (Piece piece : getPieces()) {
			if(piece.isComplete()) {
				progressSum += piece.getPercent() / 100.0;
			}
		}

		return progressSum * 100 / getPieces().size();
	}


	public boolean hasAllPieces() {
		for(Piece piece : getPieces()) {
			if(!piece.isComplete()) {
				return false;
			}
		}
		return true;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setWritingEnabled(boolean writingEnabled) {
		this.writingEnabled = writingEnabled;
	}

	public boolean isWritingEnabled() {
		return writingEnabled;
	}
}
