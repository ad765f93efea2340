/*
 * Supplies Google Maps info windows: message markers get a freshly inflated vote window, and every
 * other marker shares one window that shows a user's circular profile image beside the marker's
 * title and snippet. The subclass maps a marker to a User. The image is cached per user id and
 * loaded on a background AsyncTask, and a request counter makes sure only the newest load is
 * shown. Texts and the width of a spacer are updated on each call. refreshMarker re-shows the
 * window whenever the image, the texts or the width changed, because the map draws the returned
 * view as a snapshot.
 */
package de.norrebex.joinr.activities.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.map.functions.MarkerMessageOnMap;
import de.norrebex.joinr.activities.map.functions.MessageMarkerHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.map.MapWrapperLayout;
import de.norrebex.joinr.utils.map.OnInfoWindowElemTouchListener;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

public abstract class JoinrInfoWindowAdapterImageWithText implements GoogleMap.InfoWindowAdapter {

    private ImageView mImage;
    private TextView mText;
    private TextView mTextSpeed;
    /**
     * Its width is recomputed from both text widths in setMarkerTexts.
     */
    private View mSpacer;
    private View mInfoWindow;
    private Context mContext;
    private MapWrapperLayout mMapWrapperLayout;
    private MarkerMessageOnMap.VoteListener mVoteListener;

    // holds the last image that was set
    private String mLastUserId = null;
    /**
     * Bitmap for mLastUserId; null means it is not loaded yet or was invalidated by a user change.
     */
    private Bitmap mLastUserImage = null;
    /**
     * Each load takes the next value, and its result is used only if the counter has not moved
     * since, so a slow load for a previous user cannot replace the current image.
     */
    private int mLoadImageRequestCode = 0;

    public JoinrInfoWindowAdapterImageWithText(Context context, MapWrapperLayout mapWrapperLayout, MarkerMessageOnMap.VoteListener voteListener) {
        this.mContext = context;
        this.mInfoWindow = LayoutInflater.from(context).inflate(R.layout.map_info_window_user_nine_patch, null);
        this.mMapWrapperLayout = mapWrapperLayout;
        this.mVoteListener = voteListener;
        this.mImage = (ImageView) mInfoWindow.findViewById(R.id.map_info_image);
        this.mText = (TextView) mInfoWindow.findViewById(R.id.map_info_text);
        this.mTextSpeed = (TextView) mInfoWindow.findViewById(R.id.map_info_text_speed);
        this.mSpacer = (View) mInfoWindow.findViewById(R.id.info_window_spacer);
    }

    /**
     * Uses the theme's user placeholder when the profile URL is empty. Any exception returns null,
     * which onPostExecute ignores.
     */
    private Bitmap getUserImage(User user) {
        Bitmap image = null;

        try {
            String imageUrl = API.getProfileImageUrlx128(user);

            if (TextUtils.isEmpty(imageUrl)) {
                image = PicassoImageLoader.getImageCircle(mContext,
                        JoinrThemeManager.getUserBackgroundPlaceholderId(mContext));
            } else {
                image = PicassoImageLoader.getImageCircle(mContext, imageUrl);
            }
        } catch (Exception ignored) {
        }

        return image;
    }

