/*
 * Holds one entry of a song-history feed as raw strings and derives artist, album and play time
 * from them on demand. getArtist and getAlbum split the description on a fixed separator. The time
 * and date getters parse pubDate through getDateWhen. Any getter whose parsing fails returns null
 * instead of throwing.
 */
package de.norrebex.joinr.api.xml.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistorySong implements Serializable {
    /**
     * Text before this marker is the artist part and text after it is the album. String.split
     * treats it as a regex, but it has no special characters.
     */
    private final static String DESCRIPTION_SEPARATOR = " from the album ";

    private String title;
    private String link;
    private String guid;
    private String description;
    private String pubDate;
    private String mediaThumbnail;

    public HistorySong(String title, String link, String guid, String description, String pubDate, String mediaThumbnail) {
        this.title = title;
        this.link = link;
        this.guid = guid;
        this.description = description;
        this.pubDate = pubDate;
        this.mediaThumbnail = mediaThumbnail;
    }

    @Override
    public String toString() {
        // If pubDate cannot be parsed, the time part shows as the text "null".
        return getTitle() + " " + getDescription() + " - " + getFormattedTimeWhen();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        try {
            // Example: "By Foo from the album Bar" splits into ["By Foo", "Bar"] and yields "Foo".
            // replace removes every "By " in the part, not only a leading one. Without the
            // separator, split returns the whole description as element 0.
            return getDescription().split(DESCRIPTION_SEPARATOR)[0].replace("By ", "");
        } catch (Exception ex) {}

        return description.replace("By ", "");
    }

    public String getAlbum() {
        try {
            // Without the separator, split yields one element, so index 1 throws and null is
            // returned. If the separator occurs twice, only the middle part is returned.
            return getDescription().split(DESCRIPTION_SEPARATOR)[1];
        } catch (Exception ex) {}

        return null;
    }

    public String getLink() {
        return link;
    }

    public String getGuid() {
        return guid;
    }

    public String getDescription() {
        return description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getMediaThumbnail() {
        return mediaThumbnail;
    }

    public String getFormattedTimeWhen() {
        Date date = getDateWhen();
        // Formats in the default time zone, for example "14:05". A new formatter on each call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        return date == null ? null : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    public String getFormattedDateWhen() {
        Date date = getDateWhen();
        // Gives millisecond precision and a numeric zone offset such as "+0100".
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).format(date);
    }

    public Date getDateWhen() {
        try {
            // The deprecated Date(String) parser accepts RFC 822-style strings. It throws
            // IllegalArgumentException on null or unparseable input, which becomes null here.
            return new Date(getPubDate());
        } catch (Exception ex) {}

        return null;
    }
}
