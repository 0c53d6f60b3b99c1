/*
 * parse() turns one /7.html page into an immutable set of counts plus the title. empty() hands out
 * one shared all-zero instance with an empty title for when no status is known.
 */
package com.valmelio.indo;

/**
 * A live stream's status as its SHOUTcast server reports it on /7.html: listeners, whether the
 * stream is on the air, peak and maximum listeners, unique listeners, bitrate and song title.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(new int[6], "");

    public final int currentListeners;
    /** Not 0 when the stream is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private DownloadResult(int[] counts, String songTitle) {
        currentListeners = counts[0];
        online = counts[1];
        peakListeners = counts[2];
        maxListeners = counts[3];
        uniqueListeners = counts[4];
        bitrate = counts[5];
        this.songTitle = songTitle;
    }

    /** "No status": the one instance, which screens compare by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page, whose text is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE" (the title may hold commas), for example
     * {@code <html><body>3,1,9,32,2,128,Artist - Song</body></html>}. Null when the page holds no
     * such line.
     */
    public static DownloadResult parse(String page) {
        // Tags are stripped first, and the split limit of 7 keeps any commas in the title inside
        // the last field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven fields, or with a non-numeric count as in
        // "x,1,9,32,2,128,Song", gives null rather than a partial status.
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // For "3,1,9,32,2,128,Artist - Song" this gives 3 listeners, on the air, peak 9, max 32, 2
        // unique, bitrate 128 and the title "Artist - Song".
        return new DownloadResult(counts, fields[6].trim());
    }
}
