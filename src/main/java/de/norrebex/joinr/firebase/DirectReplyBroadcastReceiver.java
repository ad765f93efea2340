/*
 * Handles an inline reply typed into a chat notification. It reads the chat target and the reply
 * text from the intent. On a worker thread it sends the text through
 * TrackLocationTCPConnectionManager, then blocks until a registered ChatCallback listener reports
 * success or failure. Success dismisses the chat's notifications, and failure refreshes them. If
 * the send cannot be issued, the notification is refreshed and the splash activity is opened. Any
 * exception is swallowed.
 */
package de.norrebex.joinr.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import de.norrebex.joinr.activities.login.SplashActivity;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.callbacks.ChatCallback;
import de.norrebex.joinr.firebase.models.PushNotificationManager;
import de.norrebex.joinr.helpers.TrackLocationTCPConnectionManager;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.utils.Logr;

import java.util.concurrent.CountDownLatch;

public class DirectReplyBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION = "de.norrebex.joinr.ACTION.DIRECT_REPLY";

    public static final String KEY_TEXT = "de.norrebex.joinr.KEY.DIRECT_REPLY.TEXT";

    public static final String EXTRA_CHAT_TARGET = "de.norrebex.joinr.EXTRA.CHAT_TARGET";

    private static final String TAG = "DIRECT_REPLY_RECEIVER";

    /**
     * Set in onReceive and later read by the worker thread and by the notification helpers.
     */
    private String mChatTarget = null;

    private CharSequence mReply = null;

    /**
     * Count of one, released by whichever listener callback fires first. The worker thread waits
     * on it after a successful send.
     */
    CountDownLatch mLatch = new CountDownLatch(1);

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {

            // Other actions are ignored. An intent with no chat target also does nothing, and the
            // notification is left as it is.
            if (intent != null && ACTION.equals(intent.getAction())) {
                mChatTarget = intent.getStringExtra(EXTRA_CHAT_TARGET);
                if (!TextUtils.isEmpty(mChatTarget)) {
                    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                    if (remoteInput != null) {
                        mReply = remoteInput.getCharSequence(KEY_TEXT);
                        // An empty reply sends nothing and only refreshes the notification.
                        if (!TextUtils.isEmpty(mReply)) {
                            Logr.e(TAG, "sending " + mReply.toString() + " to " + mChatTarget);
                            // Runs off the calling thread because the code blocks on the latch
                            // until the send is confirmed.
                            AsyncTaskManager.getInstance().runOnWorkerThread(() -> {

                                // Each outcome removes the listener before acting, so later chat
                                // events do not reach it.
                                ChatCallback.OnChatUpdateListener listener = new ChatCallback.OnChatUpdateListener() {
                                    @Override
                                    public void onMessageSent() {
                                        ChatCallback.getInstance().unregister(this);
                                        dismissNotification(context);
                                        Logr.e(TAG, "message sent");
                                        mLatch.countDown();
                                    }

                                    @Override
                                    public void onError(@NonNull RequestType type, @NonNull ApiError error) {
                                        ChatCallback.getInstance().unregister(this);
                                        refreshNotification(context);
                                        Logr.e(TAG, "sending failed");
                                        mLatch.countDown();
                                    }

                                    @Override
                                    public void onNewMessageGet(String sender) {

                                    }
                                };
                                ChatCallback.getInstance().register(listener);

                                // A false result means the message was not handed off. The
                                // listener is then removed at once, because no callback will
                                // release the latch.
                                boolean result = TrackLocationTCPConnectionManager.sendChatMessage(
                                        context.getApplicationContext(),
                                        mReply.toString(),
                                        "text",
                                        mChatTarget);

                                try {
                                    if (result) {
                                        // Waits without a timeout until onMessageSent or onError
                                        // counts the latch down.
                                        mLatch.await();
                                    } else {
                                        ChatCallback.getInstance().unregister(listener);
                                        refreshNotification(context);
                                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity
                                        // from a non-activity Context such as the one a receiver
                                        // gets.
                                        context.startActivity(new Intent(context, SplashActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                } catch (Exception e) {

                                }

                            });
                        } else {
                            refreshNotification(context);
                        }
                    }
                }
            }

        } catch (Exception ignore) {
        }
    }

    /**
     * Skips the call when no chat target is set, and posts the refresh to the UI thread.
     */
    final void refreshNotification(final Context context) {
        if (!TextUtils.isEmpty(mChatTarget)) {
            AsyncTaskManager.getInstance().runOnUiThread(
                    () -> PushNotificationManager.getInstance(context).refreshNotificationsOfChat(mChatTarget));
        }
    }

    /**
     * Also skipped without a chat target. It cancels the notifications of this chat on the UI
     * thread.
     */
    final void dismissNotification(final Context context) {
        if (!TextUtils.isEmpty(mChatTarget)) {
            AsyncTaskManager.getInstance().runOnUiThread(
                    () -> PushNotificationManager.getInstance(context).cancelNotificationsOfChat(mChatTarget));
        }
    }

}
