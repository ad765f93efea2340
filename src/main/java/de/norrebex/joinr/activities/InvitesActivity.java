package de.norrebex.joinr.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.adapters.InvitesAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.firebase.models.PushNotificationManager;
import de.norrebex.joinr.firebase.models.PushType;
import de.norrebex.joinr.notifications.JNotificationManager;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Preferences;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.StartableIntent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists pending group invites with accept and decline actions and pull-to-refresh. It reloads
 * whenever invites are invalidated or arrive elsewhere.
 */
public class InvitesActivity extends EasyContextActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.invites_text_default)
    TextView placeholderNoInvites;
    @BindView(R.id.invites_list_view)
    RecyclerView recyclerView;
    @BindView(R.id.invites_refresh_layout)
    SwipeRefreshLayout refreshLayout;

    private InvitesAdapter mAdapter;
    private List<Invite> mInvites = new ArrayList<>();
    private DialogDefault mDialog;
    /**
     * Tracks whether mDialog has closed. onBackPressed waits on it before finishing.
     */
    private boolean mDialogDismissed = false;
    /**
     * Starts true so the first onResume loads the list. It is package-private so
     * InvitesUpdateListener can set it while the activity is hidden.
     */
    boolean mQueueUpdate = true;

    /**
     * The listener holds this activity, so it is registered in onCreate and removed in onDestroy
     * to match the activity's lifetime.
     */
    private final ResourceUpdateCallback.ResourceUpdateListenerClass RESOURCE_UPDATE_CALLBACK = new InvitesUpdateListener(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invites);
        // Must run after setContentView and before any @BindView field is used.
        ButterKnife.bind(this);

        setBar(toolbar);

        refreshLayout.setColorSchemeResources(R.color.blue, R.color.red);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getInvites();
            }
        });
        initAdapter();
        ResourceUpdateCallback.getInstance().registerCallback(RESOURCE_UPDATE_CALLBACK);
    }

    @Override
    protected void onDestroy() {
        ResourceUpdateCallback.getInstance().unregisterCallback(RESOURCE_UPDATE_CALLBACK);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening this screen clears invite notifications from both notification managers and
        // marks invites as seen.
        JNotificationManager.cancelNotificationInvite(mContext);
        PushNotificationManager.getInstance(mContext).cancelNotificationsOfType(PushType.INVITE);
        updateInvitesLastSeenDate();
        // Loads only when flagged. A background invalidation or a connection failure sets the flag
        // again.
        if (mQueueUpdate) {
            getInvites();
        }
    }

    private void updateInvitesLastSeenDate() {
        // Saved as a UTC time string under "invites_last_seen_date". It is refreshed after every
        // load as well.
        Preferences.setStringPreference("invites_last_seen_date", DateUtils.getUTCTimeString(new Date()));
    }

    @SuppressWarnings("WeakerAccess")
    final void getInvites() {
        // The flag is cleared before the request, so an invalidation arriving meanwhile queues
        // another load.
        mQueueUpdate = false;

        API.InvitesCallback callback = new API.InvitesCallback() {
            @Override
            public void onSuccess(List<Invite> invites) {
                setAdapter(invites);
            }

            // Refills mInvites in place because the adapter holds this same list instance. Null
            // empties it and shows the placeholder.
            private void setAdapter(@Nullable List<Invite> invites) {
                refreshLayout.setRefreshing(false);

                mInvites.clear();
                if (invites != null) {
                    mInvites.addAll(invites);
                }

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                updateInvitesLastSeenDate();
                placeholderNoInvites.setVisibility(mInvites.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(ApiErrorType type) {
                if (type != null) {
                    switch (type) {
                        // Only connection and timeout errors retry, after 1500 ms. They also set
                        // mQueueUpdate so the next resume reloads. Other errors just empty the
                        // list.
                        case ERROR_NO_CONNECTION:
                        case ERROR_TIMEOUT:
                            AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_default_timeout));
                            mQueueUpdate = true;
                            AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any exception from the delayed retry is dropped.
                                    try {
                                        getInvites();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }, 1500L);
                            break;
                    }
                }
                // Every failure, retried or not, empties the list and shows the placeholder until
                // a load succeeds.
                setAdapter(null);
            }
        };
        InvitesAPI.requestInvitesGetAll(SessionCompat.getAuthToken(), callback);
    }

    private void initAdapter() {
        mAdapter = new InvitesAdapter(mContext, mInvites);

        // Item changes never change the RecyclerView's own size, which lets it skip relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnButtonClickListener(new InvitesAdapter.OnButtonClickListener() {
            private ProgressDialog progressDialog;

            @Override
            public void onGroupClick(Invite invite, Group group) {
                // The group is handed over through GroupCache, and the invite travels as the
                // "invite" extra.
                GroupCache.getInstance().setGroup(group);
                startActivity(new Intent(mContext, GroupTileOverviewActivity.class).putExtra("invite", invite));
            }

            @Override
            public void onAccept(Invite invite) {
                progressDialog = DialogUtils.createLoadingAnimationDialog(mContext);
                // The id is captured now for use in the callbacks. A null invite uses an empty id.
                final String inviteId = invite != null ? invite.getID() : "";

                InvitesAPI.requestInvitesAccept(SessionCompat.getAuthToken(), invite, new API.GroupSingleCallback() {
                    @Override
                    public void onSuccess(Group group) {
                        // Removes only the first entry with the accepted id.
                        for (int i = 0; i < mInvites.size(); i++) {
                            if (mInvites.get(i).getID().equals(inviteId)) {
                                mInvites.remove(i);
                                break;
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        if (mInvites.size() == 0) {
                            placeholderNoInvites.setVisibility(View.VISIBLE);
                        }

                        ResourceUpdateCallback.getInstance().callGroupInvalidated(null);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        String message = String.format(getString(R.string.alert_invites_success), group.getTitle());
                        mDialog = DialogUtils.createSuccessDialog(mContext, message, true);
                        mDialogDismissed = false;
                        // The invite-invalidated broadcast and the move to the group screen happen
                        // only once the success dialog is dismissed.
                        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                mDialogDismissed = true;

                                ResourceUpdateCallback.getInstance().callInviteInvalidated(inviteId);

                                GroupCache.getInstance().setGroup(group);
                                new StartableIntent(mContext, GroupTileOverviewActivity.class).startActivity(InvitesActivity.this.getActivityContext());
                            }
                        });
                        mDialog.dismissDialog();
                    }

                    @Override
                    public void onFailure(ApiErrorType type, int responseCode) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // A response code of 0 is treated as no connection and gets its own
                        // message.
                        if (responseCode == 0) {
                            mDialog = DialogUtils.createAlertDialog(mContext, getResources().getString(R.string.toast_not_connected_to_the_internet), true);
                        } else {
                            mDialog = DialogUtils.createDefaultAlertDialog(mContext, true);
                        }
                        dismissDialog();

                        // Even on failure the invite is broadcast as invalidated. Through
                        // InvitesUpdateListener, that reloads this list.
                        ResourceUpdateCallback.getInstance().callInviteInvalidated(inviteId);
                    }
                });
            }

            @Override
            public void onDecline(Invite invite) {
                progressDialog = DialogUtils.createLoadingAnimationDialog(mContext);

                // Unlike onAccept, this dereferences the invite directly, so it must not be null.
                InvitesAPI.requestInvitesDecline(SessionCompat.getAuthToken(), invite.getID(), new API.InviteSingleCallback() {
                    @Override
                    public void onSuccess(Invite declinedInvite) {
                        for (int i = 0; i < mInvites.size(); i++) {
                            if (mInvites.get(i).getID().equals(declinedInvite.getID())) {
                                mInvites.remove(i);
                                break;
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        if (mInvites.size() == 0) {
                            placeholderNoInvites.setVisibility(View.VISIBLE);
                        }

                        ResourceUpdateCallback.getInstance().callInviteInvalidated(declinedInvite.getID());
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    @Override
                    public void onFailure(ApiErrorType type) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        mDialog = DialogUtils.createDefaultAlertDialog(mContext, true);
                        dismissDialog();

                        ResourceUpdateCallback.getInstance().callInviteInvalidated(invite.getID());
                    }
                });
            }
        });
    }

    /**
     * Arms mDialogDismissed for the current dialog before asking it to close. Does nothing when no
     * dialog exists.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            mDialogDismissed = false;
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mDialogDismissed = true;
                }
            });
            mDialog.dismissDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // While a dialog is still open, back only registers itself to run again on dismissal. The
        // second call then finishes.
        if (mDialog != null && !mDialogDismissed) {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mDialogDismissed = true;
                    onBackPressed();
                }
            });
        } else {
            finish();
            // Slides out to the right, the reverse of a forward navigation.
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        }
    }
}
