/*
 * Fragment form of the radio tile, with the same playback and song display as DashRadioButtonView.
 * It differs in three ways. The whole root is clickable with a background animation, views are
 * bound in onCreateView, and registrations are dropped in onDestroyView. It sends no tutorial
 * trigger on tap.
 */
package de.norrebex.joinr.dashradio.views;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.xml.models.CurrentSong;
import de.norrebex.joinr.dashradio.DashradioHelper;
import de.norrebex.joinr.dashradio.DashradioMetadataParser;
import de.norrebex.joinr.dashradio.channel.DashradioChannelSelector;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.Locale;

public class DashradioButtonFragment extends Fragment implements DashradioHelper.DashradioPlaybackCallback, DashradioMetadataParser.OnNewSongInfoListener {

    private static final int ICON_PLAY = R.drawable.dash_logo_play;
    private static final int ICON_PAUSE = R.drawable.dash_logo_pause;

    @BindView(R.id.dashradio_button_title)
    TextView title;

    @BindView(R.id.dashradio_button_subtitle)
    TextView subtitle;

    @BindView(R.id.dashradio_button_playpause_layout)
    View playpauseButton;

    @BindView(R.id.dashradio_button_playpause_img)
    ImageView playpauseImg;

    @BindView(R.id.dashradio_button_playpause_progress)
    ProgressBar playpauseProgress;

    /**
     * Kept from onCreateView so init can attach the click handling to it.
     */
    private View root;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_dashradio_button, container, false);

        // Binding must come before init(), which reads the bound fields.
        ButterKnife.bind(this, root);
        init();

        return root;
    }

    private void init() {
        ViewUtils.prepareViewsForMarquee(new View[]{title, subtitle});

        // The background animation and click listener both target the whole root, so a tap
        // anywhere on the fragment toggles playback.
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{root});
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDashradioButtonClick();
            }
        });

        subtitle.setVisibility(View.VISIBLE);

        // Zero duration hides the spinner at once.
        playpauseProgress.animate().alpha(0f).setDuration(0).start();

        DashradioHelper.getInstance().registerCallback(this);
        // Sets the look from the current player state instead of waiting for the first callback.
        if (DashradioHelper.isDashradioPlaying()) {
            onDashradioPlay();
        } else {
            onDashradioStop();
        }
    }

    @Override
    public void onDestroyView() {
        // Both registrations are dropped here, so the helper stops calling into views that are
        // being torn down.
        DashradioHelper.getInstance().unregisterCallback(this);
        DashradioHelper.getInstance().unregisterSongInfoListener(this);
        super.onDestroyView();
    }

    @Override
    public void onNewSongInfo(@NonNull CurrentSong newSong) {
        // Without a title nothing changes. With an artist, the localized "by" text is appended
        // after a space.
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

    protected void onDashradioButtonClick() {
        playpauseProgress.animate().alpha(1f).setDuration(50).start();
        playpauseImg.animate().alpha(0f).setDuration(50).start();
        try {
            // Passes the host activity as context. Any exception falls back to the stopped look.
            DashradioHelper.dashradioPlayPause(getActivity());
        } catch (Exception e) {
            onDashradioStop();
        }
    }

    @Override
    public void onSongInfoUpdateFailed() {
        // nothing
    }

    @Override
    public void onDashradioPlay() {
        // The spinner and icon fade back after 200 ms, undoing the 50 ms swap made on tap.
        playpauseProgress.animate().alpha(0f).setDuration(200).setStartDelay(200).start();
        playpauseImg.animate().alpha(1f).setDuration(200).setStartDelay(200).start();
        playpauseImg.setImageResource(ICON_PAUSE);
        String channelName = DashradioChannelSelector.getInstance().getChannelName();
        if (!TextUtils.isEmpty(channelName)) {
            title.setText(channelName);
        }
        subtitle.setVisibility(View.GONE);

        // Registered before the cache check, so a later update still arrives. If there is no
        // cached song, an update is requested.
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

        // Pause stops song updates but leaves the title and subtitle as they are.
        DashradioHelper.getInstance().unregisterSongInfoListener(this);
    }

    @Override
    public void onDashradioStop() {
        playpauseProgress.animate().alpha(0f).setDuration(200).setStartDelay(200).start();
        playpauseImg.animate().alpha(1f).setDuration(200).setStartDelay(200).start();
        playpauseImg.setImageResource(ICON_PLAY);
        // Stop also resets the title and the prompt to play, which pause does not.
        title.setText(R.string.home_dashradio_text_title);
        subtitle.setText(R.string.home_dashradio_text_click_to_play);
        subtitle.setVisibility(View.VISIBLE);

        DashradioHelper.getInstance().unregisterSongInfoListener(this);
    }


}
