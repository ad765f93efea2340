/*
 * Runs the join screen, where the user finds a group in one of three ways: typing a secret word,
 * scanning a QR code with ScanQRCodeActivity, or scanning for nearby Bluetooth broadcasts. Each
 * way fetches a Group and passes it through requestGroupSecret. It then adds a row to
 * GroupJoinAdapter on the UI thread and turns off that way's hidden loading item (4, 5 or 6).
 * Groups found over Bluetooth build up in mBluetoothGroups, and the whole list is handed to the
 * adapter after every change. BT_CALLBACK is registered in onResume and removed in onPause, after
 * the scan has been stopped. Tapping a result stores the group in GroupCache and opens
 * GroupTileOverviewActivity.
 */
package de.norrebex.joinr.activities.groups.join;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.adapters.GroupJoinAdapter;
import de.norrebex.joinr.adapters.SpacesItemDecoration;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.MembersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiser;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiserCallback;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiserCallbackManager;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

public class GroupJoinActivity extends EasyContextActivity {

  /**
   * Filled by ButterKnife.bind in onCreate, so both are null before that call.
   */
  @BindView(R.id.toolbar) Toolbar toolbar;
  @BindView(R.id.recycler_view) RecyclerView mRecyclerView;

  GroupJoinAdapter mAdapter;
  /**
   * Groups currently seen over Bluetooth, with the newest at index 0. The list is created in init,
   * and the search and removal helpers lock on the activity.
   */
  List<Group> mBluetoothGroups;

