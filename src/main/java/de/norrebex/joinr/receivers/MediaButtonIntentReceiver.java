/*
 * Turns hardware media button broadcasts into dashradio playback calls. The play, pause and
 * play/pause keys all toggle playback, and the stop key stops it.
 */
package de.norrebex.joinr.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import de.norrebex.joinr.dashradio.DashradioHelper;
import de.norrebex.joinr.utils.Logr;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-up event is handled. A single press delivers both a down and an up
            // event, so it triggers exactly one action.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {

                Logr.e("MEDIA_BUTTON_RECEIVER", "media button key event: " + event.toString());

                // Any other key code leaves the switch without taking an action.
                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        DashradioHelper.dashradioPlayPause(context);
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_STOP: {
                        DashradioHelper.dashradioStop(context);
                        break;
                    }
                }

            }

        }

    }

}
