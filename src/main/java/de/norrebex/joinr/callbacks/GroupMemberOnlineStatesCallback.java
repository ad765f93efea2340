/*
 * Relays online-state changes of group members to registered listeners on the UI thread through
 * one lazily created shared instance. Each call method wraps its event in a hook and passes it to
 * callListeners, which posts the work to the UI thread and runs the hook on every listener
 * registered at that moment.
 */
package de.norrebex.joinr.callbacks;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norrebex.joinr.application.AsyncTaskManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupMemberOnlineStatesCallback {


    private static GroupMemberOnlineStatesCallback msInstance;


    /**
     * Variables
     */
    private Set<OnGroupMemberOnlineStatusUpdateListener> mListeners = new HashSet<>();


    /**
     * Construct
     */
    private GroupMemberOnlineStatesCallback() {
    }


    public static GroupMemberOnlineStatesCallback getInstance() {
        if (msInstance == null) {
            msInstance = new GroupMemberOnlineStatesCallback();
        }
        return msInstance;
    }


    /**
     * Listeners sit in a hash set, so registering the same one twice keeps a single entry and it
     * is notified once.
     */
    public void register(@NonNull OnGroupMemberOnlineStatusUpdateListener listener) {
        mListeners.add(listener);
    }


    public void unregister(@NonNull OnGroupMemberOnlineStatusUpdateListener listener) {
        mListeners.remove(listener);
    }


    private void callListeners(OnCallListenerHook hook) {
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The copy lets a listener unregister itself or others during dispatch without
                // breaking iteration over the set.
                List<OnGroupMemberOnlineStatusUpdateListener> copy = new ArrayList<>(mListeners);
                for (OnGroupMemberOnlineStatusUpdateListener listener : copy) {
                    try {
                        // An exception from one listener is swallowed so the rest still get the
                        // event.
                        hook.onCallListener(listener);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    public void callOnOnlineStateChanged(@NonNull String userId, boolean online) {
        // A null or empty id is dropped here, before anything is posted.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        callListeners(new OnCallListenerHook() {
            @Override
            public void onCallListener(OnGroupMemberOnlineStatusUpdateListener listener) {
                listener.onOnlineStateChanged(userId, online);
            }
        });
    }


    /**
     * The same set object goes to every listener, read later on the UI thread.
     */
    public void callOnOnlineStateBulkUpdate(@NonNull Set<String> onlineUserIds) {
        callListeners(new OnCallListenerHook() {
            @Override
            public void onCallListener(OnGroupMemberOnlineStatusUpdateListener listener) {
                listener.onOnlineStateBulkUpdate(onlineUserIds);
            }
        });
    }


    private interface OnCallListenerHook {
        void onCallListener(OnGroupMemberOnlineStatusUpdateListener listener);
    }


    /**
     * Listener for getting updates for the group member online states.
     */
    public interface OnGroupMemberOnlineStatusUpdateListener {


        void onOnlineStateChanged(@NonNull String userId, boolean online);


        void onOnlineStateBulkUpdate(@NonNull Set<String> onlineUserIds);
    }
}
