package de.norrebex.joinr.activities.chat.helpers;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.callbacks.ChatCallback;
import de.norrebex.joinr.realm.chat.RealmChat;
import de.norrebex.joinr.realm.chat.RealmChatMember;
import de.norrebex.joinr.realm.chat.RealmChatMessage;
import de.norrebex.joinr.services.RealmService;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.utils.DateUtils;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the chats received over the live connection in Realm and answers questions about them:
 * read markers, the date of the last read message and the "since" date of chat requests. All Realm
 * work runs in the background, on RealmService's thread while it is bound.
 */
public class ChatSmartHelper {

    public interface DateCallback {
        void onDate(String date);
    }

    /**
     * Format of the "since" value of chat requests, the same pattern as every other date of the
     * server.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DateUtils.UTC_TIME_FORMAT, Locale.US);

    private static ChatSmartHelper msInstance;

    //dates arrive in the server's format, with a trailing "Z" or a numeric offset
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> DateUtils.getDateFromUTCTimeString(json.getAsString()))
            .create();

    /**
     * A message pushed over the live connection ("chat_messages") carries its chat target in
     * "chat"; it is stored like a chat reply holding just that message.
     */
    private final ChatCallback.OnChatUpdateListener NEW_MESSAGE_LISTENER = new ChatCallback.OnChatUpdateListener() {
        @Override
        public void onMessageSent() {
        }

        @Override
        public void onError(@NonNull RequestType requestType, @NonNull ApiError error) {
        }

        @Override
        public void onNewMessageGet(String content) {
            try {
                JsonObject message = new JsonParser().parse(content).getAsJsonObject();
                RealmChat chat = new RealmChat();
                chat.setTarget(message.get("chat").getAsString());
                chat.setMessages(new RealmList<>());
                chat.getMessages().add(mGson.fromJson(message, RealmChatMessage.class));
                saveChats(Arrays.asList(chat));
            } catch (Exception ignore) {
            }
        }
    };

    private ChatSmartHelper() {
        ChatCallback.getInstance().register(NEW_MESSAGE_LISTENER);
    }

    public static synchronized ChatSmartHelper getInstance() {
        if (msInstance == null) {
            msInstance = new ChatSmartHelper();
        }
        return msInstance;
    }

    /**
     * Same output for the same date as {@link #getLatestReadTextMessageDate}, so the two can be
     * compared.
     */
    @Nullable
    public String formatDate(@Nullable Date date) {
        return DateUtils.getUTCTimeString(date);
    }

    /**
     * Answers in the background with the formatted creation date of the newest read text message
     * of the chat, or "" when there is none.
     */
    public void getLatestReadTextMessageDate(final String chatTarget, @NonNull final DateCallback callback) {
        doRealmAction(realm -> {
            Date latest = null;
            RealmChat chat = findChat(realm, chatTarget);
            if (chat != null) {
                for (RealmChatMessage message : chat.getMessages()) {
                    if (message.isRead() && "text".equals(message.getType()) && message.getCreatedAt() != null
                            && (latest == null || message.getCreatedAt().after(latest))) {
                        latest = message.getCreatedAt();
                    }
                }
            }
            callback.onDate(latest == null ? "" : formatDate(latest));
        });
    }

    /**
     * Marks every message of the chat read, in one transaction. A null or empty target does
     * nothing.
     */
    public void setMessagesReadForChat(@Nullable final String chatTarget) {
        if (TextUtils.isEmpty(chatTarget)) {
            return;
        }
        doRealmAction(realm -> realm.executeTransaction(r -> {
            RealmChat chat = findChat(r, chatTarget);
            if (chat != null) {
                for (RealmChatMessage message : chat.getMessages()) {
                    if (!message.isRead()) {
                        message.setHasRead(true);
                    }
                }
            }
        }));
    }

    /**
     * True if the text is a complete JSON object or array.
     */
    public boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (Exception notAnObject) {
            try {
                new JSONArray(text);
                return true;
            } catch (Exception notAnArray) {
                return false;
            }
        }
    }

    /**
     * Stores the payload of a chat reply, {"chats":[{target,type,creator,members,messages}]}.
     */
    public void saveAllChats(String json) {
        try {
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            saveChats(Arrays.asList(mGson.fromJson(root.get("chats"), RealmChat[].class)));
        } catch (Exception ignore) {
        }
    }

    /**
     * Upserts the chats by target. Messages are merged by id; a message read here stays read.
     * Type, creator and members are replaced only when the chat carries them.
     */
    private void saveChats(final List<RealmChat> chats) {
        doRealmAction(realm -> realm.executeTransaction(r -> {
            for (RealmChat received : chats) {
                if (received == null || TextUtils.isEmpty(received.getTarget())) {
                    continue;
                }
                RealmChat chat = findChat(r, received.getTarget());
                if (chat == null) {
                    chat = r.createObject(RealmChat.class, received.getTarget());
                }
                if (received.getType() != null) {
                    chat.setType(received.getType());
                }
                if (received.getCreator() != null) {
                    chat.setCreator(received.getCreator());
                }
                if (received.getMembers() != null) {
                    chat.getMembers().deleteAllFromRealm();
                    for (RealmChatMember member : received.getMembers()) {
                        chat.getMembers().add(member);
                    }
                }
                if (received.getMessages() != null) {
                    for (RealmChatMessage message : received.getMessages()) {
                        if (message == null || TextUtils.isEmpty(message.getId())) {
                            continue;
                        }
                        RealmChatMessage stored = findMessage(chat.getMessages(), message.getId());
                        if (stored == null) {
                            chat.getMessages().add(message);
                        } else {
                            stored.setCreatedAt(message.getCreatedAt());
                            stored.setFrom(message.getFrom());
                            stored.setType(message.getType());
                            stored.setContent(message.getContent());
                            stored.setDisplayName(message.getDisplayName());
                            stored.setHasRead(stored.isRead() || message.isRead());
                        }
                    }
                }
            }
        }));
    }

    @Nullable
    private static RealmChat findChat(Realm realm, String chatTarget) {
        if (TextUtils.isEmpty(chatTarget)) {
            return null;
        }
        return realm.where(RealmChat.class).equalTo("target", chatTarget).findFirst();
    }

    @Nullable
    private static RealmChatMessage findMessage(List<RealmChatMessage> messages, String id) {
        for (RealmChatMessage message : messages) {
            if (id.equals(message.getId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Runs the action on RealmService's thread, or without the service on an io thread with its
     * own Realm, which is closed afterwards. Errors are dropped.
     */
    @SuppressLint("CheckResult")
    private static void doRealmAction(final RealmService.RealmActionInterface rai) {
        RealmService realmService = RealmService.getInstance();
        if (realmService != null) {
            realmService.doRealmAction(rai);
        } else {
            Completable
                    .fromAction(() -> {
                        final Realm realm = Realm.getDefaultInstance();
                        try {
                            rai.onRealmAction(realm);
                        } finally {
                            realm.close();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> {
                    }, e -> {
                    });
        }
    }
}
