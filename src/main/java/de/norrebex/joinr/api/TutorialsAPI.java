/*
 * Fetches tutorial content from the backend in the device's language and delivers the parsed
 * results to listeners on the UI thread. The three public per-feature getters fill a path template
 * with the group id and language, then share one request routine. A separate call loads all app
 * tutorials at once, saves each one's items through RealmTutorial, sorts the visible ones by
 * "order" and reports the widest "size.width". Both request paths turn parse errors into
 * ERROR_UNKNOWN with code 0, and both use getTutorialItems to read an "items" array.
 */
package de.norrebex.joinr.api;

import android.text.TextUtils;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.realm.tutorials.RealmTutorial;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TutorialsAPI implements ApiConstantsInterface {

    public static void getInstagramTutorial(String groupId, API.TutorialListener callback) {
        getJoinrGroupTutorial(groupId, "/groups/:group_id/instagram/tutorial/:language", callback);
    }

    public static void getCharityTutorial(String groupId, API.TutorialListener callback) {
        getJoinrGroupTutorial(groupId, "/groups/:group_id/charity/tutorial/:language", callback);
    }

    public static void getLoyalityTutorial(String groupId, API.TutorialListener callback) {
        getJoinrGroupTutorial(groupId, "/groups/:group_id/loyality/tutorial/:language", callback);
    }

    /**
     * Returns the language code of the default locale, such as "de", which is substituted for
     * ":language" in every endpoint.
     */
    private static String getLanguageCode(){
        return Locale.getDefault().getLanguage();
    }

    private static void getJoinrGroupTutorial(String groupId, String endpoint,
                                              final API.TutorialListener callback) {
        // With no listener there is nobody to deliver a result to, so no request is sent.
        if (callback == null) return;

        // An empty group id fails at once with ERROR_NOT_FOUND and 404, posted through
        // AsyncTaskManager, without any network call.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(endpoint)) {
            AsyncTaskManager.getInstance().runOnUiThread(() -> callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
            return;
        }
        // For example, groupId "42" with language "de" turns
        // "/groups/:group_id/instagram/tutorial/:language" into
        // "/groups/42/instagram/tutorial/de".
        RequestObject requestObject = new RequestObject(endpoint.replace(":group_id", groupId)
                .replace(":language", getLanguageCode()), SessionCompat.getAuthToken());
        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The list is fully parsed before anything is posted, so the UI only ever
                    // receives a finished list.
                    final List<TutorialItem> items = getTutorialItems(response);
                    API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(items));
                } catch (Exception e) {
                    // Parse failures go through this listener's own onFailure, so they are logged
                    // and dispatched exactly like network failures.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                Logr.e("TutorialsGetJoinrTut", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

    /**
     * Runs the full load only for its side effect of saving every tutorial's items through
     * RealmTutorial.save; the results handed to the listener are ignored.
     */
    public static void preloadJoinrTutorials(){
        getAllJoinrTutorials(new API.AllTutorialsListener() {
            @Override
            public void onSuccess(Map<String, JSONObject> jsonObjectMap, List<JSONObject> tutorials, Map<String, List<TutorialItem>> iMap, int maxWidth) {

            }

            @Override
            public void onFailure(ApiErrorType error, int responseCode) {

            }
        });
    }

    public static void getAllJoinrTutorials(final API.AllTutorialsListener callback) {
        if (callback == null) return;
        RequestObject requestObject = new RequestObject("/app/tutorial/:language".replace(":language", getLanguageCode()),
                SessionCompat.getAuthToken());
        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                Logr.e("TutorialsGetJoinrTut", response.toString());
                try {
                    // Each key under "data" is a tutorial name, and each value is that tutorial's
                    // object.
                    JSONObject data = response.getJSONObject("data");


                    List<String> tutorialNames = new ArrayList<>();

                    // names() is null for an empty "data" object; the resulting exception reaches
                    // the outer catch and is reported as ERROR_UNKNOWN.
                    for(int i =0; i < data.names().length();i++)
                        tutorialNames.add(data.names().getString(i));

                    Map<String, JSONObject> tutorialJsonMap = new HashMap<>();
                    List<JSONObject> tutorialsSorted =  new ArrayList<>();
                    Map<String, List<TutorialItem>> allItems = new HashMap<>();

                    for(String key : tutorialNames) {
                        // A failing tutorial is skipped without stopping the others. If it lacks
                        // "items", it stays in the map and the sorted list but gets no entry in
                        // allItems and is not saved.
                        try {
                            JSONObject tutorial = data.getJSONObject(key);
                            // Writes the map key into the tutorial itself, so entries in the
                            // sorted list can still be matched to their keys.
                            tutorial.put("key", key);
                            tutorialJsonMap.put(key,tutorial);
                            // Hidden tutorials stay in the map and the items map but are left out
                            // of the list that is sorted and sized.
                            if(!tutorial.optBoolean("hidden", false))
                                tutorialsSorted.add(tutorial);

                            List<TutorialItem> tutorialItems = getTutorialItems(tutorial);

                            allItems.put(key, tutorialItems);
                            RealmTutorial.save(key, tutorialItems);

                        }catch (Exception e){

                        }
                    }

                    // Sorts ascending by "order". If either side lacks an integer "order", the
                    // pair compares as equal.
                    Collections.sort(tutorialsSorted, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            try {
                                return Integer.compare(o1.getInt("order"), o2.getInt("order"));
                            } catch (Exception e){
                                return 0;
                            }
                        }
                    });

                    List<String> groups = new ArrayList<>();
                    // The reported width is never below 3: widths 2 and 4 give 4, while widths 1
                    // and 2 give 3.
                    int maxWidth = 3;
                    for(JSONObject tutorial: tutorialsSorted){
                        try {
                            String group = tutorial.optString("group", "");
                            if(!TextUtils.isEmpty(group) && !groups.contains(group))
                                groups.add(group);

                            // A tutorial without "size.width" only skips the width check; its
                            // group has already been recorded.
                            int width = tutorial.getJSONObject("size").getInt("width");
                            if(width > maxWidth)
                                maxWidth = width;

                        } catch (Exception e){

                        }
                    }

                    // Copied into an effectively final local so the lambda can capture it.
                    int finalMaxWidth = maxWidth;
                    API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(tutorialJsonMap, tutorialsSorted, allItems, finalMaxWidth));

                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                Logr.e("TutorialsGetJoinrTut", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

    /**
     * A missing "items" array or a failing entry throws an unchecked exception, and entries
     * that parse to null are skipped.
     */
    private static List<TutorialItem> getTutorialItems(JSONObject response) {
        List<TutorialItem> items = new ArrayList<>();
        try {
            JSONArray itemsArray = response.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                TutorialItem item = TutorialItem.parse(itemsArray.getJSONObject(i));
                if (item != null)
                    items.add(item);
            }
        } catch (Exception e) {
            // Wraps the checked JSON exception so callers can handle it with their general
            // Exception catch.
            throw new RuntimeException(e);
        }
        return items;
    }

}
