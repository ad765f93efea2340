/*
 * Plays the radio stream in a bound Android service and keeps a media session, a foreground
 * notification and audio focus in step with it. Binding sends ACTION_START through handleIntent,
 * which creates a metadata parser for the current channel and a MediaPlayer that prepares the
 * stream asynchronously. onPrepared then calls mediaPlayerStart, which needs audio focus before it
 * plays, starts the parser and posts the notification. Media buttons, session callbacks and focus
 * changes all lead to the shared play/pause toggle or to stop. Unbinding, stream completion or a
 * failed setup send ACTION_STOP, which releases player, session, parser and focus and stops the
 * service.
 */
package de.norrebex.joinr.dashradio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import de.norrebex.joinr.api.xml.models.CurrentSong;
import de.norrebex.joinr.dashradio.channel.DashradioChannelSelector;
import de.norrebex.joinr.services.parents.BoundService;
import de.norrebex.joinr.utils.Logr;

public class DashradioMusicService extends BoundService implements AudioManager.OnAudioFocusChangeListener, DashradioMetadataParser.OnNewSongInfoListener{

    private static final String TAG = "MUSIC_SERVICE";

    private static final String MEDIA_SESSION_TAG = "DashradioMusicService.MEDIA_SESSION_TAG";

    public static final String ACTION_START = "DashradioMusicService.ACTION_START";

    public static final String ACTION_PAUSE = "DashradioMusicService.ACTION_PAUSE";

    public static final String ACTION_STOP = "DashradioMusicService.ACTION_STOP";

    /**
     * The same id is used in every startForeground call, so each call replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 201605141;

    /**
     * Set only when a transient focus loss interrupted running playback, so that regaining focus
     * resumes it; a permanent loss clears it.
     */
    private boolean stoppedWhilePlaying = false;

    private MediaPlayer mMediaPlayer;

    private MediaSessionCompat mMediaSession;

    private DashradioMetadataParser mMetadataParser;

    /**
     * Latest song reported by the metadata parser, passed into every notification; while null, the
     * notification shows the channel instead.
     */
    private CurrentSong mCurrentSong;

    @Override
    protected ServiceBinder<?> getServiceBinder() {
        return new ServiceBinder<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding starts playback and unbinding stops it, so the service plays only while a client
        // is bound.
        handleIntent(new Intent(ACTION_START));
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        handleIntent(new Intent(ACTION_STOP));
        return super.onUnbind(intent);
    }

    public void handleIntent(Intent intent) {
        if(intent == null) return;

        // A missing action becomes the empty string, which matches no case and is ignored.
        String action = intent.getAction() != null ? intent.getAction() : "";

        switch (action) {
            case Intent.ACTION_MEDIA_BUTTON:
                // The session may not exist yet when a media button arrives, so it is created
                // before the button intent is passed to it.
                setupMediaSession();
                MediaButtonReceiver.handleIntent(mMediaSession, intent);
                break;
            case ACTION_START:
                handleActionPlay();
                // The session is null here if preparing the stream failed, because teardown
                // already ran ACTION_STOP inside handleActionPlay and released everything; the
                // foreground notification is then skipped.
                if (mMediaSession != null) {
                    startForeground(NOTIFICATION_ID, DashradioNotificationManager.setupNotification(getApplicationContext() , mMediaSession, mCurrentSong));
                }
                break;
            case ACTION_PAUSE:
                handleActionPlayPause();
                break;
            case ACTION_STOP:
                releaseAll();
                stopSelf();
                break;
        }
    }

