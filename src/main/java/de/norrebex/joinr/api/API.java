/*
 * Static helpers for the app's REST layer: JSON readers and writers that tolerate missing data,
 * profile image URL building for users and groups, a cached lookup of a user's background image,
 * two authenticated GET requests, and asterisk-to-bold text formatting. Request methods check
 * their inputs and the session token before sending through RequestBuilder. Results and errors go
 * back through the nested callback interfaces, posted through ApiThreadManager or AsyncTaskManager
 * rather than called on the caller's stack. The only shared mutable state is the static
 * sUserFirstGalleryImages map, which getProfileImageBackground reads and writes.
 */
package de.norrebex.joinr.api;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.CharityCreditCard;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.Feed;
import de.norrebex.joinr.api.models.GalleryImage;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.api.models.InstagramAccount;
import de.norrebex.joinr.api.models.InvitationLink;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.api.models.LoyalityPointsItem;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.api.models.MessagePingAndAudio;
import de.norrebex.joinr.api.models.Route;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.dashradio.channel.DashradioChannelSelector;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess", "UnnecessaryInterfaceModifier"})
public class API implements ApiConstantsInterface {

    // A JSON null read through getString comes back as the text "null", so that text, in any
    // letter case, is turned into a Java null; a missing key or a wrong type throws.
    public static String getJSONString(JSONObject jsonObject, String key) throws Exception {
        String value = jsonObject.getString(key);
        if (value.equalsIgnoreCase("null")) value = null;
        return value;
    }

    // Same null mapping as the object variant, for an array position; an index out of range
    // throws.
    public static String getJSONString(JSONArray jsonArray, int index) throws Exception {
        String value = jsonArray.getString(index);
        if (value.equalsIgnoreCase("null")) value = null;
        return value;
    }

