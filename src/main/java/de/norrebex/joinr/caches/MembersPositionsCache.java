/*
 * A single instance, created when the class loads, listens to member status and position
 * callbacks. It records each member's connect, disconnect and interrupt dates and their latest
 * position with the local time it arrived. Subscribing to or unsubscribing from a group wipes the
 * status and location maps. Per-member questions go through getFor, which sets the shared mUserId
 * on the one instance, so the instance getters answer for that id until the next getFor, from any
 * caller. The static methods list ids across all members. Positions count as stale 30 seconds
 * after they arrive.
 */
package de.norrebex.joinr.caches;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.callbacks.GroupMemberStatusUpdateCallback;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a cache for all the members and their locations of the group.
 * The public methods return the latest information received through the member status callbacks.
 */
public class MembersPositionsCache {
    /**
     * 5000 * 6 = 30000 ms, that is 30 seconds.
     */
    private static final int POSITION_EXPIRED_TIME = 5000 * 6;
    /**
     * Eager creation means the constructor, and so the callback registration, runs when the class
     * is first used.
     */
    private static MembersPositionsCache msInstance = new MembersPositionsCache();
    private String mUserId;

    private Map<String, Date> mMembersConnectedDates;
    private Map<String, Date> mMembersDisconnectedDates;
    private Map<String, Date> mMembersInterruptedDates;
    private Map<String, UserLocation> mMembersLocations;
    private Map<String, Long> mMembersLocationsTime;


    // ----------------------------------------------------------------------------------------------------
    // Getter members
    // ----------------------------------------------------------------------------------------------------
    public static MembersPositionsCache getFor(String userId) {
        // Overwrites the shared id on the single instance; keep a getFor call and the getters that
        // follow it together, because another getFor in between changes what they report.
        msInstance.mUserId = userId;
        return msInstance;
    }

    /**
     * Returns a new list, so callers can change it without touching the cache.
     */
    public static List<String> getConnectedMembersIds() {
        List<String> ids = new ArrayList<>();
        try {
            ids.addAll(msInstance.mMembersConnectedDates.keySet());
        } catch (Exception e) {}
        return ids;
    }

    /**
     * Copies the ids that have a location, then drops those with no time or one 30 s or older.
     * Iterating backwards keeps removal by index from skipping entries. Example: received 10 s ago
     * is kept; received 30 s ago is dropped.
     */
    public static List<String> getMembersIdsWithPosition() {
        List<String> ids = new ArrayList<>();
        try {
            ids.addAll(msInstance.mMembersLocations.keySet());
            Long time = null;
            for (int i = ids.size()-1; i >= 0; i--) {
                time = msInstance.mMembersLocationsTime.get(ids.get(i));
                if (time == null || System.currentTimeMillis() - time >= POSITION_EXPIRED_TIME) {
                    ids.remove(i);
                }
            }
        } catch (Exception e) {}
        return ids;
    }


    // ----------------------------------------------------------------------------------------------------
    // Constructors/Destructors
    // ----------------------------------------------------------------------------------------------------
    private MembersPositionsCache() {
        // init members
        mMembersConnectedDates = new HashMap<>();
        mMembersDisconnectedDates = new HashMap<>();
        mMembersInterruptedDates = new HashMap<>();
        mMembersLocations = new HashMap<>();
        mMembersLocationsTime = new HashMap<>();

        // register callbacks to update all the informations
        try {
            // The two callback fields are instance initializers, which run before this constructor
            // body even though they are written further down, so non-null objects are registered
            // here.
            GroupSessionCallbackManager.getInstance().register(GROUP_SESSION_CALLBACK);
            GroupMemberStatusUpdateCallback.getInstance().registerCallback(STATUS_UPDATE_LISTENER);
        } catch (Exception e) {}
    }

    @Override
    protected void finalize() throws Throwable {
        // unregister for clearing
        try {
            GroupMemberStatusUpdateCallback.getInstance().unregisterCallback(STATUS_UPDATE_LISTENER);
            GroupSessionCallbackManager.getInstance().unregisterCallback(GROUP_SESSION_CALLBACK);
        } catch (Exception e) {}
        super.finalize();
    }


    // ----------------------------------------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------------------------------------
    private void clearAll() {
        // The position times are not cleared, but with the locations gone getCachedPosition
        // returns null and getMembersIdsWithPosition lists no one until new positions arrive.
        try {
            // clear all cached values
            mMembersConnectedDates.clear();
            mMembersDisconnectedDates.clear();
            mMembersInterruptedDates.clear();
            mMembersLocations.clear();
        } catch (Exception e) {}
    }


