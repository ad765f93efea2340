/*
 * Wraps the group endpoints of the backend as static, callback-based calls and keeps an offline
 * group cache in step with what the server returns. Each method checks its inputs and builds a
 * RequestObject for a route with the ids filled in. It then hands the request to the
 * RequestBuilder singleton. Most responses are parsed into model objects on a worker thread via
 * API.ApiThreadManager, and every result or error is posted back to the UI thread. The two group
 * reads can answer straight from OfflineCache, while most group writes store or delete the
 * affected group there and announce the change through ResourceUpdateCallback before the caller
 * hears of success. A null callback makes every method return without sending anything.
 */
package de.norrebex.joinr.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.api.models.Member;
import de.norrebex.joinr.api.models.Route;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.caches.ImageUploadRequestQueue;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.databases.OfflineCache;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static request methods and no fields of its own; all shared state lives in the
 * singletons it calls: RequestBuilder, OfflineCache, ResourceUpdateCallback,
 * ImageUploadRequestQueue and the thread manager.
 */
public class GroupsAPI implements ApiConstantsInterface {


    /**
     * Fetches all groups the current user is a member of. The callback will be triggered once on the UI thread.
     * If a context is available, cached groups will be returned, if there are any. To disable loading from
     * cache, call requestGroupsGetAll(bearerToken, callback, false)
     * @param bearerToken user's bearer token
     * @param callback returns either a group list or error
     */
    public static void requestGroupsGetAll(String bearerToken, final API.GroupCallback callback) {

        // Defaults to cache-first, so a non-empty cached list is returned instead of contacting
        // the server.
        requestGroupsGetAll(bearerToken, callback, true);
    }

    /**
     * Fetches all groups the current user is a member of. The callback will be triggered once on the UI thread.
     * @param bearerToken user's bearer token
     * @param callback returns either a group list or error
     * @param loadFromCache whether to load from cache if available
     */
    public static void requestGroupsGetAll(String bearerToken, final API.GroupCallback callback, boolean loadFromCache) {

        // Without a callback there is nobody to deliver to, so neither the cache nor the network
        // is touched.
        if (callback == null) return;

        // The cache path needs an application context; with no context, or when loadFromCache is
        // false, the request always goes to the server.
        if (JoinrApp.getContext() != null && loadFromCache) {

            // the cache must not be read on the UI thread
            if (API.ApiThreadManager.isUiThread()) {
                // Re-enters this same method on a worker thread with identical arguments; there
                // isUiThread() is false, so the cache read below proceeds instead of bouncing
                // again.
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        requestGroupsGetAll(bearerToken, callback, loadFromCache);
                    }
                });

