/*
 * Keeps one app-wide list of map markers for short-lived ping messages, pairing each Google Maps
 * marker with its message id and icon, and answers map UI questions about them. Message data is
 * never stored here: every lookup goes through SmartMessenger by id, so details can change or
 * vanish between calls. Markers are drawn through a CreateMarkerListener, and adding one starts a
 * 60-second timer that removes expired markers from the map and the list. stopTracking ends the
 * timer and a later add restarts it. After the map is rebuilt, restoreMarkersForMap redraws the
 * surviving entries.
 */
package de.norrebex.joinr.activities.map.functions;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.map.functions.messenger.SmartMessenger;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.MessagesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.api.models.MessagePingAndAudio;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.RxUtil;
import de.norrebex.joinr.utils.SessionCompat;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Helper class managing message markers on google map
 */
public class MessageMarkerHelper implements MarkerMessageOnMap{
    /**
     * Prefix of the string passed to the listener when a marker is created; isMessageMarker
     * recognises message markers by a tag that starts with it.
     */
    public static final String MESSAGE_MARKER_PREFIX = "msg_";
    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
     */
    public static final long VALID_TIME = 3 * 60 * 1000l; // 3 minutes
    /**
     * Seconds between expiry sweeps; Flowable.interval also waits this long before the first
     * sweep.
     */
    private static final long PERIOD_TRACKING = 60l; // tracking every 60 second
    private static final String TAG = SmartMessenger.class.getSimpleName();
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile MarkerMessageOnMap uniqueInstance = null;
    /**
     * Entries in insertion order with no deduplication; lookups scan it linearly and return the
     * first match.
     */
    private List<MessageMarker> mMarkers;
    /**
     * Holds the tracking subscription; stopTracking clears it rather than disposing it, so it can
     * accept a new subscriber later.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Non-null while a sweep timer is subscribed; startTracking uses it as the guard against
     * starting a second timer.
     */
    private DisposableSubscriber<Long> mSubscriber;