  /**
   * Tracks whether a Bluetooth search is in progress. The list item flips it, and enableBluetooth
   * and disableBluetooth also set it directly.
   */
  private boolean mBluetoothActive = false;

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_group_join);
    // Binding has to come before setBar and init, because both use the bound toolbar and
    // RecyclerView.
    ButterKnife.bind(this);

    setBar(toolbar);

    init();
  }

  @Override protected void onResume() {
    super.onResume();
    // Pairs with the unregister call in onPause, so this callback is only registered while the
    // activity is in the foreground.
    SimpleBTAdvertiserCallbackManager.registerBTAdvertiserCallback(BT_CALLBACK);
    SimpleBTAdvertiser.getInstance(mContext).handleOnResume();
    TutorialTrigger.handleTrigger(mContext, "home_join");
  }

  @Override protected void onPause() {
    // Stops any running scan before the callback is removed, so no scan stays active with no
    // listener in this activity.
    disableBluetooth();
    SimpleBTAdvertiserCallbackManager.unregisterBTAdvertiserCallback(BT_CALLBACK);
    super.onPause();
  }

  @Override public void onBackPressed() {
    // Drops the group that a click on a result put in GroupCache before the screen is left.
    GroupCache.getInstance().clear();
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Passes the permission result on to the shared Bluetooth advertiser as well.
    SimpleBTAdvertiser.getInstance(mContext)
      .handleOnPermissionsResult(requestCode, permissions, grantResults);
  }

  private void init() {
    mBluetoothGroups = new ArrayList<>();
    mRecyclerView.setHasFixedSize(true);
    ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    // Converts 6dp and 8dp to pixels for the spacing decoration. For example, at a density of 2.0
    // this gives 12 and 16 px, and the int cast truncates any fraction.
    mRecyclerView.addItemDecoration(new SpacesItemDecoration((int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), (int) TypedValue
      .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())));
    mAdapter = new GroupJoinAdapter(this);
    // Sends each kind of row click to the matching search path, or opens the chosen group.
    mAdapter.setOnCustomClickListener(new GroupJoinAdapter.SmartJoinAdapterCallback() {
      @Override public void clickedQrCodeItem(int position) {
        onJoinQRCodeItemClick();
      }

      @Override public void clickedBluetoothItem(int position) {
        onBluetoothItemClick();
      }

      @Override public void searchWithText(String text) {
        onJoinViaSecretItemClick(text);
      }

      @Override public void clickedGroup(Group group) {
        // The group is stored in the shared cache before the overview activity starts.
        GroupCache.getInstance().setGroup(group);
        startActivity(new Intent(mContext, GroupTileOverviewActivity.class));
      }

      @Override public void clickedGroupWithSecret(Group group, String secret) {
        GroupCache.getInstance().setGroup(group);
        // Same as a plain click, but the secret word used in the search is passed along as the
        // "secret" extra.
        startActivity(new Intent(mContext, GroupTileOverviewActivity.class).putExtra("secret",
          secret));
      }

      // Unlike the other two click paths, this one does not touch GroupCache and passes only the
      // scanned link as intent data.
      @Override public void clickedGroupWithUri(Group group, Uri uri) {
        startActivity(new Intent(mContext, GroupTileOverviewActivity.class).setData(uri));
      }
    });
    mRecyclerView.setAdapter(mAdapter);
  }

  private void onJoinViaSecretItemClick(String text) {
    requestJoinViaSecret(text);
  }

  private void onJoinQRCodeItemClick() {
    Intent intent = new Intent(mContext, ScanQRCodeActivity.class);
    try {
      // Request code 1 is the case that onActivityResult handles for the scanned link. If the
      // scanner cannot start, the error is only logged and no dialog is shown.
      startActivityForResult(intent, 1);
    } catch (Exception e) {
      Logr.e("QR_CODE_SCAN", e.getLocalizedMessage());
    }
  }

  private void onBluetoothItemClick() {
    // A click toggles the search. The flag is set here and then set again by enableBluetooth or
    // disableBluetooth.
    mBluetoothActive = !mBluetoothActive;
    if (mBluetoothActive) {
      enableBluetooth();
    } else {
      disableBluetooth();
    }
  }

  /**
   * Receives the group once requestGroupSecret has finished, either the refetched copy or the one
   * passed in.
   */
  interface SecretCallback {
    void secretForGroup(Group group);
  }

  /**
   * Owners and public groups are fetched again so the result carries the secret word. Any other
   * group, or the group whose fetch failed, is passed through unchanged. The callback is not
   * invoked for a null group or an empty id.
   */
  final void requestGroupSecret(Group group, final SecretCallback callback) {
    if (group != null && !TextUtils.isEmpty(group.getId())) {
      if (group.isCurrentUserOwner() || group.isPublic()) {
        // The API may call back on any thread, so every caller wraps its adapter work in
        // runOnUiThread.
        GroupsAPI.requestGroupGetSecretWord(group.getId(), SessionCompat.getAuthToken(),
          new API.GroupSingleCallback() {
            @Override public void onSuccess(Group newGroup) {
              callback.secretForGroup(newGroup);
            }

            @Override public void onFailure(ApiErrorType errorType, int errorCode) {
              callback.secretForGroup(group);
            }
          });
      } else {
        callback.secretForGroup(group);
      }
    }
  }

  private void requestJoinViaSecret(final String secret) {
    // 4: hidden loading item of the secret search
    mAdapter.showHiddenLoadingForItem(4, true);
    // On success, loader 4 is hidden at once and hidden again after the secret lookup. If
    // requestGroupSecret gets a null group or an empty id, it never calls back, so the loader is
    // hidden but no row is added.
    MembersAPI.requestMembersGetGroupBySecretWord(SessionCompat.getAuthToken(), secret,
      new API.GroupSingleCallback() {
        @Override public void onSuccess(Group group) {
          runOnUiThread(() -> mAdapter.showHiddenLoadingForItem(4, false));
          // update groups
          ResourceUpdateCallback.getInstance().callGroupInvalidated(null);
          GroupJoinActivity.this.requestGroupSecret(group, new SecretCallback() {
            @Override public void secretForGroup(Group group) {
              GroupJoinActivity.this.runOnUiThread(() -> {
                GroupJoinActivity.this.mAdapter.showHiddenLoadingForItem(4, false);
                GroupJoinActivity.this.mAdapter.addViewSecretGroupItem(group, secret);
              });
            }
          });
        }

        @Override public void onFailure(ApiErrorType errorType, int errorCode) {
          GroupJoinActivity.this.runOnUiThread(() -> {
            GroupJoinActivity.this.mAdapter.showHiddenLoadingForItem(4, false);
            // A failed search also removes any secret-word result shown earlier, so an old match
            // does not stay on screen.
            GroupJoinActivity.this.mAdapter.removeViewSecretGroupItem();
          });
        }
      });
  }

  private void enableBluetooth() {
    // 6: hidden loading item of the bluetooth search
    mAdapter.showHiddenLoadingForItem(6, true);
    // start scan
    mBluetoothActive = true;
    GroupJoinActivity activity = this;
    // Makes enableBluetooth itself the advertiser's ready listener, so this same method runs again
    // whenever that listener is called.
    SimpleBTAdvertiser.getInstance(mContext).setReadyListener(activity::enableBluetooth);
    // Scanning starts only when no scan is already running and the enabled-state check passes.
    // Otherwise disableBluetooth clears the flag and hides loader 6, and it also stops a scan that
    // was already running.
    if (!SimpleBTAdvertiser.getInstance(mContext).isScanning()
      && SimpleBTAdvertiser.getInstance(mContext).checkBluetoothEnabledState(this)) {
      SimpleBTAdvertiser.getInstance(mContext).startScan();
    } else {
      disableBluetooth();
    }
  }

  private void disableBluetooth() {
    mAdapter.showHiddenLoadingForItem(6, false);
    // stop scan
    mBluetoothActive = false;
    // stopScan is only called while a scan is running.
    if (SimpleBTAdvertiser.getInstance(mContext).isScanning()) {
      SimpleBTAdvertiser.getInstance(mContext).stopScan();
    }
  }

  /**
   * Handles advertiser events for this screen. Scan data is treated as a group id.
   */
  private SimpleBTAdvertiserCallback BT_CALLBACK = new SimpleBTAdvertiserCallback() {
    @Override public void onScanResult(@NonNull String data) {
      super.onScanResult(data);

      onBTReceivedData(data);
    }

    @Override public void onScanResultLost(@NonNull String data) {
      super.onScanResultLost(data);

      // A lost broadcast removes that id from the list, and the whole updated list is sent to the
      // adapter again.
      removeGroup(data);
      setGroupsAdapter(mBluetoothGroups);
    }

    @Override public void onError(@NonNull ErrorType errorType) {
      switch (errorType) {
        case ADVERTISE_ERROR:
        // ADVERTISE_ERROR and HARDWARE share the broadcast error message. Any other error type
        // gets the default alert.
        case HARDWARE: {
          DialogUtils.showAlertDialog(mContext,
            getString(R.string.error_bluetooth_broadcast_error));
        }
        break;
        default:
          DialogUtils.showDefaultAlertDialog(mContext);
          break;
      }
    }
  };

  /**
   * Ignores empty data and ids that are already listed, then fetches the group through
   * ResourceHandler and looks up its secret. If the fetch fails, the broadcast is simply dropped.
   */
  public void onBTReceivedData(String data) {
    if (!TextUtils.isEmpty(data) && !containsGroup(data)) {
      ResourceHandler.getInstance().getGroup(mContext, data, new API.GroupSingleCallback() {
        @Override public void onSuccess(Group group) {
          GroupJoinActivity.this.requestGroupSecret(group, newGroup -> {
            // add new or replace
            if (!GroupJoinActivity.this.containsGroup(newGroup.getId())) {
              GroupJoinActivity.this.mBluetoothGroups.add(0, newGroup);
            } else {
              GroupJoinActivity.this.replaceGroup(newGroup);
            }
            GroupJoinActivity.this.setGroupsAdapter(GroupJoinActivity.this.mBluetoothGroups);
          });
        }

        @Override public void onFailure(ApiErrorType errorType, int errorCode) {
        }
      });
    }
  }

  /**
   * Compares the given id with each listed group's id in turn. The lock on the activity also
   * covers removeGroup and replaceGroup.
   */
  final synchronized boolean containsGroup(String data) {
    for (Group elem : mBluetoothGroups) {
      if (elem.getId().equals(data)) {
        return true;
      }
    }
    return false;
  }

  private synchronized void removeGroup(String data) {
    if (TextUtils.isEmpty(data)) {
      return;
    }

    // Walks from the end of the list and removes only the first match it finds. If an element
    // throws, for example because it has a null id, the error is printed and the loop moves on to
    // the next element.
    for (int i = mBluetoothGroups.size() - 1; i >= 0; i--) {
      try {
        if (mBluetoothGroups.get(i).getId().equals(data)) {
          mBluetoothGroups.remove(i);
          break;
        }
      } catch (Exception e) {
        e.printStackTrace();
        continue;
      }
    }
  }

  final synchronized void replaceGroup(Group newGroup) {
    if (newGroup == null) {
      return;
    }

    // Each entry with the same id is removed and newGroup is inserted at the front. For example,
    // replacing B in [A,B,C] with B' gives [B',A,C]. The shift leaves index i pointing at an entry
    // that was already checked, so no entry is skipped.
    for (int i = 0; i < mBluetoothGroups.size(); i++) {
      if (mBluetoothGroups.get(i).getId().equals(newGroup.getId())) {
        mBluetoothGroups.remove(i);
        mBluetoothGroups.add(0, newGroup);
      }
    }
  }

  final void setGroupsAdapter(List<Group> groups) {
    GroupJoinActivity activity = this;
    // Posts to the UI thread and gives the adapter the same list object, not a copy.
    runOnUiThread(() -> activity.mAdapter.addRemoveBluetoothGroups(groups));
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the QR scan started in onJoinQRCodeItemClick.
    switch (requestCode) {
      case 1: {
        if (resultCode == RESULT_OK) {
          Uri uri = data.getData(); // scanned link
          if (uri != null) {
            try {
              Logr.e("SCAN_QR_CODE", uri.toString());
              Logr.e("SCAN_QR_CODE", uri.getScheme());
              Logr.e("SCAN_QR_CODE", uri.getHost());
              Logr.e("SCAN_QR_CODE", uri.getPath());
              Logr.e("SCAN_QR_CODE", uri.getLastPathSegment());
              // A link is accepted only if its scheme matches and its path has the groups prefix.
              // The "show" host then leads to requestFindGroup, and the wrong-environment host
              // leads to its own dialog. Every other case, including any exception thrown inside
              // this block, ends in the bad-link dialog below.
              boolean match = IntentDataConstants.schemeMatches(uri.getScheme())
                && IntentDataConstants.isMatchingPrefixGroups(uri.getPath());
              if (match) {
                boolean MATCH_SHOW = IntentDataConstants.isMatchingHostShow(uri.getHost());
                if (MATCH_SHOW) {
                  boolean MATCH_INVITE = IntentDataConstants.isMatchingGroupInvitationLink(
                    uri.toString());
                  if (MATCH_INVITE) {
                    Logr.e("SCAN_QR_CODE", "private invitation link");
                  } else {
                    Logr.e("SCAN_QR_CODE", "public group");
                  }
                  try {
                    // requestFindGroup checks the link again and picks the invite or public-group
                    // path itself. The two log lines above only record which kind of link was
                    // found.
                    requestFindGroup(uri);
                  } catch (Exception e) {
                    DialogUtils.showAlertDialog(mContext, getResources().getString(
                      R.string.error_qr_unable_to_access_group));
                  }
                  // Returning here skips the bad-link dialog.
                  return;
                } else {
                  boolean MATCH_SHOW_WRONG = IntentDataConstants
                    .isMatchingHostShowWrong(uri.getHost());
                  if (MATCH_SHOW_WRONG) {
                    DialogUtils.showAlertDialog(mContext,
                      getResources().getString(R.string.error_qr_wrong_env_message_for_user));
                    return;
                  }
                }
              }
            } catch (Exception e) {
              Logr.e("SCAN_QR_CODE", "qr code is not a link");
            }
          }
          // bad link
          DialogUtils
            .showAlertDialog(mContext, getResources().getString(R.string.error_qr_non_joinr));
        }
      }
      break;
      default: {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code is also passed to the shared Bluetooth advertiser.
        SimpleBTAdvertiser.getInstance(mContext)
          .handleOnActivityResult(requestCode, resultCode, data);
      }
      break;
    }
  }

  /**
   * An invitation link is resolved through InvitesAPI, using the last path segment as the link.
   * Any other matching link treats the last segment as a group id and fetches it through
   * ResourceHandler. Both paths then look up the secret and add a QR row, keeping the full scanned
   * link.
   */
  private void requestFindGroup(Uri data) {
    // 5: hidden loading item of the QR code search
    mAdapter.showHiddenLoadingForItem(5, true);

    boolean MATCH_SCHEME_PREFIX = IntentDataConstants.schemeMatches(data.getScheme());
    boolean MATCH_SHOW = IntentDataConstants.isMatchingHostShow(data.getHost());
    boolean MATCH_GROUP_PREFIX = IntentDataConstants.isMatchingPrefixGroups(data.getPath());

    if (MATCH_SCHEME_PREFIX && MATCH_GROUP_PREFIX) {
      if (MATCH_SHOW) {
        boolean MATCH_INVITE = IntentDataConstants.isMatchingGroupInvitationLink(data.toString());
        if (MATCH_INVITE) {
          String thisLink = data.getLastPathSegment();
          InvitesAPI.requestGetGroupFromInvitationLink(SessionCompat.getAuthToken(), thisLink,
            new API.GroupSingleCallback() {
              @Override public void onSuccess(Group group) {
                GroupJoinActivity.this.requestGroupSecret(group, new SecretCallback() {
                  @Override public void secretForGroup(Group group) {
                    GroupJoinActivity.this.runOnUiThread(() -> {
                      GroupJoinActivity.this.mAdapter.showHiddenLoadingForItem(5, false);
                      GroupJoinActivity.this.mAdapter.addQRCodeGroupItem(group, data);
                    });
                  }
                });
              }

              @Override public void onFailure(ApiErrorType errorType, int errorCode) {
                GroupJoinActivity.this.runOnUiThread(() -> {
                  GroupJoinActivity.this.mAdapter.showHiddenLoadingForItem(5, false);
                  // Maps the HTTP status to a message: 403 means the link has expired, 404 means
                  // it was not found, and any other code gets the generic cannot-access message.
                  switch (errorCode) {
                    case 403:
                      DialogUtils.createAlertDialog(mContext, getResources().getString(
                        R.string.error_group_link_expired), false, null);
                      break;
                    case 404:
                      DialogUtils.createAlertDialog(mContext, getResources().getString(
                        R.string.error_group_link_not_found), false, null);
                      break;
                    default:
                      DialogUtils.createAlertDialog(mContext, getResources().getString(
                        R.string.error_group_link_unable_to_access_group), false, null);
                      break;
                  }
                });
              }
            }
          );
        } else {
          String thisId = data.getLastPathSegment();
          ResourceHandler.getInstance().getGroup(mContext, thisId, new API.GroupSingleCallback() {
            @Override public void onSuccess(Group group) {
              GroupJoinActivity.this.requestGroupSecret(group, new SecretCallback() {
                @Override public void secretForGroup(Group group) {
                  GroupJoinActivity.this.runOnUiThread(() -> {
                    GroupJoinActivity.this.mAdapter.showHiddenLoadingForItem(5, false);
                    GroupJoinActivity.this.mAdapter.addQRCodeGroupItem(group, data);
                  });
                }
              });
            }

            @Override public void onFailure(ApiErrorType errorType, int errorCode) {
              GroupJoinActivity.this.runOnUiThread(() -> {
                GroupJoinActivity.this.mAdapter.showHiddenLoadingForItem(5, false);
                DialogUtils.createAlertDialog(mContext,
                  getResources().getString(R.string.error_group_link_unable_to_access_group),
                  false, null);
              });
            }
          });
        }
      } else {
        // For the wrong-environment host, loader 5 is hidden and a message is shown. Debug builds
        // get the developer wording and release builds get the user wording.
        boolean MATCH_SHOW_WRONG = IntentDataConstants.isMatchingHostShowWrong(data.getHost());
        if (MATCH_SHOW_WRONG) {
          mAdapter.showHiddenLoadingForItem(5, false);
          if (JoinrApp.isDebugMode()) {
            DialogUtils.createAlertDialog(mContext,
              getResources().getString(R.string.error_group_link_wrong_env_message_for_dev), false,
              null);
          } else {
            DialogUtils.createAlertDialog(mContext,
              getResources().getString(R.string.error_group_link_wrong_env_message_for_user),
              false, null);
          }
        }
      }
    }
  }

}
