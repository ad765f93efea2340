/*
 * Shows the static impressum layout under the standard toolbar and closes with a slide-right
 * animation on back.
 */
package de.norrebex.joinr.activities.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;

public class ImpressumActivity extends EasyContextActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before binding, so that the toolbar can be found and handed to
        // setBar.
        setContentView(R.layout.activity_impressum);
        ButterKnife.bind(this);
        setBar(toolbar);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
    }
}
