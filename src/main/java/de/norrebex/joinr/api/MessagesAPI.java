/*
 * Static wrappers for the message endpoints of the backend. Each method builds a RequestObject
 * from a path and the caller's token, hands it to the RequestBuilder singleton with a JSON object
 * or JSON array listener, and turns the reply into models or a plain success signal. Lists and
 * single messages are often parsed on API.ApiThreadManager's worker thread, and every call to the
 * caller's callback is posted through runOnUiThread. A parse exception is routed into the
 * listener's own onFailure with ERROR_UNKNOWN and response code 0, so the caller gets a failure
 * callback and no success.
 */
package de.norrebex.joinr.api;

import com.android.volley.Request;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.api.models.MessagePingAndAudio;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesAPI implements ApiConstantsInterface {
    /**
     * Asks the server for the upload URL of an audio message in a group and hands back the
     * "upload_url" string of the JSON reply. For channelID "42" the path becomes
     * "/groups/42/audioMessageURL/".
     */
    public static void requestMessagesGetVoicemailUploadUrl(final String myToken, final String channelID, final API.ApiStringCallback callback) {
        // With a null callback the method returns before any request is built or sent, so nothing
        // reaches the network. The same guard opens every method in this class.
        if (callback == null) return;

        // String.replace swaps every literal ":group_id" for the id. A null channelID throws
        // NullPointerException here, before any request exists.
        final String slug = "/groups/:group_id/audioMessageURL/".replace(":group_id", channelID);
        final RequestObject requestObject = new RequestObject(slug, myToken);

        // Only this call passes the extra arguments 10000 and 2 to jsonObjectRequest. The other
        // requests in this class use the overload without them.
        RequestBuilder.getInstance().jsonObjectRequest(requestObject, Request.Method.GET, null, 10000, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logr.e("MSG_UPLOAD_URL", jsonObject.toString());
                try {
                    // getString throws JSONException when "upload_url" is absent. That lands in
                    // the catch below and becomes an ERROR_UNKNOWN failure instead of a success.
                    final String url = jsonObject.getString("upload_url");
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(url);
                        }
                    });
                } catch (Exception e) {
                    // This calls the anonymous listener's own onFailure, so the caller sees a
                    // malformed reply exactly like a network error: on the UI thread, with
                    // response code 0.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("MSG_UPLOAD_URL", errorType.toString());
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
     * Fetches "/messages" and converts each element of the returned array, in order, into a
     * Message.
     */
    public static void requestMessagesGetAll(final String myToken, final API.MessagesCallback callback) {
        if (callback == null) return;

        final RequestObject requestObject = new RequestObject("/messages", myToken);

        RequestBuilder.getInstance().jsonArrayRequest(requestObject, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray response) {
                Logr.e("MSG_GET_ALL", response.toString());
                // The conversion loop runs on the worker thread. Only the finished list is posted
                // back to the UI thread.
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty array yields an empty list, which still reaches onSuccess.
                        final List<Message> messages = new ArrayList<>();
                        try {
                            // One malformed element aborts the whole list. The partial list is
                            // discarded, and the return below keeps onSuccess from running.
                            for (int i = 0; i < response.length(); i++)
                                messages.add(new Message(response.getJSONObject(i)));
                        } catch (Exception e) {
                            // onFailure is called here from the worker thread, but it posts the
                            // caller's callback to the UI thread itself.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                            return;
                        }
                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(messages);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("MSG_GET_ALL", errorType.toString());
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
     * Loads one message by id; for messageId "7" the path is "/messages/7". The Message is built
     * on the worker thread and posted to the UI thread only if its constructor does not throw.
     */
    public static void requestGetMessageByID(final String myToken, final String messageId, final API.MessageCallback callback) {
        if (callback == null) return;

        final RequestObject requestObject = new RequestObject("/messages/:message_id".replace(":message_id", messageId), myToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, Request.Method.GET, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                Logr.e("MSG_GET_BY_ID", response.toString());
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Message msg = new Message(response);
                            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(msg);
                                }
                            });
                        } catch (Exception e) {
                            // Reached only when the Message constructor throws, since the UI post
                            // comes after it in the same try block.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("MSG_GET_BY_ID", errorType.toString());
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
     * Same array-to-Message flow as requestMessagesGetAll, but for the messages under one user.
     * For userId "u1" the path is "/users/u1/messages".
     */
    public static void requestMessagesGetWithUser(final String myToken, final String userId, final API.MessagesCallback callback) {
        if (callback == null) return;

        final RequestObject requestObject = new RequestObject("/users/:user_id/messages".replace(":user_id", userId), myToken);

        RequestBuilder.getInstance().jsonArrayRequest(requestObject, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray response) {
                Logr.e("MSG_GET_WITH_USER", response.toString());
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Message> messages = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++)
                                messages.add(new Message(response.getJSONObject(i)));
                        } catch (Exception e) {
                            // A failing element discards everything parsed so far. The caller gets
                            // ERROR_UNKNOWN and the return skips the success post.
                            onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                            return;
                        }
                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(messages);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("MSG_GET_WITH_USER", errorType.toString());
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
     * Posts msg to a group and returns the server's JSON reply parsed into a new Message. msg must
     * be non-null, because toJSONForApi is called before the request is built.
     */
    public static void requestSendMessageToGroup(final String myToken, final String groupID, final Message msg, final API.MessageCallback callback) {
        if (callback == null) return;

        final RequestObject requestObject = new RequestObject("/groups/:group_id/messages".replace(":group_id", groupID), myToken);
        // The body parameter "message" carries the API form of msg, not the Message object itself.
        requestObject.addParameter("message", msg.toJSONForApi());

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, Request.Method.POST, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(final JSONObject response) {
                try {
                    // This local msg shadows the parameter, so the callback receives the server's
                    // version of the message, not the one the caller sent. Parsing happens inside
                    // the listener callback rather than on the worker thread.
                    final Message msg = new Message(response);
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(msg);
                        }
                    });
                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("MSG_SEND_TO_GROUP", errorType.toString());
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
     * Posts a dislike for a message. Both placeholders are replaced, so channel "g" and message
     * "m" give "/groups/g/messages/m/dislike".
     */
    public static void requestDislikeMessage(final String myToken, final String channelID, final String messageId, final API.RatingCallback callback) {
        if (callback == null) return;

        final String slug = "/groups/:group_id/messages/:message_id/dislike".replace(":group_id", channelID).replace(":message_id", messageId);
        final RequestObject requestObject = new RequestObject(slug, myToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, Request.Method.POST, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                Logr.d("MSG_DISLIKE", response.toString());
                try {
                    // callback::onSuccess is used directly as the Runnable, so nothing from the
                    // response reaches the caller. The reply body only appears in the debug log
                    // above.
                    API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);
                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                Logr.d("MSG_DISLIKE", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(errorType));
            }
        });
    }

    /**
     * Works like requestDislikeMessage but ends the path with "/like"; it likewise reports only
     * success or an ApiErrorType.
     */
    public static void requestLikeMessage(final String myToken, final String channelID, final String messageId, final API.RatingCallback callback) {
        if (callback == null) return;

        final String slug = "/groups/:group_id/messages/:message_id/like".replace(":group_id", channelID).replace(":message_id", messageId);
        final RequestObject requestObject = new RequestObject(slug, myToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, Request.Method.POST, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                Logr.d("MSG_LIKE", response.toString());
                try {
                    API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);
                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                Logr.d("MSG_DISLIKE", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(errorType));
            }
        });
    }

    /**
     * Deletes a message with an HTTP DELETE on "/groups/<channelID>/messages/<messageId>". It
     * reuses RatingCallback, so success carries no data.
     */
    public static void requestRemoveMessage(final String myToken, final String channelID, final String messageId, final API.RatingCallback callback) {
        if (callback == null) return;

        final String slug = "/groups/:group_id/messages/:message_id".replace(":group_id", channelID).replace(":message_id", messageId);
        final RequestObject requestObject = new RequestObject(slug, myToken);

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, Request.Method.DELETE, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                Logr.d("MSG_LIKE", response.toString());
                try {
                    // As with like and dislike, only the fact that the request succeeded is passed
                    // on; the response body is logged and dropped.
                    API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);
                } catch (Exception e) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                Logr.d("MSG_DISLIKE", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(errorType));
            }
        });
    }

    /**
     * Reads every message of a group and wraps each element as MessagePingAndAudio without any
     * filtering. requestPingMessagesForGroup reads the same path but keeps only live pings.
     */
    public static void requestAudioAndPingMessagesForGroup(final String myToken, final String channelID, final API.MessagesCallback3 callback) {
        if (callback == null) return;

        final String slug = "/groups/:group_id/messages".replace(":group_id", channelID);
        final RequestObject requestObject = new RequestObject(slug, myToken);
        RequestBuilder.getInstance().jsonArrayRequest(requestObject, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray jsonArray) {
                // Building the wrappers is moved off the listener's thread. The finished list is
                // posted to the UI thread only after the loop completes without an exception.
                API.ApiThreadManager.getInstance().runOnWorkerThread(() -> {
                    final List<MessagePingAndAudio> audiosAndPings = new ArrayList<>();
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final MessagePingAndAudio audioOrPing = new MessagePingAndAudio(jsonArray.getJSONObject(i));
                            audiosAndPings.add(audioOrPing);
                        }
                    } catch (Exception e) {
                        // The stack trace is printed here in addition to the Logr line written in
                        // onFailure.
                        e.printStackTrace();
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        return;
                    }

                    // An empty group yields an empty list, which is still delivered through
                    // onSuccess.
                    API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(audiosAndPings));
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                Logr.e("MSG_FOR_GROUP", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(errorType));
            }
        });
    }

    /**
     * Uses the same group endpoint as requestAudioAndPingMessagesForGroup, but each element
     * becomes a Message and is kept only when getContentType() equals "ping" and isExpired() is
     * false. For three elements of types ping, audio and an expired ping, the list holds one
     * message.
     */
    public static void requestPingMessagesForGroup(final String myToken, final String channelID, final API.MessagesCallback callback) {
        if (callback == null) return;

        final String slug = "/groups/:group_id/messages".replace(":group_id", channelID);
        final RequestObject requestObject = new RequestObject(slug, myToken);
        RequestBuilder.getInstance().jsonArrayRequest(requestObject, Request.Method.GET, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(final JSONArray jsonArray) {
                API.ApiThreadManager.getInstance().runOnWorkerThread(() -> {
                    final List<Message> pings = new ArrayList<>();
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject messageJson = jsonArray.getJSONObject(i);
                            // Every element is parsed before it is filtered, so a malformed
                            // non-ping element still fails the whole request.
                            final Message message = new Message(messageJson);
                            // only pings that have not expired yet
                            if ("ping".equals(message.getContentType()) && !message.isExpired())
                                pings.add(message);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                        return;
                    }

                    // The filtered list may be empty when the group has no live pings; the caller
                    // still gets onSuccess.
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(pings);
                        }
                    });
                });
            }

            @Override
            public void onFailure(final ApiErrorType errorType, int responseCode) {
                // Parse failures from the worker thread come through here too, with ERROR_UNKNOWN
                // and response code 0.
                Logr.e("MSG_IDS_FOR_GROUP", errorType.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(errorType));
            }
        });
    }
}
