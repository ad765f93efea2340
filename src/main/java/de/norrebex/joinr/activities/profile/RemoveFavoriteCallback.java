/*
 * Handles a successful remove-from-favorites request from the profile screen. On the UI thread it
 * dismisses the loading dialog, shows the button as "not favorite" and enables it again, while
 * failures are handled by FavoriteCallback.
 */
package de.norrebex.joinr.activities.profile;

import de.norrebex.joinr.utils.ViewUtils;

class RemoveFavoriteCallback extends FavoriteCallback {
    /**
     * Holds the same activity object that is also passed to the superclass.
     */
    final ProfileActivity activity;

    RemoveFavoriteCallback(ProfileActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(() -> {
            if (activity.mLoadingDialog != null) {
                activity.mLoadingDialog.dismiss();
            }
            activity.setFavoriteButton(false);
            ViewUtils.setButtonEnabled(activity.contactButton, true);
        });
    }
}
