/*
 * Stand-in for UpdateSafeAppCompatActivity of the maker's update library (de.norrebex.petessoupdate,
 * the maker's own and never fetched): the AppCompatActivity every app activity derives from. It
 * tracks whether the activity is in the foreground; the update check it would run is left out,
 * since the stand-in update service never offers an update (see NorrebexUpdate).
 */
package de.norrebex.petessoupdate.activities;

import android.support.v7.app.AppCompatActivity;

public class UpdateSafeAppCompatActivity extends AppCompatActivity {

    private boolean mActivityVisible;

    @Override
    protected void onResume() {
        super.onResume();
        mActivityVisible = true;
    }

    @Override
    protected void onPause() {
        mActivityVisible = false;
        super.onPause();
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActivityVisible() {
        return mActivityVisible;
    }
}
