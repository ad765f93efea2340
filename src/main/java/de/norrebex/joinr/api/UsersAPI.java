/*
 * Wraps the backend's user endpoints (own profile, profile update, phone verification, upload URL,
 * account deletion, password change, other users' profiles and gallery images) as static calls
 * that answer through callbacks. Each call returns silently when its callback is null and posts a
 * failure to the UI thread at once for missing input. Otherwise it builds a RequestObject and
 * hands it to RequestBuilder. Most replies are parsed on a worker thread through
 * API.ApiThreadManager, which is also where OfflineCache and SessionCompat get written. Every
 * result and every failure reaches the callback through runOnUiThread, so callers always hear back
 * on the UI thread.
 */
package de.norrebex.joinr.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.api.models.Session;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.application.themes.DynamicDesignManager;
import de.norrebex.joinr.caches.ImageUploadRequestQueue;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.databases.OfflineCache;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has only static methods and no fields. The state they share is the current user and
 * session in SessionCompat and the stored user records in OfflineCache.
 */
public class UsersAPI implements ApiConstantsInterface
{

    /**
     * Convenience form that consults the offline cache before sending any request.
     */
    public static void requestUserGetMe(String userToken, final API.UserCallback callback)
    {
        requestUserGetMe(userToken, callback, true); //load from cache by default
    }
    /**
     * Gets the signed-in user. If loadFromCache is true and a context exists, a stored record for
     * SessionCompat's current user ID is delivered and no request is sent. On a cache miss, or
     * when the cache is skipped, the server's copy is fetched, made the current user, stored and
     * delivered. A cached hit here is only checked for null, not for isValid().
     */
    public static void requestUserGetMe(final String userToken, final API.UserCallback callback, boolean loadFromCache)
    {
        // A null callback makes the whole call a no-op: nothing is fetched, stored or applied.
        if(callback == null)
            return;

        Context context = JoinrApp.getContext();
        // Without a context the cache can't be opened, so the call goes straight to the network
        // even when loadFromCache is true.
        if(context != null && loadFromCache)
        {
            // The cache read is kept off the UI thread. The call re-enters itself on a worker
            // thread with the same arguments, where isUiThread() is false, so the cache branch
            // below runs there.
            if(API.ApiThreadManager.isUiThread())
            {
                final boolean finalLoadFromCache = loadFromCache;
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        requestUserGetMe(userToken, callback, finalLoadFromCache);
                    }
                });

