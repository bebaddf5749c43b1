/*
 * Holds fixed endpoint address tables for search, chart and album requests, plus an integer table
 * searchTypes, shared as public static arrays that callers pick entries from by index.
 */
package ir.renvavik.app;

public class ApiUrls {
    /**
     * These array references are final, but their elements can still be reassigned by any caller.
     */
    public static final int[] searchTypes = { 2, 0, 2, 0 };
    public static final String[] searchUrls = {
            "http://api.beeptunes.com/service/search/agent-artist",
            "http://api.beeptunes.com/service/search/agent-album",
            "http://api.beeptunes.com/service/search/agent-track"
    };
    public static final String[] chartUrls = {
            "http://api.beeptunes.com/service/track/free",
            "http://api.beeptunes.com/service/album/agent-featured-albums/",
            "http://api.beeptunes.com/service/track/best-sell",
            "http://api.beeptunes.com/service/album/agent-best-sell/"
    };
    public static final String[] albumUrls = {
            "http://api.beeptunes.com/service/artist/albums",
            "http://api.beeptunes.com/service/album/same-genre"
    };
}
