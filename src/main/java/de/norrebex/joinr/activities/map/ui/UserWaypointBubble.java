/*
 * Circular image view that shows either a user's profile picture or a waypoint's thumbnail, never
 * both, with a placeholder logo when neither is set. setUserId resolves an id to a User
 * asynchronously through ResourceHandler and then goes through setUser. setUser and setWaypoint
 * clear the other field and load the image via Picasso. mUserRequest is a generation counter
 * bumped by each setter and by setFallback, so a user lookup that finishes after a later change is
 * discarded. Image loads are posted to imageView and fall back to the placeholder, then to a plain
 * white circle, on failure.
 */
package de.norrebex.joinr.activities.map.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.parents.BoundCustomView;

public class UserWaypointBubble extends BoundCustomView {
    private User mUser = null;
    private Waypoint mWaypoint = null;
    /**
     * Generation number of the latest assignment; compared against the value captured when a user
     * lookup starts.
     */
    private int mUserRequest = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.map_user_waypoint_bubble;
    }

    @BindView(R.id.map_info_image)
    ImageView imageView;

    // ################################################## C O N S T R U C T O R S ###################

    public UserWaypointBubble(Context context) {
        super(context);
    }

    public UserWaypointBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserWaypointBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UserWaypointBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // ################################################## P U B L I C   A C C E S S O R S #######################

    @Nullable
    public User getUser() {
        return this.mUser;
    }

    @Nullable
    public Waypoint getWaypoint() {
        return this.mWaypoint;
    }

    public boolean isSet() {
        // A stored user that fails isValid does not count as set.
        return (mUser != null && mUser.isValid()) || mWaypoint != null;
    }

    public void setUserId(String userId) {
        // Asking again for the user already shown leaves the current image and state untouched.
        if (mUser != null && mUser.getId() != null && mUser.getId().equals(userId)) {
            Logr.d("UserWPBubble", "already assigned user " + mUser);
            return;
        } else {
            // Resets to the placeholder first, which also bumps mUserRequest before it is captured
            // below.
            setFallback();
        }

        if (!TextUtils.isEmpty(userId)) {
            final int request = mUserRequest;
            try {
                ResourceHandler.getInstance().getUser(getContext(), userId, new API.UserCallback() {
                    @Override
                    public void onSuccess(User user) {
                        // Example: the request captures 5, then setWaypoint raises the counter to
                        // 6; this result arrives with 5 != 6 and is dropped.
                        if (request == mUserRequest) {
                            setUser(user);
                        }
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType) {
                    }
                });
            } catch (Exception ex) {

            }
        }
    }

    public void setUser(User user) {
        mUserRequest++;
        if (user != null && user.isValid()) {
            // Same id keeps the current image, but mUserRequest has already been bumped, so
            // pending lookups are still cancelled.
            if (user.hasSameId(this.mUser)) {
                // already assigned
            } else {
                this.mUser = user;
                this.mWaypoint = null;
                setImageUrl(API.getProfileImageUrlx256(user));
            }
        } else {
            setFallback();
        }
    }

    public void setWaypoint(Waypoint waypoint) {
        mUserRequest++;
        if (waypoint != null) {
            this.mUser = null;
            this.mWaypoint = waypoint;
            Waypoint.WaypointImage image = waypoint.getImage();
            // A waypoint without an image, or with an empty thumbnail URL, shows the placeholder.
            setImageUrl(image != null ? image.getResourceThumbnailUrl() : null);
        } else {
            setFallback();
        }
    }

    // ################################################## O V E R R I D E N   M E T H O D S #######################

    @Override
    protected void afterViewsCreated() {
        // Starts the bubble empty, showing the placeholder image.
        setFallback();
    }

    // ################################################## M E T H O D S #############################

    private void setFallback() {
        mUserRequest++;
        mUser = null;
        mWaypoint = null;
        setImageFallback();
    }

    private void setImageUrl(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // Posting defers the load to the view's message queue on the UI thread.
            imageView.post(() -> {
                try {
                    PicassoImageLoader.getInstance(getContext())
                            .loadImageCircle(imageUrl, imageView, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    // A failed download shows the placeholder instead of leaving
                                    // the previous image.
                                    setImageFallback();
                                }
                            });
                } catch (Exception ex) {
                    setImageFallback();
                }
            });
        } else {
            setImageFallback();
        }
    }

    final void setImageFallback() {
        imageView.post(() -> {
            try {
                PicassoImageLoader.getInstance(getContext()).loadImageCircle(

                        R.drawable.joinr_logo_placeholder, imageView, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // Last resort when even the bundled placeholder cannot be loaded.
                                imageView.setImageResource(R.drawable.background_circle_white);
                            }

                        });
            } catch (Exception ex) {
                imageView.setImageResource(R.drawable.background_circle_white);
            }
        });

    }
}
