/*
 * Supplies Google Maps info windows in two forms: message markers, recognised through
 * MessageMarkerHelper, get a freshly inflated vote window, and every other marker gets one shared
 * window holding a single circular image. The image URL comes from the subclass through getUser
 * and getWaypoint and is loaded on a background AsyncTask while the shared view shows a
 * placeholder. mLastImageUrl, mLastImage and mLoadImageRequestCode are shared between the UI
 * thread and the task callbacks, so a cached bitmap is reused for the same URL and only the newest
 * request's result is shown. When a load finishes, refreshMarker re-shows the window, because the
 * map draws the returned view as a snapshot and does not see later changes to it.
 */
package de.norrebex.joinr.activities.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.map.functions.MarkerMessageOnMap;
import de.norrebex.joinr.activities.map.functions.MessageMarkerHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.map.MapWrapperLayout;
import de.norrebex.joinr.utils.map.OnInfoWindowElemTouchListener;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

public abstract class JoinrInfoWindowAdapterImageOnly implements GoogleMap.InfoWindowAdapter {

    /**
     * Image view inside the shared window; all non-message markers reuse it, so it shows only the
     * image of the last request.
     */
    private ImageView mImage;
    private View mInfoWindow;
    private Context mContext;
    private MapWrapperLayout mMapWrapperLayout;
    private MarkerMessageOnMap.VoteListener mVoteListener;

    // holds the last image that was set
    private String mLastImageUrl = null;
    private Bitmap mLastImage = null;
    /**
     * Incremented for each background load; each task keeps its own value and applies its bitmap
     * only if no later load has started since. Example: load 1 starts for URL A, then load 2 for
     * URL B; when A finishes, 1 != 2 and its bitmap is dropped.
     */
    private int mLoadImageRequestCode = 0;

    public JoinrInfoWindowAdapterImageOnly(Context context, MapWrapperLayout mapWrapperLayout, MarkerMessageOnMap.VoteListener voteListener) {
        this.mContext = context;
        // Inflated once with no parent and returned for every user or waypoint marker.
        this.mInfoWindow = LayoutInflater.from(context).inflate(R.layout.map_info_window_image_only, null);
        this.mMapWrapperLayout = mapWrapperLayout;
        this.mVoteListener = voteListener;
        this.mImage = (ImageView) mInfoWindow.findViewById(R.id.map_info_image);
    }

    /**
     * Returns a circular bitmap for the URL, or the circular placeholder logo when the URL is null
     * or empty, or the load gives null, a recycled bitmap or an exception. Only the URL load is
     * inside the try; the placeholder load is not, so its failures reach the caller. Called on the
     * UI thread with null to get the placeholder, and inside the background task.
     */
    @Nullable
    private Bitmap getImageFromUrl(@Nullable String imageUrl) {
        Bitmap image = null;

        try {
            if (!TextUtils.isEmpty(imageUrl)) {
                image = PicassoImageLoader.getImageCircle(mContext, imageUrl);
            }

            if (image != null && !image.isRecycled()) {
                return image;
            }
        } catch (Exception ignored) {
        }

        // no valid image set
        return PicassoImageLoader.getImageCircle(mContext, R.drawable.joinr_logo_placeholder);
    }

