/*
 * Builds the JSON array of a group's waypoints, uploads any waypoint pictures that exist only on
 * the device, passes the result to a callback and, unless prepareOnly() was set, sends it to the
 * server as a group update. saveWaypoints() fills mPendingUpdateList from GroupCache, converts
 * each waypoint and queues those that still need an image upload. uploadWaypointImages() uploads
 * the queued pictures one at a time, each through the service's result receiver, and when the
 * queue is empty calls saveWaypoints() again so the new image data is included. onReadyForUpdate()
 * then closes the dialog, calls the callback, clears the shared lists and starts doApiCall().
 */
package de.norrebex.joinr.activities.groups.waypoints;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.services.WaypointPictureUploadIntentService;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveWaypointsHelper {
    Context mContext;
    private Group mGroup;
    private WaypointsPreparedCallback mPreparedCallback;
    private boolean mPrepareOnly = false;
    private ProgressDialog mImageUploadingDialog = null;
    private List<Waypoint> mPendingUpdateList = new ArrayList<>();
    private List<Waypoint> mImageUploadQueue = new ArrayList<>();
    private List<Waypoint> mUploadAttempted = new ArrayList<>();

    public SaveWaypointsHelper(Context context, Group group) {
        mContext = context;
        mGroup = group;
    }

    public SaveWaypointsHelper withCallback(WaypointsPreparedCallback callback) {
        mPreparedCallback = callback;
        return this;
    }

    public SaveWaypointsHelper prepareOnly() {
        mPrepareOnly = true;
        return this;
    }

    public void saveWaypoints() {

        // With no cached waypoints and nothing pending, the callback gets (null, null) and no
        // request is sent.
        if (GroupCache.getInstance().getWaypoints() == null && mPendingUpdateList.size() <= 0) {
            if (mPreparedCallback != null) {
                mPreparedCallback.onPrepared(null, null);
            }
            return;
        }

        // ------ Prepare waypoints array
        JSONArray waypointsJsonArray = new JSONArray();
        // Exceptions are swallowed, so if toApiJSONObject() throws, the array keeps only the
        // earlier waypoints and the later ones are never checked for images.
        try {
            // The list is filled only when it is empty, so when uploads finish and this method
            // runs again, the same waypoint objects are serialized a second time with their
            // updated images.
            if (mPendingUpdateList.size() == 0) {
                List<Waypoint> waypoints = GroupCache.getInstance().getWaypoints();
                if (waypoints != null && waypoints.size() > 0) {
                    mPendingUpdateList.addAll(waypoints);
                }
            }
            for (Waypoint marker : mPendingUpdateList) {
                waypointsJsonArray.put(marker.toApiJSONObject());

                // A waypoint is queued once: after an upload attempt it sits in mUploadAttempted,
                // so a failed upload is not retried and the upload loop still ends.
                if (TextUtils.isEmpty(marker.getImageId()) && marker.getLocalImagePath() != null
                        && !mUploadAttempted.contains(marker)) {
                    // Marker has local image used, queue for upload to server
                    mImageUploadQueue.add(marker);
                }
            }
        } catch (Exception e) {
        }

        if (mImageUploadQueue.size() == 0) {
            // proceed, no pictures to upload for waypoints
            onReadyForUpdate(waypointsJsonArray);
        } else {
            uploadWaypointImages();
        }
    }

    private void uploadWaypointImages() {
        if (mImageUploadQueue.size() > 0) {
            // One dialog covers the whole queue and is dismissed only in onReadyForUpdate().
            if (mImageUploadingDialog == null) {
                mImageUploadingDialog = DialogUtils.createLoadingAnimationDialog(mContext);
            }

            // Only the head of the queue is sent; the next upload starts from the receiver, so
            // uploads run one after another.
            final Waypoint marker = mImageUploadQueue.get(0);

            Intent intent = new Intent(mContext, WaypointPictureUploadIntentService.class);
            intent.putExtra("data", marker.getLocalImagePath());
            intent.putExtra(
                    "callback",
                    new ResultReceiver(new Handler()) {
                        private void next() {
                            try {
                                // Recording the attempt before popping the queue keeps the re-run
                                // of saveWaypoints() from queuing this waypoint again.
                                mUploadAttempted.add(marker);
                                mImageUploadQueue.remove(0);
                                uploadWaypointImages();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {

                            // Only a 200 result with data updates the image; any other code still
                            // advances to the next upload.
                            if (resultCode == 200) {
                                if (resultData != null) {
                                    try {
                                        String response = resultData.getString("response");
                                        marker.setImage(Waypoint.WaypointImage.parse(response));
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            next();
                            super.onReceiveResult(resultCode, resultData);
                        }
                    }
            );
            ContextCompat.startForegroundService(mContext, intent);
        } else {
            // The queue is empty, so serialize again; for example, two uploads with one failure
            // give a second pass that queues nothing and goes straight to onReadyForUpdate().
            saveWaypoints();
        }
    }

    private void onReadyForUpdate(JSONArray waypointsJSONArray) {

        if (mImageUploadingDialog != null) {
            mImageUploadingDialog.dismiss();
            mImageUploadingDialog = null;
        }

        if (mPreparedCallback != null) {
            // A copy is passed because mPendingUpdateList is cleared right after the call.
            mPreparedCallback.onPrepared(new ArrayList<>(mPendingUpdateList), waypointsJSONArray);
        }

        mPendingUpdateList.clear(); // we're done here
        mUploadAttempted.clear();

        // The callback runs either way; prepareOnly() only skips the server request.
        if (!mPrepareOnly) {
            doApiCall(waypointsJSONArray);
        }
    }


    private void doApiCall(JSONArray waypointArray) {

        // Connectivity can only be checked when the context is an EasyContextActivity; any other
        // context sends the request without a check.
        if (mContext instanceof EasyContextActivity) {
            if (!((EasyContextActivity) mContext).isConnected()) {

                DialogUtils.showNoConnectionAlertDialog(mContext);
                return;
            }
        }

        JSONObject waypoints = new JSONObject();
        try {
            // The body sent is an object with one key, {"waypoints": [...]}.
            waypoints.put("waypoints", waypointArray);
        } catch (Exception e) {
            DialogUtils.createDefaultAlertDialog(mContext, false);
            return;
        }


        // A null group means nothing is sent and no error is shown.
        if (mGroup != null) {
            GroupsAPI.requestGroupUpdateGroup(SessionCompat.getAuthToken(), mGroup.getId(), waypoints, new API.GroupSingleCallback() {
                @Override
                public void onSuccess(final Group group) {
                    GroupCache.getInstance().setGroup(group);
                    // need to mark waypoints as changed
                    GroupCache.getInstance().setWaypoints(null);
                }

                @Override
                public void onFailure(ApiErrorType error, int responseCode) {
                    // The failure dialog is posted to the UI thread because this callback may
                    // arrive on another thread.
                    AsyncTaskManager.getInstance().runOnUiThread(() -> {
                        DialogUtils.createDefaultAlertDialog(mContext, false);
                    });
                }
            });
        }
    }


    /**
     * changedWaypoints is a snapshot of the waypoints that were serialized; both arguments are
     * null when there was nothing to save.
     */
    public interface WaypointsPreparedCallback {
        void onPrepared(List<Waypoint> changedWaypoints, JSONArray waypointsArray);
    }
}
