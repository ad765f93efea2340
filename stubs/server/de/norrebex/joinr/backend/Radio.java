/*
 * Stand-in for the radio's stream and now-playing metadata (part of the joinr server stand-in):
 * each station of data/radio.json plays its song list in a loop from the server's start; the
 * status XML has the fields api.xml.XMLParser reads, the stream is a generated tone.
 */
package de.norrebex.joinr.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;

class Radio {

    /** The song playing now, as the <playlist> document XMLParser.parseCurrentSongFeed reads. */
    static String nowPlaying(JsonObject station, long startedAt) {
        long total = 0;
        for (JsonElement s : JoinrServer.list(station, "songs")) total += JoinrServer.num(s.getAsJsonObject(), "duration");
        if (total <= 0) throw new JoinrServer.Fail(404, "NotFound", "station has no songs");
        long elapsed = (JoinrServer.now() - startedAt) / 1000;
        long position = elapsed % total, songStart = 0;
        JsonObject song = null;
        for (JsonElement s : JoinrServer.list(station, "songs")) {
            song = s.getAsJsonObject();
            if (position < songStart + JoinrServer.num(song, "duration")) break;
            songStart += JoinrServer.num(song, "duration");
        }
        long startMs = startedAt + (elapsed - position + songStart) * 1000;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist>"
                + tag("stationCallSign", JoinrServer.str(station, "call_sign"))
                + tag("programType", "music") + tag("mediaType", "song")
                + tag("title", JoinrServer.str(song, "title")) + tag("artist", JoinrServer.str(song, "artist"))
                + tag("album", JoinrServer.str(song, "album"))
                + tag("duration", String.valueOf(JoinrServer.num(song, "duration")))
                + tag("programStartTS", JoinrServer.date(startMs)) + tag("adBlockPos", "0")
                + "</playlist>\n";
    }

    private static String tag(String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    /** Five seconds of the station's tone (8 kHz, 8 bit mono WAV); the pitch follows its id. */
    static byte[] tone(JsonObject station) {
        int rate = 8000, n = rate * 5;
        double hz = 220 + 20 * Math.abs(JoinrServer.num(station, "id"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + n, 4);
        for (char ch : "WAVEfmt ".toCharArray()) out.write(ch);
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, rate, 4); le(out, rate, 4); le(out, 1, 2); le(out, 8, 2);
        for (char ch : "data".toCharArray()) out.write(ch);
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write((int) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }
}
