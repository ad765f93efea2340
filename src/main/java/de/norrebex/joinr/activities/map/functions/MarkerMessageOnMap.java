/*
 * Contract for message markers on a Google map: starting and stopping tracking, creating,
 * updating, restoring and removing markers, and per-marker queries on likes, dislikes, removal
 * rights and sender name. The nested interfaces are callbacks supplied by the caller: one adds a
 * marker to the map, one receives like, dislike and remove clicks, and one moves a marker to a
 * user location.
 */
package de.norrebex.joinr.activities.map.functions;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.services.models.UserLocation;

public interface MarkerMessageOnMap {
    void startTracking();
    void stopTracking();

    // marker functions
    void updateMarkerMessage(String markerId);
    void removeMarkerMessage(String messageId);
    void restoreMarkersForMap(CreateMarkerListener createMarkerListener);

    void tryUpdateMarkerLocation(String markerId, UserLocation location, MoveListener moveListener);

    MessageMarkerHelper.MessageMarker findMarkerMessage(Marker marker);
    boolean iLicked(Marker marker);
    boolean iDisliked(Marker marker);
    boolean iCanRemove(Marker marker);
    boolean isActualMarkerMessage(MessageMarkerHelper.MessageMarker m);
    boolean isMessageMarker(Marker marker);
    boolean isMyMessageMarker(Marker marker);
    int countLikes(Marker marker);
    int countDislikes(Marker marker);
    String getFromUserDisplayName(Marker marker);

    int getMessageText(Marker marker);

    int getMessageImage(final String messageType);

    void createMarkerMessage(Message m, @DrawableRes int image, MarkerMessageOnMap.CreateMarkerListener createMarkerListener);

    void playAudio(Message message, Context ctx);

    void clearMarkers();

    interface CreateMarkerListener {
        /**
         * Returns the map Marker built from the options; the data string may be null.
         */
        Marker addMarker(MarkerOptions markerOptions, @Nullable String markerDataString);
    }

    interface VoteListener {
        void likeClicked(Marker marker);
        void dislikeClicked(Marker marker);
        void removeClicked(Marker marker);
    }

    interface MoveListener {
        void moveToPosition(Marker marker, UserLocation userLocation);
    }
}
