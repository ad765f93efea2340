package de.norrebex.joinr.activities.map.backend;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide holder of what the map camera is focused on and which user it is locked on. Changes
 * are reported to listeners on a background thread, never on the caller's thread.
 */
public class ZoomFocusManager {

    private static ZoomFocusManager msInstance;
    private ZoomState mZoomState = ZoomState.ZOOM_NONE;
    private String mLockCameraUserID = null;

    private Set<OnZoomStateChangeListener> mListeners = new CopyOnWriteArraySet<>();

    public interface OnZoomStateChangeListener {
        void onZoomStateChanged(@NonNull ZoomState newZoomState);
    }

    private ZoomFocusManager() {
    }

    /**
     * Created on the first call and reused after that.
     */
    public static ZoomFocusManager getInstance() {
        if (msInstance == null) {
            msInstance = new ZoomFocusManager();
        }

        return msInstance;
    }

    /**
     * shorthand for applyState(newState, null) {@link #applyState(ZoomState, String)} for detailed description.
     *
     * @param newState the new ZoomState
     * @return true if the ZoomState was changed (different), false otherwise
     */
    public boolean applyState(ZoomState newState) {
        return applyState(newState, null);
    }

    /**
     * Applies a new ZoomState to the ZoomFocusManager. Only if the new ZoomState or the locked user ID is different
     * to the current one will it be applied (states compared by reference, i.e. "==" operator) AND the listeners be notified!
     *
     * @param newState         the new ZoomState
     * @param lockCameraUserID the user ID to focus (may be NULL, in case of ZoomState.ZOOM_NONE)
     * @return true if the ZoomState or the locked user ID was changed (different), false otherwise.
     */
    private boolean applyState(ZoomState newState, String lockCameraUserID) {
        // States are enum constants, so "==" means the same state. Re-applying the current state
        // with the same locked user ID changes nothing; with ZOOM_MEMBER locked on user A, locking
        // on user B moves the lock to B.
        if (newState != mZoomState || !TextUtils.equals(lockCameraUserID, mLockCameraUserID)) {
            mZoomState = newState;
            mLockCameraUserID = lockCameraUserID;

            final ZoomFocusManager zoomFocusManager = this;
            AsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
                // Copy the set first, so a listener that adds or removes listeners during dispatch
                // does not disturb the iteration.
                ArrayList<OnZoomStateChangeListener> listeners = new ArrayList<>(zoomFocusManager.mListeners);
                for(OnZoomStateChangeListener listener : listeners) {
                    // A listener that throws does not stop the remaining ones from being notified.
                    try {
                        // Reads the state when the task runs, not when it was queued. If the state
                        // changes again before then, listeners see the newer value.
                        listener.onZoomStateChanged(zoomFocusManager.mZoomState);
                    } catch(Exception ignored) {
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    @NonNull
    public ZoomState getZoomState() {
        if (mZoomState == null) {
            mZoomState = ZoomState.ZOOM_NONE;
        }
        return mZoomState;
    }

    public void addListener(@NonNull OnZoomStateChangeListener listener) {
        addListener(listener, false);
    }

    public void addListener(@NonNull OnZoomStateChangeListener listener, boolean callInstant) {
        mListeners.add(listener);
        if (callInstant) {
            // Called right away on the caller's thread, unlike the background dispatch in
            // applyState.
            listener.onZoomStateChanged(mZoomState);
        }
    }

    public void removeListener(@NonNull OnZoomStateChangeListener listener) {
        mListeners.remove(listener);
    }

    public void requestZoomFocusMe() {
        final String userId = SessionCompat.getCurrentUserID();
        requestZoomFocus(userId);
        Logr.e("MAP", "camera locked on me");
    }

    /**
     * change ZOOM_MEMBER, ZOOM_NONE or ZOOM_ME to a new ZoomState, aka lock/unlock camera
     */
    public void requestZoomFocus(String userId) {
        boolean isCurrentUserId = false;

        // A null or empty ID counts as "not me". That gives ZOOM_MEMBER, which the overload below
        // turns into an unlock.
        if (!TextUtils.isEmpty(userId)) {
            isCurrentUserId = userId.equals(SessionCompat.getCurrentUserID());
        }

        ZoomState zoomState = isCurrentUserId ? ZoomState.ZOOM_ME : ZoomState.ZOOM_MEMBER;
        requestZoomFocus(userId, zoomState);
    }

    /**
     * change ZOOM_MEMBER, ZOOM_NONE or ZOOM_ME to a new ZoomState, aka lock/unlock camera
     *
     * @param userId    the user to focus
     * @param zoomState new ZoomState, REQUIRED, not null
     */
    public void requestZoomFocus(String userId, ZoomState zoomState) {
        // An empty user ID always unlocks the camera, whatever zoomState was passed.
        if (!TextUtils.isEmpty(userId)) {
            applyState(zoomState, userId);
            Logr.d("MAP", "camera locked on user " + userId);
        } else {
            abandonZoomFocus();
        }
    }

    public void abandonZoomFocus() {
        applyState(ZoomState.ZOOM_NONE, null);
        Logr.d("MAP", "camera unlocked");
    }

    public String getZoomFocusUserId() {
        return mLockCameraUserID;
    }

    public boolean isCameraLockedOnUserId(String userId) {
        // True only for a non-empty ID equal to the locked one. Nothing matches while the locked
        // ID is null.
        return !(TextUtils.isEmpty(userId) || !userId.equals(mLockCameraUserID));
    }

}
