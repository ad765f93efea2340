/*
 * Radio tile view that toggles playback and shows either a prompt to play or the channel name with
 * the current song. Every constructor inflates the layout into this view. onFinishInflate binds
 * the fields and registers for playback callbacks; the framework calls it when this view is itself
 * inflated from XML. The tile then matches its look to whether the radio is playing. While playing
 * it also listens for song info, and it drops both registrations when detached.
 */
package de.norrebex.joinr.dashradio.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.xml.models.CurrentSong;
import de.norrebex.joinr.dashradio.DashradioHelper;
import de.norrebex.joinr.dashradio.DashradioMetadataParser;
import de.norrebex.joinr.dashradio.channel.DashradioChannelSelector;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.Locale;

public class DashRadioButtonView extends ConstraintLayout implements DashradioHelper.DashradioPlaybackCallback, DashradioMetadataParser.OnNewSongInfoListener {

    /**
     * Play icon is shown when stopped or paused, and the pause icon while playing.
     */
    private static final int ICON_PLAY = R.drawable.dash_logo_play;
    private static final int ICON_PAUSE = R.drawable.dash_logo_pause;

    @BindView(R.id.dashradio_button_title)
    TextView title;

    @BindView(R.id.dashradio_button_subtitle)
    TextView subtitle;

    @BindView(R.id.dashradio_button_playpause_img)
    ImageView playpauseImg;

    @BindView(R.id.dashradio_button_playpause_progress)
    ProgressBar playpauseProgress;

    /**
     * Set in onFinishInflate and released in onDetachedFromWindow.
     */
    private Unbinder mUnbinder;


    public DashRadioButtonView(Context context) {
        super(context);
        init(context);
    }

    public DashRadioButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DashRadioButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Attaches the layout's views as children of this view.
        LayoutInflater.from(context).inflate(R.layout.view_dashradio_button, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must run before init(), which reads the bound fields.
        mUnbinder = ButterKnife.bind(this);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before unbind keeps callbacks from reaching fields that unbind sets to
        // null.
        DashradioHelper.getInstance().unregisterCallback(this);
        DashradioHelper.getInstance().unregisterSongInfoListener(this);
        super.onDetachedFromWindow();
        mUnbinder.unbind();
    }

    private void init() {
        ViewUtils.prepareViewsForMarquee(new View[]{title, subtitle});
        subtitle.setVisibility(View.VISIBLE);

        // Zero duration hides the spinner immediately without a visible fade.
        playpauseProgress.animate().alpha(0f).setDuration(0).start();

        DashradioHelper.getInstance().registerCallback(this);
        // Applies the current state now, so the tile matches the player without waiting for a
        // callback.
        if (DashradioHelper.isDashradioPlaying()) {
            onDashradioPlay();
        } else {
            onDashradioStop();
        }
    }

    @Override
    public void onNewSongInfo(@NonNull CurrentSong newSong) {
        // Songs without a title are ignored, and the previous subtitle stays. The artist is added
        // through a localized format string: title "X" with artist "Y" gives "X " plus the
        // formatted "by" text.
        if (!TextUtils.isEmpty(newSong.getTitle())) {
            String info = newSong.getTitle();
            if (!TextUtils.isEmpty(newSong.getArtist())) {
                String by = String.format(Locale.getDefault(), getResources().getString(R.string.dashradio_string_by), newSong.getArtist());
                info += " " + by;
            }
            subtitle.setText(info);
            subtitle.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.bg_radio_tile_image)
    protected void onTileClick() {
        // Swaps the icon for the spinner within 50 ms while the request runs. The next play, pause
        // or stop callback fades them back after a 200 ms delay.
        playpauseProgress.animate().alpha(1f).setDuration(50).start();
        playpauseImg.animate().alpha(0f).setDuration(50).start();
        try {
            DashradioHelper.dashradioPlayPause(getContext());
        } catch (Exception e) {
            // If the toggle throws, the stopped look is applied so the spinner does not stay
            // visible.
            onDashradioStop();
        }

        // Every tap also passes the "dash_ad" trigger to the tutorial handler.
        TutorialTrigger.handleTrigger(getContext(), "dash_ad");
    }

    @Override
    public void onSongInfoUpdateFailed() {
        // nothing
    }

    @Override
    public void onDashradioPlay() {
        playpauseProgress.animate().alpha(0f).setDuration(200).setStartDelay(200).start();
        playpauseImg.animate().alpha(1f).setDuration(200).setStartDelay(200).start();
        playpauseImg.setImageResource(ICON_PAUSE);
        // The channel name replaces the title only when non-empty; otherwise the previous title
        // stays.
        String channelName = DashradioChannelSelector.getInstance().getChannelName();
        if (!TextUtils.isEmpty(channelName)) {
            title.setText(channelName);
        }
        // Hidden until onNewSongInfo shows a song with a title.
        subtitle.setVisibility(View.GONE);

        // Registers before checking the cache so later updates reach this view. Cached info is
        // shown at once; otherwise an update is requested.
        DashradioHelper.getInstance().registerSongInfoListener(this);
        CurrentSong songInfo = DashradioHelper.getInstance().getLastSongInfoIfAvailable();
        if (songInfo != null) {
            onNewSongInfo(songInfo);
        } else {
            DashradioHelper.getInstance().requestSongInfoUpdate();
        }
    }

    @Override
    public void onDashradioPause() {
        playpauseProgress.animate().alpha(0f).setDuration(200).setStartDelay(200).start();
        playpauseImg.animate().alpha(1f).setDuration(200).setStartDelay(200).start();
        playpauseImg.setImageResource(ICON_PLAY);

        // Pause keeps the channel title and last song text and only stops updates.
        DashradioHelper.getInstance().unregisterSongInfoListener(this);
    }

    @Override
    public void onDashradioStop() {
        playpauseProgress.animate().alpha(0f).setDuration(200).setStartDelay(200).start();
        playpauseImg.animate().alpha(1f).setDuration(200).setStartDelay(200).start();
        playpauseImg.setImageResource(ICON_PLAY);
        // Unlike pause, stop restores the default title and the prompt to play.
        title.setText(R.string.home_dashradio_text_title);
        subtitle.setText(R.string.home_dashradio_text_click_to_play);
        subtitle.setVisibility(View.VISIBLE);

        DashradioHelper.getInstance().unregisterSongInfoListener(this);
    }


}