                return;
            }

            // The lookup key is the session's current user ID; userToken plays no part in the
            // cache path.
            final User user = OfflineCache.getInstance(context).fetchUserObject(SessionCompat.getCurrentUserID());
            if(user != null)
            {
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onSuccess(user);
                    }
                });

                return;
            }
        }

        // Reached on a cache miss, when loadFromCache is false, or when there is no context. In
        // the last two cases the request is submitted from the caller's own thread.
        final RequestObject requestObject = new RequestObject("/users/me", userToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        // Parsing, the session update, applying designs and the cache write all
                        // run on a worker thread, so the response listener returns without waiting
                        // for them.
                        final User user = new User(response);
                        // The session's current user is replaced first, before any custom designs
                        // are applied and before the record is stored.
                        SessionCompat.setCurrentUser(user);

                        // The designs key is optional. Any error while reading or applying it is
                        // swallowed, so the user is still stored and delivered.
                        if(response.has("custom_designs"))
                        {
                            try
                            {
                                JSONArray jsonDesigns = response.getJSONArray("custom_designs");
                                DynamicDesignManager.getInstance().applyCustomDesigns(jsonDesigns);
                            }
                            catch(Exception ex)
                            {

                            }
                        }


                        Context context = JoinrApp.getContext();
                        // Storing the reply here is what lets the next cached call answer without
                        // a request.
                        if(context != null)
                            OfflineCache.getInstance(context).storeUserObjectSync(user);

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.onSuccess(user);
                            }
                        });
                    }
                });

            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                // Only the error type reaches the caller, because UserCallback's onFailure takes
                // no numeric code.
                Logr.e("API.UserGetMe", errorType.toString());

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
     * Serializes the given user with toJSONObjectForUpdateMe() and delegates. A null user throws
     * NullPointerException here, before any check in the overload runs.
     */
    public static void requestUsersUpdateMe(String userToken, User user, final API.UserCallback2 callback)
    {
        requestUsersUpdateMe(userToken, user.toJSONObjectForUpdateMe(), callback);
    }
    /**
     * Sends a profile update wrapped under the "user" key. A valid reply is stored, made the
     * current user and announced to listeners. The checks run in this order: a null callback
     * returns silently, an empty token gives ERROR_AUTH_MISSING with 401, and a null body gives
     * ERROR_NOT_FOUND with 404.
     */
    public static void requestUsersUpdateMe(@NonNull final String userToken, JSONObject jsonObject, final API.UserCallback2 callback)
    {
        if(callback == null)
            return;

        // TextUtils.isEmpty treats null and "" alike, so either kind of missing token is reported
        // here instead of being sent.
        if(TextUtils.isEmpty(userToken))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        if(jsonObject == null)
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        // "/users/me" is shared by the read, update and delete calls. They differ only in the
        // second argument to jsonObjectRequest: 0, 2 and 3.
        final RequestObject requestObject = new RequestObject("/users/me", userToken);
        requestObject.addParameter("user", jsonObject);
        Logr.d("USERS_UPDATE_ME", "sending: " + jsonObject);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                Logr.e("USERS_UPDATE_ME", "onSuccess: " + response.toString());

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            // A reply that parses but fails isValid() stores nothing and is
                            // reported as ERROR_NOT_FOUND with 404.
                            final User user = new User(response);
                            if(user.isValid())
                            {
                                // The cache and the session hold the new user before
                                // callUserInvalidated fires. Any listener that then reads either
                                // one gets the updated record.
                                Context context = JoinrApp.getContext();
                                if(context != null)
                                    OfflineCache.getInstance(context).storeUserObjectSync(user);

                                SessionCompat.setCurrentUser(user);
                                ResourceUpdateCallback.getInstance().callUserInvalidated(user.getId());

                                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        callback.onSuccess(user);
                                    }
                                });

                                return;
                            }

                            // This onFailure is the listener's own method, since Runnable has
                            // none. The failure is therefore logged and posted to the UI thread
                            // exactly like a network failure.
                            onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                        }
                        catch(Exception ex)
                        {
                            // Any exception while parsing or storing becomes ERROR_UNKNOWN with
                            // code 0, and onSuccess is not posted.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                Logr.e("USERS_UPDATE_ME", "onFailure: " + errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });
            }
        });
    }


    /**
     * Submits a phone number together with its verification code. A valid returned user goes
     * through the same steps as in requestUsersUpdateMe: it is cached, made current, announced
     * through callUserInvalidated, then delivered.
     */
    public static void requestUsersVerifyPhone(@NonNull final String userToken, String phone, String code, final API.UserCallback2 callback)
    {
        if(callback == null)
            return;

        if(TextUtils.isEmpty(userToken))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        // If either value is null or "", the call fails at once with ERROR_NOT_FOUND and 404, and
        // no request is made.
        if(TextUtils.isEmpty(phone) || TextUtils.isEmpty(code))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        final RequestObject requestObject = new RequestObject("/users/me/verifyphone", userToken);
        requestObject.addParameter("phone_number", phone);
        requestObject.addParameter("code", code);
        // Only a fixed message is logged, so the phone number and the code stay out of the log.
        Logr.d("USERS_VERIFY_PHONE", "sending verification request");

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                Logr.e("USERS_VERIFY_PHONE", "onSuccess: " + response.toString());

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            final User user = new User(response);
                            if(user.isValid())
                            {
                                Context context = JoinrApp.getContext();
                                if(context != null)
                                    OfflineCache.getInstance(context).storeUserObjectSync(user);

                                SessionCompat.setCurrentUser(user);
                                ResourceUpdateCallback.getInstance().callUserInvalidated(user.getId());

                                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        callback.onSuccess(user);
                                    }
                                });

                                return;
                            }

                            // A parsed but invalid user is routed through the listener's
                            // onFailure, which logs it and posts ERROR_NOT_FOUND with 404 to the
                            // UI thread.
                            onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                        }
                        catch(Exception ex)
                        {
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                Logr.e("USERS_VERIFY_PHONE", "onFailure: " + errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });
            }
        });
    }


    /**
     * Fetches an upload URL and hands the string stored under "upload_url" to the callback. This
     * method makes no token check, so an empty token is sent as is. It uses the longer
     * jsonObjectRequest overload with the extra arguments null, 10000 and 2.
     */
    public static void requestUserGetUploadUrl(String userToken, final API.ApiStringCallback2 callback)
    {
        if(callback == null)
            return;

        final RequestObject requestObject = new RequestObject("/users/me/upload_url", userToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 0, null, 10000, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                try
                {
                    // Parsing happens on the listener's thread, not on a worker. A reply without
                    // "upload_url" makes getString throw, and that is reported as ERROR_UNKNOWN
                    // with code 0.
                    final String uploadUrl = response.getString("upload_url");
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            callback.onSuccess(uploadUrl);
                        }
                    });
                }
                catch(Exception ex)
                {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                Logr.e("USER_GET_UPLOAD_URL", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });

            }
        });
    }

    /**
     * Deletes the account on the server. Only after the server reports success is the stored
     * record of the session's current user removed from OfflineCache, on a worker thread, and then
     * onSuccess is posted. SessionCompat itself is not changed here.
     */
    public static void requestUsersMeDelete(String userToken, final API.ApiCallback2 callback)
    {
        if(callback == null)
            return;

        final RequestObject requestObject = new RequestObject("/users/me", userToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 3, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {

                Logr.e("USERS_ME_DELETE", response.toString());

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        Context context = JoinrApp.getContext();
                        if(context != null)
                            OfflineCache.getInstance(context).deleteStoredUser(SessionCompat.getCurrentUserID());

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.onSuccess();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                Logr.e("USERS_ME_DELETE", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });

            }
        });
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------
//-------------------------------- users/me/password -----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public static void requestUsersMeChangePassword(String userToken, String oldPassword, String newPassword, final API.ApiCallback2 callback)
    {
        // Changes the password and, on success, replaces the current session with a Session parsed
        // from the reply. A null callback ends the call silently, and no token check is made in
        // this method.
        if(callback == null)
            return;

        // Only null and "" are rejected here. A value made of spaces passes this check but is
        // trimmed below, so "   " goes out as "".
        if(TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS, 404);
                }
            });

            return;
        }

        final RequestObject requestObject = new RequestObject("/users/me/password", userToken);
        // Both passwords are trimmed before sending, so leading or trailing spaces never reach the
        // server.
        requestObject.addParameter("old_password", oldPassword.trim());
        requestObject.addParameter("new_password", newPassword.trim());

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {

                Logr.e("USERS_ME_CHANGE_PW", "onSuccess");

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            // Any exception while building or storing the session is reported as
                            // ERROR_UNKNOWN with code 0, and onSuccess is then not posted.
                            final Session session = new Session(response);
                            SessionCompat.setCurrentSession(session, true);

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    callback.onSuccess();
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                Logr.e("USERS_ME_CHANGE_PW", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });

            }
        });
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------
//-------------------------------- users/<user_id> -------------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public static void requestUserGetById(final String userId, String userToken, final API.UserCallback callback)
    {
        // Uses the cached lookup by default; pass false to force a request.
        requestUserGetById(userId, userToken, callback, true);
    }
    /**
     * Fetches one user by ID, answering from OfflineCache when a valid record is stored and from
     * the server otherwise. The server's reply is stored for next time. A 404 from the server also
     * removes the stored record for that ID.
     */
    public static void requestUserGetById(final String userId, final String userToken, final API.UserCallback callback, boolean loadFromCache)
    {
        if(callback == null)
            return;

        Context context = JoinrApp.getContext();
        if(context != null && loadFromCache)
        {
            // Same re-entry as in requestUserGetMe: the cache read moves to a worker thread, where
            // isUiThread() is false.
            if(API.ApiThreadManager.isUiThread())
            {
                final boolean finalLoadFromCache = loadFromCache;
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        requestUserGetById(userId, userToken, callback, finalLoadFromCache);
                    }
                });

                return;
            }

            final User user = OfflineCache.getInstance(context).fetchUserObject(userId);
            // A stored record that fails isValid() is passed over, and the server is asked
            // instead.
            if(user != null && user.isValid())
            {
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onSuccess(user);
                    }
                });

                return;
            }
        }

        // The placeholder is replaced as plain text, so userId "42" gives "/users/42". There is no
        // empty check, and a null userId makes String.replace throw NullPointerException.
        String endpoint = "/users/:user_id".replace(":user_id", userId);
        final RequestObject requestObject = new RequestObject(endpoint, userToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        // The reply is stored and delivered without a validity check. Unlike
                        // requestUserGetMe, the session's current user is left untouched.
                        final User user = new User(response);

                        Context context = JoinrApp.getContext();
                        if(context != null)
                            OfflineCache.getInstance(context).storeUserObjectSync(user);

                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.onSuccess(user);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                Logr.e("API.UserGetById", errorType.toString());

                // On a 404 the stored record for this ID is deleted on a worker thread, so the
                // next cached lookup goes to the server. The failure callback is posted separately
                // and does not wait for that deletion.
                if(errorCode == 404)
                {
                    API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {

                            Context context = JoinrApp.getContext();
                            if(context != null)
                                OfflineCache.getInstance(context).deleteStoredUser(userId);
                        }
                    });
                }

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only the error type is passed on, because UserCallback's onFailure takes
                        // no code.
                        callback.onFailure(errorType);
                    }
                });
            }
        });
    }

