/*
 * Reports station playback to the DASHlytics Public API, tagging each event with the current
 * channel's id and name from DashradioChannelSelector.
 */
package de.norrebex.joinr.dashradio;

import dash.com.dashlytics.Public;

import de.norrebex.joinr.dashradio.channel.DashradioChannelSelector;

import java.util.HashMap;
import java.util.Map;

/**
 * Dashlytics wrapper to statically call DASHlytics API.
 */
public class DashlyticsManager {

    /**
     * Builds a fresh map on every call, so each event carries the channel selected at that moment,
     * not the one selected when playback began.
     */
    private static Map<String, Object> getStationData() {
        Map<String, Object> pubObj = new HashMap<>();
        pubObj.put("station_id", DashradioChannelSelector.getInstance().getChannelId());
        pubObj.put("station_name", DashradioChannelSelector.getInstance().getChannelName());
        return pubObj;
    }

    public static void logStationStarted() {
        Public.beginEvent("Plays station", getStationData());
    }

    public static void logStationStopped() {
        Public.stopEvent("Plays station", getStationData());
    }

    public static void logStationPlayingFailed() {
        Public.logEvent("Playing failed", getStationData());
    }

    public static void stopAllRunningEvents() {
        Public.stopAllRunningEvents();
    }
}
