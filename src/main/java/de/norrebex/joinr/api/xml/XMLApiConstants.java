/*
 * Element names that XMLParser compares, case-sensitively, with getName() while walking the song
 * history and current song feeds.
 */
package de.norrebex.joinr.api.xml;

public class XMLApiConstants {

    // API XML Tags
    public final static String HISTORY_FEED_MAIN_ITEM = "item";
    /**
     * These are read from the TEXT event right after the start tag; an element without text leaves
     * its field null.
     */
    public final static String HISTORY_FEED_TITLE = "title";
    public final static String HISTORY_FEED_LINK = "link";
    public final static String HISTORY_FEED_GUID = "guid";
    public final static String HISTORY_FEED_DESCRIPTION = "description";
    public final static String HISTORY_FEED_PUB_DATE = "pubDate";
    /**
     * Taken from this tag's url attribute, not its text; the namespace-aware parser compares local
     * names.
     */
    public final static String HISTORY_FEED_MEDIA_THUMBNAIL = "thumbnail";

    // API XML Tags for current song
    public final static String CURRENT_SONG_KEY_MAIN_PLAYLIST = "playlist";
    /**
     * Keys below count only inside a playlist element; its closing tag builds the CurrentSong.
     */
    public final static String CURRENT_SONG_KEY_STATION_CALL_SIGN = "stationCallSign";
    public final static String CURRENT_SONG_KEY_PROGRAM_TYPE = "programType";
    public final static String CURRENT_SONG_KEY_MEDIA_TYPE = "mediaType";
    public final static String CURRENT_SONG_KEY_TITLE = "title";
    public final static String CURRENT_SONG_KEY_ARTIST = "artist";
    public final static String CURRENT_SONG_KEY_ALBUM = "album";
    public final static String CURRENT_SONG_KEY_COVER = "cover";
    public final static String CURRENT_SONG_KEY_DURATION = "duration";
    public final static String CURRENT_SONG_KEY_PROGRAM_START_TS = "programStartTS";
    public final static String CURRENT_SONG_KEY_AD_BLOCK_POS = "adBlockPos";
}