    private MessageMarkerHelper() {
        mCompositeDisposable = new CompositeDisposable();
        mMarkers = new ArrayList<>();
    }

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * threads that both saw null from each building one. The lock is SmartMessenger.class, so it
     * shares that monitor with any code locking on that class.
     */
    public static MarkerMessageOnMap getInstance() {
        if (uniqueInstance == null) {
            synchronized (SmartMessenger.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new MessageMarkerHelper();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Converts dp to whole pixels, adding 0.5 before truncating so the result rounds to nearest: 5
     * dp at density 1.5 gives 7.5 + 0.5 = 8 px.
     */
    public static int getPixelsFromDp(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Draws the marker through the listener, records it with the message id and icon, then makes
     * sure the sweep timer runs. A null argument or a zero drawable id only logs a warning and
     * adds nothing.
     */
    public void createMarkerMessage(Message message, @DrawableRes int imgRes,CreateMarkerListener listener){
        if (message == null || imgRes == 0 || listener == null) {
            Logr.w(TAG, "marker not added!");
            return;
        }

        Marker marker = createMarker(message,imgRes,listener);
        mMarkers.add(new MessageMarker(marker, message.getId(), imgRes));

        // start tracking
        startTracking();
    }

    /**
     * Calling showInfoWindow on an open window redraws it with the message's current data; closed
     * windows and unknown ids are left alone.
     */
    public void updateMarkerMessage(String messageId){
        MessageMarker messageMarker = findMarkerMessage(messageId);
        if (messageMarker != null && messageMarker.marker.isInfoWindowShown()) {
            messageMarker.marker.showInfoWindow();
        }
    }

    /**
     * Keeps only the message id, not the Message, so getMessage reads the current copy from
     * SmartMessenger on every call and can return null once it is gone there.
     */
    public final class MessageMarker {
        Marker marker;
        String messageId;
        int imgRes;

        MessageMarker(Marker googleMapMarker, String markerMessageId, int imgRes) {
            this.marker = googleMapMarker;
            this.messageId = markerMessageId;
            this.imgRes = imgRes;
        }
        public Message getMessage() {
            return SmartMessenger.getInstance().getMessage(messageId);
        }

        public Marker getMarker(){
            return marker;
        }

        public String getMessageId(){
            return messageId;
        }

        public int getImgRes(){
            return imgRes;
        }
    }

    /**
     * Asks the server for the group's ping and audio messages; results arrive later in the
     * callback, not before this method returns.
     */
    public void loadAllNonExpiredMarkers(String groupId){
        MessagesAPI.requestAudioAndPingMessagesForGroup(SessionCompat.getAuthToken(), groupId, new API.MessagesCallback3() {
            @Override
            public void onSuccess(List<MessagePingAndAudio> messages) {
                try {
                    // Only entries whose content type is "ping" become markers. Exceptions are only
                    // logged and API failures ignored, so loading adds nothing in those cases.
                    for (MessagePingAndAudio messager : messages) {
                        if ("ping".equals(messager.getContentType())) {
                            Message message = new Message(messager.getContentType(), messager.getContent());
                            createMarkerMessage(message, Message.getMessageImageRes(messager.getContent()), null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiErrorType apiErrorType) {
            }
        });
    }

    /**
     * Redraws every still-current entry through the given listener and replaces its stored Marker
     * with the new one. Expired entries are dropped through the iterator, because removing from
     * the list directly while looping would throw ConcurrentModificationException.
     */
    @Override
    public void restoreMarkersForMap(CreateMarkerListener listener){
        Iterator<MessageMarker> iterator = mMarkers.iterator();
        while (iterator.hasNext()) {
            MessageMarker markerMessage = iterator.next();
            if(isActualMarkerMessage(markerMessage)) {
                markerMessage.marker = createMarker(SmartMessenger.getInstance().getMessage(markerMessage.messageId),markerMessage.imgRes,listener);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Removes the marker from the map, the entry from the list and the message from
     * SmartMessenger, in that order; an unknown id changes nothing.
     */
    @Override
    public void removeMarkerMessage(String messageId){
        MessageMarker markerMessage = findMarkerMessage(messageId);
        if (markerMessage != null) {
            markerMessage.marker.remove();
            mMarkers.remove(markerMessage);
            SmartMessenger.getInstance().removeMessage(messageId);
        }
    }

    /**
     * Empties only the list: markers already on the map stay drawn and the sweep timer keeps
     * running.
     */
    @Override
    public void clearMarkers(){
        mMarkers.clear();
    }

    /**
     * True while SmartMessenger reports the message as not expired. Any exception thrown during
     * the check yields false, so such entries are treated as expired and dropped by the sweep or
     * by restore.
     */
    @Override
    public boolean isActualMarkerMessage(MessageMarker markerMessage){
        try{
            return !SmartMessenger.isMessageExpired(markerMessage.getMessage()) ;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing while a subscriber exists, so repeated marker creation keeps a single timer.
     */
    @Override
    public void startTracking(){
        if (mSubscriber == null) {
            // scheduler for tracking actual markers
            // (after every 60s)
            mSubscriber = new DisposableSubscriber<Long>() {
                @Override
                public void onNext(Long num) {
                    if (mMarkers != null) {
                        Iterator<MessageMarker> iterator = mMarkers.iterator();
                        // Each tick removes expired markers from the map and, through the
                        // iterator, from the list.
                        while (iterator.hasNext()) {
                            MessageMarker markerMessage = iterator.next();
                            if (!isActualMarkerMessage(markerMessage)) {
                                markerMessage.marker.remove();
                                iterator.remove();
                            }
                        }
                    }
                }
                @Override
                public void onComplete() {
                }
                @Override
                public void onError(Throwable e) {
                }
            };

            // Registered in the composite so that stopTracking can cancel the interval.
            mCompositeDisposable.add(mSubscriber);
            // Emits 0, 1, 2, ... every 60 seconds, the first after 60 seconds; the threading is
            // set by RxUtil.applySchedulers2.
            Flowable.interval(PERIOD_TRACKING, TimeUnit.SECONDS)
                    .compose(RxUtil.<Long>applySchedulers2())
                    .subscribe(mSubscriber);
        }
    }

    @Override
    public void stopTracking(){
        // clear() disposes the running subscriber but keeps the composite usable, and resetting
        // mSubscriber lets the next startTracking create a fresh timer.
        if (!mCompositeDisposable.isDisposed()) {
            mCompositeDisposable.clear();
            mSubscriber = null;
        }
    }

    /**
     * Looks up the entry by Google marker id and returns the size of the liked-users list, or 0
     * when the entry, message or list is missing.
     */
    @Override
    public int countLikes(Marker marker){
        MessageMarkerHelper.MessageMarker messageMarker = findMarkerMessage(marker);
        if (messageMarker != null && messageMarker.getMessage() != null && messageMarker.marker.getId().equals(marker.getId())) {
            return messageMarker.getMessage().getListLikedUsers() != null ? messageMarker.getMessage().getListLikedUsers().size() : 0;
        } else
            return 0;
    }

    /**
     * Same lookup as countLikes, counting the disliked-users list instead.
     */
    @Override
    public int countDislikes(Marker marker) {

        MessageMarkerHelper.MessageMarker messageMarker = findMarkerMessage(marker);
        if (messageMarker != null && messageMarker.getMessage() != null && messageMarker.marker.getId().equals(marker.getId())) {
            return messageMarker.getMessage().getListDislikedUsers() != null ? messageMarker.getMessage().getListDislikedUsers().size() : 0;
        } else
            return 0;
    }

    /**
     * True only when the sender id is non-empty and equals the logged-in user's id.
     */
    @Override
    public boolean isMyMessageMarker(Marker marker) {
        MessageMarkerHelper.MessageMarker messageMarker = findMarkerMessage(marker);
        return (messageMarker != null && messageMarker.getMessage() != null && !TextUtils.isEmpty(messageMarker.getMessage().getFromUserID()) &&
                messageMarker.getMessage().getFromUserID().equals(SessionCompat.getCurrentUserID()));
    }

    /**
     * Scans the liked-user ids for the current user's id; a missing entry, message or list gives
     * false.
     */
    @Override
    public boolean iLicked(Marker marker) {
        MessageMarkerHelper.MessageMarker messageMarker = findMarkerMessage(marker);
        if (messageMarker != null && messageMarker.getMessage() != null && messageMarker.getMessage().getListLikedUsers() != null) {
            for (String id : messageMarker.getMessage().getListLikedUsers()) {
                if (id.equals(SessionCompat.getCurrentUserID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check as iLicked, against the disliked-user ids.
     */
    @Override
    public boolean iDisliked(Marker marker) {
        MessageMarkerHelper.MessageMarker messageMarker = findMarkerMessage(marker);

        if (messageMarker != null) {
            Message message = messageMarker.getMessage();
            if (message != null) {
                if (message.getListDislikedUsers() != null) {
                    for (String id : message.getListDislikedUsers()) {
                        if (id.equals(SessionCompat.getCurrentUserID())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A message sent by another user still passes if its owner id equals the current user id,
     * while an empty sender id always fails.
     */
    @Override
    public boolean iCanRemove(Marker marker) {
        MessageMarkerHelper.MessageMarker messageMarker = findMarkerMessage(marker);

        if (messageMarker != null) {
            Message message = messageMarker.getMessage();
            if (message != null) {
                /*
                 * -> if user is admin OR messageOwner, he can remove it.
                 */
                return (!TextUtils.isEmpty(message.getFromUserID()) && (message.getFromUserID().equals(SessionCompat.getCurrentUserID()) ||
                        message.getOwnerId().equals(SessionCompat.getCurrentUserID())));
            }
        }

        return false;
    }

    /**
     * Maps the message content to a string resource. It returns -1 when there is no entry, no
     * message, empty content or an unknown content value.
     */
    @Override
    public int getMessageText(Marker marker)  {
        MessageMarker messageMarker = findMarkerMessage(marker);

        if (messageMarker != null) {
            Message message = messageMarker.getMessage();
            if (message != null) {
                if (!TextUtils.isEmpty(message.getContent())) {
                    switch (message.getContent()) {
                        case "crash":
                            return R.string.map_alert_crash;
                        case "jam":
                            return R.string.map_alert_jam;
                        case "police":
                            return R.string.map_alert_police;
                        case "radar":
                            return R.string.map_alert_radar;
                        case "refuel":
                            return R.string.map_alert_refuel;
                        case "stop":
                            return R.string.map_alert_stop;
                        default:
                            break;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Unknown content falls back to the radar icon. messageContent must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    @Override
    public int getMessageImage(String messageContent) {
        switch (messageContent) {
            case "crash":
                return R.drawable.ic_crash_alert_map;
            case "jam":
                return R.drawable.ic_jam_alert_map;
            case "police":
                return R.drawable.ic_police_alert_map;
            case "radar":
                return R.drawable.ic_radar_alert_map;
            case "refuel":
                return R.drawable.ic_refuel_alert_map;
            case "stop":
                return R.drawable.ic_stop_alert_map;
            default:
                return R.drawable.ic_radar_alert_map;
        }

    }

    /**
     * A tag that is not a String raises ClassCastException, which is caught and reported as false.
     */
    @Override
    public boolean isMessageMarker(Marker marker){
        try {
            return marker.getTag() != null && ((String)marker.getTag()).startsWith(MESSAGE_MARKER_PREFIX);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plays the sound matching the message content once and releases the player when it finishes.
     * Unknown or empty content plays nothing, and so does a null result from MediaPlayer.create.
     */
    @Override
    public void playAudio(Message message, Context context) {
        MediaPlayer buttonPlayer = null;
        if (!TextUtils.isEmpty(message.getContent())) {
            switch (message.getContent()) {
                case "crash":
                    buttonPlayer = MediaPlayer.create(context, R.raw.joinr_button_crash);
                    break;
                case "jam":
                    buttonPlayer = MediaPlayer.create(context, R.raw.joinr_button_traffic);
                    break;
                case "police":
                    buttonPlayer = MediaPlayer.create(context, R.raw.joinr_button_police);
                    break;
                case "radar":
                    buttonPlayer = MediaPlayer.create(context, R.raw.joinr_button_radar);
                    break;
                case "refuel":
                    buttonPlayer = MediaPlayer.create(context, R.raw.joinr_button_fuel);
                    break;
                case "stop":
                    buttonPlayer = MediaPlayer.create(context, R.raw.joinr_button_stop);
                    break;
            }
        }
        if (buttonPlayer != null) {
            buttonPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            buttonPlayer.start();
        }
    }

    /**
     * Returns the localized "me" string for the logged-in user's own messages and the sender's
     * display name otherwise. It returns an empty string when no entry or message is found.
     */
    @Override
    public String getFromUserDisplayName(Marker marker)  {

        MessageMarker messageMarker = findMarkerMessage(marker);

        if (messageMarker != null) {
            Message message = messageMarker.getMessage();
            if (message != null) {
                if (message.getFromUserID() != null && message.getFromUserID().equals(SessionCompat.getCurrentUserID())) {
                    return JoinrApp.getAppString(R.string.map_me);

                } else {
                    return message.getFromUserDisplayName();
                }
            }
        }
        return "";
    }

    /**
     * Finds MessageMarker object
     * @param marker
     * @return MessageMarker object or null
     */
    @Override
    public MessageMarker findMarkerMessage(Marker marker){
        // Compares Google marker ids, so after restoreMarkersForMap only the newly drawn markers
        // match their entries.
        for (MessageMarker markerMessage : mMarkers) {
            if (markerMessage.marker.getId().equals(marker.getId())) {
                return markerMessage;
            }
        }

        return null;
    }

    @Override
    public void tryUpdateMarkerLocation(String userId,UserLocation location, MoveListener listener) {
        // Only "stop" and "refuel" markers follow their sender. When the sender id equals userId,
        // the listener moves that marker to the new location, and every matching entry is moved,
        // not only the first.
        for (MessageMarker markerMessage : mMarkers) {
            Message message = markerMessage.getMessage();
            // animate the follow marker
            if (message!=null && isFollowMarker(markerMessage)) {
                if (!TextUtils.isEmpty(message.getFromUserID()) && message.getFromUserID().equals(userId)) {
                    listener.moveToPosition(markerMessage.marker,location);
                }
            }
        }
    }

    /**
     * Static access to the singleton's id lookup. If getInstance has not run yet, the instance is
     * null, the call throws and null is returned.
     */
    @Nullable
    public static MessageMarker getMessageMarkerById(String markerId){
        try {
            return ((MessageMarkerHelper) uniqueInstance).findMarkerMessage(markerId);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Find MessageMarker object by messageId
     * @param dataString
     * @return MessageMarker object or null
     */
    private MessageMarker findMarkerMessage(String dataString){
        // Matches message ids exactly and returns the first hit, so a repeated id finds only its
        // earliest entry.
        for (MessageMarker markerMessage : mMarkers) {
            if (markerMessage.messageId.equals(dataString)) {
                return markerMessage;
            }
        }
        return null;
    }

    /**
     * Adds and returns a new Marker on the map
     * @param message message
     * @param imgRes image resource which is to display
     * @param listener listener on callback commands
     * @return new marker created on the map
     */
    private Marker createMarker(Message message,int imgRes, CreateMarkerListener listener) {
        // Anchor (0.5, 1.0) puts the bottom centre of the icon on the message position, and
        // z-index -999 draws it under markers with a higher z-index. The extra argument is the
        // prefix plus the message id, the form isMessageMarker checks on a tag.
        Marker marker = listener.addMarker(new MarkerOptions()
                .position(new LatLng(message.getLatitude(), message.getLongitude()))
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.fromResource(imgRes))
                .zIndex(-999f), MESSAGE_MARKER_PREFIX + message.getId());

        return marker;
    }

    private boolean isFollowMarker(MessageMarker markerMessage) {
        Message message = markerMessage.getMessage();
        if (message != null && !TextUtils.isEmpty(message.getContent())) {
            // Only stop and refuel alerts count; any other content, empty content or a missing
            // message returns false.
            return (message.getContent().equals("stop") || message.getContent().equals("refuel")) ? true : false;
        }
        return false;
    }
}
