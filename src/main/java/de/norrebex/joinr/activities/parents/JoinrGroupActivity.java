/*
 * Abstract base for screens that show one Group and keep mGroup in step with updates pushed from
 * elsewhere in the app. Callbacks registered in onCreate receive group updates, leave and kick
 * events, and session subscribe changes. When the activity is not visible, the outcome is saved in
 * a flag and replayed on the next onResume. onResume takes exactly one path: kicked, left, first
 * start (initGroup), pending refresh (onGroupRefresh), or else initFrequently. Helpers fetch the
 * secret word and the route asynchronously and report through overridable hooks.
 */
package de.norrebex.joinr.activities.parents;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Route;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.helpers.TrackLocationHelper;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.utils.CompareUtils;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class JoinrGroupActivity extends EasyContextActivity {
	//region Fields
	private boolean mFirstStart = true;
	/**
	 * Set when a group update arrived while the activity was hidden; onResume consumes it and runs
	 * onGroupRefresh once.
	 */
	private boolean mRefreshed = false;
	/**
	 * mLeft and mKicked hold a leave or kick event that arrived while hidden until onResume can
	 * show its dialog.
	 */
	private boolean mLeft = false;
	private boolean mKicked = false;
	protected Group mGroup;
	/**
	 * True when the latest update was applied while visible, false when its refresh was deferred.
	 */
	protected boolean      mLiveUpdate    = false;
	/**
	 * Names of the fields that differ between the previous and the new group, or null when either
	 * group was missing.
	 */
	protected List<String> mRecentChanges = null;
	//endregion
	/******************************************************************************************************/
	//region Receivers
	private final ResourceHandler.ResourcesUpdatedListenerClass RESOURCE_HANDLER_CALLBACK = new ResourceHandler.ResourcesUpdatedListenerClass() {
		@Override public void onGroupUpdated(@NonNull String groupId) {
			super.onGroupUpdated(groupId);
			// Only updates for the displayed group count; the callback carries just an id, so the
			// full group is fetched again.
			if (isGroupValid() && mGroup.getId().equals(groupId)) {
				ResourceHandler.getInstance().getGroup(mContext, groupId, new API.GroupSingleCallback() {
					@Override public void onSuccess(final Group group) {
						// Changes are computed against the old mGroup before the UI-thread block
						// replaces it.
						mRecentChanges = detectChanges(mGroup, group);
						runOnUiThread(new Runnable() {
							@Override public void run() {
								mGroup = group;
								// Visibility decides whether to refresh now or to leave the
								// refresh for onResume.
								mLiveUpdate = isActivityVisible();
								if (mLiveUpdate) {
									onGroupRefresh();
								} else {
									mRefreshed = true;
								}
							}
						});
					}
					@Override public void onFailure(ApiErrorType type, int statusCode) {}
				});
			}
		}
	};
	private final ResourceUpdateCallback.ResourceUpdateListenerClass RESOURCE_UPDATE_CALLBACK = new ResourceUpdateCallback.ResourceUpdateListenerClass() {
		@Override public void onGroupLeft(String groupId) {
			super.onGroupLeft(groupId);
			if (isGroupValid() && mGroup.getId().equals(groupId)) {
				// No further updates arrive after leaving. The flag is cleared once onLeftGroup has
				// run, here or on the next onResume.
				unregisterCallbacks();
				mLeft = true;
				if (isActivityVisible()) {
					mLeft = false;
					onLeftGroup();
				}
			}
		}

		@Override public void onGroupKicked(String groupId) {
			super.onGroupKicked(groupId);
			if (isGroupValid() && mGroup.getId().equals(groupId)) {
				// Same pattern as a leave: stop listening, then either show the kick dialog now or
				// keep the flag for onResume.
				unregisterCallbacks();
				mKicked = true;
				if (isActivityVisible()) {
					mKicked = false;
					onKickedFromGroup();
				}
			}
		}
	};
	private GroupSessionCallbackManager.GroupSessionCallback GROUP_SESSION_CALLBACK = new GroupSessionCallbackManager.GroupSessionCallback() {
		@Override public void onAuthenticated() {}
		@Override public void onGroupSubscribed() {checkTrackingState();}
		@Override public void onGroupUnsubscribed() {checkTrackingState();}
		@Override public void onDisconnected() {}
		@Override public void onReconnecting() {}
		@Override public void onError(@NonNull RequestType type, @NonNull ApiError error) {}

		private void checkTrackingState() {
			boolean tracking = isCurrentUserSubscribedToThisGroup();
			// While the stored state is null, the first subscribe or unsubscribe always fires
			// onTrackingStateChanged; after that it fires only on a real change.
			if (mTrackingInThisGroup == null || mTrackingInThisGroup != tracking) onTrackingStateChanged(tracking);
		}
	};
	/**
	 * Last tracking state reported to onTrackingStateChanged; null until the first session
	 * callback.
	 */
	private Boolean mTrackingInThisGroup = null;
	//endregion
	/******************************************************************************************************/
	//region Setup

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent is handled before the callbacks register and before onResume calls initGroup,
		// so subclasses can read ids from it first.
		if (getIntent() != null) onHandleIntent(getIntent());
		registerCallbacks();
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			onHandleIntent(intent);
			// Re-initialises here because, after the first start, onResume would only take the
			// refresh or initFrequently path.
			initGroup();
		}
	}

	@Override protected void onDestroy() {
		unregisterCallbacks();
		super.onDestroy();
	}

	@Override protected void onResume() {
		super.onResume();
		// A kick takes precedence over a leave; each flag is cleared before its hook runs, so each
		// dialog shows once.
		if (mKicked) {
			mKicked = false;
			onKickedFromGroup();
		} else if (mLeft) {
			mLeft = false;
			onLeftGroup();
		} else {
			// This mFirstStart is this class's own private field, cleared in this class's onPause;
			// the parent keeps a separate flag.
			if (mFirstStart) {
				initGroup();
			} else if (mRefreshed) {
				mRefreshed = false;
				onGroupRefresh();
			} else {
				initFrequently();
			}
		}
	}

	@Override protected void onPause() {
		mFirstStart = false;
		super.onPause();
	}

	private void registerCallbacks() {
		ResourceHandler.getInstance().registerCallback(RESOURCE_HANDLER_CALLBACK);
		ResourceUpdateCallback.getInstance().registerCallback(RESOURCE_UPDATE_CALLBACK);
		GroupSessionCallbackManager.getInstance().register(GROUP_SESSION_CALLBACK);
	}

	/**
	 * Called from onDestroy and also from the leave and kick handlers, so the same listeners can
	 * be unregistered twice.
	 */
	private void unregisterCallbacks() {
		ResourceHandler.getInstance().unregisterCallback(RESOURCE_HANDLER_CALLBACK);
		ResourceUpdateCallback.getInstance().unregisterCallback(RESOURCE_UPDATE_CALLBACK);
		GroupSessionCallbackManager.getInstance().unregisterCallback(GROUP_SESSION_CALLBACK);
	}

	protected abstract void initGroup();
	protected abstract void initFrequently();
	protected void onHandleIntent(@NonNull Intent intent) {
		// write specific implementation here
	}
	//endregion
	/******************************************************************************************************/
	//region Helpers
	@Nullable private List<String> detectChanges(Group oldGroup, Group newGroup) {
		// Returns an empty list when nothing differs and null when either group is null. Example:
		// if only the title and the active flag differ, the result is ["title", "active"].
		if (oldGroup != null && newGroup != null) {
			List<String> changes = new ArrayList<>();
			// detect changes
			if (!CompareUtils.stringEquals(oldGroup.getTitle(), newGroup.getTitle())) changes.add("title"); // title
			if (!CompareUtils.stringEquals(oldGroup.getDescription(), newGroup.getDescription())) changes.add("group_description"); // group_description
			if (!CompareUtils.stringEquals(oldGroup.getType(), newGroup.getType())) changes.add("type"); // type
			if (!CompareUtils.stringEquals(oldGroup.getState(), newGroup.getState())) changes.add("state"); // state
			if (!CompareUtils.stringEquals(oldGroup.getStartTime(), newGroup.getStartTime())) changes.add("start_time"); // start_time
			if (!CompareUtils.stringEquals(oldGroup.getEndTime(), newGroup.getEndTime())) changes.add("end_time"); // end_time
			if (!CompareUtils.stringEquals(oldGroup.getOwnerId(), newGroup.getOwnerId())) changes.add("owner"); // owner
			if (!CompareUtils.stringEquals(oldGroup.getImageBucket(), newGroup.getImageBucket())) changes.add("group_image_bucket"); // group_image_bucket
			if (!CompareUtils.stringEquals(oldGroup.getProfileImageLink(), newGroup.getProfileImageLink())) changes.add("group_image_link"); // group_image_link
			if (!CompareUtils.objectEquals(oldGroup.getPreviewImage(), newGroup.getPreviewImage())) changes.add("preview_image");
			if (!CompareUtils.listEquals(new ArrayList<>(oldGroup.getMembers().values()), new ArrayList<>(newGroup.getMembers().values()))) changes.add("members"); // members
			if (!CompareUtils.listEquals(oldGroup.getWaypoints(), newGroup.getWaypoints())) changes.add("waypoints"); // waypoints
			if (oldGroup.isActive() != newGroup.isActive()) changes.add("active"); // active
			if (oldGroup.isPublic() != newGroup.isPublic()) changes.add("public"); // public
			if (oldGroup.isBluetoothEnabled() != newGroup.isBluetoothEnabled()) changes.add("bluetooth_enabled"); // bluetooth_enabled
			return changes;
		}
		return null;
	}

	// GENERIC HANDLERS; optional implementation
	protected void onLeftGroup() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// The dialog is built with false and then made cancelable; dismissing it in any
				// way calls the subclass hook.
				DialogDefault dialog = DialogUtils.createAlertDialog(mContext, mContext.getString(R.string.dialog_group_left), false);
				dialog.setCancelable(true);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						onLeftGroupDialogDismissed();
					}
				});
			}
		});
	}

	protected abstract void onLeftGroupDialogDismissed();

	protected void onKickedFromGroup() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				DialogDefault dialog = DialogUtils.createAlertDialog(mContext, mContext.getString(R.string.dialog_group_kicked), false);
				dialog.setCancelable(true);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						onKickedFromGroupDialogDismissed();
					}
				});
			}
		});
	}

	protected abstract void onKickedFromGroupDialogDismissed();

	/**
	 * Overrides should call super, or mTrackingInThisGroup never updates and checkTrackingState
	 * keeps firing.
	 */
	protected void onTrackingStateChanged(boolean started) {mTrackingInThisGroup = started;}
	protected abstract void onGroupRefresh();
	protected void onGetGroupSecret(@Nullable String secretWord) {/*write specific implementation here*/}
	protected void onGetGroupRoute(@Nullable Route route) {}

	protected void setCurrentGroup(Group group) {
		// Replaces the group and then asks for its secret word, which can arrive later and replace
		// mGroup again.
		mGroup = group;
		requestGroupSecret();
	}

	private void requestGroupSecret() {
		// Asks only for owned or public groups with an id; on success the response replaces
		// mGroup, and failures are ignored.
		if (mGroup != null && !TextUtils.isEmpty(mGroup.getId()) && (mGroup.isCurrentUserOwner() || mGroup.isPublic())) {
			GroupsAPI.requestGroupGetSecretWord(mGroup.getId(), SessionCompat.getAuthToken(), new API.GroupSingleCallback() {
				@Override public void onSuccess(Group group) {
					mGroup = group;
					if (isGroupValid() && mGroup.isCurrentUserOwner() || mGroup.isPublic()) {
						onGetGroupSecret(mGroup.getSecretWord());
					} else {
						onGetGroupSecret(null);
					}
				}

				@Override public void onFailure(ApiErrorType type, int statusCode) {}
			});
		}
	}

	protected void requestGroupRoute() {
		if (mGroup != null && !TextUtils.isEmpty(mGroup.getId())) {
			GroupsAPI.requestGroupGetRoute(mGroup.getId(), SessionCompat.getAuthToken(), new API.GroupRouteCallback() {
				@Override public void onSuccess(Route route) {
					// A null or invalid route is passed on as null, so subclasses handle a single
					// no-route case; on failure no hook runs.
					if (route != null && route.isValid())
						onGetGroupRoute(route);
					else
						onGetGroupRoute(null);
				}

				@Override public void onFailure(ApiErrorType type, int statusCode) {}
			});
		}
	}
	//endregion
	/******************************************************************************************************/
	//region Accessible Functions
	protected boolean isGroupValid() {return mGroup != null && mGroup.isValid();}
	protected boolean isCurrentUserInGroup() {return isGroupValid() && mGroup.isCurrentUserMember();}
	protected boolean isCurrentUserOwnerOfGroup() {return isGroupValid() && mGroup.isCurrentUserOwner();}
	/**
	 * True only when location tracking is running, the group session is active and the session's
	 * group id matches this group's id.
	 */
	protected boolean isCurrentUserSubscribedToThisGroup() {
		if (isGroupValid()) {
			String id = GroupSessionHelper.getInstance(mContext).getGroupID();
			return TrackLocationHelper.isCurrentlyTracking() &&
					   GroupSessionHelper.getInstance(mContext).isActive() &&
					   !TextUtils.isEmpty(id) &&
					   id.equals(mGroup.getId());
		}
		return false;
	}
	protected boolean isCurrentUserSubscribedToAnotherGroup() {return GroupSessionHelper.getInstance(mContext).isActive() && !TextUtils.isEmpty(GroupSessionHelper.getInstance(mContext).getGroupID()) && !GroupSessionHelper.getInstance(mContext).getGroupID().equals(mGroup.getId());}
	//endregion
	/******************************************************************************************************/
}
