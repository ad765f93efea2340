/*
 * Static helpers that store offline location records keyed by request id, delete them once a
 * request finishes, and hand all stored records back to a listener. Each helper wraps its Realm
 * work in a RealmActionInterface. It passes that action to RealmService when an instance exists.
 * Otherwise it opens the default Realm on an io-scheduler thread, runs the action there and closes
 * the Realm. The private constructor sets up an async query on the UI thread whose change listener
 * only logs the record count.
 */
package de.norrebex.joinr.realm.locations;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import de.norrebex.joinr.api.models.HistoryLocation;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.services.RealmService;
import de.norrebex.joinr.utils.Logr;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class RealmOfflineLocationHelper {

    private static RealmOfflineLocationHelper sHelper;


    /**
     * A null location or empty request id is dropped silently. Failures inside the transaction are
     * swallowed, including a duplicate request id, so the caller gets no signal either way.
     */
    @SuppressLint("CheckResult")
    public static void writeLocation(final HistoryLocation location, final String requestId) {

        if (location != null && ! TextUtils.isEmpty(requestId)) {

            RealmService.RealmActionInterface actionInterface = realm -> {

                try {

                    realm.executeTransaction(realm1 -> {

                        RealmLocationHistory rlh = realm1.createObject(RealmLocationHistory.class, requestId);
                        rlh.setHistoryLocation(location);

                    });

                } catch (Exception ignore) {}

            };

            RealmService realmService = RealmService.getInstance();
            if (realmService != null) {

                realmService.doRealmAction(actionInterface);

            } else {

                // Fallback when RealmService has no instance. The Realm is opened, used and closed
                // on the same io thread because a Realm instance is confined to the thread that
                // opened it.
                Completable.fromAction(() -> {

                    Realm realm = Realm.getDefaultInstance();
                    actionInterface.onRealmAction(realm);
                    realm.close();

                }).subscribeOn(Schedulers.io())
                        .subscribe(() -> {}, err -> {});

            }

        }

    }

    /**
     * Deletes every record whose request_id equals the given id. With the primary key there is at
     * most one, and an unknown id deletes nothing.
     */
    @SuppressLint("CheckResult")
    public static void finishLocationRequest(final String requestId) {

        if ( ! TextUtils.isEmpty(requestId)) {

            RealmService.RealmActionInterface actionInterface = realm -> {

                // fetch new realm version
                try {
                    // Refreshing moves this Realm instance to the newest version so records
                    // written from other threads are found. refresh is not allowed inside a
                    // transaction, so it is only called outside one.
                    if ( ! realm.isInTransaction()) realm.refresh();
                } catch (Exception ignore) {}

                try {

                    realm.executeTransaction(realm1 -> {
                        realm1.where(RealmLocationHistory.class).equalTo("request_id", requestId).findAll().deleteAllFromRealm();
                    });

                } catch (Exception ignore) {}

            };

            RealmService realmService = RealmService.getInstance();
            if (realmService != null) {

                realmService.doRealmAction(actionInterface);

            } else {

                Completable.fromAction(() -> {

                    Realm realm = Realm.getDefaultInstance();
                    actionInterface.onRealmAction(realm);
                    realm.close();

                }).subscribeOn(Schedulers.io())
                        .subscribe(() -> {}, err -> {});
            }

        }

    }

    /**
     * Delivers two parallel lists: entry i of locations and entry i of requestIds come from the
     * same record. A record whose JSON does not parse contributes a null location next to its id.
     * A null listener makes the call a no-op.
     */
    @SuppressLint("CheckResult")
    public static void getSavedLocationRequests(final HistoryLocationsListener listener) {

        if (listener != null) {

            // Created outside the action so both delivery paths can read what the action filled
            // in.
            final List<HistoryLocation> locationList = new ArrayList<>();
            final List<String> requestIdList = new ArrayList<>();

            RealmService.RealmActionInterface actionInterface = realm -> {

                // fetch new realm version
                try {
                    if ( ! realm.isInTransaction()) realm.refresh();
                } catch (Exception ignore) {}

                try {

                    RealmResults<RealmLocationHistory> locationHistories = realm.where(RealmLocationHistory.class).findAll();
                    if (locationHistories != null && locationHistories.isValid()) {

                        // Each record is read in its own try block, so an error skips only that
                        // record and the loop continues.
                        for (int i=0; i<locationHistories.size(); i++) {
                            try {

                                RealmLocationHistory realmLocationHistory = locationHistories.get(i);
                                if (realmLocationHistory != null && realmLocationHistory.isValid()) {

                                    locationList.add(realmLocationHistory.getHistoryLocation());
                                    requestIdList.add(realmLocationHistory.getRequestId());

                                }

                            } catch (Exception ignore) {}
                        }

                    }

                } catch (Exception ignore) {}

            };

            RealmService realmService = RealmService.getInstance();
            if (realmService != null) {

                // The listener is called within the same action, right after the wrapped action
                // has filled the lists, so they are complete when delivered.
                realmService.doRealmAction(new RealmService.RealmActionInterface() {
                    @Override
                    public void onRealmAction(Realm realm) {

                        actionInterface.onRealmAction(realm);

                        // return result
                        listener.onHistoryLocationsList(locationList, requestIdList);
                    }
                });

            } else {

                // do this in background thread
                Single.fromCallable(() -> {

                    Realm realm = Realm.getDefaultInstance();
                    actionInterface.onRealmAction(realm);
                    realm.close();

                    // The two lists travel as an Object array and are cast back by position in the
                    // subscriber: index 0 holds the locations, index 1 the request ids.
                    return new Object[] {locationList, requestIdList};

                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(o -> {

                            // return result
                            listener.onHistoryLocationsList((List<HistoryLocation>)((Object[]) o)[0], (List<String>)((Object[]) o)[1]);

                        }, err -> {

                            // return null
                            listener.onHistoryLocationsList(null, null);
                        });

            }

        }


    }


    /**
     * Assigned later on the UI thread, not during construction, so both stay null until that
     * posted task runs.
     */
    private Realm mRealm;
    private RealmResults<RealmLocationHistory> mRealmResults;

    private RealmOfflineLocationHelper() {

        // Runs on the UI thread because Realm async queries and change listeners need a thread
        // with a Looper.
        AsyncTaskManager.getInstance().runOnUiThread(() -> {

            mRealm = Realm.getDefaultInstance();
            mRealmResults = mRealm.where(RealmLocationHistory.class).findAllAsync();
            mRealmResults.addChangeListener(new RealmChangeListener<RealmResults<RealmLocationHistory>>() {
                @Override
                public void onChange(RealmResults<RealmLocationHistory> element) {
                    Logr.e("OFFLINE_TRACKING", "realm locations changed: " + element.size() + " valid " + element.isValid());
                }
            });

        });

    }

    /**
     * Detaches the change listeners and drops both references when the instance is garbage
     * collected.
     */
    @Override
    protected void finalize() throws Throwable {

        if (mRealmResults != null) {
            mRealmResults.removeAllChangeListeners();
            mRealmResults = null;
        }
        mRealm = null;

        super.finalize();
    }



    /**
     * Callback for getSavedLocationRequests. Both lists are null only when the fallback path
     * errors. Otherwise they are parallel lists, possibly empty.
     */
    public interface HistoryLocationsListener {

        void onHistoryLocationsList(List<HistoryLocation> locations, List<String> requestIds);

    }

}
