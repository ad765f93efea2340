/*
 * A settings screen that advertises a separate app. Tapping its image or its text opens that app's
 * store listing. The nested dialog offers the same action from other screens through the
 * DialogBase header layout. onCreate must inflate the layout and bind the views before init
 * attaches listeners to them.
 */
package de.norrebex.joinr.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.dialogs.DialogBase;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.ViewUtils;

public class DashradioAdvertiseActivity extends EasyContextActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * The image and the text below share one click listener, so both act as a single tap target.
     */
    @BindView(R.id.activity_dashradio_advertise_img)
    ImageView advertiseImg;
    @BindView(R.id.activity_dashradio_text_click_to_get)
    TextView advertiseTextClickToGet;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashradio_advertise);
        // Binding must follow setContentView, because the views do not exist before inflation;
        // init relies on these bound fields.
        ButterKnife.bind(this);
        setBar(toolbar);

        init();
    }

    /**
     * A dialog variant of the advert; its yes button opens the same store listing as the activity.
     */
    public static class DashradioAdvertiseDialog extends DialogBase {

        public DashradioAdvertiseDialog(Context context) {
            super(context);
        }

        @Override
        protected void init() {
            // The base init runs first so that the header and button fields are ready before they
            // are filled.
            super.init();

            head_background.setImageResource(R.drawable.loyality_dash_background);
            head_icon.setImageResource(R.drawable.dash_home);
            head_icon_big.setImageResource(R.drawable.side_menu_dashradio);
            head_title.setText(R.string.dashradio_text_no_commercials);
            // The short subtitle is swapped for a fixed-height scrolling one, so the longer advert
            // text fits without growing the dialog.
            head_subtitle.setVisibility(View.GONE);

            head_subtitle_fixed_height_scrollview.setVisibility(View.VISIBLE);
            head_subtitle_fixed_height.setText(R.string.dashradio_advertise_text);
            button_yes.setText(R.string.dashradio_show);
            button_no.setText(R.string.dialog_cancel);

        }

        @Override
        protected void onButtonYesClick() {
            super.onButtonYesClick();
            showDashradioInPlaystore(getContext());
        }
    }

    /**
     * Static so that both the activity and the nested dialog can call it. If no app can handle the
     * ACTION_VIEW intent, startActivity throws; that exception is logged rather than crashing the
     * screen.
     */
    private static void showDashradioInPlaystore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dashradio.dash"));
        try {
            context.startActivity(intent);
        } catch(Exception e) {
            Logr.e("DEBUG", "e: " + e.getLocalizedMessage());
        }
    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(advertiseImg, advertiseTextClickToGet);

        // mContext comes from the parent activity class; one listener instance serves both views.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDashradioInPlaystore(mContext);
            }
        };

        advertiseImg.setOnClickListener(onClickListener);
        advertiseTextClickToGet.setOnClickListener(onClickListener);

    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so the slide-out animation applies to this activity closing.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
    }

}
