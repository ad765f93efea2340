/*
 * Sends group-membership requests: entering a public group, looking up a group by secret, joining
 * by secret, and leaving. Each method takes the auth token from its caller, does nothing when the
 * callback is null, sends a RequestObject through the shared RequestBuilder and, on success,
 * builds a Group from the reply. The methods that change membership also update OfflineCache when
 * JoinrApp has a context: joins store the returned group and leaving deletes it, while the lookup
 * only returns it. Results and failures reach the callback on the UI thread, and an exception
 * while building the Group becomes ERROR_UNKNOWN with code 0.
 */
package de.norrebex.joinr.api;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.databases.OfflineCache;
import de.norrebex.joinr.utils.Logr;

import org.json.JSONObject;

import java.util.Locale;

public class MembersAPI implements ApiConstantsInterface {

    /**
     * Adds the given user to a public group by posting the user's JSON to that group's members
     * path.
     */
    public static void requestMembersEnterPublicGroup(String authToken, String groupID, User user, final API.GroupSingleCallback groupCallback) {

        if (groupCallback == null) return;

        RequestObject ro = new RequestObject("/groups/:group_id/members".replace(":group_id", groupID), authToken);
        // toJSONObject runs before any request, so a null user throws a NullPointerException to
        // the caller and never reaches the callback.
        ro.addParameter("user", user.toJSONObject());


        RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject result) {

                Logr.e("MembersEnterGroup", result.toString());

                try {

                    final Group groupObj = new Group(result);
                    // Without an app context the cache write is skipped, but the callback still
                    // reports success.
                    if (JoinrApp.getContext() != null) {
                        OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectAsync(groupObj);
                    }

                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupCallback.onSuccess(groupObj);
                        }
                    });

                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }

            @Override
            public void onFailure(final ApiErrorType type, final int errorCode) {
                Logr.e("MembersEnterGroup", type.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groupCallback.onFailure(type, errorCode);
                    }
                });

            }
        });


    }


    /**
     * Looks up a group by its secret word without joining it; the result is not written to the
     * offline cache.
     */
    public static void requestMembersGetGroupBySecretWord(String authToken, String groupSecret, final API.GroupSingleCallback groupCallback) {

        if (groupCallback == null) return;

        RequestObject ro = new RequestObject("/groups", authToken);
        // Lowercasing with Locale.ROOT keeps the query the same on every device locale, for
        // example "Alpha" is sent as "alpha". A null secret throws here, before any request.
        ro.addGETParameter("secret", groupSecret.toLowerCase(Locale.ROOT));


        RequestBuilder.getInstance().jsonObjectRequest(ro, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject result) {

                Logr.e("MembersGetGroupSecret", result.toString());

                try {

                    final Group groupObj = new Group(result);

                    API.ApiThreadManager.getInstance().runOnUiThread(() -> groupCallback.onSuccess(groupObj));

                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }

            @Override
            public void onFailure(final ApiErrorType type, final int errorCode) {
                Logr.e("MembersGetGroupSecret", type.toString());


                API.ApiThreadManager.getInstance().runOnUiThread(() -> groupCallback.onFailure(type, errorCode));

            }
        });


    }


    /**
     * Joins the group named by a secret. Unlike the lookup, the secret goes into the request body
     * with its case unchanged.
     */
    public static void requestMembersJoinGroupBySecret(String authToken, String groupSecret, final API.GroupSingleCallback groupCallback) {

        if (groupCallback == null) return;

        RequestObject ro = new RequestObject("/groups/members", authToken);
        ro.addParameter("group_secret", groupSecret);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject result) {

                Logr.e("MembersJoinGroupSecret", result.toString());

                try {

                    final Group groupObj = new Group(result);
                    // The returned group is cached the same way as on entering a public group, and
                    // only when an app context exists.
                    if (JoinrApp.getContext() != null) {
                        OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectAsync(groupObj);
                    }

                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupCallback.onSuccess(groupObj);
                        }
                    });

                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }

            @Override
            public void onFailure(final ApiErrorType type, final int errorCode) {
                Logr.e("MembersJoinGroupSecret", type.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groupCallback.onFailure(type, errorCode);
                    }
                });

            }
        });


    }


    /**
     * Leaves a group for the current user. The reply is still parsed into a Group and passed to
     * the callback after the local copy is removed.
     */
    public static void requestMembersLeaveGroup(String authToken, final String groupID, final API.GroupSingleCallback groupCallback) {

        if (groupCallback == null) return;

        RequestObject ro = new RequestObject("/groups/:group_id/member/me".replace(":group_id", groupID), authToken);

        RequestBuilder.getInstance().jsonObjectRequest(ro, 3, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject result) {

                Logr.e("MembersLeaveGroup", result.toString());

                try {

                    // If the reply cannot be built into a Group, the deletion below never runs, so
                    // the cached entry stays and the caller gets ERROR_UNKNOWN.
                    final Group groupObj = new Group(result);

                    // The cache entry is deleted on a background dispatch, keyed by the groupID
                    // argument rather than the id in the response. The callback is posted once
                    // the deletion has finished, so a reload no longer lists the group.
                    API.ApiThreadManager.getInstance().dispatchAsync(new Runnable() {
                        @Override
                        public void run() {
                            if (JoinrApp.getContext() != null) {
                                OfflineCache.getInstance(JoinrApp.getContext()).deleteStoredGroup(groupID);
                            }

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    groupCallback.onSuccess(groupObj);
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }

            }

            @Override
            public void onFailure(final ApiErrorType type, final int errorCode) {
                // Request failures skip the cache as well, so a group the server still lists stays
                // cached.
                Logr.e("MembersLeaveGroup", type.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        groupCallback.onFailure(type, errorCode);
                    }
                });

            }
        });


    }


}
