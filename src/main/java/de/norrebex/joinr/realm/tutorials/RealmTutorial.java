/*
 * Realm record that stores a tutorial under a string key as a list of Gson-serialized TutorialItem
 * strings. save replaces the stored items for a key in one transaction and creates the record when
 * it is absent. getTutorial turns the strings back into TutorialItem objects. get looks up a
 * record by key and reports it, or null, to a listener. Writes go through RealmService when it has
 * an instance and otherwise run on an io-scheduler thread with the default Realm.
 */
package de.norrebex.joinr.realm.tutorials;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.services.RealmService;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class RealmTutorial extends RealmObject {

    @PrimaryKey
    private String key;

    /**
     * Each entry is one TutorialItem as JSON, kept in the order of the list passed to save.
     */
    private RealmList<String> items;


    /**
     * Starting with an empty list keeps getItems non-null on an unmanaged instance.
     */
    public RealmTutorial() {
        items = new RealmList<>();
    }


    public String getKey() { return key; }

    public RealmList<String> getItems() {
        return items;
    }

    /**
     * Entries that fail to parse, or that parse to null, are skipped. The result can therefore be
     * shorter than items, and it is empty rather than null.
     */
    @NonNull
    public List<TutorialItem> getTutorial() {

        List<TutorialItem> tutorialItems = new ArrayList<>();

        try {

            Gson gson = new Gson();

            for (String item : items) {

                try {

                    TutorialItem tutorialItem = gson.fromJson(item, TutorialItem.class);
                    if (tutorialItem != null) tutorialItems.add(tutorialItem);

                } catch (Exception ignore) {}

            }

        } catch (Exception ignore) {}

        return tutorialItems;
    }


    /**
     * A null realm, an empty key, no match or an invalidated object all yield null.
     */
    @Nullable
    private static RealmTutorial fetchRealmTutorial(Realm realm, String key) {

        if (realm != null && !TextUtils.isEmpty(key)) {

            RealmTutorial tutorial = realm.where(RealmTutorial.class).equalTo("key", key).findFirst();
            if (tutorial != null && tutorial.isValid()) return tutorial;

        }

        return null;
    }

    /**
     * An empty key does nothing, and failures inside the transaction are swallowed.
     */
    @SuppressLint("CheckResult")
    public static void save(final String key, final List<TutorialItem> items) {

        if ( ! TextUtils.isEmpty(key)) {

            RealmService.RealmActionInterface actionInterface = realm -> {

                try {

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            // For an existing record the old strings are deleted before the new
                            // ones are appended, so save replaces rather than merges. A null or
                            // empty items list leaves the record with no entries.
                            RealmTutorial tutorial = fetchRealmTutorial(realm, key);
                            if (tutorial != null) {
                                tutorial.getItems().deleteAllFromRealm();
                            } else {
                                tutorial = realm.createObject(RealmTutorial.class, key);
                            }

                            if (items != null && items.size() > 0) {
                                Gson gson = new Gson();
                                for (TutorialItem item: items) {
                                    tutorial.getItems().add(gson.toJson(item));
                                }
                            }

                        }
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
                        .subscribe(() -> {}, throwable -> {});

            }

        }

    }

    /**
     * The listener is called in every case, with null for an empty key, when RealmService has no
     * instance, or when the lookup throws. A returned object is managed by the Realm passed to the
     * action, so it is only usable while that Realm is open and on its thread.
     */
    public static void get(final String key, final RealmService.OnGetRealmObjectListener<RealmTutorial> listener) {

        if ( ! TextUtils.isEmpty(key)) {

            RealmService realmService = RealmService.getInstance();
            if (realmService != null) {

                realmService.doRealmAction(realm -> {

                    RealmTutorial tutorial = null;

                    try {

                        tutorial = fetchRealmTutorial(realm, key);

                    } catch (Exception ignore) {}

                    listener.onGetRealmObject(tutorial);

                });

            } else {

                listener.onGetRealmObject(null);

            }

        } else {

            listener.onGetRealmObject(null);

        }

    }

}
