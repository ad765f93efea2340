package de.norrebex.joinr.api.xml;

import android.text.TextUtils;

import de.norrebex.joinr.api.xml.models.CurrentSong;
import de.norrebex.joinr.api.xml.models.HistorySong;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

    // Callback interfaces
    public interface HistoryFeedCallback {
        void onSuccess(List<HistorySong> songs);

        /**
         * reason is null when the XML could not be parsed, and a short message otherwise.
         */
        void onFailure(String reason);
    }

    public interface CurrentSongFeedCallback {
        void onSuccess(CurrentSong currentSong);

        /**
         * reason is null when the XML could not be parsed, and a short message otherwise.
         */
        void onFailure(String reason);
    }

    // Fire up the XML Parser for the Songs History feed
    public static void parseHistoryFeed(String rawXML, final HistoryFeedCallback callback) {
        // Callback is needed in order to parse the feed
        if (callback == null)
            return;

        // No xml string in case the API didn't respond
        if (TextUtils.isEmpty(rawXML)) {
            // A null callback returns above without any notification. An empty string reports
            // failure here and nothing is parsed.
            callback.onFailure("XML string is empty!");
            return;
        }

        // Collect all played songs
        final List<HistorySong> playedSongs = new ArrayList<>();
        // The item parser consumes events up to the closing item tag on the shared parser, so this
        // listener never sees title, link or other child tags.
        parseXML(rawXML, new XMLListener() {
            @Override
            public void onStartTag(XmlPullParser xpp) {
                String tagName = xpp.getName();

                // Get the item. Each item is one song.
                if (tagName.equals(XMLApiConstants.HISTORY_FEED_MAIN_ITEM)) {
                    // Items that fail to parse or never close come back as null and are dropped.
                    HistorySong playedSong = parseHistorySongItem(xpp);
                    if (playedSong != null)
                        playedSongs.add(playedSong);
                }
            }

            @Override
            public void onReachedEndOfDocument() {
                // An empty history counts as failure, so onSuccess always gets a non-empty list.
                if (playedSongs.size() > 0) {
                    callback.onSuccess(playedSongs);
                } else {
                    callback.onFailure("No History found.");
                }
            }

            @Override
            public void onError(Exception e) {
                // Passes null as the reason. parseXML does not call onReachedEndOfDocument
                // afterwards, so nothing collected so far is reported.
                callback.onFailure(null);
            }
        });
    }

    // Fire up the XML Parser for the Current song feed
    public static void parseCurrentSongFeed(String rawXML, final CurrentSongFeedCallback callback) {
        // Callback is needed in order to parse the feed
        if (callback == null)
            return;

        // No xml string in case the API didn't respond
        if (TextUtils.isEmpty(rawXML)) {
            callback.onFailure("XML string is empty!");
            return;
        }

        parseXML(rawXML, new XMLListener() {
            // Kept across callbacks. Each playlist element replaces it, so the last one decides,
            // even when it parses to null.
            CurrentSong currentSong = null;

            @Override
            public void onStartTag(XmlPullParser xpp) {
                String tagName = xpp.getName();

                // Get the playlist item holding the current song
                if (tagName.equals(XMLApiConstants.CURRENT_SONG_KEY_MAIN_PLAYLIST))
                    currentSong = parseCurrentSongSongItem(xpp);
            }

            @Override
            public void onReachedEndOfDocument() {
                if (currentSong != null) {
                    callback.onSuccess(currentSong);
                } else {
                    callback.onFailure("No Data found.");
                }
            }

            @Override
            public void onError(Exception e) {
                // Passes null as the reason. parseXML does not call onReachedEndOfDocument
                // afterwards.
                callback.onFailure(null);
            }
        });
    }

    // ----- All the XML managing and parsing goes below -----

    // Listener to inform the outside when something happenes with the xml parsing
    private interface XMLListener {

        // Called for every starting tag found in the document
        void onStartTag(XmlPullParser xpp);

        // Called once the parsing has finished
        void onReachedEndOfDocument();

        // At this point something went wrong. An Exeption is thrown
        void onError(Exception e);
    }

    // Parse the Raw XML String and report every starting tag to the listener
    private static void parseXML(String rawXML, XMLListener listener) {
        // We need an xml string and a listener to proceed
        if (TextUtils.isEmpty(rawXML) || listener == null)
            return;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Makes getName return local names without any prefix.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            // We load the fetched xml into the parser
            xpp.setInput(new StringReader(rawXML));

            // Listeners may advance this same parser inside onStartTag. The next() below continues
            // from wherever they stopped.
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    listener.onStartTag(xpp);
                }

                // Move to the next event
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Whatever the listener gathered before the error stays in place.
            listener.onError(e);
            return;
        }

        // Reached only on success. A parse that fails ends with onError instead.
        listener.onReachedEndOfDocument();
    }

    // ----- Song History API XML Parsing methods -----

    // Parse a single song item from the XML
    private static HistorySong parseHistorySongItem(XmlPullParser xpp) {
        // The item data we want
        String songTitle = null;
        String songLink = null;
        String songGuid = null;
        String songDescription = null;
        String songPubDate = null;
        String songThumbUrl = null;

        // Reads from the shared parser and leaves it on the closing item tag. Fields whose tag is
        // missing stay null, and a repeated tag overwrites the earlier value.
        try {

            // Parse through the lines until we reach the ending tag.
            // One song will be saved at a time
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {

                // STARTING TAG
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    // The text we want is in the next line
                    if (xpp.getName().equals(XMLApiConstants.HISTORY_FEED_TITLE)) {
                        // Only a text event directly after the start tag is taken. An empty
                        // element yields END_TAG here, and the field stays null.
                        if (xpp.next() == XmlPullParser.TEXT)
                            songTitle = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.HISTORY_FEED_LINK)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            songLink = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.HISTORY_FEED_GUID)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            songGuid = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.HISTORY_FEED_DESCRIPTION)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            songDescription = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.HISTORY_FEED_PUB_DATE)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            songPubDate = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.HISTORY_FEED_MEDIA_THUMBNAIL)) {
                        // Get the thumbnail url from the start tag's attribute
                        songThumbUrl = xpp.getAttributeValue(null, "url");
                    }
                    // Skips the end-tag check. When next() above returned the element's own
                    // END_TAG, the loop's next() moves past it.
                    continue;
                }

                // ENDING TAG
                if (xpp.getEventType() == XmlPullParser.END_TAG) {
                    // Stopping at the item's own end tag lets the caller resume after it. The
                    // constructor arguments are positional and all Strings, so a swapped order
                    // still compiles.
                    if (xpp.getName().equals(XMLApiConstants.HISTORY_FEED_MAIN_ITEM)) {
                        // Everything is parsed and we reach the end for the song item
                        // HistorySong object is returned
                        return new HistorySong(
                                songTitle,
                                songLink,
                                songGuid,
                                songDescription,
                                songPubDate,
                                songThumbUrl);
                    }
                }
            }
        } catch (Exception e) {
            // Malformed item, nothing to return
        }

        // We have reached the end without luck
        return null;
    }

    // ----- Current Song API XML Parsing methods -----

    // Parse a single song item from the XML
    private static CurrentSong parseCurrentSongSongItem(XmlPullParser xpp) {
        // The item data we want
        String stationCallSign = null;
        String title = null;
        String album = null;
        String artist = null;
        String adBlockPos = null;
        String mediaType = null;
        String duration = null;
        String cover = null;
        String progTs = null;
        String progType = null;

        // Same scheme as the history item, ending at the closing playlist tag. A document that
        // ends first yields null.
        try {

            // Parse through the lines until we reach the ending tag.
            // One song will be saved at a time
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {

                // STARTING TAG
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    // The text we want is in the next line
                    if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_STATION_CALL_SIGN)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            stationCallSign = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_TITLE)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            title = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_ALBUM)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            album = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_ARTIST)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            artist = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_AD_BLOCK_POS)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            adBlockPos = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_MEDIA_TYPE)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            mediaType = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_DURATION)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            duration = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_COVER)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            cover = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_PROGRAM_START_TS)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            progTs = xpp.getText();
                    } else if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_PROGRAM_TYPE)) {
                        if (xpp.next() == XmlPullParser.TEXT)
                            progType = xpp.getText();
                    }
                    continue;
                }

                // ENDING TAG
                if (xpp.getEventType() == XmlPullParser.END_TAG) {
                    // Ten positional String arguments. Keep the order matched to the CurrentSong
                    // constructor, not to the declarations above.
                    if (xpp.getName().equals(XMLApiConstants.CURRENT_SONG_KEY_MAIN_PLAYLIST)) {
                        // Everything is parsed and we reach the end for the song item
                        // CurrentSong object is returned
                        return new CurrentSong(stationCallSign, progType, mediaType, title, artist, album, cover, duration, progTs, adBlockPos);
                    }
                }
            }
        } catch (Exception e) {
            // Malformed item, nothing to return
        }

        // We have reached the end without luck
        return null;
    }
}