//----------------------------------------------------------------------------------------------------------------------------------------------------
//-------------------------------- users/<user_id>/gallery -----------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public static void requestUserMeGetGalleryImages(@NonNull String userToken, final API.GalleryImagesCallback callback)
    {
        // Passes "me" as the ID, which gives the endpoint "/users/me/gallery".
        requestUserGetGalleryImages("me", userToken, callback);
    }

    /**
     * Lists a user's gallery images and delivers them as a list on the UI thread; nothing is
     * cached. The token is checked before the ID: an empty token gives ERROR_AUTH_MISSING with
     * 401, and an empty ID gives ERROR_NOT_FOUND with 404.
     */
    public static void requestUserGetGalleryImages(String userId, @NonNull String userToken, final API.GalleryImagesCallback callback)
    {
        if(callback == null)
            return;

        if(TextUtils.isEmpty(userToken))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        if(TextUtils.isEmpty(userId))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        String endpoint = "/users/:user_id/gallery".replace(":user_id", userId);
        final RequestObject requestObject = new RequestObject(endpoint, userToken);

        RequestBuilder.getInstance().jsonArrayRequest(requestObject, 0, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray response) {

                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            // Entries that fail isValid() are dropped, so a reply of three images
                            // with one invalid yields a list of two. An empty array yields an
                            // empty list, which still counts as success.
                            final List<GalleryImage> images = new ArrayList<GalleryImage>();
                            for(int x = 0; x < response.length(); x++)
                            {
                                JSONObject jsonImage = response.getJSONObject(x);
                                GalleryImage image = new GalleryImage(jsonImage);
                                if(image.isValid())
                                    images.add(image);
                            }

                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    callback.onSuccess(images);
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            // An element that is not an object makes getJSONObject throw. The
                            // whole list is then discarded and ERROR_UNKNOWN with code 0 is
                            // reported instead.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {

                Logr.e("USERS_GET_GALLERY", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });
            }
        });
    }


    /**
     * Calls the full form with shouldBecomePreview set to false.
     */
    public static void requestUserCreateGalleryImage(@NonNull String userToken, final API.ImageUploadRequestCallback callback)
    {
        requestUserCreateGalleryImage(false, userToken, callback);
    }

    /**
     * Registers a new gallery image for the current user by parsing the reply as an
     * ImageUploadRequest. A valid request is handed to ImageUploadRequestQueue, and the same
     * object is then delivered to the callback. An empty token fails here with ERROR_AUTH_MISSING
     * and code 400.
     */
    public static void requestUserCreateGalleryImage(boolean shouldBecomePreview, @NonNull String userToken, final API.ImageUploadRequestCallback callback)
    {
        if(callback == null)
            return;

        if(TextUtils.isEmpty(userToken))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 400);
                }
            });
            return;
        }

        String endpoint = "/users/me/gallery";
        final RequestObject requestObject = new RequestObject(endpoint, userToken);
        // The flag is sent as a boolean parameter; the shorter overload sends false.
        requestObject.addParameter("should_become_preview", shouldBecomePreview);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 1, null, 10000, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {

                try
                {
                    // Parsing happens on the listener's thread, not on a worker.
                    final ImageUploadRequest imageUploadRequest = new ImageUploadRequest(response);
                    // An invalid request is neither queued nor delivered; it is reported as
                    // ERROR_UNKNOWN with code 0.
                    if(imageUploadRequest.isValid())
                    {
                        // The queue receives the request before onSuccess is posted.
                        ImageUploadRequestQueue.getInstance().processRequest(imageUploadRequest);
                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.onSuccess(imageUploadRequest);
                            }
                        });
                    }
                    else
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
                catch(Exception ex)
                {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {

                Logr.e("USERS_ADD_GALLERY_IMG", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });
            }
        });
    }