    // Returns null both for a JSON null and for any failure, so callers cannot tell a missing key
    // from an explicit null.
    public static String getJSONStringSafe(JSONObject jsonObject, String key) {
        try {
            return getJSONString(jsonObject, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getJSONStringSafe(JSONArray jsonArray, int index) {
        try {
            return getJSONString(jsonArray, index);
        } catch (Exception e) {
            return null;
        }
    }

    // Throws when the key is missing or the value cannot be read as a boolean.
    public static boolean getJSONBoolean(JSONObject jsonObject, String key) throws Exception {
        return jsonObject.getBoolean(key);
    }

    // Defaults to false on any failure, which looks the same as a stored false.
    public static boolean getJSONBooleanSafe(JSONObject jsonObject, String key) {
        try {
            return getJSONBoolean(jsonObject, key);
        } catch (Exception e) {
            return false;
        }
    }

    public static int getJSONInteger(JSONObject jsonObject, String key) throws Exception {
        return jsonObject.getInt(key);
    }

    // Defaults to 0 on any failure, so a missing key and a real 0 cannot be told apart.
    public static int getJSONIntegerSafe(JSONObject jsonObject, String key) {
        try {
            return getJSONInteger(jsonObject, key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getJSONDouble(JSONObject jsonObject, String key) throws Exception {
        return jsonObject.getDouble(key);
    }

    // Defaults to 0.0 on any failure, with the same ambiguity as the integer variant.
    public static double getJSONDoubleSafe(JSONObject jsonObject, String key) {
        try {
            return getJSONDouble(jsonObject, key);
        } catch (Exception e) {
            return 0.0;
        }
    }


    // On failure it returns a new, detached empty object, so values put into it never reach the
    // parent.
    public static JSONObject getJSONObjectSafe(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONObject(key);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // On failure it returns a new, detached empty array, so callers can iterate without a null
    // check.
    public static JSONArray getJSONArraySafe(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONArray(key);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONObject createJSONObject() {
        return new JSONObject();
    }

    // Any exception from put is swallowed and the same object is returned, which allows chained
    // calls.
    public static JSONObject putJSONArraySafe(JSONObject jsonObject, String key, JSONArray jsonArray) {
        try {
            jsonObject.put(key, jsonArray);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    public static JSONArray createJSONArray() {
        return new JSONArray();
    }

    // If the loop throws, for example because objects is null, the array is returned with whatever
    // was added before the failure.
    public static JSONArray putObjectsSafeToArray(JSONArray jsonArray, Object[] objects) {
        try {
            for (Object object : objects) {
                jsonArray.put(object);
            }
        } catch (Exception e) {
        }
        return jsonArray;
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlx64(User user) {
        return getProfileImageUrlUser(user, "64x.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlx64(Group group) {
        return getProfileImageUrlGroup(group, "64x.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlx128(User user) {
        return getProfileImageUrlUser(user, "128x.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlx128(Group group) {
        return getProfileImageUrlGroup(group, "128x.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlx256(User user) {
        return getProfileImageUrlUser(user, "256x.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlx256(Group group) {
        return getProfileImageUrlGroup(group, "256x.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlx512(User user) {
        return getProfileImageUrlUser(user, "512x.jpg");
    }

    public static String getProfileImageUrlx512(Group group) {
        return getProfileImageUrlGroup(group, "512x.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlRaw(User user) {
        return getProfileImageUrlUser(user, "raw.jpg");
    }

    @SuppressWarnings("unused")
    public static String getProfileImageUrlRaw(Group group) {
        return getProfileImageUrlGroup(group, "raw.jpg");
    }

    // Picks the first source that is usable: a valid preview image, then the profile image link,
    // then the image bucket; if none is usable, or the user is null, the result is null. The
    // extension selects the size variant.
    private static String getProfileImageUrlUser(User user, String extension) {
        if (user == null) {
            return null;
        } else if (user.getPreviewImage() != null && user.getPreviewImage().isValid()) {
            return user.getPreviewImage().getFullResourceURL(extension);
        } else if (!TextUtils.isEmpty(user.getProfileImageLink())) {
            return getProfileImageLink(user.getProfileImageLink(), extension);
        } else if (!TextUtils.isEmpty(user.getProfileImageBucket())) {
            return getProfileImageUrl(user.getProfileImageBucket(), extension);
        } else {
            return null;
        }
    }

    // Same precedence as the user variant; the only difference is that the group's bucket comes
    // from getImageBucket.
    private static String getProfileImageUrlGroup(Group group, String extension) {
        if (group == null) {
            return null;
        } else if (group.getPreviewImage() != null && group.getPreviewImage().isValid()) {
            return group.getPreviewImage().getFullResourceURL(extension);
        } else if (!TextUtils.isEmpty(group.getProfileImageLink())) {
            return getProfileImageLink(group.getProfileImageLink(), extension);
        } else if (!TextUtils.isEmpty(group.getImageBucket())) {
            return getProfileImageUrl(group.getImageBucket(), extension);
        } else {
            return null;
        }
    }

    private static String getProfileImageUrl(String bucket, String extension) {
        return "https://media-bucket.example/" + bucket + extension;
    }

    // The stored link is used as a prefix and must already end where the size suffix should start.
    private static String getProfileImageLink(String link, String extension) {
        return link + extension;
    }


    // Result of getProfileImageBackground; onSuccess can be called twice for one request, first
    // with the cached URL and then with a newer one.
    public interface OnGetProfileImageBackgroundCallback {
        void onSuccess(String url);

        void onError();
    }

    // Maps a user id to the last background URL chosen for that user, or to null when the last
    // lookup found no image.
    public static Map<String, String> sUserFirstGalleryImages = new HashMap<>();

    // The cached URL is delivered at once, and a fresh gallery request is still sent. The newest
    // gallery image that is not the preview image is chosen, and its 512x URL is delivered only
    // when it differs from the cached one. A failed request reports onError even if a cached URL
    // was already delivered.
    public static void getProfileImageBackground(User user, OnGetProfileImageBackgroundCallback callback) {
        if (user == null) {
            if (callback != null) {
                AsyncTaskManager.getInstance().runOnUiThread(callback::onError);
            }
        } else {
            // Read before the request, so the comparison in the response uses the value from the
            // start of the call, not one written by a concurrent call.
            String currentUserFirstImage = sUserFirstGalleryImages.get(user.getId());

            if (!TextUtils.isEmpty(currentUserFirstImage) && callback != null) {
                AsyncTaskManager.getInstance().runOnUiThread(() -> callback.onSuccess(currentUserFirstImage));
            }

            // The preview image is already used as the profile picture, so its id is kept to leave
            // it out of the background choice.
            String previewImageId = user.getPreviewImage() != null ? user.getPreviewImage().getId() : null;

            UsersAPI.requestUserGetGalleryImages(user.getId(), SessionCompat.getAuthToken(), new GalleryImagesCallback() {
                @Override
                public void onSuccess(@NonNull List<GalleryImage> images) {
                    GalleryImage selectedImage = null;
                    try {
                        // Keeps the image with the latest updated-at date; for dates Jan 1, Mar 5
                        // and Feb 2, the Mar 5 image wins.
                        for (GalleryImage image : images) {
                            // An image whose date cannot be read is skipped on its own and does
                            // not stop the loop.
                            try {
                                if (!TextUtils.isEmpty(previewImageId) && previewImageId.equals(image.getId()))
                                    continue;

                                if (selectedImage == null || selectedImage.getUpdatedAtDate().before(image.getUpdatedAtDate())) {
                                    selectedImage = image;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    String url = null;
                    if (selectedImage != null) {
                        url = selectedImage.getFullResourceURL("512x.jpg");
                        // Stops a second onSuccess with the same URL that was already delivered
                        // from the cache.
                        if (TextUtils.isEmpty(currentUserFirstImage) || !currentUserFirstImage.equals(url)) {
                            if (callback != null) {
                                final String filename = url;
                                AsyncTaskManager.getInstance().runOnUiThread(() -> callback.onSuccess(filename));
                            }
                        }
                    } else if (callback != null) {
                        AsyncTaskManager.getInstance().runOnUiThread(callback::onError);
                    }

                    // Also runs with url null when no image qualified, so the next call delivers
                    // nothing from the cache.
                    sUserFirstGalleryImages.put(user.getId(), url);
                }

                @Override
                public void onFailure(@NonNull ApiErrorType errorType, int responseCode) {
                    if (callback != null) {
                        AsyncTaskManager.getInstance().runOnUiThread(callback::onError);
                    }
                }
            });
        }
    }

    public interface TestCallback {
        void onSuccess(JSONObject response);

        void onFailure(ApiErrorType errorType);
    }

    // The callback interfaces differ mainly in payload type and in whether onFailure also carries
    // the HTTP response code.
    public interface ApiStringCallback2 {
        void onSuccess(String content);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface ApiStringCallback {
        void onSuccess(String content);

        void onFailure(ApiErrorType errorType);
    }

    public interface ApiCallback3 {
        void onSuccess(int responseCode);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface ApiCallback2 {
        void onSuccess();

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface RatingCallback {
        void onSuccess();

        void onFailure(ApiErrorType errorType);
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailure(ApiErrorType errorType);
    }

    public interface LayoutListener {
        void onSuccess(String string);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface LeaderboardListener {
        void onSuccess(Map<String, Long> map);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface CreditCardListener {
        void onSuccess(CharityCreditCard charityCreditCard);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface SpentAmountListener {
        void onSuccess(String type, double amount_cents, double lastMonthAmount);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface LoyalityPointsHistoryListener {
        void onSuccess(List<LoyalityPointsItem> itemList, int totalResults);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface TutorialListener {
        void onSuccess(List<TutorialItem> itemList);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface AllTutorialsListener {
        void onSuccess(Map<String, JSONObject> dbTutorialPageIndex, List<JSONObject> dbTutorialList, Map<String, List<TutorialItem>> iOSTutorialPageIndex, int nAlreadyReadTutorials);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface OnInvitationLinkListener {
        void onSuccess(@NonNull InvitationLink link);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface InstagramAccountListener {
        void onSuccess(InstagramAccount instagramAccount);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    // Generic form of the single-result callbacks, with the HTTP response code on failure.
    public interface Listener<T> {
        void onSuccess(T object);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    // Turns a Bundle result into ImageUploadRequestCallback calls; because it is built with the UI
    // thread handler of ApiThreadManager, onReceiveResult runs through that handler.
    public static class ImageUploadRequestCallbackX extends ResultReceiver {

        private ImageUploadRequestCallback mCallback;

        public ImageUploadRequestCallbackX(ImageUploadRequestCallback callback) {
            super(API.ApiThreadManager.getInstance().getUiThreadHandler());
            mCallback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            try {
                if (resultCode == 0) {
                    ImageUploadRequest object = (ImageUploadRequest) resultData.getSerializable("request");
                    if (object == null) {
                        throw new Exception();
                    }
                    if (mCallback != null) {
                        mCallback.onSuccess(object);
                    }
                } else {
                    ApiErrorType type = (ApiErrorType) resultData.getSerializable("type");
                    if (type == null) {
                        type = ApiErrorType.ERROR_UNKNOWN;
                    }
                    int responseCode = resultData.getInt("code", 0);
                    if (mCallback != null) {
                        mCallback.onFailure(type, responseCode);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public interface GalleryImagesCallback {
        void onSuccess(@NonNull List<GalleryImage> images);

        void onFailure(@NonNull ApiErrorType errorType, int responseCode);
    }

    public interface GalleryImageCallback {
        void onSuccess(@NonNull GalleryImage image);

        void onFailure(@NonNull ApiErrorType errorType, int responseCode);
    }

    public interface ImageUploadRequestCallback {
        void onSuccess(@NonNull ImageUploadRequest request);

        void onFailure(@NonNull ApiErrorType errorType, int responseCode);
    }

    public interface UserCallback2 {
        void onSuccess(@NonNull User userProfile);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface UserCallback {
        void onSuccess(User userProfile);

        void onFailure(ApiErrorType errorType);
    }

    public interface GroupCallback {
        void onSuccess(List<Group> groupList);

        void onFailure(ApiErrorType errorType);
    }

    public interface GroupSingleCallback {
        void onSuccess(Group group);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface GroupRouteCallback {
        void onSuccess(Route route);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface NewsFeedCallback {
        void onSuccess(List<Feed> feedList);

        void onFailure(ApiErrorType errorType, int responseCode);
    }

    public interface InviteSingleCallback {
        void onSuccess(Invite invite);

        void onFailure(ApiErrorType errorType);
    }

    public interface InvitesCallback {
        void onSuccess(List<Invite> inviteList);

        void onFailure(ApiErrorType errorType);
    }

    public interface ContactsGetContactsCallback {
        void onSuccess(List<Contact> contactList);

        void onFailure(ApiErrorType errorType);
    }

    public interface ContactsGetSingleContactCallback {
        void onSuccess(Contact contact);

        void onFailure(ApiErrorType errorType);
    }

    public interface MessageCallback {
        void onSuccess(Message message);

        void onFailure(ApiErrorType errorType);
    }

    public interface MessagesCallback {
        void onSuccess(List<Message> messageList);

        void onFailure(ApiErrorType errorType);
    }

    public interface MessagesCallback2 {
        void onSuccess(List<String> messageList);

        void onFailure(ApiErrorType errorType);
    }

    public interface MessagesCallback3 {
        void onSuccess(List<MessagePingAndAudio> messagePingAndAudioList);

        void onFailure(ApiErrorType errorType);
    }

    // Thread manager for API callbacks; only the worker thread name is changed from the base
    // class.
    public class ApiThreadManager extends AsyncTaskManager {

        public ApiThreadManager(String tag) {
            super(tag);
        }

        @Override
        public String getWorkerThreadName() {
            return "." + TAG;
        }
    }
    // One-method listener for handing back a value computed off the calling thread.
    public interface AsyncReturnListener<T> {
        void onReturn(T object);
    }

    // The token is checked first; without it the request is never sent and the callback gets
    // ERROR_AUTH_MISSING with 400.
    public static void requestGetAppConfig(@Nullable ApiCallback2 callback) {
        String token = SessionCompat.getAuthToken();
        if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                ApiThreadManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, HttpURLConnection.HTTP_BAD_REQUEST);
                    }
                });
            }
            return;
        }

        RequestObject requestObject = new RequestObject("/appconfig", token);
        RequestBuilder.getInstance().jsonObjectRequest(requestObject, GET, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject object) {
                // The whole response object is handed to DashradioChannelSelector to pick the
                // radio channel.
                DashradioChannelSelector.getInstance().setChannel(object);
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                if (callback != null) {
                    ApiThreadManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(errorType, responseCode);
                        }
                    });
                }
            }
        });
    }

    // With a null callback there is nobody to notify, so no request is made. The request id is
    // checked before the token, so a call with neither reports ERROR_MISSING_PARAMS.
    public static void requestGetGalleryImageFromImageUploadRequest(@NonNull String requestID, GalleryImageCallback callback) {
        if (callback == null) return;
        if (TextUtils.isEmpty(requestID)) {
            ApiThreadManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS, HttpURLConnection.HTTP_BAD_REQUEST);
                }
            });
            return;
        }

        String token = SessionCompat.getAuthToken();
        if (TextUtils.isEmpty(token)) {
            ApiThreadManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_AUTH_MISSING, HttpURLConnection.HTTP_BAD_REQUEST);
                }
            });
            return;
        }
        // The request id is substituted into the path, so "r42" becomes "/uploadrequests/r42".
        String endpoint = "/uploadrequests/:request_id"
                .replace(":request_id", requestID);
        RequestObject requestObject = new RequestObject(endpoint, token);
        RequestBuilder.getInstance().jsonObjectRequest(requestObject, GET, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject object) {
                // The upload request response is parsed directly as a GalleryImage.
                GalleryImage image = new GalleryImage(object);
                if (image.isValid()) {
                    ApiThreadManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(image);
                        }
                    });
                } else {
                    // An invalid image is sent down the failure path with ERROR_UNKNOWN and code
                    // 0, so it reaches the caller on the same thread as real errors.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                ApiThreadManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });

    }

    @Nullable
    public static SpannableStringBuilder getSpannedText(@Nullable String text) {
        if (TextUtils.isEmpty(text)) return null;
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(text);
        // -1 means no opening asterisk is waiting; asterisks pair left to right, so a final
        // unpaired asterisk gets no span but is still deleted below.
        int lastBoldAsteriskIndex = -1;
        int curBoldAsteriskIndex;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '*') {
                if (lastBoldAsteriskIndex < 0) {
                    lastBoldAsteriskIndex = i;
                } else {
                    curBoldAsteriskIndex = i;
                    // The span runs from the opening asterisk up to, but not including, the
                    // closing one, so both markers fall outside the visible bold text once they
                    // are deleted.
                    spanTxt.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            lastBoldAsteriskIndex,
                            curBoldAsteriskIndex,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    lastBoldAsteriskIndex = -1;
                }
            }
        }

        // Deleting shifts the spans with the text: for "a*bc*d" the span [1,4) becomes [1,3) over
        // "bc" after the first asterisk is removed, and it stays there after the second.
        for (int i = 0; i < spanTxt.length(); i++) {
            try {
                char[] curChar = new char[1];
                spanTxt.getChars(i, i + 1, curChar, 0);
                if (curChar[0] == '*') {
                    spanTxt.delete(i, i + 1);
                    // Steps back so that the character which slid into position i is checked too;
                    // without this, "**" would keep one asterisk.
                    i--;
                }
            } catch (Exception e) {
                Logr.e("FEED_GET_SPANNED_TEXT", e.getLocalizedMessage());
            }
        }
        return spanTxt;
    }

}