    private void loadUserImageAsync(final User user, final Marker marker) {
        // A null user leaves the image view showing whatever it showed last.
        if(user == null) return;
        // An unset cache always invalidates, even for a user without an id; TextUtils.equals
        // treats two nulls as equal.
        if ((mLastUserId == null) ||
                !TextUtils.equals(user.getId(), mLastUserId)) {
            // user changed -> invalidate
            mLastUserId = user.getId();
            mLastUserImage = null;
        }
        if (mLastUserImage == null || mLastUserImage.isRecycled()) {
            // image needs to be loaded from url in background

            // update request counter & store current value
            final int fRequestCode = ++mLoadImageRequestCode;
            // set placeholder
            mImage.setImageBitmap(PicassoImageLoader.getImageCircle(mContext, R.drawable.joinr_logo_placeholder));

            // Runs on the thread pool rather than the default serial executor.
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return getUserImage(user);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // A null result is dropped and the placeholder stays, with mLastUserImage
                    // still null, so the next call for this user starts a new load.
                    if (fRequestCode == mLoadImageRequestCode && bitmap != null) {
                        // only use the loaded bitmap, iff it belongs to the last request
                        mLastUserImage = bitmap;
                        mImage.setImageBitmap(mLastUserImage);
                        // Re-show so the snapshot picks up the new bitmap.
                        refreshMarker(marker);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // set image
            mImage.setImageBitmap(mLastUserImage);
        }
    }

    /**
     * Subclasses return the user behind a marker, or null.
     */
    public abstract User getUser(Marker marker);

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Posts to the UI thread through AsyncTaskManager; showing an already shown window again makes
     * the map render it anew. Closed windows stay closed and exceptions are swallowed.
     */
    public static void refreshMarker(final Marker marker) {
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(marker.isInfoWindowShown()) {
                        marker.showInfoWindow();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Returns false only when getUser or the load setup throws; getUserInfoWindow then skips the
     * texts.
     */
    private boolean setMarkerImage(Marker marker) {
        try {
            // add image
            loadUserImageAsync(getUser(marker), marker);
        } catch (Exception e) {
            Logr.e("MAP_INFO_WINDOW", "error setting image: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    private boolean setMarkerTexts(Marker marker) {
        try {
            boolean textChanged = false;
            String st = marker.getTitle();
            // Text is reset only when it differs, so the getInfoWindow call caused by
            // refreshMarker finds nothing changed and the refreshing stops.
            if (!mText.getText().equals(st)) {
                // Titles longer than 10 characters use the tiny size: "Alexandra B" (11) is tiny
                // and "Alexandra" (9) is small; a null title uses small.
                float fontSize = mContext.getResources().getDimension(st != null && st.length() > 10 ? R.dimen.text_tiny : R.dimen.text_small);
                mText.setText(st);
                mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                textChanged = true;
            }
            st = marker.getSnippet();
            if (!mTextSpeed.getText().equals(st)) {
                mTextSpeed.setText(st);
                textChanged = true;
            }

            ViewGroup.LayoutParams params = mSpacer.getLayoutParams();
            // getWidth gives widths from the last layout pass, so right after a text change they
            // still match the old text; the refresh below lets the next call measure again until
            // the width settles. Example: if dpToPx(20) gives 40 and the texts are 100 and 60 px
            // wide, the spacer becomes 200.
            boolean sizeChanged = (params.width != AndroidUtils.dpToPx(20) + mText.getWidth() + mTextSpeed.getWidth());
            params.width = AndroidUtils.dpToPx(20) + mText.getWidth() + mTextSpeed.getWidth();
            mSpacer.setLayoutParams(params);

            if (sizeChanged || textChanged) {
                refreshMarker(marker);
            }
        } catch (Exception e) {
            Logr.e("MAP_INFO_WINDOW", "error setting texts: " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        if(MessageMarkerHelper.getInstance().isMessageMarker(marker)) {
            return getMessageInfoWindow(marker);
        }
        return getUserInfoWindow(marker);
    }

    private View getUserInfoWindow(final Marker marker) {
        // Texts are set only when the image step succeeded; null makes the map try getInfoContents
        // and then its default window.
        if (setMarkerImage(marker) && setMarkerTexts(marker)) {
            return mInfoWindow;
        } else {
            return null;
        }
    }

    /**
     * Builds a new view on every call, so the vote flags and listeners captured here belong to
     * this marker; vote changes show only after getInfoWindow runs again.
     */
    private View getMessageInfoWindow(final Marker marker) {
        // Anchors the window at the top centre of the marker icon.
        marker.setInfoWindowAnchor(0.5f, 0.f);
        final View messageWindow = LayoutInflater.from(mContext).inflate(R.layout.map_info_window_message, null);

        // Set title
        TextView tv = ((TextView)messageWindow.findViewById(R.id.title_text));
        boolean myMessageMarker = MessageMarkerHelper.getInstance().isMyMessageMarker(marker);
        boolean iCanRemove = MessageMarkerHelper.getInstance().iCanRemove(marker);
        boolean iLicked = MessageMarkerHelper.getInstance().iLicked(marker);
        boolean iDisliked = MessageMarkerHelper.getInstance().iDisliked(marker);
        // getMessageText returns a string resource id, which is resolved and shown in double
        // quotes.
        tv.setText(String.format("\"%s\"", mContext.getString(MessageMarkerHelper.getInstance().getMessageText(marker))));

        tv = ((TextView)messageWindow.findViewById(R.id.owner_name_text));
        tv.setText(MessageMarkerHelper.getInstance().getFromUserDisplayName(marker));

        tv = ((TextView)messageWindow.findViewById(R.id.like_text));
        final int likes = MessageMarkerHelper.getInstance().countLikes(marker);
        // The like count shows only above zero and never on the user's own message.
        if(likes > 0 && !myMessageMarker) {
            tv.setText(mContext.getString(R.string.map_likes, likes));
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = ((TextView)messageWindow.findViewById(R.id.dislike_text));
        final int dislikes = MessageMarkerHelper.getInstance().countDislikes(marker);
        // Hidden when removal is allowed, since the dislike slot then shows the delete icon.
        if(dislikes > 0 && !iCanRemove) {
            tv.setText(mContext.getString(R.string.map_dislikes, dislikes));
        } else {
            tv.setVisibility(View.GONE);
        }

        ImageView imgV = ((ImageView)messageWindow.findViewById(R.id.like_img));
        if(myMessageMarker) {
            imgV.setImageResource(R.drawable.ic_icon_map_car);
        } else {
            imgV.setImageResource(iLicked ? R.drawable.ic_like_map_icon_full : R.drawable.ic_like_map_icon_outline);
        }

        imgV = ((ImageView)messageWindow.findViewById(R.id.dislike_img));
        if(iCanRemove) {
            imgV.setImageResource(R.drawable.ic_delete_map_icon);
        } else {
            imgV.setImageResource(iDisliked ? R.drawable.ic_dislike_map_icon_full : R.drawable.ic_dislike_map_icon_outline);
        }

        // Own messages show a car icon in the like slot and get no listener; a tap after liking is
        // ignored.
        if(!myMessageMarker) {
            View clickableView = messageWindow.findViewById(R.id.like_layout);
            clickableView.setOnTouchListener(new OnInfoWindowElemTouchListener(clickableView) {
                @Override
                protected void onClickConfirmed(View v, Marker clickedMarker) {
                    if(!iLicked && mVoteListener != null) {
                        mVoteListener.likeClicked(marker);
                    }
                }
            });
        }

        View clickableView = messageWindow.findViewById(R.id.dislike_layout);
        // Removal takes priority when allowed; otherwise a repeated dislike is ignored.
        clickableView.setOnTouchListener(new OnInfoWindowElemTouchListener(clickableView) {
            @Override
            protected void onClickConfirmed(View v, Marker clickedMarker) {
                if(mVoteListener != null) {
                    if(iCanRemove) {
                        mVoteListener.removeClicked(marker);
                    } else if(!iDisliked) {
                        mVoteListener.dislikeClicked(marker);
                    }
                }
            }
        });

        clickableView = messageWindow.findViewById(R.id.container_layout);
        clickableView.setOnTouchListener(new OnInfoWindowElemTouchListener(clickableView) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
            }
        });

        // Registers the marker and this window with the wrapper layout, whose views carry the
        // touch listeners above.
        mMapWrapperLayout.setMarkerWithInfoWindow(marker, messageWindow);
        return messageWindow;
    }
}
