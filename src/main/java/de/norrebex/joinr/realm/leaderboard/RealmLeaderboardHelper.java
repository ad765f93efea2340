/*
 * Keeps one group's leaderboard in Realm and reports it, sorted by points, to a listener on the UI
 * thread. The constructor refreshes the helper's Realm, looks up or creates the group's row,
 * attaches a change listener and then requests fresh scores. When the API answers, saveLeaderboard
 * replaces the stored entries in a transaction on another Realm instance, and the commit notifies
 * the change listener, which copies and sorts the entries. Passing null to
 * setOnLeaderboardChangeListener ends the observation and closes the Realm.
 */
package de.norrebex.joinr.realm.leaderboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.LoyalitySystemAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.realm.RealmHelper;
import de.norrebex.joinr.services.RealmService;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.Sort;

import java.util.List;
import java.util.Map;

public class RealmLeaderboardHelper extends RealmHelper {

    public interface OnLeaderboardChangeListener {
        void onLeaderboardChange(List<RealmLeaderboardEntry> sortedLeaderboard);
    }

    private String mGroupId;
    private RealmLeaderboard mLeaderboard;
    /**
     * Read at delivery time on the UI thread, so a listener set after construction still gets
     * updates and a null one makes delivery a no-op.
     */
    OnLeaderboardChangeListener mChangeListener;

    /**
     * null detaches the helper for good: the Realm's change listener holds this helper, so it is
     * removed and the Realm closed here rather than in finalize.
     */
    public void setOnLeaderboardChangeListener(@Nullable OnLeaderboardChangeListener listener) {
        mChangeListener = listener;
        if (listener == null && mLeaderboard != null) {
            mLeaderboard.removeAllChangeListeners();
            mLeaderboard = null;
            closeRealm();
        }
    }

    /*******************************************************************
     * RealmLeaderboardHelper(Context context, String groupId)
     *******************************************************************/

    public RealmLeaderboardHelper(Context context, String groupId) {
        mGroupId = groupId;
        // An empty group id leaves the helper inert: no Realm is opened, no listener is added and
        // nothing is fetched.
        if (!TextUtils.isEmpty(mGroupId)) {

            try {
                // Brings the Realm to its latest version so the lookup sees rows committed on
                // other threads. A failure is ignored, and the lookup then runs on the current
                // version.
                getRealm().refresh();
            } catch (Exception ignored) {
            }

            // Creates an empty row if none exists, so the listener has an object to observe before
            // any data arrives.
            mLeaderboard = fetchRealmLeaderboard(getRealm(), mGroupId);
            if (mLeaderboard != null) {

                mLeaderboard.addChangeListener(new RealmChangeListener<RealmLeaderboard>() {
                    @Override
                    public void onChange(@NonNull RealmLeaderboard leaderboard) {
                        // Sorts the live entries by points, highest first, and copies them out of
                        // Realm as plain objects. Example: entries with 5, 12 and 7 points arrive
                        // as 12, 7, 5.
                        List<RealmLeaderboardEntry> sortedLeaderboard = getRealm().copyFromRealm(leaderboard.getEntries().sort("points", Sort.DESCENDING));

                        AsyncTaskManager.getInstance().runOnUiThread(() -> {
                            if (mChangeListener != null)
                                mChangeListener.onLeaderboardChange(sortedLeaderboard);
                        });
                    }
                });
            }

            // Requested after the listener is attached, so the saved result reaches it through a
            // change notification.
            updateLeaderboard(mGroupId);
        }
    }

    /*******************************************************************
     * finalize
     *******************************************************************/

    @Override
    protected void finalize() throws Throwable {
        try {
            if (mLeaderboard != null)
                mLeaderboard.removeAllChangeListeners();
            mLeaderboard = null;
        } catch (Exception ignore) {
        }

        super.finalize();
    }

    /*******************************************************************
     * RealmLeaderboard fetchRealmLeaderboard(Realm realm, String groupId)
     *******************************************************************/