    /**
     * Each resource is null-checked, so this also works on a partly built state or when called
     * twice. The parser is stopped first so song updates stop arriving, and audio focus is
     * abandoned last.
     */
    private void releaseAll() {
        if(mMetadataParser != null) {
            mMetadataParser.stopListening();
            mMetadataParser = null;
        }

        stopForeground(true);

        DashradioHelper.getInstance().callDashradioStop();
        
        /* stop dashlytics event*/
        DashlyticsManager.stopAllRunningEvents();
        
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Goes through handleIntent so that error paths stop the service the same way unbinding does.
     */
    private void teardown() {
        handleIntent(new Intent(ACTION_STOP));
        Logr.e(TAG, "teardown");
    }

    @Override
    public void onNewSongInfo(@NonNull CurrentSong currentSong) {
        mCurrentSong = currentSong;

        if (mMediaPlayer != null && mMediaSession != null) {
            startForeground(NOTIFICATION_ID, DashradioNotificationManager.setupNotification(getApplicationContext() , mMediaSession, mCurrentSong));

            if (!mMediaPlayer.isPlaying()) {
                stopForeground(false);
            }
        }
    }

    private void setupMediaPlayer(String streamURL) {
        // Only one player exists per service run; later calls return early until releaseAll clears
        // the field.
        if (mMediaPlayer != null) {
            return;
        }

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off, so the stream keeps
        // playing.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only the error codes named below are spelled out; any other code is logged as
                // "-".
                String whatString = "-";
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        whatString = "unknown";
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        whatString = "server died";
                        break;
                }

                String extraString = "-";
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        extraString = "IO";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        extraString = "malformed";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        extraString = "unsupported";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        extraString = "timed out";
                        break;
                }