//----------------------------------------------------------------------------------------------------------------------------------------------------
//-------------------------------- users/me/gallery/<image_id> -------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------------------------------------------------------------

    public static void requestUserDeleteGalleryImage(@NonNull String userToken, @NonNull String imageId, final API.ApiCallback2 callback)
    {
        // Deletes one of the current user's gallery images by ID. A null callback ends the call
        // silently. The checks then run token first (ERROR_AUTH_MISSING with 401) and image ID
        // second (ERROR_NOT_FOUND with 404).
        if(callback == null)
            return;

        if(TextUtils.isEmpty(userToken))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, 401);
                }
            });
            return;
        }

        if(TextUtils.isEmpty(imageId))
        {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }

        String endpoint = "/users/me/gallery/:image_id";
        // The placeholder is replaced as plain text, so imageId "abc" gives
        // "/users/me/gallery/abc".
        endpoint = endpoint.replace(":image_id", imageId);

        final RequestObject requestObject = new RequestObject(endpoint, userToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, 3, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {

                //notify listeners that the current user has changed
                try
                {
                    // This runs on the listener's thread. If the invalidation throws, onSuccess is
                    // never posted, and ERROR_UNKNOWN with code 0 is reported even though the
                    // server reported success.
                    ResourceUpdateCallback.getInstance().callUserInvalidated(SessionCompat.getCurrentUserID());

                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            callback.onSuccess();
                        }
                    });
                }
                catch(Exception ex)
                {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {

                // Server failures are logged and passed on with both the error type and the code
                // unchanged.
                Logr.e("USERS_DEL_GALLERY_IMG", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        callback.onFailure(errorType, errorCode);
                    }
                });

            }
        });
    }

}
