/*
 * Shows one user on the map in a bottom sheet: background image, profile image, name, status and
 * speed. loadUser fetches the user by id through ResourceHandler and passes the result to setUser.
 * setUser fills the views on the UI thread, or resets them to placeholders when the user is null
 * or invalid, and then always clears the speed through setUserLocation, so a location must be
 * pushed after the user. mUserId, mUser and mSuccessfullyLoaded are shared by these methods to
 * skip repainting the same user. Detaching from the window clears the loaded flag, so the next
 * load repaints.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.profile.ProfileActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

public class MapUserBottomSheet extends ConstraintLayout {


    @BindView(R.id.user_background_image)
    ImageView userBackgroundImage;
    @BindView(R.id.user_profile_image)
    ImageView userProfileImage;
    @BindView(R.id.user_name)
    TextView userNameTxt;
    @BindView(R.id.user_speed)
    TextView userSpeedTxt;
    @BindView(R.id.user_description)
    TextView userDescriptionTxt;

    /**
     * Set only in onFinishInflate, so it stays null until Android calls that callback for this
     * view.
     */
    private Unbinder mUnbinder;

    private String mUserId = null;
    private User mUser = null;
    private UserLocation mUserLocation = null;
    /**
     * True only after a valid user's views have actually been filled; together with mUserId and
     * mUser it lets loadUser and setUser return early for the user already shown.
     */
    private boolean mSuccessfullyLoaded = false;



    public MapUserBottomSheet(Context context) {
        super(context);
        init();
    }

    public MapUserBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapUserBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the annotated fields against the children that init inflated into this layout;
        // until this runs those fields are null.
        mUnbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag makes the next loadUser or setUser for the same user redraw after the
        // sheet is attached again.
        mSuccessfullyLoaded = false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Any exception from unbind, such as the IllegalStateException thrown when bindings were
        // already cleared, is swallowed so super.finalize still runs.
        try {
            if (mUnbinder != null) {
                mUnbinder.unbind();
            }
        } catch (Exception ex) {}

        super.finalize();
    }



    private void init() {
        // Converts 8dp to pixels for the current screen density; for example, at density 2.0 this
        // gives 16px, and the int cast truncates fractions.
        int defaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources().getDisplayMetrics());
        setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

        // Inflates with this view as the parent, so the layout's children become children of this
        // ConstraintLayout.
        inflate(getContext(), R.layout.view_map_bottom_sheet_user, this);
    }



    /**
     * Compares with the last requested id, which loadUser sets before its fetch finishes.
     */
    public boolean isShowingUser(String userId) {
        return mUserId != null && mUserId.equals(userId);
    }

    /**
     * Matches by id only; returns false when either user or the stored user's id is null.
     */
    public boolean isShowingUser(User user) {
        return  mUser != null && mUser.getId() != null &&
                user != null &&
                mUser.getId().equals(user.getId());
    }

    public void loadUser(String userId) {
        // The same id that is already fully painted skips the fetch. A null or empty id is ignored
        // and leaves the current content on screen.
        if (isShowingUser(userId) && mSuccessfullyLoaded) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Stored before the request, so isShowingUser(userId) is already true while the fetch is
        // in flight.
        mUserId = userId;

        // Both outcomes end in setUser; a failure passes null, which resets the sheet to
        // placeholders.
        ResourceHandler.getInstance().getUser(getContext(), mUserId, new API.UserCallback() {
            @Override
            public void onSuccess(User user) {
                setUser(user);
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
                setUser(null);
            }
        });
    }

    public void setUser(User user) {
        if (isShowingUser(user) && mSuccessfullyLoaded) {
            return;
        }

        try {
            // Stored even when null or invalid, so isShowingUser(User) then reflects the rejected
            // value.
            mUser = user;
            if (mUser != null && mUser.isValid()) {
                mUserId = user.getId();
                // When detached, nothing is drawn and mSuccessfullyLoaded stays false, so a later
                // call for the same user can still paint it.
                if (isAttachedToWindow()) {
                    // The posted lambda reads mUser when it runs, not when it is posted, so a
                    // newer setUser call before it runs is the one that gets painted.
                    AsyncTaskManager.getInstance().runOnUiThread(() -> {
                        // The placeholder goes in first so a previous user's background does not
                        // linger; if the background request fails or returns an empty url, the
                        // placeholder stays.
                        userBackgroundImage.setImageResource(JoinrThemeManager.getUserBackgroundPlaceholderId(getContext()));
                        API.getProfileImageBackground(mUser, new API.OnGetProfileImageBackgroundCallback() {
                            @Override
                            public void onSuccess(String url) {
                                try {
                                    if (!TextUtils.isEmpty(url)) {
                                        PicassoImageLoader.getInstance(getContext()).loadImage(url, userBackgroundImage);
                                    }
                                } catch (Exception exc) {  }
                            }

                            @Override
                            public void onError() {

                            }
                        });

                        // Same pattern for the profile image: placeholder first, and the remote
                        // image is loaded only when a non-empty url is returned.
                        userProfileImage.setImageResource(R.drawable.joinr_logo_placeholder);
                        final String profileImageUrl = API.getProfileImageUrlx128(mUser);
                        if (!TextUtils.isEmpty(profileImageUrl)) {
                            PicassoImageLoader.getInstance(getContext()).loadImage(profileImageUrl, userProfileImage);
                        }
                        userNameTxt.setText(mUser.getDisplayname());
                        userDescriptionTxt.setText(mUser.getStatusF(getResources().getString(R.string.profile_placeholder_status)));

                        ViewUtils.setOnClickBackgroundColorAnimation(userProfileImage);
                        userProfileImage.setOnClickListener((view) -> {
                            try {
                                // Uses the user captured by this setUser call and stores it in
                                // UserCache before starting ProfileActivity, which is given no
                                // extras.
                                UserCache.getInstance().setUser(user);
                                Intent intent = new Intent(getContext(), ProfileActivity.class);
                                getContext().startActivity(intent);
                            } catch (Exception exc) {  }
                        });
                        // Set inside the posted lambda, so the flag turns true only after the
                        // views have been filled.
                        mSuccessfullyLoaded = true;
                    });
                }
            } else {
                // Null or invalid user: every field is cleared and the touch and click listeners
                // are removed, so tapping the image no longer opens a profile.
                if (isAttachedToWindow()) {
                    AsyncTaskManager.getInstance().runOnUiThread(() -> {
                        userBackgroundImage.setImageResource(JoinrThemeManager.getUserBackgroundPlaceholderId(getContext()));
                        userProfileImage.setImageResource(R.drawable.joinr_logo_placeholder);
                        userNameTxt.setText(null);
                        userSpeedTxt.setText(null);
                        userDescriptionTxt.setText(null);
                        userProfileImage.setOnTouchListener(null);
                        userProfileImage.setOnClickListener(null);
                        mSuccessfullyLoaded = false;
                    });
                }
            }

            // Runs on every path that does not throw, so any earlier speed text is cleared;
            // callers must set a location after setting the user.
            setUserLocation(null);
        } catch (Exception exc) {  }
    }

    public void setUserLocation(@Nullable UserLocation userLocation) {
        try {
            mUserLocation = userLocation;
            // Follows the same attach rule; the posted lambda reads mUserLocation when it runs and
            // shows speed text only when the location reports a speed.
            if (isAttachedToWindow()) {
                AsyncTaskManager.getInstance().runOnUiThread(() -> {
                    if (mUserLocation != null && mUserLocation.hasSpeed()) {
                        userSpeedTxt.setText(mUserLocation.getSpeedString());
                    } else {
                        userSpeedTxt.setText(null);
                    }
                });
            }
        } catch (Exception exc) {  }
    }
}
