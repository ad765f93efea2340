/*
 * Reacts to favorite-added and favorite-removed events for any user, and mirrors only those for
 * the displayed user on the profile's contact button. Matching compares the event's user ID with
 * the ID of ProfileActivity.mCurrentUser, and a null user or ID never matches. ProfileActivity
 * registers this listener in onCreate and removes it in onDestroy.
 */
package de.norrebex.joinr.activities.profile;

import de.norrebex.joinr.callbacks.ResourceUpdateCallback;

class FavoriteUpdateListener extends ResourceUpdateCallback.ResourceUpdateListenerClass {
    final ProfileActivity activity;

    FavoriteUpdateListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFavoriteAdded(String userID) {
        // The superclass handler runs before the ID check, so it runs for every event.
        super.onFavoriteAdded(userID);
        if (activity.mCurrentUser != null && activity.mCurrentUser.getId() != null && activity.mCurrentUser.getId().equals(userID)) {
            // The button change is sent to the UI thread because setFavoriteButton touches views.
            activity.runOnUiThread(() -> {
                activity.setFavoriteButton(true);
            });
        }
    }

    @Override
    public void onFavoriteRemoved(String userID) {
        super.onFavoriteRemoved(userID);
        if (activity.mCurrentUser != null && activity.mCurrentUser.getId() != null && activity.mCurrentUser.getId().equals(userID)) {
            activity.runOnUiThread(() -> {
                activity.setFavoriteButton(false);
            });
        }
    }
}
