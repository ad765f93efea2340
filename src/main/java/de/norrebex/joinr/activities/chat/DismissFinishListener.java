/*
 * Finishes the activity of the given GroupLoadCallback when the dialog closes, so a failed group
 * load ends the chat; exceptions from finish are ignored.
 */
package de.norrebex.joinr.activities.chat;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnDismissListener {
    final GroupLoadCallback callback;

    DismissFinishListener(GroupLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            callback.activity.finish();
        } catch (Exception ignored) {
        }
    }
}