    @Nullable
    private static RealmLeaderboard fetchRealmLeaderboard(Realm realm, String groupId) {
        if (realm == null || TextUtils.isEmpty(groupId)) {
            return null;
        }

        RealmLeaderboard leaderboard = realm.where(RealmLeaderboard.class).equalTo("groupId", groupId).findFirst();
        // A missing row is created with groupId as primary key. Inside a caller's transaction, as
        // in saveLeaderboard, the row joins it; otherwise a transaction of its own is opened and
        // committed, since Realm allows no nested transactions.
        if (leaderboard == null || !leaderboard.isValid()) {
            boolean ownTransaction = !realm.isInTransaction();
            if (ownTransaction)
                realm.beginTransaction();
            leaderboard = realm.createObject(RealmLeaderboard.class, groupId);
            if (ownTransaction)
                realm.commitTransaction();
        }

        return leaderboard;
    }

    /*******************************************************************
     * updateLeaderboard(String groupId)
     *******************************************************************/

    public static void updateLeaderboard(final String groupId) {

        // Failures are ignored, so the stored leaderboard stays as it was.
        LoyalitySystemAPI.getGroupLeaderboard(groupId, new API.LeaderboardListener() {
            @Override
            public void onSuccess(Map<String, Long> leaderboard) {
                RealmLeaderboardHelper.saveLeaderboard(groupId, leaderboard);
            }

            @Override
            public void onFailure(ApiErrorType errorType, int code) {
            }
        });
    }

    /*******************************************************************
     * void saveLeaderboard(String groupId, Map<String, Long>)
     *******************************************************************/

    @SuppressLint("CheckResult")
    public static void saveLeaderboard(final String groupId, Map<String, Long> map) {
        // A null map or an empty group id writes nothing.
        if (map != null && !TextUtils.isEmpty(groupId)) {

            RealmService.RealmActionInterface rai = realm -> {
                try {
                    // Commits all changes at once, or cancels them if the block throws. The
                    // exception is then swallowed, so a failed save keeps the old entries.
                    realm.executeTransaction(realm1 -> {

                        RealmLeaderboard leaderboard = fetchRealmLeaderboard(realm1, groupId);

                        if (leaderboard != null) {
                            // Old entry rows are deleted from Realm, not just unlinked, and each
                            // map entry becomes a new row. Example: {u1=30, u2=10} leaves exactly
                            // two entries. A null points value fails unboxing and cancels the
                            // whole save.
                            leaderboard.getEntries().deleteAllFromRealm();

                            for (Map.Entry<String, Long> entry : map.entrySet()) {
                                leaderboard.getEntries()
                                        .add(new RealmLeaderboardEntry(entry.getKey())
                                                .setPoints(entry.getValue()));
                            }
                        }

                    });
                } catch (Exception ignore) {
                }
            };

            RealmService realmService = RealmService.getInstance();

            // Without a RealmService the action runs on an io thread, which opens and closes its
            // own default instance. Errors end in the empty error handler.
            if (realmService != null) {
                realmService.doRealmAction(rai);
            } else {
                Completable
                        .fromAction(() -> {
                            final Realm realm = Realm.getDefaultInstance();
                            rai.onRealmAction(realm);
                            realm.close();
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> {
                        }, e -> {
                        });
            }
        }
    }

    /*******************************************************************
     * static boolean isLeaderboardEmpty(String groupId)
     *******************************************************************/

    public static boolean isLeaderboardEmpty(String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            Realm realm = Realm.getDefaultInstance();
            try {
                // The lookup creates an empty row when the group has none, so this check may write
                // to Realm.
                RealmLeaderboard leaderboard = fetchRealmLeaderboard(realm, groupId);
                if (leaderboard != null && leaderboard.isValid()) {

                    RealmList<RealmLeaderboardEntry> entries = leaderboard.getEntries();
                    if (entries != null && entries.isValid() && entries.size() > 0) {
                        // The instance opened here is closed on each return path: here when
                        // entries exist, below otherwise, including after an exception.
                        realm.close();
                        return false;
                    }
                }
            } catch (Exception ignore) {
            }

            realm.close();
        }

        return true;
    }
}
