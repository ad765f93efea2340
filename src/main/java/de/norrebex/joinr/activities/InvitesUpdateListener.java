/*
 * Reloads one InvitesActivity's invite list whenever ResourceUpdateCallback reports a new or
 * invalidated invite. Both events take the same path through queueUpdate.
 */
package de.norrebex.joinr.activities;

import de.norrebex.joinr.callbacks.ResourceUpdateCallback;

class InvitesUpdateListener extends ResourceUpdateCallback.ResourceUpdateListenerClass {
    final InvitesActivity invitesActivity;

    InvitesUpdateListener(InvitesActivity activity) {
        this.invitesActivity = activity;
    }

    @Override
    public void onInviteInvalidated(String inviteId) {
        // The invite id is not used, so any invalidation reloads the whole list.
        this.queueUpdate();
    }

    // Reloads the invites right away if the activity is visible, otherwise on its next resume
    private void queueUpdate() {
        if (this.invitesActivity.isActivityVisible()) {
            InvitesUpdateListener listener = this;
            this.invitesActivity.runOnUiThread(() -> {
                listener.invitesActivity.getInvites();
            });
        } else {
            // Being only a flag, several events received while the activity is hidden collapse
            // into a single pending reload.
            this.invitesActivity.mQueueUpdate = true;
        }
    }

    @Override
    public void onNewInvite(String groupId) {
        this.queueUpdate();
    }
}
