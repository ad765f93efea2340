/*
 * Stand-in for Twitter Kit's TwitterAuthClient (Fabric-era Twitter Kit 2.x, not served). This
 * build has no Twitter sign-in: authorize answers at once with a failure, as the real client does
 * when authorization cannot be started, and no sign-in result ever comes back to onActivityResult.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /** The request code of the real client's sign-in activity. */
    private static final int REQUEST_CODE = 140;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        callback.failure(new TwitterException("Authorize failed: no Twitter sign-in in this build."));
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no sign-in was started, so no result belongs to this client
    }
}
