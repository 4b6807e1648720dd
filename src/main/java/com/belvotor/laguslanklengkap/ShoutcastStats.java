package com.belvotor.laguslanklengkap;

/**
 * A live stream's stats as its server's 7.html lists them. empty() is the one shared "no stats"
 * instance, so callers compare with it by reference.
 */
class ShoutcastStats {
    private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamName;

    ShoutcastStats(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName != null ? streamName : "";
    }

    static ShoutcastStats empty() {
        return EMPTY;
    }

    /**
     * The song title the server reports, or blank.
     */
    String getStreamName() {
        return this.streamName;
    }
}
