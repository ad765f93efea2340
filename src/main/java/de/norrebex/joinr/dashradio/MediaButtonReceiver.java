/*
 * Handles media button broadcasts, including those from the notification actions, by reading an
 * integer key code from EXTRA_KEY_EVENT and handing play/pause or stop to DashradioHelper. Other
 * actions, other key codes and any exception are ignored.
 */
package de.norrebex.joinr.dashradio;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends android.support.v4.media.session.MediaButtonReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // A missing extra reads as 0, which matches neither case.
                final int keyCode = intent.getIntExtra(Intent.EXTRA_KEY_EVENT, 0);

                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        DashradioHelper.dashradioPlayPause(context);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        DashradioHelper.dashradioStop(context);
                        break;
                }
            }
        } catch (Exception e) {
            // do nothing
        }

    }

}
