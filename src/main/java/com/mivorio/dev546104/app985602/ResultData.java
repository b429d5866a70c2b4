/*
 * A ResultData is made only through parse or empty(), and every field is final, so one instance
 * can be shared freely. parse strips markup, splits the line into seven fields and turns the first
 * six into ints. Any failure along the way is reported as IllegalArgumentException, and a bad
 * number keeps its NumberFormatException as the cause.
 */
package com.mivorio.dev546104.app985602;

/**
 * The status of a SHOUTcast v1 station, from the one line of its /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class ResultData {

    /**
     * All six numbers are 0 and the title is empty. So online reads as off the air even where a
     * caller skips the reference check.
     */
    private static final ResultData EMPTY = new ResultData(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the station is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ResultData(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for a stream with no status; compared by reference. */
    public static ResultData empty() {
        return EMPTY;
    }

    /**
     * Reads a /7.html page. The song title is the rest of the line, so it may hold commas.
     *
     * @throws IllegalArgumentException when the page holds no such line
     */
    static ResultData parse(String page) {
        // Drops every tag, so "<html><body>12,1,30,100,9,128,Song</body></html>" becomes
        // "12,1,30,100,9,128,Song". trim then removes surrounding whitespace and line breaks.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // With a limit of 7, later commas stay in the last field: "1,1,2,3,4,128,A, B" gives the
        // title "A, B".
        String[] fields = line.split(",", 7);
        // A line with fewer than six commas, such as "12,1,30", gives fewer than seven fields.
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html line: " + line);
        }
        try {
            // The numbers are trimmed before parsing, but the title keeps its own leading spaces.
            // A non-numeric field fails here.
            return new ResultData(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a 7.html line: " + line, e);
        }
    }

    /** The title of the song on the air; empty, never null, when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
