/*
 * Keeps one shared DashradioHelper that binds to DashradioMusicService, forwards play/pause, stop
 * and song-info requests to it, and passes playback events on to registered callbacks. The
 * callDashradio methods also drive loyalty tracking: play starts a once-a-minute chain of tracking
 * posts on a worker thread, and pause or stop ends it by bumping a request code. Song-info and
 * play-state queries do nothing, or return null or false, until the service connection is bound.
 */
package de.norrebex.joinr.dashradio;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.LoyalitySystemAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.xml.models.CurrentSong;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.services.parents.BoundService;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used as a static singleton.
 * It forwards dashradio playback control to the bound music service
 * and notifies registered playback callbacks.
 */
public class DashradioHelper {

    private static final int PRODUCTION_SECONDS             = 60; // we count 60 seconds
    private static final int DEBUG_SECONDS                  = 60;
    /**
     * Delay in milliseconds before the first loyalty post and between later ones.
     */
    private static final int LOYALTY_CALLS_INTERVAL         = 60000; // every minute

    public static interface DashradioPlaybackCallback {
        public void onDashradioPlay();
        public void onDashradioPause();
        public void onDashradioStop();
    }

    private static DashradioHelper msInstance;

    private List<DashradioPlaybackCallback> mListeners;
    private BoundService.ServiceConnection<DashradioMusicService> mServiceConnection;
    /**
     * Identifies the current loyalty chain; every play, pause and stop increments it so older
     * scheduled runs see a mismatch and end.
     */
    private int mPlayingRequestCode = 0;
    /**
     * Number of loyalty posts already sent in the current chain, passed as the value of the next
     * post.
     */
    private int mPlayedDuration = 0;

    public DashradioHelper() {
        mServiceConnection = new BoundService.ServiceConnection<DashradioMusicService>();
        mListeners = new ArrayList<DashradioPlaybackCallback>();
    }

    /**
     * Created lazily on the first call; the static helper methods all go through this instance.
     */
    public static DashradioHelper getInstance() {
        if (msInstance == null) {
            msInstance = new DashradioHelper();
        }
        return msInstance;
    }

    /**
     * Play at t=0 posts 0 at 60 s, 1 at 120 s and 2 at 180 s; a pause at 150 s bumps the code, so
     * the 180 s run returns without posting or rescheduling.
     */
    private void handleLoyaltyPlay() {
        mPlayedDuration = 0;
        final int requestCode = ++mPlayingRequestCode;
        AsyncTaskManager.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                if(requestCode != mPlayingRequestCode) {
                    return;
                }
                // Results of the post are ignored, so a failed post neither retries nor stops the
                // chain.
                LoyalitySystemAPI.postDashradioLoyalityTracking(mPlayedDuration++,
                        new API.ApiCallback2() {
                            @Override public void onSuccess() {
                            }
                            @Override public void onFailure(ApiErrorType errorType, int httpStatus) {
                            }
                });
                // Reschedules this same runnable, which keeps the captured requestCode, so the
                // chain lives until the code changes.
                AsyncTaskManager.getInstance().runOnWorkerThread(this, LOYALTY_CALLS_INTERVAL);
            }
        }, LOYALTY_CALLS_INTERVAL);
    }

    private void handleLoyaltyPause() {
        mPlayingRequestCode++;
    }

    public void callDashradioPlay() {
        // Loyalty state changes at once on the calling thread; only listener notification is
        // posted to the UI thread.
        handleLoyaltyPlay();
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override public void run() {
                // Walks the list from the end so removing index i does not shift entries not yet
                // visited; a null listener or one that throws is removed.
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    try {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onDashradioPlay();
                        } else {
                            throw new Exception("Listener null.");
                        }
                    } catch (Exception e) {
                        mListeners.remove(i);
                    }
                }
            }
        });
    }

    public void callDashradioPause() {
        handleLoyaltyPause();
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override public void run() {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    try {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onDashradioPause();
                        } else {
                            throw new Exception("Listener null.");
                        }
                    } catch (Exception e) {
                        mListeners.remove(i);
                    }
                }
            }
        });
    }

    public void callDashradioStop() {
        handleLoyaltyPause();
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override public void run() {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    try {
                        if (mListeners.get(i) != null) {
                            mListeners.get(i).onDashradioStop();
                        } else {
                            throw new Exception("Listener null.");
                        }
                    } catch (Exception e) {
                        mListeners.remove(i);
                    }
                }
            }
        });
    }

    /**
     * The list allows duplicates, so a callback registered twice is notified twice; unregister
     * removes one occurrence.
     */
    public void registerCallback(DashradioPlaybackCallback callback) {
        mListeners.add(callback);
    }

    public void unregisterCallback(DashradioPlaybackCallback callback) {
        mListeners.remove(callback);
    }

    /**
     * Song-info calls are dropped while the service is not bound; a listener registered before
     * binding is not added later.
     */
    public void requestSongInfoUpdate() {
        if (mServiceConnection.isBound()) {
            mServiceConnection.getService().requestSongInfoUpdate();
        }
    }

    @Nullable
    public CurrentSong getLastSongInfoIfAvailable() {
        if (mServiceConnection.isBound()) {
            return mServiceConnection.getService().getLastSongInfoIfAvailable();
        }
        return null;
    }

    public void registerSongInfoListener(@NonNull DashradioMetadataParser.OnNewSongInfoListener listener) {
        if (mServiceConnection.isBound()) {
            mServiceConnection.getService().registerSongInfoListener(listener);
        }
    }

    public void unregisterSongInfoListener(@NonNull DashradioMetadataParser.OnNewSongInfoListener listener) {
        if (mServiceConnection.isBound()) {
            mServiceConnection.getService().unregisterSongInfoListener(listener);
        }
    }

    private void handlePlayPause(Context context) {
        if(mServiceConnection.isBound()){
            // When bound, toggles by sending the service a pause intent if it is playing and a
            // start intent otherwise.
            mServiceConnection.getService().handleIntent(
                    new Intent(mServiceConnection.getService().isPlaying() ? "DashradioMusicService.ACTION_PAUSE" : "DashradioMusicService.ACTION_START"));
        } else {
            // When not bound this call only binds, via the application context so the binding is
            // not tied to the caller; no start or pause intent is sent here.
            context.getApplicationContext().bindService(new Intent(context, DashradioMusicService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void dashradioPlayPause(Context context) {
        DashradioHelper.getInstance().handlePlayPause(context);
    }

    private void handleStop(Context context) {
        try{
            // Uses the same application context that bound, as unbindService requires; the
            // exception Android throws when nothing is bound is swallowed.
            context.getApplicationContext().unbindService(mServiceConnection);
        }
        catch (Exception ignored){}
    }

    public static void dashradioStop(Context context) {
        DashradioHelper.getInstance().handleStop(context);
    }

    public static boolean isDashradioPlaying() {
        BoundService.ServiceConnection<DashradioMusicService> serviceConnection = DashradioHelper.getInstance().mServiceConnection;
        // getService is reached only after isBound succeeds, so an unbound helper reports not
        // playing.
        return serviceConnection != null && serviceConnection.isBound() && serviceConnection.getService().isPlaying();
    }
}