    private void loadImageAsync(final String imageUrl, final Marker marker) {
        // Null-safe comparison: a URL after null, or a different URL, counts as a change; null
        // after null keeps the cache.
        if ((mLastImageUrl == null && imageUrl != null) ||
                (mLastImageUrl != null && !mLastImageUrl.equals(imageUrl))) {
            // image url changed -> invalidate
            mLastImageUrl = imageUrl;
            mLastImage = null;
        }
        // Also true right after invalidation; a recycled cached bitmap counts as missing and is
        // loaded again.
        if (mLastImage == null || mLastImage.isRecycled()) {
            // image needs to be loaded from url in background

            // update request counter & store current value
            final int fRequestCode = ++mLoadImageRequestCode;
            // set placeholder
            mImage.setImageBitmap(getImageFromUrl(null));

            // Runs on the thread pool, so the load does not queue behind other AsyncTasks on the
            // default serial executor.
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return getImageFromUrl(mLastImageUrl);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // A stale result is not cached, so a later call for its URL loads it again.
                    if (fRequestCode == mLoadImageRequestCode) {
                        // only use the loaded bitmap, iff it belongs to the last request
                        mLastImage = bitmap;
                        if (mLastImage == null || mLastImage.isRecycled()) {
                            // no valid image loaded -> show placeholder
                            mImage.setImageBitmap(getImageFromUrl(null));
                        } else {
                            mImage.setImageBitmap(mLastImage);
                        }
                        // Re-show so the map redraws the window with the new bitmap.
                        refreshMarker(marker);
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // set image
            mImage.setImageBitmap(mLastImage);
        }
    }

    /**
     * Subclasses map a marker to its user and its waypoint; either may be null, and setMarkerImage
     * then skips it.
     */
    public abstract User getUser(Marker marker);
    public abstract Waypoint getWaypoint(Marker marker);

    /**
     * When getInfoWindow also returns null, the map falls back to its default window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Posts the work through AsyncTaskManager's runOnUiThread, because Marker calls must run on
     * the main thread. Calling showInfoWindow on a window that is already shown makes the map
     * render it again. A window closed in the meantime stays closed, and exceptions are swallowed.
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
     * Picks the URL from the user's profile image first, then from the waypoint's thumbnail, which
     * wins when both exist. An exception is logged and the URL found so far, possibly null, is
     * still loaded, so the result is always true.
     */
    private boolean setMarkerImage(Marker marker) {
        String imageUrl = null;
        try {
            // add image
            User user = getUser(marker);
            if (user != null && user.isValid()) {
                imageUrl = API.getProfileImageUrlx128(user);
            }

            // add image
            Waypoint waypoint = getWaypoint(marker);
            if (waypoint != null && waypoint.getImage() != null) {
                imageUrl = waypoint.getImage().getResourceThumbnailUrl();
            }

        } catch (Exception e) {
            Logr.e("MAP_INFO_WINDOW", "error setting image: " + e.getLocalizedMessage());
        }

        loadImageAsync(imageUrl, marker);
        return true;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        // Message markers get their own window; every other marker uses the shared image window.
        if(MessageMarkerHelper.getInstance().isMessageMarker(marker)) {
            return getMessageInfoWindow(marker);
        }
        return getUserInfoWindow(marker);
    }

    private View getUserInfoWindow(final Marker marker) {
        if (setMarkerImage(marker)) {
            return mInfoWindow;
        } else {
            return null;
        }
    }

    /**
     * Inflates a new view on every call, so the listeners and vote flags captured here belong to
     * this marker alone. The flags are read once, so the window shows them as they were when it
     * was built until getInfoWindow runs again.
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
        // getMessageText yields a string resource id, which is resolved here and wrapped in double
        // quotes.
        tv.setText(String.format("\"%s\"", mContext.getString(MessageMarkerHelper.getInstance().getMessageText(marker))));

        tv = ((TextView)messageWindow.findViewById(R.id.owner_name_text));
        tv.setText(MessageMarkerHelper.getInstance().getFromUserDisplayName(marker));

        tv = ((TextView)messageWindow.findViewById(R.id.like_text));
        final int likes = MessageMarkerHelper.getInstance().countLikes(marker);
        // Own messages never show a like count; other messages show it only above zero, so 0 likes
        // hides the text.
        if(likes > 0 && !myMessageMarker) {
            tv.setText(mContext.getString(R.string.map_likes, likes));
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = ((TextView)messageWindow.findViewById(R.id.dislike_text));
        final int dislikes = MessageMarkerHelper.getInstance().countDislikes(marker);
        // The count is hidden when removal is allowed, because that slot then shows the delete
        // icon.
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

        // Own messages get no like listener, since their like slot shows the car icon; a tap after
        // liking does nothing.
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
        // One slot serves both actions: removal wins when allowed; otherwise a second dislike is
        // ignored.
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

        // Registers the marker and this window with the wrapper layout; the touch listeners above
        // sit on views of this window.
        mMapWrapperLayout.setMarkerWithInfoWindow(marker, messageWindow);
        return messageWindow;
    }
}
