/*
 * Holds the failure handling shared by the add-favorite and remove-favorite requests, while each
 * subclass supplies its own onSuccess. On failure it moves to the UI thread, dismisses the
 * activity's loading dialog if there is one, shows an alert chosen by error type and enables the
 * contact button again. This makes the button usable again after a failed request, just as the
 * subclasses do after a success.
 */
package de.norrebex.joinr.activities.profile;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.ViewUtils;

/**
 * Simple Api Callback for add Favorite and remove Favorites API Request
 */
abstract class FavoriteCallback implements API.ApiCallback2 {
    /**
     * The profile screen whose context, loading dialog and contact button the failure path uses.
     */
    final ProfileActivity activity;

    FavoriteCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(ApiErrorType apiErrorType, int i) {
        activity.runOnUiThread(() -> {
            if (activity.mLoadingDialog != null) {
                activity.mLoadingDialog.dismiss();
            }
            // A null error type is mapped to ERROR_UNKNOWN, which reaches the default alert.
            // Without this mapping, a switch on a null enum would throw NullPointerException.
            switch (apiErrorType != null ? apiErrorType : ApiErrorType.ERROR_UNKNOWN) {
                case ERROR_NO_CONNECTION:
                    DialogUtils.showNoConnectionAlertDialog(activity.mContext);
                    break;
                case ERROR_TIMEOUT:
                    DialogUtils.showTimeoutAlertDialog(activity.mContext);
                    break;
                case ERROR_NOT_FOUND:
                    // user not found
                    DialogUtils.showAlertDialog(activity.mContext, R.string.error_favorites_not_found);
                    break;
                // A conflict shows the remove-specific message, whichever request failed.
                case ERROR_CONFLICT:
                    DialogUtils.showAlertDialog(activity.mContext, R.string.error_favorites_remove_conflict);
                    break;
                case ERROR_ALREADY_EXISTS:
                    // cannot add to favorites: user is already marked as favorite
                    DialogUtils.showAlertDialog(activity.mContext, R.string.error_favorites_add_already_exists);
                    break;
                default:
                    DialogUtils.showDefaultAlertDialog(activity.mContext);
            }
            // This runs after every branch, including the default one, because the click handler
            // disabled the button before sending the request.
            ViewUtils.setButtonEnabled(activity.contactButton, true);
        });
    }
}
