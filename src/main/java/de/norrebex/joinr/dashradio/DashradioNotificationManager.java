/*
 * Builds the foreground notification for radio playback and keeps the media session in step with
 * it. setupNotification first pushes the current playback state and the song or channel metadata
 * onto the session. It then builds a MediaStyle notification tied to that session, with a
 * play-or-pause action and a close action. The actions are broadcasts to MediaButtonReceiver that
 * carry an integer key code, so notification taps take the same path as other media buttons. All
 * methods are static and keep no state, and the play state is read from DashradioHelper on each
 * call.
 */
package de.norrebex.joinr.dashradio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.api.xml.models.CurrentSong;
import de.norrebex.joinr.dashradio.channel.DashradioChannelSelector;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.Locale;

public class DashradioNotificationManager {

    private static void setupMediaSession(@NonNull final Context context, @NonNull final MediaSessionCompat mediaSession, @Nullable CurrentSong currentSong) {
        // All four transport actions are advertised, so controllers can offer play, pause and stop
        // whatever the current state.
        PlaybackStateCompat.Builder playbackState = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
        );

        int playPauseState;
        if(DashradioHelper.isDashradioPlaying()) {
            playPauseState = PlaybackStateCompat.STATE_PLAYING;
        } else {
            playPauseState = PlaybackStateCompat.STATE_PAUSED;
        }

        int apiVersion = Build.VERSION.SDK_INT;

        // A position of -1 marks the position as unknown, which fits a live stream; speed 1 is
        // normal playback.
        playbackState.setState(playPauseState, -1, 1f);

        mediaSession.setPlaybackState(playbackState.build());

        final android.support.v4.media.MediaMetadataCompat.Builder _metadataBuilder = new android.support.v4.media.MediaMetadataCompat.Builder();
        // Song metadata is used only when the title is non-empty; otherwise the channel name takes
        // the title's place.
        if(currentSong != null && !TextUtils.isEmpty(currentSong.getTitle())) {

            _metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.getTitle());

            if(!TextUtils.isEmpty(currentSong.getArtist())) {
                _metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.getArtist());
            }

            if(!TextUtils.isEmpty(currentSong.getAlbum())) {
                _metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentSong.getAlbum());
            }

            // The builder is shared with this callback: whenever the loader reports back, it adds
            // the cover, or the bundled background image on error, and publishes the metadata
            // again. Until then, the set at the end of this method publishes the text fields.
            PicassoImageLoader.getInstance(context).loadBitmap(currentSong.getCover(), new PicassoImageLoader.OnBitmapListener() {
                @Override
                public void onBitmap(@NonNull Bitmap bitmap) {
                    _metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                    mediaSession.setMetadata(_metadataBuilder.build());
                }

                @Override
                public void onError() {
                    _metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(context.getResources(), R.drawable.login_bg));
                    mediaSession.setMetadata(_metadataBuilder.build());
                }
            });

        } else {

            final String dashradioChannelName = DashradioChannelSelector.getInstance().getChannelName();

            // An empty channel name falls back to the generic radio title string.
            _metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, TextUtils.isEmpty(dashradioChannelName) ? context.getResources().getString(R.string.home_dashradio_text_title) : dashradioChannelName);
            _metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, context.getResources().getString(R.string.notification_powered_by_dashradio));
            _metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(context.getResources(), R.drawable.login_bg));

        }

        mediaSession.setMetadata(_metadataBuilder.build());
        // Activating the session lets the system route media buttons to it and show it in media
        // controls.
        mediaSession.setActive(true);
    }

    public static Notification setupNotification(@NonNull final Context context, @NonNull final MediaSessionCompat mediaSession, @Nullable final CurrentSong currentSong) {

        setupMediaSession(context, mediaSession, currentSong);

        // Tapping the notification opens TabActivity; FLAG_UPDATE_CURRENT reuses one PendingIntent
        // across rebuilds.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, TabActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        String currentSongName = null;

        // With title and artist, the text is the title, a space, then the dashradio_string_by
        // format filled with the artist. A title alone shows just the title, and with no title the
        // powered-by string is used.
        if(currentSong != null && !TextUtils.isEmpty(currentSong.getTitle())) {
            currentSongName = currentSong.getTitle();
            if(!TextUtils.isEmpty(currentSong.getArtist())) {
                currentSongName += " "+ String.format(Locale.getDefault(), context.getResources().getString(R.string.dashradio_string_by), currentSong.getArtist());
            }

        }

        final String dashradioChannelName = DashradioChannelSelector.getInstance().getChannelName();

        final android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_DASHRADIO");

        builder.setSmallIcon(R.drawable.joinr_logo);

        // The first action is play or pause depending on the current state, and
        // setShowActionsInCompactView(0) shows only that action in the collapsed view; close
        // appears only when expanded.
        builder
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(TextUtils.isEmpty(dashradioChannelName) ? context.getResources().getString(R.string.notification_joinr_radio) : dashradioChannelName)
                .setContentText(TextUtils.isEmpty(currentSongName) ? context.getResources().getString(R.string.notification_powered_by_dashradio) : currentSongName)
                .setShowWhen(false)
                .setContentIntent(pendingIntent)
                .addAction(DashradioHelper.isDashradioPlaying() ? generateActionPause(context) : generateActionPlay(context))
                .addAction(generateActionStop(context))
                .setStyle(
                        new NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionToken())
                                .setShowActionsInCompactView(0));

        return builder.build();
    }

    /**
     * Play and Pause differ only in icon and label, since both pending intents carry the
     * play/pause key code and so either one toggles.
     */
    private static android.support.v4.app.NotificationCompat.Action generateActionPlay(@NonNull final Context context) {
        return
                new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.ic_action_av_play_arrow, "Play", generateActionPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)).build();
    }

    private static android.support.v4.app.NotificationCompat.Action generateActionPause(@NonNull final Context context) {
        return
                new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.ic_action_av_pause, "Pause", generateActionPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)).build();

    }

    private static android.support.v4.app.NotificationCompat.Action generateActionStop(@NonNull final Context context) {
        return
                new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.ic_action_navigation_close, "Close", generateActionPendingIntent(context, PlaybackStateCompat.ACTION_STOP)).build();

    }

    private static PendingIntent generateActionPendingIntent(Context context, long action) {

        // stop maps to the stop key, every other action toggles play/pause
        int _keyCode = (int)action != PlaybackStateCompat.ACTION_STOP ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE : KeyEvent.KEYCODE_MEDIA_STOP;

        // The key code doubles as request code, so play/pause and stop get separate
        // PendingIntents. With a single request code, FLAG_UPDATE_CURRENT would merge them into
        // one intent whose extra is overwritten by the last one built.
        return PendingIntent.getBroadcast(context, _keyCode,
                new Intent(context, MediaButtonReceiver.class)
                        .setAction(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, _keyCode)
                , PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