                Logr.e(TAG, "on error listener called: "+whatString+", "+extraString);
                // Returning false leaves the error unhandled, so MediaPlayer goes on to call the
                // completion listener, which tears the service down.
                return false;
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logr.e(TAG, "on completion listener called");
                teardown();
            }
        });

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins only once asynchronous preparation finishes, and only if audio
                // focus is granted then.
                mediaPlayerStart();
            }
        });

        // The session is created before the data source is set, so it exists when the notification
        // is posted after preparation.
        setupMediaSession();

        try {
            mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(streamURL));
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logr.e(TAG, "error preparing media player: "+e.getLocalizedMessage());
            teardown();
        }
    }

    private void setupMediaSession() {
        if(mMediaSession == null) {
            mMediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);
            // Media button events go to the app's MediaButtonReceiver; the flags let this session
            // take hardware buttons and transport controls.
            mMediaSession.setMediaButtonReceiver(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(), PlaybackStateCompat.ACTION_PLAY));
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    // Play and pause both toggle through DashradioHelper, so either callback flips
                    // the current state instead of forcing one.
                    DashradioHelper.dashradioPlayPause(getApplicationContext());
                }

                @Override
                public void onPause() {
                    super.onPause();
                    DashradioHelper.dashradioPlayPause(getApplicationContext());
                }

                @Override
                public void onStop() {
                    super.onStop();
                    DashradioHelper.dashradioStop(getApplicationContext());
                }
            });
        }
    }

    private boolean requestAudioFocus() {
        try {
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // True only when focus is granted; any other result or any exception gives false.
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            // do nothing
        }

        return false;
    }

    private void mediaPlayerStart() {
        if (mMediaPlayer != null) {
            // Without focus the player is not started, the steps below are skipped and the
            // buttons show that the radio is not playing.
            if (!requestAudioFocus()) {
                DashradioHelper.getInstance().callDashradioPause();
                return;
            }
            mMediaPlayer.start();

            DashradioHelper.getInstance().callDashradioPlay();

            /* start dashlytics event */
            DashlyticsManager.logStationStarted();
            
            // Posted after callDashradioPlay, so the notification is built once the helper has
            // been told that playback started.
            startForeground(NOTIFICATION_ID, DashradioNotificationManager.setupNotification(getApplicationContext() , mMediaSession, mCurrentSong));


            // The parser is created in handleActionPlay before the player, and is null only after
            // releaseAll.
            if (mMetadataParser != null) {
                mMetadataParser.startListening();
            }
        }
    }

    private void mediaPlayerPause() {
        try {
            // If the player is null or pause throws, the exception is swallowed, and the helper
            // call, analytics, notification update and parser stop still run.
            mMediaPlayer.pause();
        } catch (Exception e) {
            // do nothing
        }

        DashradioHelper.getInstance().callDashradioPause();

        /* stop dashlytics event */
        DashlyticsManager.logStationStopped();

        /* update notification for pause/play button */
        startForeground(NOTIFICATION_ID, DashradioNotificationManager.setupNotification(getApplicationContext() , mMediaSession, mCurrentSong));
        stopForeground(false);

        if (mMetadataParser != null) {
            mMetadataParser.stopListening();
        }
    }

    private void handleActionPlay() {
        if (mMediaPlayer != null) {
            // An existing player that is not playing is resumed through the toggle; a playing one
            // is left alone, so repeated starts have no effect.
            if (!isPlaying()) {
                handleActionPlayPause();
            }
            return;
        }

        // The parser must exist before the player is set up, because mediaPlayerStart starts it
        // once preparation completes.
        mMetadataParser = new DashradioMetadataParser(DashradioChannelSelector.getInstance().
                getCurrentSongUrl()).addListener(this);

        setupMediaPlayer(DashradioChannelSelector.getInstance().getStreamUrl());
    }

    private void handleActionPlayPause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mediaPlayerPause();
            } else {
                mediaPlayerStart();
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Full volume is restored after ducking; playback restarts only if a transient
                // loss interrupted it.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    try {
                        mMediaPlayer.setVolume(1.0f, 1.0f);
                    } catch (Exception e1) {
                        // do nothing
                    }
                }

                if (stoppedWhilePlaying) {
                    stoppedWhilePlaying = false;
                    mediaPlayerStart();
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    try {
                        // Ducking lowers both channels to 40 percent volume while another app
                        // briefly needs audio output.
                        mMediaPlayer.setVolume(0.4f, 0.4f);
                    } catch (Exception e1) {
                        // do nothing
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Records whether playback was running, so the next AUDIOFOCUS_GAIN can restart
                // it.
                stoppedWhilePlaying = (mMediaPlayer != null) && mMediaPlayer.isPlaying();
                mediaPlayerPause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses without recording anything, so regaining focus later
                // does not restart playback.
                stoppedWhilePlaying = false;
                mediaPlayerPause();
                break;
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Takes effect only while a parser exists, between ACTION_START and ACTION_STOP; otherwise the
     * listener is not added.
     */
    public void registerSongInfoListener(@NonNull DashradioMetadataParser.OnNewSongInfoListener listener) {
        try {
            if (mMetadataParser != null) {
                mMetadataParser.addListener(listener);
            }
        } catch (Exception e) {
            Logr.e("DASH_MUSIC_SERVICE" ,"failed to add song info listener: " + e.getLocalizedMessage());
        }
    }

    public void unregisterSongInfoListener(@NonNull DashradioMetadataParser.OnNewSongInfoListener listener) {
        try {
            if (mMetadataParser != null) {
                mMetadataParser.removeListener(listener);
            }
        } catch (Exception e) {
            Logr.e("DASH_MUSIC_SERVICE" ,"failed to remove song info listener: " + e.getLocalizedMessage());
        }
    }

    public void requestSongInfoUpdate() {
        try {
            if (mMetadataParser != null) {
                mMetadataParser.requestMetadataSingleUpdate();
            }
        } catch (Exception e) {
            Logr.e("DASH_MUSIC_SERVICE" ,"failed to remove song info listener: " + e.getLocalizedMessage());
        }
    }

    @Nullable
    public CurrentSong getLastSongInfoIfAvailable() {
        try {
            if (mMetadataParser != null) {
                return mMetadataParser.getLastSongInfo();
            }
        } catch (Exception e) {
            Logr.e("DASH_MUSIC_SERVICE" ,"failed to remove song info listener: " + e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public void onSongInfoUpdateFailed() {

    }
}
