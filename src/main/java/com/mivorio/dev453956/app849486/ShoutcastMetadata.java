/*
 * Holds one immutable snapshot of a track's metadata. StreamInfoTask fills every field from a
 * server's statistics line, file readers give only a title, and empty() stands for nothing found.
 */
package com.mivorio.dev453956.app849486;

/**
 * What the track-info dialog shows about a track: the song title and, for a live stream, the
 * listener statistics of its server. Files give only a title and leave the statistics at 0.
 */
public class ShoutcastMetadata {
    /**
     * The one instance meaning "no metadata"; callers compare against it by reference.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    /**
     * Non-zero while the server is online and has a source connected.
     */
    public final int serverStatus;
    /**
     * Counts as the server reports them; all 0 when the metadata came from a file.
     */
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;

    /**
     * A null song title is kept as "", so getSongTitle never returns null.
     */
    ShoutcastMetadata(String songTitle, int serverStatus, int currentListeners, int uniqueListeners,
                      int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle != null ? songTitle : "";
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * Always the same instance, so a result can be tested with == for "nothing found".
     */
    public static ShoutcastMetadata empty() {
        // A result built with the same values is still a different instance, so == detects only
        // this one.
        return EMPTY;
    }

    /**
     * The title of the song playing or of the file; "" when unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
