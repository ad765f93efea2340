/*
 * Abstract listener for FeedManager. It receives sorted feed lists, invite-check requests and
 * errors, and supplies the Context and SwipeRefreshLayout that the manager needs.
 */
package de.norrebex.joinr.feed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Feed;
import de.norrebex.joinr.utils.DialogUtils;

import java.util.List;

public abstract class FeedMangerCallback {

    public abstract void onNeedCheckForInvites();

    public abstract void onFeedUpdate(@NonNull List<Feed> feeds);

    /**
     * Default error handling shows a dialog chosen by error type, with a generic dialog for any
     * other type. It does nothing without a Context and swallows any exception raised while
     * showing the dialog.
     */
    protected void onError(@NonNull ApiErrorType errorType) {
        try {
            final Context context = getContext();
            if (context != null) {
                switch (errorType) {
                    case ERROR_NO_CONNECTION:
                        DialogUtils.showNoConnectionAlertDialog(context);
                        break;
                    case ERROR_TIMEOUT:
                        DialogUtils.showTimeoutAlertDialog(context);
                        break;
                    default:
                        DialogUtils.showDefaultAlertDialog(context);
                        break;
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Nullable
    public abstract Context getContext();

    /**
     * FeedManager clears this layout's refreshing state after a swipe-started load. A null return
     * skips that step.
     */
    @Nullable
    public abstract SwipeRefreshLayout getSwipeRefreshLayout();

}
