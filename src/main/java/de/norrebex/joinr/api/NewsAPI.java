/*
 * Two feed loaders fetch a JSON array through the RequestBuilder singleton, build a Feed from each
 * element and drop every element whose isInvalid() is true. The resulting list is posted to the
 * NewsFeedCallback on the UI thread. Failures, including parse exceptions mapped to ERROR_UNKNOWN
 * with code 0, reach onFailure together with the response code. The custom loader rejects an empty
 * feed access token up front, without any network call.
 */
package de.norrebex.joinr.api;

import android.text.TextUtils;

import com.android.volley.Request;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.models.Feed;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Die NewsAPI Klasse
 */
public class NewsAPI implements ApiConstantsInterface {
    /**
     * Loads "/users/me/feed". Parsing runs in the listener callback itself, not on a worker
     * thread; only the callback is posted to the UI thread. For the elements valid, invalid and
     * valid, the list holds two feeds in their original order.
     */
    public static void requestGetNewsFeed(final String myToken, final API.NewsFeedCallback callback) {
        if (callback == null) return;

        final RequestObject requestObject = new RequestObject("/users/me/feed", myToken);
        RequestBuilder.getInstance().jsonArrayRequest(requestObject, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray response) {
                try {
                    final List<Feed> feeds = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        final Feed f = new Feed(response.getJSONObject(i));
                        if (!f.isInvalid())
                            feeds.add(f);
                        else {
                            // An invalid feed is skipped rather than failing the request, so the
                            // list can be shorter than the array, or even empty.
                            Logr.e("USERS_ME_GET_FEED", "Invalid Feed. Not added to list.");
                        }
                    }

                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(feeds);
                        }
                    });
                } catch (Exception e) {
                    // Any exception from getJSONObject or the Feed constructor discards the whole
                    // list and becomes ERROR_UNKNOWN with response code 0.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("USERS_ME_GET_FEED", "onFailure: " + errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the message requests, this callback also receives the HTTP
                        // response code.
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

    /**
     * Loads the feed named by feedAccessToken from "/feed/<token>"; the token "abc" gives
     * "/feed/abc".
     */
    public static void requestGetCustomNewsFeed(final String myToken, final String feedAccessToken, final API.NewsFeedCallback callback) {
        if (callback == null) return;
        // TextUtils.isEmpty is true for both null and "", so both fail with ERROR_NOT_FOUND and
        // code 404 on the UI thread, and no request is sent. This also keeps String.replace below
        // from receiving a null.
        if (TextUtils.isEmpty(feedAccessToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            // Returning right after posting the failure gives the caller exactly one callback for
            // an empty token.
            return;
        }
        final String slug = "/feed/:feed_access_token".replace(":feed_access_token", feedAccessToken);
        final RequestObject requestObject = new RequestObject(slug, myToken);

        RequestBuilder.getInstance().jsonArrayRequest(requestObject, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray response) {
                try {
                    final List<Feed> feeds = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        final Feed f = new Feed(response.getJSONObject(i));
                        // Invalid feeds are logged and left out, as in requestGetNewsFeed.
                        if (!f.isInvalid())
                            feeds.add(f);
                        else {
                            Logr.e("GET_CUSTOM_FEED", "Invalid Feed. Not added to list.");
                        }
                    }

                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(feeds);
                        }
                    });
                } catch (Exception e) {
                    // A parse exception reports ERROR_UNKNOWN with code 0 and no partial list.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("GET_CUSTOM_FEED", "onFailure: " + errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The HTTP response code is passed on unchanged; parse failures arrive
                        // with code 0.
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

}
