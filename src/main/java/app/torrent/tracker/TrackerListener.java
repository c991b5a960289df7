/*
 * Callback given the peers from a successful tracker announce.
 */
package app.torrent.tracker;

public interface TrackerListener {
    public void onResponse(TrackerResponse response);
}
