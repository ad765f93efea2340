/*
 * Wraps the server's invite and invitation-link endpoints as static request methods. Each method
 * fills a path template, wraps it with a session key in a RequestObject, and sends it through the
 * shared RequestBuilder. It then turns the JSON reply into Invite, Group or InvitationLink models.
 * Invite lists and accepted groups are parsed on the ApiThreadManager worker thread, and results
 * and errors are posted to the callback with runOnUiThread. The one exception is the empty
 * group_id check in requestInvitesGetFromGroup, which calls back at once on the caller's thread.
 * Parse failures reuse each listener's own onFailure with ERROR_UNKNOWN and code 0, so logging and
 * delivery stay in one place.
 */
package de.norrebex.joinr.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Request;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.InvitationLink;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.databases.OfflineCache;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitesAPI implements ApiConstantsInterface {

    /**
     * Fetches the session user's invites and hands back only those not declined. With a null
     * callback the method returns before any request is built, so nothing is sent. The JSON array
     * is parsed on the worker thread, and the list is posted to the UI thread only after the loop
     * ends.
     */
    public static void requestInvitesGetAll(final String publicId, final API.InvitesCallback callback){
        if (callback == null)
            return;

        final RequestObject mRequest = new RequestObject("/invites", publicId);

        RequestBuilder.getInstance().jsonArrayRequest(mRequest, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray response) {
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Invite> invites = new ArrayList<>();
                        try{
                            for(int i = 0; i<response.length(); i++){
                                final Invite invite = new Invite(response.getJSONObject(i));
                                // Declined invites are dropped here; for example, a reply of three
                                // entries with one declined yields a list of two.
                                if (! invite.isDeclined())
                                    invites.add(invite);
                            }
                        }catch (Exception e){
                            // This is the enclosing listener's onFailure, so a bad entry is logged
                            // and posted to the UI thread like a network error; the return keeps a
                            // partial list from also being delivered.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                            return;
                        }
                        // This runs only when every entry was parsed. A bad entry is reported as
                        // ERROR_UNKNOWN with code 0 instead.
                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(invites);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                // Only the error type is logged; the response code is neither logged nor passed
                // on, because InvitesCallback.onFailure takes just the type.
                Logr.e("INVITES_GET_ALL", type.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(type);
                    }
                });
            }
        });
    }

    /**
     * Same flow as requestInvitesGetAll, but for one group's invites, and declined invites are
     * kept in the list. A null or empty group_id fails with ERROR_MISSING_PARAMS before any
     * request, calling the callback directly on the caller's thread instead of posting it.
     */
    public static void requestInvitesGetFromGroup(final String publicId, final String group_id, final API.InvitesCallback callback){
        if (callback == null)
            return;

        if (TextUtils.isEmpty(group_id)){
            callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS);
            return;
        }

        // For example, group_id "g42" gives the path "/groups/g42/invites".
        final String link = "/groups/:group_id/invites".replace(":group_id", group_id);
        final RequestObject mRequest = new RequestObject(link, publicId);

        RequestBuilder.getInstance().jsonArrayRequest(mRequest, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray response) {
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Invite> invites = new ArrayList<>();
                        try{
                            for(int i = 0; i<response.length(); i++){
                                final Invite invite = new Invite(response.getJSONObject(i));
                                invites.add(invite);
                            }
                        }catch (Exception e){
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                            return;
                        }
                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(invites);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                // Logged under the same tag as requestInvitesGetAll, so failures from both calls
                // share one tag in the log.
                Logr.e("INVITES_GET_ALL", type.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(type);
                    }
                });
            }
        });
    }

    /**
     * Invites one user to a group as the logged-in session, using SessionCompat's auth token
     * rather than a key from the caller. The reply body is not read, so success only means the
     * POST was answered without error.
     */
    public static void requestInviteUser(final String group_id, final String user_id, final API.ApiCallback callback){
        if (callback == null)
            return;

        final RequestObject userParams = new RequestObject();
        // The user id goes into its own parameter object, so it is sent nested under the user
        // parameter instead of at the top level.
        userParams.addParameter("_id", user_id);

        final String link = "/groups/:group_id/invites".replace(":group_id", group_id);
        final RequestObject mRequest = new RequestObject(link, SessionCompat.getAuthToken());
        mRequest.addParameter("user", userParams.getJsonParams());
        RequestBuilder.getInstance().jsonObjectRequest(mRequest, Request.Method.POST, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                Logr.e("API.InviteUser", type.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(type);
                    }
                });
            }
        });
    }

    /**
     * Accepts an invite and returns the group it belongs to. The invite must carry a group,
     * because the path needs its id; without one the failure is posted with ERROR_MISSING_PARAMS
     * and 400, and no request is made.
     */
    public static void requestInvitesAccept(final String key, final Invite invite, final API.GroupSingleCallback callback){
        if (callback == null)
            return;

        if (invite == null || invite.getGroup() == null){
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS, 400);
                }
            });
            return;

        }

        // For example, group id "g1" and invite id "i9" give "/groups/g1/invites/i9".
        final String link = "/groups/:group_id/invites/:id".replace(":group_id", invite.getGroup().getId()).replace(":id", invite.getID());
        final RequestObject mRequest = new RequestObject(link, key);

        RequestBuilder.getInstance().jsonObjectRequest(mRequest, Request.Method.POST, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                // The whole reply is logged at error level before parsing.
                Logr.e("INVITES_ACCEPT", response.toString());
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            final Group group = new Group(response);
                            // The group is written to OfflineCache synchronously on the worker
                            // thread before the UI callback is posted, so the cache already holds
                            // it when onSuccess runs. Without an app context the store is skipped,
                            // but success is still reported.
                            if (JoinrApp.getContext() != null) {
                                OfflineCache.getInstance(JoinrApp.getContext()).storeGroupObjectSync(group);
                            }
                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(group);
                                }
                            });
                        }catch (Exception e){
                            // An exception from Group parsing or from the cache write lands here
                            // as ERROR_UNKNOWN with code 0.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                Logr.e("INVITES_ACCEPT", type.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the invite list methods, the HTTP response code is passed on to
                        // the GroupSingleCallback.
                        callback.onFailure(type, responseCode);
                    }
                });
            }
        });
    }

    /**
     * Declines one invite with DELETE /invites/<id> and returns the Invite object the server sends
     * back. The reply is parsed right in the listener, without the worker-thread hop the list
     * methods use.
     */
    public static void requestInvitesDecline(final String publicID, final String invite_id, final API.InviteSingleCallback callback){
        if (callback == null)
            return;

        final String link = "/invites/:id".replace(":id", invite_id);
        final RequestObject mRequest = new RequestObject(link, publicID);

        RequestBuilder.getInstance().jsonObjectRequest(mRequest, Request.Method.DELETE, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                Logr.e("INVITES_DECLINE", response.toString());
                try{
                    final Invite invite = new Invite(response);
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(invite);
                        }
                    });
                }catch (Exception e){
                    // A reply that cannot be built into an Invite is reported as ERROR_UNKNOWN
                    // with code 0 through this listener's own onFailure.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                Logr.e("INVITES_DECLINE", type.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(type);
                    }
                });
            }
        });
    }

    /**
     * INVITATION LINK
     */

    /**
     * create a new invitation link / code for joining a group
     * @param publicId The Session public ID
     * @param groupId The group ID
     * @param usageLimit how much app user can use this code before its expire (e.g. 3)
     * @param callback Callback with Invitation link object
     */
    public static void requestCreateInvitationLink(@NonNull final String publicId, @NonNull final String groupId, final int usageLimit, final API.OnInvitationLinkListener callback){
        // An empty groupId is posted as ERROR_MISSING_PARAMS with 400 and nothing is sent. The
        // callback may be null in this method, so each delivery checks it.
        if (TextUtils.isEmpty(groupId)){
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS, 400);
                }
            });
            return;
        }

        // The id is trimmed first; for example, " g7 " gives "/groups/g7/invitationlink".
        final String link = "/groups/:group_id/invitationlink".replace(":group_id", groupId.trim());
        final RequestObject mRequest = new RequestObject(link, publicId);
        // The limit is sent as given; no range or sign check is made here.
        mRequest.addParameter("usage_limit", usageLimit);

        RequestBuilder.getInstance().jsonObjectRequest(mRequest, Request.Method.POST, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                // The logging is wrapped so that an exception from it cannot stop the reply from
                // being handled.
                try {
                    Logr.e("API", response.toString());
                }catch (Exception e){}
                final InvitationLink invitationLink = new InvitationLink(response);
                // A reply that does not form a valid InvitationLink goes to onFailure as
                // ERROR_UNKNOWN with 0. With a null callback this branch runs as well, and
                // onFailure then does nothing.
                if (invitationLink.isValid() && callback != null){
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(invitationLink);
                        }
                    });
                }else{
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                if (callback != null){
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(type, responseCode);
                        }
                    });
                }
            }
        });

    }

    /**
     * Get associated group for invitation link / code
     * @param publicId The Session public ID
     * @param randomCode The random code
     * @param callback callback with Group object
     */
    public static void requestGetGroupFromInvitationLink(@NonNull final String publicId, @NonNull final String randomCode, final API.GroupSingleCallback callback){
        // An empty code is reported as not found (ERROR_NOT_FOUND, 404) without asking the server.
        if (TextUtils.isEmpty(randomCode)){
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        // The code is trimmed; for example, "ab12 " gives "/invitationlinks/ab12/group".
        final String link = "/invitationlinks/:random_code/group".replace(":random_code", randomCode.trim());
        final RequestObject mRequest = new RequestObject(link, publicId);

        RequestBuilder.getInstance().jsonObjectRequest(mRequest, Request.Method.GET, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    Logr.e("API", response.toString());
                }catch (Exception e){}
                final Group group = new Group(response);
                // Only a Group that passes isValid is delivered; anything else becomes
                // ERROR_UNKNOWN with code 0.
                if (group.isValid() && callback != null){
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(group);
                        }
                    });
                }else{
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                if (callback != null){
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(type, responseCode);
                        }
                    });
                }
            }
        });

    }

    /**
     * Joins the group behind an invitation code with POST .../join and returns that Group. Unlike
     * requestInvitesAccept, the group is not written to OfflineCache here. The empty-code check,
     * validity check and error delivery match requestGetGroupFromInvitationLink.
     */
    public static void requestJoinGroupFromInvitationLink(@NonNull final String publicId, @NonNull final String randomCode, final API.GroupSingleCallback callback){
        if (TextUtils.isEmpty(randomCode)){
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        // For example, code " ab12" becomes "/invitationlinks/ab12/join".
        final String link = "/invitationlinks/:random_code/join".replace(":random_code", randomCode.trim());
        final RequestObject mRequest = new RequestObject(link, publicId);

        RequestBuilder.getInstance().jsonObjectRequest(mRequest, Request.Method.POST, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    Logr.e("API", response.toString());
                }catch (Exception e){}
                final Group group = new Group(response);
                if (group.isValid() && callback != null){
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(group);
                        }
                    });
                }else{
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType type, final int responseCode) {
                if (callback != null){
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(type, responseCode);
                        }
                    });
                }
            }
        });

    }
}