    // ----------------------------------------------------------------------------------------------------
    // Public getters
    // ----------------------------------------------------------------------------------------------------
    public boolean isConnected() {
        // An empty or null id always gives false; the same holds for the two checks below.
        return !TextUtils.isEmpty(mUserId) && mMembersConnectedDates.containsKey(mUserId);
    }

    public boolean isDisconnected() {
        return !TextUtils.isEmpty(mUserId) && mMembersDisconnectedDates.containsKey(mUserId);
    }

    public boolean isInterrupted() {
        return !TextUtils.isEmpty(mUserId) && mMembersInterruptedDates.containsKey(mUserId);
    }

    @Nullable
    public Date getConnectedDate() {
        try {
            // Returns null for an unknown id or one with no connected date.
            return mMembersConnectedDates.get(mUserId);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public Date getDisconnectedDate() {
        try {
            return mMembersDisconnectedDates.get(mUserId);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public Date getInterruptedDate() {
        try {
            return mMembersInterruptedDates.get(mUserId);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public UserLocation getCachedPosition() {
        try {
            Long time = mMembersLocationsTime.get(mUserId);
            // Only a position received less than 30 s ago is returned; an older one stays stored
            // but reads as null.
            if (time != null && System.currentTimeMillis() - time < POSITION_EXPIRED_TIME) {
                return mMembersLocations.get(mUserId);
            }
        } catch (Exception e) {}
        return null;
    }


    // ----------------------------------------------------------------------------------------------------
    // Group Session Callbacks
    // ----------------------------------------------------------------------------------------------------
    private GroupSessionCallbackManager.GroupSessionCallback GROUP_SESSION_CALLBACK =
            new GroupSessionCallbackManager.GroupSessionCallback() {
                @Override
                public void onReconnecting() { }

                @Override
                public void onGroupSubscribed() {
                    clearAll();
                }

                @Override
                public void onGroupUnsubscribed() {
                    clearAll();
                }

                @Override
                public void onError(@NonNull RequestType requestType, @NonNull ApiError apiError) { }

                @Override
                public void onAuthenticated() { }

                @Override
                public void onDisconnected() { }
            };


    // ----------------------------------------------------------------------------------------------------
    // Group Members Status Callbacks
    // ----------------------------------------------------------------------------------------------------
    private GroupMemberStatusUpdateCallback.GroupMemberStatusUpdateListener STATUS_UPDATE_LISTENER =
            new GroupMemberStatusUpdateCallback.GroupMemberStatusUpdateListener() {

        @Override
        public void onMemberConnected(String memberUserId, String dateStr) {
            // Connecting clears both the disconnected and the interrupted entries. If the date
            // cannot be parsed and throws, nothing below runs and the earlier state stays.
            try {
                mMembersConnectedDates.put(memberUserId, DateUtils.getDateFromUTCTimeString(dateStr));
                mMembersDisconnectedDates.remove(memberUserId);
                mMembersInterruptedDates.remove(memberUserId);
            } catch (Exception e) {}
        }

        @Override
        public void onMemberDisconnected(String memberUserId, String dateStr) {
            try {
                // Connected and disconnected exclude each other through these two callbacks. The
                // location is dropped but its time is kept, so getCachedPosition returns null for
                // this member.
                mMembersConnectedDates.remove(memberUserId);
                mMembersDisconnectedDates.put(memberUserId, DateUtils.getDateFromUTCTimeString(dateStr));
                mMembersInterruptedDates.remove(memberUserId);
                mMembersLocations.remove(memberUserId);
            } catch (Exception e) {}
        }

        @Override
        public void onMemberInterrupted(String memberUserId, String dateStr) {
            try {
                // Leaves the connected entry in place, so isConnected and isInterrupted can both
                // be true; the next connect or disconnect clears the interruption.
                mMembersInterruptedDates.put(memberUserId, DateUtils.getDateFromUTCTimeString(dateStr));
            } catch (Exception e) {}
        }

        @Override
        public void onUpdatePosition(String memberUserId, UserLocation location) {
            try {
                mMembersLocations.put(memberUserId, location);
                // The time stored is the local time the position arrived, and it is what the 30 s
                // expiry is measured against.
                mMembersLocationsTime.put(memberUserId, System.currentTimeMillis());
            } catch (Exception e) {}
        }
    };
}
