package com.dalvito.ghalinewsongs;

/**
 * A live stream server's status as RemoteInfoTask reads it: the song title, whether the stream
 * is on (status not 0), the listener counts and the bitrate in kbit/s. Counts a server does not
 * give are 0.
 */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("", 0, 0, 0, 0, 0, 0);

    private final String title;
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;

    ShoutcastMetadata(String title, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.title = title;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public String getTitle() {
        return title;
    }

    /** The one instance that stands for no status. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