                return;
            }

            // An empty cached list counts as a miss. Only a list with at least one group skips the
            // network call, so a user whose cache holds no groups always triggers a request.
            final List<Group> groupList = OfflineCache.getInstance(JoinrApp.getContext()).fetchAllGroupObjects();
            if (groupList.size() > 0) {

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast needs the cache to return an ArrayList instance, because the
                        // callback takes ArrayList<Group>.
                        callback.onSuccess((ArrayList<Group>) groupList);
                    }
                });
                return;
            }
        }

        RequestObject ro = new RequestObject("/groups", bearerToken);

        RequestBuilder.getInstance().jsonArrayRequest(ro, 0, new OnJsonArrayRequestListener2() {

            @Override
            public void onSuccess(final JSONArray response) {

                // Parsing and cache writes are moved off the listener's thread; only the final
                // callback goes back to the UI thread.
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        final ArrayList<Group> groups = new ArrayList<>();

                        try {

                            // One exception anywhere in the array ends the loop but not the
                            // method, so groups already collected are still cached and returned.
                            // For example, if the element at index 2 throws, groups kept from
                            // indexes 0 and 1 are delivered and indexes 3 and beyond are never
                            // read.
                            for (int i = 0; i < response.length(); i++) {

                                Group group = new Group(response.getJSONObject(i));

                                // A group is kept only if it parses as valid, lists the current
                                // user as a member, has a non-null state other than "deleted" and
                                // carries a members map. Anything else is dropped and never
                                // reaches the cache.
                                if (group.isValid() && group.isCurrentUserMember()
                                        && group.getState() != null
                                        && !group.getState().equals("deleted")
                                        && group.getMembers() != null) {
                                    groups.add(group);

                                    if (group.getMembers() != null) {
                                        // Each member's embedded user object is also written to
                                        // the cache. These writes are asynchronous and are not
                                        // awaited before the callback fires.
                                        for (Member member : group.getMembers().values()) {
                                            if (member.getUser() != null && JoinrApp.getContext() != null) {
                                                OfflineCache.getInstance(JoinrApp.getContext())
                                                        .storeUserObjectAsync(member.getUser());
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The error is only logged; the caller still receives a success with
                            // whatever was collected before it.
                            Logr.e("API", e.getLocalizedMessage());
                        }

                        if (JoinrApp.getContext() != null) {

                            // The filtered list, even when empty, is written synchronously, so the
                            // store has finished before the callback is posted.
                            OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectsSync(groups);
                        }

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(groups);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int httpStatusCode) {
                // Failures leave the cache untouched, and this callback type receives only the
                // error type, not the HTTP status.
                Logr.e("API.GroupsGetAll", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType);
                    }
                });
            }
        });
    }

    /**
     * Fetches a group by ID. The callback will be triggered once on the UI thread.
     * @param bearerToken user's bearer token
     * @param groupId group ID
     * @param callback returns either a group object or error
     */
    public static void requestGroupGetById(final String groupId, final String bearerToken, final API.GroupSingleCallback callback) {

        // Like the list variant, it defaults to answering from the cache when a stored copy
        // exists.
        requestGroupGetById(groupId, bearerToken, callback, true);
    }

    /**
     * Validates before anything else. An empty token fails with ERROR_AUTH_MISSING/401 and an
     * empty id with ERROR_NOT_FOUND/404, both posted to the UI thread without a request. When
     * allowed, a cached copy is preferred. Otherwise the server's answer decides whether the group
     * is stored or evicted, and a 404 also evicts it.
     */
    public static void requestGroupGetById(final String groupId, final String bearerToken, final API.GroupSingleCallback callback, boolean loadFromCache) {

        if (callback == null) return;

        if (TextUtils.isEmpty(bearerToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(groupId)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        // The cache check runs after input validation, so even a cached group is not returned when
        // the token is empty.
        if (JoinrApp.getContext() != null && loadFromCache) {

            // the cache must not be read on the UI thread
            if (API.ApiThreadManager.isUiThread()) {
                // Bounces to a worker thread and re-enters, as in requestGroupsGetAll, because the
                // cache lookup must not run on the UI thread.
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        requestGroupGetById(groupId, bearerToken, callback, loadFromCache);
                    }
                });

                return;
            }

            // A null result is a cache miss and falls through to the network request.
            final Group group = OfflineCache.getInstance(JoinrApp.getContext()).fetchGroupObject(groupId);

            if (group != null) {

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(group);
                    }
                });
                return;
            }
        }

        // The id is substituted verbatim into the path; for example groupId "abc" gives
        // "/groups/abc".
        String route = "/groups/:group_id".replace(":group_id", groupId);

        RequestObject ro = new RequestObject(route, bearerToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Group group = new Group(response);
                            if (JoinrApp.getContext() != null) {

                                // A group the current user no longer belongs to is removed from
                                // the cache instead of stored. It is still delivered to the
                                // callback.
                                if (group.isCurrentUserMember()) {

                                    OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectSync(group);
                                } else {

                                    OfflineCache.getInstance(JoinrApp.getContext()).deleteStoredGroup(groupId);
                                }
                            }

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(group);
                                }
                            });
                        } catch (Exception e) {
                            // Parse errors go through this listener's own failure path with status
                            // 0. That logs the error and, since 0 is not 404, leaves the cache
                            // untouched.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int httpStatusCode) {
                Logr.e("API.GroupGetById", errorType.toString());

                // On 404 the cached copy of this group is deleted. The deletion and the failure
                // callback are posted to different threads independently, so the callback can run
                // before the deletion has finished.
                if (httpStatusCode == 404) {
                    API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            if (JoinrApp.getContext() != null) {

                                OfflineCache.getInstance(JoinrApp.getContext()).deleteStoredGroup(groupId);
                            }
                        }
                    });
                }

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });

            }
        });
    }


    /**
     * Fetches the group through its secret-word route and delivers the parsed Group. Nothing is
     * read from or written to the cache. Unlike requestGroupGetById, the id is checked before the
     * token, and an empty id fails with ERROR_MISSING_PARAMS/400.
     */
    public static void requestGroupGetSecretWord(final String groupID, final String bearerToken, final API.GroupSingleCallback callback) {

        if (callback == null) return;

        if (TextUtils.isEmpty(groupID)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS, 400);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(bearerToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        // For example groupID "g1" gives "/groups/g1/secret_word".
        String route = "/groups/:group_id/secret_word".replace(":group_id", groupID);

        RequestObject ro = new RequestObject(route, bearerToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        // The whole response body becomes the Group handed to the callback; no
                        // validity filter is applied here.
                        final Group group = new Group(response);

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(group);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int httpStatusCode) {
                Logr.e("API.GroupGetSecretWord", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });

            }
        });
    }


    /**
     * Fetches the group's route resource and parses it into a Route model. The input checks match
     * requestGroupGetSecretWord: an empty id gives ERROR_MISSING_PARAMS/400 and an empty token
     * ERROR_AUTH_MISSING/401. No caching is involved.
     */
    public static void requestGroupGetRoute(final String groupID, final String bearerToken, final API.GroupRouteCallback callback) {

        if (callback == null) return;

        if (TextUtils.isEmpty(groupID)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS, 400);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(bearerToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        String route = "/groups/:group_id/route".replace(":group_id", groupID);

        RequestObject ro = new RequestObject(route, bearerToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        // This local Route shadows the String route of the enclosing method; only
                        // the parsed model is delivered.
                        final Route route = new Route(response);

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(route);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int httpStatusCode) {
                Logr.e("API.GroupGetRoute", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });

            }
        });
    }


    /**
     * Creates a new group.
     * @param group the new group object.
     */
    public static void requestGroupCreateNew(final Group group, String bearerToken, final API.GroupSingleCallback callback) {
        // There is no token or group check here; group must be non-null because its API JSON is
        // read immediately below.
        if (callback == null) return;

        RequestObject ro = new RequestObject("/groups", bearerToken);

        // The group's fields go into the request wrapped under a "group" key.
        ro.addParameter("group", group.toApiJSONObject());

        RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {

                    @Override
                    public void run() {

                        // The group that is cached and delivered comes from the server's response,
                        // not from the object the caller passed in.
                        final Group groupObj = new Group(response);

                        try {

                            // Invalidation is keyed by the id of the group the caller passed in.
                            // Any exception from it is caught and ignored, so caching and the
                            // success callback still happen.
                            ResourceUpdateCallback.getInstance().callGroupInvalidated(group.getId());
                        } catch (Exception e) {

                        }

                        if (JoinrApp.getContext() != null) {

                            // Stored synchronously before the callback is posted, so the store has
                            // completed when the caller hears of the new group.
                            OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectSync(groupObj);
                        }

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(groupObj);
                            }
                        });

                    }
                });

            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int httpStatusCode) {
                Logr.e("API.GroupCreateNew", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });
            }
        });
    }


    /**
     * Updates a group with the property values of the given group object.
     * @param callback updated group object or error
     */
    public static void requestGroupUpdateGroup(final String bearerToken, final Group rawGroup, final API.GroupSingleCallback callback) {

        // With a null group nothing is sent and the callback is never invoked, so callers must not
        // wait on it in that case.
        if (rawGroup != null) {

            // Sends the group's whole API JSON as the patch body, keyed by the group's own id.
            requestGroupUpdateGroup(bearerToken, rawGroup.getId(), rawGroup.toApiJSONObject(), callback);
        }
    }

    /**
     * Updates a group with new property values.
     * @param mergePatchJSON the properties to update
     * @param callback updated group object or error
     */
    public static void requestGroupUpdateGroup(final String bearerToken, final String groupID, final JSONObject mergePatchJSON, final API.GroupSingleCallback callback) {

        if (callback == null) return;

        // An empty id or a missing patch is reported as ERROR_NOT_FOUND/404 without a request.
        // Unlike several other methods, an empty token is not checked here and is passed on to the
        // request.
        if (TextUtils.isEmpty(groupID) || mergePatchJSON == null) {

            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        // Logs the full patch body at debug level before sending.
        Logr.d("GROUP_UPDATE", "sending: " + mergePatchJSON.toString());

        String route = "/groups/:group_id".replace(":group_id", groupID);

        RequestObject ro = new RequestObject(route, bearerToken);

        ro.addParameter("group", mergePatchJSON);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                Logr.d("API.GroupUpdate", response.toString());

                // Parsing, caching and invalidation all happen on a worker thread, leaving only
                // the callback for the UI thread.
                API.ApiThreadManager.getInstance().runOnWorkerThread(() -> {


                    final Group group = new Group(response);

                    // If the response does not parse into a valid group, nothing is stored,
                    // nothing is invalidated, and the failure path reports ERROR_UNKNOWN with status 0.
                    if (group.isValid()) {

                        if (JoinrApp.getContext() != null) {

                            // The store completes before the invalidation below is announced, so
                            // the cache already holds the server's version when listeners are
                            // notified.
                            OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectSync(group);
                        }

                        // Keyed by the requested groupID, not by the id in the response.
                        ResourceUpdateCallback.getInstance().callGroupInvalidated(groupID);

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.onSuccess(group);
                            }
                        });
                    } else {
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int httpStatusCode) {
                Logr.e("API.GroupUpdate", errorType.toString());

                // On 404 the cached copy of this group is deleted on a worker thread. The status-0
                // failure raised for an invalid response never takes this branch.
                if (httpStatusCode == 404) {

                    API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            if (JoinrApp.getContext() != null) {

                                OfflineCache.getInstance(JoinrApp.getContext()).deleteStoredGroup(groupID);
                            }
                        }
                    });
                }

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, httpStatusCode);
                    }
                });
            }
        });
    }


    /** Deletes a group. */
    public static void requestGroupsDeleteGroup(final String authToken, final String groupID, final API.GroupSingleCallback callback) {

        if (callback == null) return;

        // Here the token is checked before the id: an empty token gives ERROR_AUTH_MISSING/401 and
        // an empty id ERROR_NOT_FOUND/404.
        if (TextUtils.isEmpty(authToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(groupID)) {

            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        String route = "/groups/:group_id".replace(":group_id", groupID);

        RequestObject ro = new RequestObject(route, authToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 3, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                // The response body is logged at error level on success too.
                Logr.e("GROUPS_DELETE", response.toString());

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The callback receives the group parsed from the response body. If
                            // parsing throws, invalidation and cache deletion are skipped and the
                            // call is reported as ERROR_UNKNOWN/0.
                            final Group g = new Group(response);

                            // Invalidation is announced with null rather than this group's id, and
                            // only then is the cached copy deleted.
                            ResourceUpdateCallback.getInstance().callGroupInvalidated(null);

                            if (JoinrApp.getContext() != null) {

                                OfflineCache.getInstance(JoinrApp.getContext()).deleteStoredGroup(groupID);
                            }

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(g);
                                }
                            });
                        } catch (Exception e) {
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }

                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpStatusCode) {
                // Delete failures, including 404, leave the cached group in place; of these
                // methods only requestGroupGetById and requestGroupUpdateGroup evict on 404.
                Logr.e("GROUPS_DELETE", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });
            }
        });
    }


    /** Updates a group owner. */
    public static void requestGroupsChangeOwner(final String authToken, final String groupID, final User user, final API.GroupSingleCallback callback) {

        // There are no input checks. groupID must be non-null because String.replace throws
        // NullPointerException for a null replacement, and user must be non-null because it is
        // serialised immediately.
        if (callback == null) return;

        String route = "/groups/:group_id/owner".replace(":group_id", groupID);

        RequestObject ro = new RequestObject(route, authToken);
        // The new owner is sent as the user's JSON under a "user" key.
        ro.addParameter("user", user.toJSONObject());

        RequestBuilder.getInstance().jsonObjectRequest(ro, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                Logr.e("GROUPS_CHANGE_OWNER", response.toString());

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            final Group group = new Group(response);

                            // Here the invalidation is announced before the cache store, the
                            // opposite order from requestGroupUpdateGroup.
                            ResourceUpdateCallback.getInstance().callGroupInvalidated(groupID);

                            if (JoinrApp.getContext() != null) {

                                OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectSync(group);
                            }

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(group);
                                }
                            });
                        } catch (Exception e) {
                            // Any exception while parsing, invalidating or storing is reported as
                            // ERROR_UNKNOWN/0 through the failure path below.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }


                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpStatusCode) {
                Logr.e("GROUPS_CHANGE_OWNER", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });
            }
        });
    }


    /** Removes a user (by ID) from a group. */
    public static void requestGroupsRemoveMember(final String authToken, final String groupID, final User user, final API.GroupSingleCallback callback) {

        if (callback == null) return;

        // Also unchecked: groupID, user and the user's id must all be non-null for the
        // substitution. For example group "g1" and user "u7" give "/groups/g1/members/u7".
        String route = "/groups/:group_id/members/:user_id".replace(":group_id", groupID).replace(":user_id", user.getId());

        RequestObject ro = new RequestObject(route, authToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 3, new OnJsonObjectRequestListener2() {

            @Override
            public void onSuccess(final JSONObject response) {
                Logr.e("GROUPS_KICK_MEMBER", response.toString());

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The response is taken as the group after the removal, and that
                            // version replaces the cached one.
                            final Group groupObj = new Group(response);
                            ResourceUpdateCallback.getInstance().callGroupInvalidated(groupID);

                            if (JoinrApp.getContext() != null) {

                                OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectSync(groupObj);
                            }

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(groupObj);
                                }
                            });

                        } catch (Exception e) {
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpStatusCode) {
                Logr.e("GROUPS_KICK_MEMBER", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });
            }
        });
    }


    /**
     * Asks the server for an upload URL for the group picture. This callback type carries only an
     * error type, so no HTTP status reaches the caller; an empty token yields ERROR_AUTH_MISSING
     * and an empty id ERROR_NOT_FOUND.
     */
    public static void requestGroupGetPictureUploadUrl(String bearerToken, String groupId, final API.ApiStringCallback callback) {
        if (callback == null) return;

        if (TextUtils.isEmpty(bearerToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(groupId)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND);
                }
            });
            return;
        }

        String route = "/groups/:group_id/upload_url".replace(":group_id", groupId);

        RequestObject ro = new RequestObject(route, bearerToken);

        // Uses the longer jsonObjectRequest overload with the same extra arguments as
        // requestCreateGroupGalleryImage.
        RequestBuilder.getInstance().jsonObjectRequest(ro, 0, null, 10000, 2, new OnJsonObjectRequestListener2() {

            @Override
            public void onSuccess(final JSONObject response) {

                // Unlike the group calls, the response is read on the listener's own thread with
                // no worker hop. A body without an "upload_url" string makes getString throw,
                // which is reported as ERROR_UNKNOWN.
                try {
                    final String uploadUrl = response.getString("upload_url");

                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            callback.onSuccess(uploadUrl);
                        }
                    });

                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpStatusCode) {
                Logr.e("GROUP_GET_UPLOAD_URL", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType);
                    }
                });


            }
        });
    }



    /**
     * Lists the group's gallery images and drops entries whose model reports invalid. The inputs
     * are still checked at runtime despite the annotations, and TextUtils.isEmpty treats null as
     * empty: an empty token gives ERROR_AUTH_MISSING/401 and an empty id ERROR_NOT_FOUND/404.
     */
    public static void requestGetGroupGalleryImages(@NonNull String bearerToken, @NonNull final String groupId, final API.GalleryImagesCallback callback) {
        if (callback == null) return;


        if (TextUtils.isEmpty(bearerToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(groupId)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        String route = "/groups/:group_id/gallery".replace(":group_id", groupId);

        RequestObject ro = new RequestObject(route, bearerToken);

        RequestBuilder.getInstance().jsonArrayRequest(ro, 0, new OnJsonArrayRequestListener2() {

            @Override
            public void onSuccess(final JSONArray response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        // Unlike requestGroupsGetAll, one malformed element fails the whole call.
                        // The exception skips the success callback and reports ERROR_UNKNOWN/0, so
                        // a five-item array with one bad entry yields no images at all.
                        try {

                            final List<GalleryImage> galleryImages = new ArrayList<>();

                            for (int i = 0; i < response.length(); i++) {
                                GalleryImage galleryImage = new GalleryImage(response.getJSONObject(i));

                                if (galleryImage.isValid()) {

                                    galleryImages.add(galleryImage);
                                }

                            }

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    callback.onSuccess(galleryImages);
                                }
                            });


                        } catch (Exception e) {
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }

                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int httpStatusCode) {
                Logr.e("GROUP_GET_GALLERY", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });


            }
        });
    }


    /**
     * Registers a new gallery image with the server and receives an ImageUploadRequest parsed from
     * the response. An empty token fails with ERROR_AUTH_MISSING but status 400, and an empty id
     * with ERROR_MISSING_PARAMS/400. No parameters are added to the request.
     */
    public static void requestCreateGroupGalleryImage(@NonNull String bearerToken, @NonNull final String groupId, final API.ImageUploadRequestCallback callback) {
        if (callback == null) return;

        if (TextUtils.isEmpty(bearerToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 400);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(groupId)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS, 400);
                }
            });
            return;
        }

        String route = "/groups/:group_id/gallery".replace(":group_id", groupId);

        RequestObject ro = new RequestObject(route, bearerToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 1, null, 10000, 2, new OnJsonObjectRequestListener2() {

            @Override
            public void onSuccess(final JSONObject response) {

                try {

                    final ImageUploadRequest imageUploadRequest = new ImageUploadRequest(response);

                    // Only a valid request goes to the ImageUploadRequestQueue singleton, and it
                    // is queued before the same object is passed to the callback. An invalid one
                    // is never queued and is reported as ERROR_UNKNOWN/0.
                    if (imageUploadRequest.isValid()) {

                        ImageUploadRequestQueue.getInstance().processRequest(imageUploadRequest);

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.onSuccess(imageUploadRequest);
                            }
                        });

                    } else {

                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }

                } catch (Exception e) {
                    // An exception from the ImageUploadRequest constructor or the queue is
                    // reported the same way as an invalid request.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }

            @Override
            public void onFailure(@NonNull final ApiErrorType errorType, final int httpStatusCode) {
                Logr.e("GROUP_ADD_GALLERY_IMG", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });
            }
        });
    }


    /**
     * Deletes one gallery image by group and image id. Either id being empty gives
     * ERROR_NOT_FOUND/404 and an empty token ERROR_AUTH_MISSING/401; on success the callback
     * carries no value.
     */
    public static void requestDeleteGroupGalleryImage(@NonNull String bearerToken, @NonNull final String groupID, @NonNull final String imageId, final API.ApiCallback2 callback) {
        if (callback == null) return;

        if (TextUtils.isEmpty(bearerToken)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(groupID) || TextUtils.isEmpty(imageId)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        // For example group "g1" and image "i3" give "/groups/g1/gallery/i3".
        String route = "/groups/:group_id/gallery/:image_id".replace(":group_id", groupID).replace(":image_id", imageId);

        RequestObject ro = new RequestObject(route, bearerToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 3, new OnJsonObjectRequestListener2() {

            @Override
            public void onSuccess(final JSONObject response) {

                // The group is announced as changed on the listener's own thread as soon as the
                // server answers, before the success callback is posted. The response body is not
                // read and no cache entry is changed.
                ResourceUpdateCallback.getInstance().callGroupInvalidated(groupID);


                try {

                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            callback.onSuccess();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();

                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int httpStatusCode) {

                // This failure log also includes the HTTP status in parentheses, unlike the other
                // methods.
                Logr.e("GROUP_DEL_GALLERY_IMG", errorType.toString() + " (" + httpStatusCode + ")");

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, httpStatusCode);
                    }
                });
            }
        });
    }
}
