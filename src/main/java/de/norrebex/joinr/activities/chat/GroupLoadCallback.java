/*
 * Receives the asynchronous result of loading the group named in the chat extra. On success it
 * dismisses the progress dialog, stores the group and runs initWithGroup. On failure it dismisses
 * the dialog and shows a default alert whose dismissal finishes the activity, because the chat
 * cannot start without a group.
 */
package de.norrebex.joinr.activities.chat;

import android.app.ProgressDialog;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.utils.DialogUtils;

class GroupLoadCallback implements API.GroupSingleCallback {
    final ChatActivity activity;
    final ProgressDialog progressDialog;

    GroupLoadCallback(ChatActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onSuccess(Group group) {
        // Both the dismissal and initWithGroup post to the UI thread, so the dialog is closed
        // before the chat is set up.
        dismissDialog();
        activity.mGroup = group;
        activity.initWithGroup();
    }

    private void dismissDialog() {
        // Posted because the calling thread is not known; errors from dismiss are ignored.
        activity.runOnUiThread(() -> {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {}
        });
    }

    @Override
    public void onFailure(ApiErrorType errorType, int errorCode) {
        activity.runOnUiThread(() -> {
            dismissDialog();
            DialogUtils.createDefaultAlertDialog(activity.mContext, false)
                    .setOnDismissListener(new DismissFinishListener(GroupLoadCallback.this));
        });
    }
}
