package com.mivorio.dev331365.app396518;

/**
 * A station's figures from its stats page (/7.html): status (non-zero while the source is on
 * air), listener counts, bitrate and the song on air.
 */
public class StreamStats {
    private static final StreamStats EMPTY = new StreamStats();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared "no figures" value; callers compare it by identity. */
    public static StreamStats empty() {
        return EMPTY;
    }

    /** The song on air, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a stats page, whose body is "current,status,peak,max,unique,bitrate,song title"; null
     * when the page is not such a page.
     */
    public static StreamStats parse(String page) {
        String body = page.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamStats stats = new StreamStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
