package de.norrebex.joinr.api.xml.models;

import de.norrebex.joinr.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * The song a station plays now, as read from the current-song feed. The fields stay raw strings;
 * the start time is parsed on demand. Of the feed's station, program, media type and ad block
 * values, none is read, so none is kept.
 */
public class CurrentSong implements Serializable {

    private String title;
    private String artist;
    private String album;
    private String cover;
    private String duration;
    private String programStartTS;

    public CurrentSong(String stationCallSign, String programType, String mediaType, String title, String artist,
                       String album, String cover, String duration, String programStartTS, String adBlockPos) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.cover = cover;
        this.duration = duration;
        this.programStartTS = programStartTS;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * URL of the cover image.
     */
    public String getCover() {
        return cover;
    }

    /**
     * Length of the song in seconds.
     */
    public String getDuration() {
        return duration;
    }

    /**
     * The song's start, parsed from programStartTS in the UTC time format; null when it is missing
     * or cannot be parsed.
     */
    public Date getDateWhen() {
        if (programStartTS == null) {
            return null;
        }
        return DateUtils.getDateFromUTCTimeString(programStartTS);
    }
}
