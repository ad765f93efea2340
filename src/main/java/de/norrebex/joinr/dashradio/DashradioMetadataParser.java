/*
 * Polls a metadata URL for the station's current song and tells listeners when it changes. A fetch
 * is a Volley GET whose XML is parsed on a worker thread, with the outcome posted to the UI
 * thread; a good result is then compared with the last song on a worker thread and listeners are
 * notified on the UI thread. While listening, each result schedules the next fetch for just after
 * the song should end, and each failure retries after 2.5 seconds. A generation counter ties every
 * scheduled poll to the startListening call that began its chain.
 */
package de.norrebex.joinr.dashradio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.norrebex.joinr.api.RequestBuilder;
import de.norrebex.joinr.api.xml.XMLParser;
import de.norrebex.joinr.api.xml.models.CurrentSong;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DashradioMetadataParser {

    private static final String TAG = "DashradioMetadataParser";



    /**
     * Internal result channel from a single fetch back to requestMetadataUpdate.
     */
    private interface SongInfoUpdateListener {
        void onUpdateSuccess(@NonNull CurrentSong currentSong);
        void onUpdateFailure();
    }

    public interface OnNewSongInfoListener {
        void onNewSongInfo(@NonNull CurrentSong currentSong);
        void onSongInfoUpdateFailed();
    }

    /**
     * A set, so adding the same listener twice has no effect.
     */
    private Set<OnNewSongInfoListener> mListeners;
    /**
     * Only songs that passed the null checks in processCurrentSongInfo are stored, so its fields
     * can be compared without null checks.
     */
    private CurrentSong mCurrentSong;
    private boolean mListening;
    /**
     * Written by startListening and read by polls on worker threads, hence volatile.
     */
    private volatile int mListenGeneration;

    private String mMetadataUrl;


    public DashradioMetadataParser(String metadataUrl){
        this.mListening = false;
        this.mMetadataUrl = metadataUrl;
        this.mListeners = new HashSet<>();
    }

    public DashradioMetadataParser addListener(@NonNull OnNewSongInfoListener listener){
        mListeners.add(listener);
        return this;
    }

    public DashradioMetadataParser removeListener(@NonNull OnNewSongInfoListener listener){
        mListeners.remove(listener);
        return this;
    }

    @Nullable
    public CurrentSong getLastSongInfo(){
        return mCurrentSong;
    }

    public void startListening() {
        mListening = true;
        // Bumping the generation makes any poll scheduled by an earlier chain do nothing, so
        // restarting never leaves two chains running: start (gen 1) schedules a poll for 30 s, a
        // restart at 10 s sets gen 2, and at 30 s the old poll sees 1 != 2 and stops.
        mListenGeneration++;
        requestMetadataUpdate(false);
    }

    public void stopListening() {
        // Pending polls are not removed; they check mListening when they fire and skip the fetch.
        mListening = false;
    }

    public void requestMetadataSingleUpdate() {
        // Notifies listeners even if the song is unchanged and schedules no follow-up fetch.
        requestMetadataUpdate(true);
    }

    private Runnable RUNNABLE_POLL_FOR_METADATA_UPDATE = new Runnable() {
        @Override
        public void run() {
            if(mListening) {
                requestMetadataUpdate(false);
            }
        }
    };

    /**
     * A poll runs only if listening has not been restarted since the fetch that scheduled it.
     */
    private void schedulePoll(long delayMillis, final int generation) {
        AsyncTaskManager.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (generation == mListenGeneration) {
                    RUNNABLE_POLL_FOR_METADATA_UPDATE.run();
                }
            }
        }, delayMillis);
    }

    private void requestMetadataUpdate(final boolean singleUpdate) {
        // Captured at request time so the reply's follow-up poll belongs to the chain that sent
        // the request.
        final int generation = mListenGeneration;
        getXMLSongInfoFromUrl(mMetadataUrl, new SongInfoUpdateListener() {
            @Override
            public void onUpdateSuccess(@NonNull CurrentSong currentSong) {
                processCurrentSongInfo(currentSong, singleUpdate, generation);
            }

            @Override
            public void onUpdateFailure() {
                try{
                    for(OnNewSongInfoListener listener : mListeners){
                        try{
                            listener.onSongInfoUpdateFailed();
                        }
                        catch (Exception ignored){
                        }
                    }
                }
                catch (Exception ignored){
                }
                // Single updates never retry, and no retry is scheduled once stopListening has
                // been called.
                if(mListening && !singleUpdate) {
                    // retry in 2.5 seconds
                    schedulePoll(2500, generation);
                }
            }
        });
    }

    private void processCurrentSongInfo(@Nullable final CurrentSong currentSong, final boolean singleUpdate, final int generation) {
        // Success replies arrive on the UI thread, so the comparison and scheduling are re-run on
        // a worker thread.
        if(AsyncTaskManager.isUiThread()){
            AsyncTaskManager.getInstance().runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    processCurrentSongInfo(currentSong, singleUpdate, generation);
                }
            });
            return;
        }

        // An incomplete song is logged and dropped without scheduling another poll, so continuous
        // listening ends until startListening is called again.
        if(currentSong == null || currentSong.getDateWhen() == null || currentSong.getTitle() == null
                || currentSong.getArtist() == null || currentSong.getDuration()==null) {
            Logr.e(TAG, "Error getting new song information.");
            return;
        }

        boolean hasInfoChanged =
                mCurrentSong == null ||
                !mCurrentSong.getDateWhen().equals(currentSong.getDateWhen()) ||
                !mCurrentSong.getTitle().equals(currentSong.getTitle()) ||
                !mCurrentSong.getArtist().equals(currentSong.getArtist()) ||
                !mCurrentSong.getDuration().equals(currentSong.getDuration());

        if(hasInfoChanged || singleUpdate) {
            try {
                mCurrentSong = currentSong;
                AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // copy
                        for (OnNewSongInfoListener listener : new ArrayList<>(mListeners)) {
                            try {
                                listener.onNewSongInfo(currentSong);
                            }
                            catch (Exception ignored){
                            }
                        }
                    }
                });
            }
            catch (Exception e){
                Logr.e(TAG, "Error: "+e.getMessage());
            }
        }

        if(!singleUpdate) {
            int durationSeconds = 0;
            try{
                durationSeconds = Integer.parseInt(currentSong.getDuration());
            }
            catch (Exception ignored){
            }
            // Delay until one second after the song's end: a song that started 60 s ago with
            // duration "180" gives 180000 + 1000 - 60000 = 121000 ms.
            long when = currentSong.getDateWhen().getTime() + (durationSeconds * 1000) + 1000 - new Date().getTime();
            if (when <= 0) {
                // A song already past its end, or one with an unparsable duration counted as 0
                // that started over a second ago, is rechecked after 5 seconds.
                when = 5000;
            }
            schedulePoll(when, generation);
        }
    }

    /**
     * Errors while building or queueing the request are swallowed without calling the listener, so
     * no retry follows.
     */
    private static void getXMLSongInfoFromUrl(@NonNull String url, final SongInfoUpdateListener listener) {
        try {
            StringRequest strRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String xmlData) {
                    getMetadataFromXML(xmlData, listener);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) {
                        listener.onUpdateFailure();
                    }
                }
            });
            RequestBuilder.getInstance().getRequestQueue().add(strRequest);
        } catch (Exception e) {}
    }

    private static void getMetadataFromXML(final String xmlData, final SongInfoUpdateListener listener) {
        // Parsing runs on a worker thread; every outcome, including a thrown exception, reaches
        // the listener on the UI thread.
        AsyncTaskManager.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    XMLParser.parseCurrentSongFeed(xmlData, new XMLParser.CurrentSongFeedCallback() {
                        @Override
                        public void onSuccess(final CurrentSong currentSong) {
                            AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onUpdateSuccess(currentSong);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logr.e(TAG, "error getting metadata");
                                    if (listener != null) {
                                        listener.onUpdateFailure();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    final String errorMsg = e.getMessage();
                    AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logr.e(TAG, "error getting metadata: " + errorMsg);
                            if (listener != null) {
                                listener.onUpdateFailure();
                            }
                        }
                    });
                }
            }
        });
    }
}
