/*
 * Shows either a group's members or the user's contacts as a list, choosing among four modes by an
 * int read from the launching intent. initGroup and onGroupRefresh call loadMembers, which bumps a
 * request counter and then builds the member list from the current group or runs an address-book
 * and API chain for contacts. Asynchronous results are dropped once that counter has moved on. In
 * member mode, onResume registers online-state, position and session callbacks that fill two id
 * sets shared with the adapter, and onPause removes them. Contacts picked in a contact mode go
 * back through GroupCache's member list, which initInvites turns into invite requests when a
 * member-mode screen resumes.
 */
package de.norrebex.joinr.activities.groups.overview;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.map.MapActivity;
import de.norrebex.joinr.activities.parents.JoinrGroupActivity;
import de.norrebex.joinr.activities.profile.ProfileActivity;
import de.norrebex.joinr.adapters.ContactsSmallAdapter;
import de.norrebex.joinr.adapters.models.ContactAdapterItemBase;
import de.norrebex.joinr.adapters.models.ContactAdapterItemHeadline;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.ContactsAPI;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.api.models.Member;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.MembersPositionsCache;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.GroupMemberOnlineStatesCallback;
import de.norrebex.joinr.callbacks.GroupMemberStatusUpdateCallback;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.contacts.ContactsHandler;
import de.norrebex.joinr.contacts.models.AddressBookResult;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.helpers.TrackLocationTCPConnectionManager;
import de.norrebex.joinr.services.ContactService;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.StartableIntent;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.views.LoadingAnimationButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as the adapter's check, click and location-indicator listener, and as the receiver of
 * member position and online-state updates. The update callbacks only reach it while registered in
 * member mode.
 */
public class GroupMembersActivity extends JoinrGroupActivity implements ContactsSmallAdapter.OnCheckedMembersListener, ContactsSmallAdapter.OnMemberClickListener, ContactsSmallAdapter.OnLocationIndicatorClickListener,
        GroupMemberStatusUpdateCallback.GroupMemberStatusUpdateListener, GroupMemberOnlineStatesCallback.OnGroupMemberOnlineStatusUpdateListener {


    private static final String TAG = GroupMembersActivity.class.getSimpleName();
    /**
     * Intent extra key whose int value is one of the four LIST_TYPE_ constants; without it the
     * screen opens in full member mode.
     */
    public static final String EXTRA_LIST_TYPE = "activities.GroupMembersActivity.EXTRA_LIST_TYPE";
    /**
     * Member list: a tap opens the profile, a long press lets the owner remove a member, and
     * online and tracking indicators are live.
     */
    public static final int LIST_TYPE_SHOW_GROUP_MEMBERS_ALL = 0;
    /**
     * Contact picker for a group being created; the checked contacts are handed back through
     * GroupCache instead of a result intent.
     */
    public static final int LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP = 1;
    /**
     * Contact picker for inviting into mGroup; contacts who are already active members, the owner,
     * or who declined an invite are listed but blocked.
     */
    public static final int LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP = 2;
    /**
     * Member list for choosing a new owner; left and kicked members are omitted, and a tap asks to
     * transfer ownership.
     */
    public static final int LIST_TYPE_SHOW_GROUP_MEMBERS_CHANGE_OWNER = 3;
    /**
     * Current mode, set once in onHandleIntent; nearly every branch in this class compares against
     * it.
     */
    private int LIST_TYPE;

    /**
     * Full unfiltered list for the current mode; the search box filters it into mAdapterUsers and
     * never changes it.
     */
    ArrayList<ContactsSmallAdapter.ContactsSmallItem> mUsers = new ArrayList<>();
    /**
     * The list instance handed to each new adapter, so the code clears and refills it in place and
     * then notifies the adapter rather than replacing it.
     */
    private ArrayList<ContactsSmallAdapter.ContactsSmallItem> mAdapterUsers = new ArrayList<>();
    /**
     * User ids reported online, shared by reference with the adapter; the online-state callbacks
     * edit it in place.
     */
    private Set<String> mOnlineUserIds = new HashSet<>();
    /**
     * Ids of members with a live position, shared with the adapter; seeded from
     * MembersPositionsCache on resume, grown by position updates and shrunk on disconnect or
     * interruption.
     */
    private Set<String> mTrackingUserIds = new HashSet<>();

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.group_members_lv)
    RecyclerView recyclerView;

    /**
     * Hidden in the member modes and shown in the contact modes, where its label carries the
     * number of checked contacts.
     */
    @BindView(R.id.group_members_add_btn)
    LoadingAnimationButton finishBtn;

    /**
     * Visibility is set only when an adapter is built or a late member fetch arrives, not while
     * filtering.
     */
    @BindView(R.id.group_members_txt_no_contacts)
    TextView textViewNoContacts;

    /**
     * Rebuilt on every setContactsAdapter call and null until the first list has been built.
     */
    ContactsSmallAdapter mContactsAdapter;
    /**
     * Single reused error dialog, so overlapping failures do not stack several dialogs.
     */
    private DialogDefault mErrorDialog;
    
    /**
     * Binding the views here makes finishBtn, recyclerView and the empty-text view usable by the
     * list-building code later.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_members);
        ButterKnife.bind(this);
        setBar(toolbar);
    }

    /**
     * Reads the mode from getIntent() rather than the passed intent; with no intent or no extra
     * the mode is full member list.
     */
    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        super.onHandleIntent(intent);

        LIST_TYPE = getIntent() != null ? getIntent().getIntExtra(EXTRA_LIST_TYPE, LIST_TYPE_SHOW_GROUP_MEMBERS_ALL) : LIST_TYPE_SHOW_GROUP_MEMBERS_ALL;
    }

    @Override
    protected void initFrequently() {
        // nothing to do
    }

    /**
     * initInvites runs in every mode but acts only in member mode. The later registrations are
     * paired one to one with the removals in onPause under the same mode check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initInvites();
        if (LIST_TYPE == LIST_TYPE_SHOW_GROUP_MEMBERS_ALL) {
            GroupMemberOnlineStatesCallback.getInstance().register(this);
            GroupSessionCallbackManager.getInstance().register(GROUP_SESSION_CALLBACK);
            subscribeToOnlineStates();
            GroupMemberStatusUpdateCallback.getInstance().registerCallback(this);
            // Adds to the set without clearing it, so ids already present stay until a disconnect
            // or interrupt callback removes them.
            mTrackingUserIds.addAll(MembersPositionsCache.getMembersIdsWithPosition());
        }
        TutorialTrigger.handleTrigger(mContext, "groups_members");
    }

    /**
     * Undoes each registration from onResume before super.onPause, so no callback reaches this
     * paused screen.
     */
    @Override
    protected void onPause() {
        if (LIST_TYPE == LIST_TYPE_SHOW_GROUP_MEMBERS_ALL) {
            GroupMemberOnlineStatesCallback.getInstance().unregister(this);
            GroupSessionCallbackManager.getInstance().unregisterCallback(GROUP_SESSION_CALLBACK);
            unsubscribeFromOnlineStates();
            GroupMemberStatusUpdateCallback.getInstance().unregisterCallback(this);
        }
        super.onPause();
    }

    private void subscribeToOnlineStates() {
        // Subscribes with the owner plus the active members of the current group, so a refresh
        // that changes membership needs a new call.
        TrackLocationTCPConnectionManager.subscribeToOnlineStatesUpdates(mContext, getGroupsUserIds());
    }

    private void unsubscribeFromOnlineStates() {
        TrackLocationTCPConnectionManager.unsubscribeFromOnlineStatesUpdates(mContext, getGroupsUserIds());
    }

    /**
     * Number of invite responses still outstanding in the current batch; each response or local
     * error decrements it once.
     */
    int mInvitesCounter = 0;
    /**
     * In member mode, sends one invite request per user cached in GroupCache and shares one
     * loading dialog across them. The dialog closes when the last response arrives. For example,
     * three cached users set the counter to 3, and the third callback brings it to 0, closes the
     * dialog and clears the cache.
     */
    private void initInvites() {
        if (LIST_TYPE == LIST_TYPE_SHOW_GROUP_MEMBERS_ALL) {
            if (GroupCache.getInstance().getMembers() != null && GroupCache.getInstance().getMembers().size() > 0) {
                final ProgressDialog progressDialog = DialogUtils.createLoadingAnimationDialog(mContext);
                // The counter is set to the full batch size before any request is sent, so it
                // cannot reach zero until every request has been counted.
                mInvitesCounter = GroupCache.getInstance().getMembers().size();
                for (int i = 0; i < GroupCache.getInstance().getMembers().size(); i++) {
                    // A failure while reading a cached user counts as a finished response with
                    // ERROR_NOT_FOUND, which keeps the counter balanced.
                    try {
                        final String id = GroupCache.getInstance().getMembers().get(i).getId();
                        final String username = GroupCache.getInstance().getMembers().get(i).getDisplayname();
                        InvitesAPI.requestInviteUser(mGroup.getId(), id, new API.ApiCallback() {
                            @Override
                            public void onSuccess() {
                                Logr.e(getClass().getName(), "Successfully invited user: " + username);
                                dismissInvitesProgressDialog(progressDialog, null);
                            }

                            @Override
                            public void onFailure(ApiErrorType errorType) {
                                printDebug(getClass().getName(), "Failed to invite user: " + errorType.toString());
                                dismissInvitesProgressDialog(progressDialog, errorType, username);
                            }
                        });
                    } catch (Exception ex) {
                        printDebug(getClass().getName(), "Error getting user id: " + ex.getLocalizedMessage());
                        dismissInvitesProgressDialog(progressDialog, ApiErrorType.ERROR_NOT_FOUND);
                    }
                }
            }
        }
    }

    /**
     * Returns a new set containing the owner id and the ids of members that are neither kicked nor
     * left and have a non-empty id; duplicates collapse, and with no group the set is empty.
     */
    @NonNull
    private Set<String> getGroupsUserIds() {
        Set<String> set = new HashSet<>();
        if (mGroup != null) {
            if (!TextUtils.isEmpty(mGroup.getOwnerId())) {
                set.add(mGroup.getOwnerId());
            }
            if (mGroup.getMembers() != null) {
                for (Member member : mGroup.getMembers().values()) {
                    if (member != null && !member.isKicked() && !member.isLeft() && !TextUtils.isEmpty(member.getUserId())) {
                        set.add(member.getUserId());
                    }
                }
            }
        }
        return set;
    }

    /**
     * Variant for paths that have no username to put into the message.
     */
    private void dismissInvitesProgressDialog(ProgressDialog progressDialog, @Nullable ApiErrorType errorType) {
        dismissInvitesProgressDialog(progressDialog, errorType, null);
    }

    /**
     * Every call consumes one pending response, but only the call that brings the counter to zero
     * or below shows an error and closes the dialog. Only the error passed with that last response
     * is shown. With two invites where the first fails and the second succeeds, the counter goes 2
     * to 1 to 0 with a null error, so no dialog appears.
     */
    private void dismissInvitesProgressDialog(ProgressDialog progressDialog, @Nullable ApiErrorType errorType, @Nullable String username) {
        mInvitesCounter--;
        if (mInvitesCounter <= 0) {
            if (errorType != null) {
                switch (errorType) {
                    case ERROR_NOT_FOUND:
                        showErrorDialog(mContext.getResources().getString(R.string.error_invite_user_not_found));
                        break;
                    case ERROR_ALREADY_EXISTS:
                        // Only the failure callback reaches this case, and it passes the invited
                        // member's display name as username.
                        showErrorDialog(String.format(Locale.getDefault(),  mContext.getResources().getString(R.string.error_invite_user_already_invited), username));
                        break;
                    default:
                        showErrorDialog();
                        break;
                }
            }
            progressDialog.dismiss();
            // Clearing the cached users ensures the same batch is not invited again on the next
            // resume.
            GroupCache.getInstance().setMembers(null);
        }
    }

    /**
     * Stores the refreshed group for other screens, rebuilds the list, and in member mode
     * subscribes again because the id set may have changed.
     */
    @Override
    protected void onGroupRefresh() {
        GroupCache.getInstance().setGroup(mGroup);
        loadMembers();
        if (LIST_TYPE == LIST_TYPE_SHOW_GROUP_MEMBERS_ALL) {
            subscribeToOnlineStates();
        }
    }

    /**
     * Takes the group from GroupCache as the current group, then rebuilds the list from it.
     */
    @Override
    protected void initGroup() {
        setCurrentGroup(GroupCache.getInstance().getGroup());
        loadMembers();
    }

    /**
     * Generation counter for list loads. Each loadMembers call increments it, and async callbacks
     * compare the value they captured. For example, if load 1 is still fetching a user when a
     * refresh starts load 2, that fetch reports 1 ≠ 2 and its result is ignored.
     */
    int mGroupUpdateRequestCode = 0;
    /**
     * Clears mUsers first so a reload never appends to the previous list; the two member modes and
     * the two contact modes share a loader each.
     */
    private void loadMembers() {
        mUsers.clear();
        switch (LIST_TYPE) {
            case LIST_TYPE_SHOW_GROUP_MEMBERS_ALL:
            case LIST_TYPE_SHOW_GROUP_MEMBERS_CHANGE_OWNER:
                setupLoadMembers(++mGroupUpdateRequestCode);
                break;
            case LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP:
            case LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP:
                setupLoadContacts(++mGroupUpdateRequestCode);
                break;
        }
    }

    /**
     * Returns to TabActivity, clearing activities above it, because this screen is no longer
     * meaningful after leaving the group.
     */
    @Override
    protected void onLeftGroupDialogDismissed() {
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Same navigation as after leaving, used when the current user was removed from the group.
     */
    @Override
    protected void onKickedFromGroupDialogDismissed() {
        startActivity(new Intent(mContext, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Menu items are addressed by position: the first (the search view) is shown, the second
     * hidden, and the third only for the group owner in member mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_activity_tab, menu);

        // Any exception while adjusting visibility is only logged, so the menu still inflates with
        // its default visibility.
        try {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(false);
            // only show if current user is owner of group
            menu.getItem(2).setVisible(LIST_TYPE == LIST_TYPE_SHOW_GROUP_MEMBERS_ALL
                            && !TextUtils.isEmpty(SessionCompat.getCurrentUserID())
                            && mGroup != null
                            && SessionCompat.getCurrentUserID().equals(mGroup.getOwnerId()));
        } catch (Exception ex) {
            printDebug(getClass().getName(), "onCreateOptionsMenu: " + ex);
        }

        final SearchView searchView = (SearchView) menu.getItem(0).getActionView();
        // Filters mUsers by case-insensitive substring match on display name into mAdapterUsers.
        // Items without a user are dropped, and an empty query matches every item that has one.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour;
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ArrayList<ContactsSmallAdapter.ContactsSmallItem> modItem = new ArrayList<>();
                for(int i = 0; i < mUsers.size(); i++) {
                    if(mUsers.get(i).getUser() != null && mUsers.get(i).getUser().getDisplayname().toLowerCase().contains(newText.toLowerCase())){
                        modItem.add(mUsers.get(i));
                    }
                }

                mAdapterUsers.clear();
                // With no match the adapter list stays empty; the empty-list text is not switched
                // on here.
                if (modItem.size() > 0) {
                    mAdapterUsers.addAll(modItem);
                }
                if (mContactsAdapter != null) {
                    mContactsAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Opens this screen again in invite mode and finishes this instance; the invite flow
            // later starts a fresh member list.
            case R.id.action_add:
                new StartableIntent(mContext, GroupMembersActivity.class)
                        .putExtra(EXTRA_LIST_TYPE, LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP).finishCurrent().startActivity(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the owner first, then walks the group's member map. Members with an attached user are
     * added at once, and the rest are fetched asynchronously and appended as they arrive.
     */
    private void setupLoadMembers(final int requestCode) {
        // hide buttons
        finishBtn.setVisibility(View.GONE);

        // Without a group or member map an error is shown, but an empty adapter is still installed
        // below.
        if (mGroup == null || mGroup.getMembers() == null) {
            showErrorDialog();
        } else {
            mUsers.add(new ContactsSmallAdapter.ContactsSmallItem(mGroup.getOwner()));
            // just create a shallow clone so get no ConcurrentModificationException
            final ArrayList<String> userIdsCloned = new ArrayList<>(mGroup.getMembers().keySet());
            for (final String key : userIdsCloned) {
                final Member member = mGroup.getMembers().get(key);
                if (member == null) {
                    continue;
                }

                // determine whether to skip the current item
                final boolean isMemberAsleep = member.isLeft() || member.isKicked();
                // Full member mode keeps every member, including left and kicked ones.
                // Change-owner mode skips left and kicked members. Any other mode skips every
                // member, though loadMembers only calls this for the two member modes.
                if (LIST_TYPE != LIST_TYPE_SHOW_GROUP_MEMBERS_ALL && (LIST_TYPE != LIST_TYPE_SHOW_GROUP_MEMBERS_CHANGE_OWNER || isMemberAsleep)) {
                    continue;
                }

                if (member.getUser() != null) {
                    mUsers.add(new ContactsSmallAdapter.ContactsSmallItem(member));
                    continue;
                }

                // user not attached to the member: get user from the api
                final Member finalMember = member;
                // Fetches the user by member key; the captured requestCode ties the callback to
                // this load.
                ResourceHandler.getInstance().getUser(mContext, key, new API.UserCallback() {
                    @Override
                    public void onSuccess(User user) {
                        // Checked here and again on the UI thread, because a reload can bump the
                        // counter between posting and running the block.
                        if (requestCode == mGroupUpdateRequestCode) {
                            // if both ids matches, it means the request has not been yet invalidated
                            final ContactsSmallAdapter.ContactsSmallItem fetchedItem = new ContactsSmallAdapter.ContactsSmallItem(finalMember, user);
                            GroupMembersActivity.this.runOnUiThread(() -> {
                                if (requestCode != mGroupUpdateRequestCode) {
                                    return;
                                }
                                mUsers.add(fetchedItem);
                                // The item is appended to both lists regardless of any search text
                                // currently entered.
                                mAdapterUsers.add(fetchedItem);
                                try {
                                    // Errors while updating the adapter are only logged, so a late
                                    // arrival cannot crash the screen.
                                    mContactsAdapter.prepareForGroupMembersList();
                                    mContactsAdapter.notifyDataSetChanged();
                                    textViewNoContacts.setVisibility(View.GONE);
                                } catch (Exception ex) {
                                    printDebug(getClass().getName(), ex.getLocalizedMessage());
                                }
                            });
                        } else {
                            Logr.e("GROUP_MEMBERS", "request code invalidated");
                        }
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType) {
                        if (requestCode == mGroupUpdateRequestCode) {
                            GroupMembersActivity.this.printDebug(getClass().getName(), "onReqUserByID: " + errorType);
                            // Several failed fetches can each call this, but the shared dialog is
                            // not shown again while it is already visible.
                            GroupMembersActivity.this.runOnUiThread(() -> showErrorDialog());
                        } else {
                            Logr.e("GROUP_MEMBERS", "request code invalidated");
                        }
                    }
                });
            }
        }
        // Runs synchronously with whatever is in mUsers at this point; users fetched later are
        // appended to mUsers and the adapter's list after the adapter is built.
        setContactsAdapter(mUsers);
    }

    /**
     * Chooses the generic message or the no-internet message depending on the current connection
     * state.
     */
    final void showErrorDialog() {
        final String message = getString(isConnected() ? R.string.toast_default : R.string.toast_not_connected_to_the_internet);
        showErrorDialog(message);
    }

    /**
     * The first call builds the dialog through DialogUtils with this message. Later calls reuse
     * it, replacing the text and showing it only when it is not already on screen, so an error
     * arriving while the dialog is visible is not displayed.
     */
    private void showErrorDialog(@NonNull String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (mErrorDialog == null) {
            mErrorDialog = DialogUtils.createAlertDialog(mContext, message, false);
        } else if (!mErrorDialog.isShowing()) {
            mErrorDialog.setMessage(message);
            mErrorDialog.show();
        }
    }

    /**
     * Runs a chain of steps: address-book emails and phones, the user's contacts, their
     * group-contact form (falling back to the plain contacts), the group's invites (to collect
     * decliners), and conversion to adapter items. The list is then built for the mode. The
     * request code is checked at the conversion step and on the first API failure.
     */
    private void setupLoadContacts(final int requestCode) {
        finishBtn.setVisibility(View.VISIBLE);

        switch (LIST_TYPE) {
            case LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP:
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.group_members_add_contacts));
                }
                break;
            case LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP:
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.group_members_invite_contacts));
                }
                break;
        }

        // init button states
        onListChanged(null);

        ContactsHandler.getEmailsAndPhones(mContext, new ContactService.AddressBookCallback() {
            @Override
            public void success(AddressBookResult result) {
                // A null result is treated like a failed address-book read: both lists are passed
                // as null.
                requestApi(result != null ? result.emails : null, result != null ? result.phones : null);
            }

            @Override
            public void error() {
                requestApi(null, null);
            }

            private void requestApi(@Nullable final List<String> emails, @Nullable final List<String> phones) {
                ContactsAPI.requestContactsGetContacts(SessionCompat.getAuthToken(), new API.ContactsGetContactsCallback() {

                    @Override
                    public void onSuccess(final List<Contact> contacts) {

                        ContactsAPI.requestContactsGetGroupContacts(SessionCompat.getAuthToken(), contacts, new API.ContactsGetContactsCallback() {
                            @Override
                            public void onSuccess(List<Contact> groupContacts) {
                                requestInvites(groupContacts);
                            }

                            @Override
                            public void onFailure(ApiErrorType errorType) {
                                // If the group-contact step fails, the plain contact list is used
                                // instead, so the flow still continues.
                                requestInvites(contacts);
                            }

                            private void requestInvites(List<Contact> groupContacts) {
                                // A group id is sent only in invite mode with a loaded group;
                                // new-group mode passes null.
                                final String groupId = mGroup != null && LIST_TYPE == LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP ? mGroup.getId() : null;
                                InvitesAPI.requestInvitesGetFromGroup(SessionCompat.getAuthToken(), groupId, new API.InvitesCallback() {
                                    @Override
                                    public void onSuccess(List<Invite> invites) {
                                        // Collects the ids of users whose invite was declined;
                                        // invites whose user cannot be read are skipped by the
                                        // catch.
                                        Set<String> declinedUserIds = new HashSet<>();
                                        for (Invite invite : invites) {
                                            try {
                                                if (invite.isDeclined()) {
                                                    declinedUserIds.add(invite.getUser().getId());
                                                }
                                            } catch (Exception ex) {
                                                // user id not available
                                            }
                                        }
                                        continueWithContacts(groupContacts, declinedUserIds);
                                    }

                                    @Override
                                    public void onFailure(ApiErrorType errorType) {
                                        // Without invite data no one is blocked as a decliner,
                                        // though the membership check below still applies.
                                        continueWithContacts(groupContacts, null);
                                    }
                                });
                            }

                            private void continueWithContacts(final List<Contact> groupContacts, @Nullable final Set<String> declinedUserIds) {
                                ContactsAPI.getContactItemListFromContactObjects(groupContacts, new ContactsAPI.ContactsGetContactItemsCallback() {
                                    @Override
                                    public void onGetContacts(List<ContactAdapterItemBase> contactList) {
                                        // check if the request is still valid
                                        if (requestCode == mGroupUpdateRequestCode) {
                                            switch (LIST_TYPE) {
                                                case LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP:
                                                    ArrayList<ContactsSmallAdapter.ContactsSmallItem> smallContactList = new ArrayList<>();
                                                    // New-group mode keeps every item with a valid user
                                                    // and blocks none.
                                                    for (ContactAdapterItemBase item : contactList) {
                                                        if (item.getUser() != null && item.getUser().isValid()) {
                                                            smallContactList.add(new ContactsSmallAdapter.ContactsSmallItem(item));
                                                        }
                                                    }
                                                    setUsers(smallContactList);
                                                    setContactsAdapter(mUsers);
                                                    break;
                                                case LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP:
                                                    smallContactList = new ArrayList<>();
                                                    for (ContactAdapterItemBase item : contactList) {
                                                        if (item != null) {
                                                            boolean declined = item.getUser() != null && declinedUserIds != null && declinedUserIds.contains(item.getUser().getId());
                                                            boolean isMember = false;
                                                            // Treats an item as a member when its user id equals
                                                            // the owner id or the id of a member who is neither
                                                            // kicked nor left; headline items never match. For
                                                            // example, with owner o and members {u1: kicked}, an
                                                            // item for u1 matches neither, so it stays
                                                            // selectable unless u1 declined.
                                                            if (mGroup.getMembers() != null) {
                                                                // create list of user ids (members and owner combined)
                                                                List<String> membersAndOwnerIds = new ArrayList<>();
                                                                membersAndOwnerIds.addAll(mGroup.getMembers().keySet());
                                                                membersAndOwnerIds.add(mGroup.getOwnerId());
                                                                for (String userId : membersAndOwnerIds) {
                                                                    final Member member = mGroup.getMembers().get(userId);
                                                                    if (!(item instanceof ContactAdapterItemHeadline)
                                                                            && item.getUser() != null
                                                                            && item.getUser().getId().equals(userId)
                                                                            && ((member != null && !member.isKicked() && !member.isLeft()) || userId.equals(mGroup.getOwnerId()))) {
                                                                        isMember = true;
                                                                    }
                                                                }
                                                            }
                                                            // Current members and decliners are blocked alike
                                                            // through blockUser(true).
                                                            if (isMember) {
                                                                declined = true;
                                                            }

                                                            // Items without a valid user are dropped, so only
                                                            // selectable or blocked user rows reach the list.
                                                            if (item.getUser() != null && item.getUser().isValid()) {
                                                                smallContactList.add(new ContactsSmallAdapter.ContactsSmallItem(item).blockUser(declined));
                                                            }
                                                        }
                                                    }
                                                    setUsers(smallContactList);
                                                    setContactsAdapter(mUsers);
                                                    break;
                                            }
                                        } else {
                                            Logr.e("GROUP_MEMBERS", "request code invalidated");
                                        }
                                    }

                                    // A conversion failure leaves the list and adapter as they
                                    // were.
                                    @Override
                                    public void onFailure(ApiErrorType errorType) {
                                    }
                                });
                            }
                        }, true, true);
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType) {
                        // check if the request is still valid
                        if (requestCode == mGroupUpdateRequestCode) {
                            showErrorDialog();
                        } else {
                            Logr.e("GROUP_MEMBERS", "request code invalidated");
                        }
                    }
                }, true, false, true, false, emails, phones);
            }
        }); // end check address book

    }

    /**
     * Replaces the contents of mUsers without replacing the list object itself.
     */
    private void setUsers(ArrayList<ContactsSmallAdapter.ContactsSmallItem> smallContactList) {
        mUsers.clear();
        if(smallContactList.size() > 0) {
            mUsers.addAll(smallContactList);
        }
    }

    /**
     * Copies the items into mAdapterUsers and builds a new adapter that shares the online and
     * tracking sets, the owner id and GroupCache's cached users. It then installs the adapter with
     * a vertical layout and toggles the empty-list text.
     */
    private void setContactsAdapter(ArrayList<ContactsSmallAdapter.ContactsSmallItem> contacts) {

        mAdapterUsers.clear();
        if (contacts != null && contacts.size() > 0) {
            mAdapterUsers.addAll(contacts);
        }
        // Only full member mode counts as a member list here, so change-owner mode is neither a
        // member list nor a contact list for the adapter.
        boolean isGroupMemberList = LIST_TYPE == LIST_TYPE_SHOW_GROUP_MEMBERS_ALL;
        boolean isContactsList = LIST_TYPE == LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP || LIST_TYPE == LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP;
        mContactsAdapter = new ContactsSmallAdapter(mContext, mGroup, isContactsList, isGroupMemberList, mOnlineUserIds, mTrackingUserIds, mGroup != null ? mGroup.getOwnerId() : null, mAdapterUsers, GroupCache.getInstance().getMembers())
                .setCheckedMembersListener(GroupMembersActivity.this)
                .setOnMembersClickListener(this)
                .setOnIndicatorClickListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mContactsAdapter);
        textViewNoContacts.setVisibility(mAdapterUsers.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Replaces the whole online set; the adapter reads the same set instance, so a notify is
     * enough.
     */
    @Override
    public void onOnlineStateBulkUpdate(@NonNull Set<String> onlineUserIds) {
        mOnlineUserIds.clear();
        mOnlineUserIds.addAll(onlineUserIds);
        mContactsAdapter.notifyDataSetChanged();
    }

    /**
     * add and remove return true only when the set actually changed, so redundant updates cause no
     * redraw.
     */
    @Override
    public void onOnlineStateChanged(@NonNull String userId, boolean isOnline) {
        if (isOnline) {
            if (mOnlineUserIds.add(userId)) {
                mContactsAdapter.notifyDataSetChanged();
            }
        } else {
            if (mOnlineUserIds.remove(userId)) {
                mContactsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onMemberConnected(String userID, String groupID) {
        // nothing to do
    }

    /**
     * Clears the tracking indicator for this user, redrawing only if the id was present.
     */
    @Override
    public void onMemberDisconnected(String userID, String groupID) {
        Logr.d(TAG, String.format("onMemberDisconnected = %s, %s", userID, groupID));
        if (mTrackingUserIds.remove(userID)) {
            mContactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first argument is used as the tracked id, matching the ids stored by onUpdatePosition.
     */
    @Override
    public void onMemberInterrupted(final String packageId, String groupID) {
        Logr.d(TAG, String.format("onMemberInterrupted = %s, %s", packageId, groupID));
        if (mTrackingUserIds.remove(packageId)) {
            mContactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first position update for an id marks it as tracking; later updates change nothing and
     * cause no redraw.
     */
    @Override
    public void onUpdatePosition(final String packageId, UserLocation userLocation) {
        Logr.d(TAG, String.format("onUpdatePosition = %s, %s", packageId, userLocation.toString()));
        if (mTrackingUserIds.add(packageId)) {
            mContactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In member mode, opens the tapped user's profile through UserCache. In change-owner mode,
     * asks for confirmation and transfers ownership. The contact modes do nothing here.
     */
    @Override
    public void onMemberClicked(final User user) {
        switch (LIST_TYPE) {
            case LIST_TYPE_SHOW_GROUP_MEMBERS_ALL:
                UserCache.getInstance().setUser(user);
                mContext.startActivity(new Intent(mContext, ProfileActivity.class));
                break;
            case LIST_TYPE_SHOW_GROUP_MEMBERS_CHANGE_OWNER:
                // Choosing yourself as new owner only shows an informational dialog and sends no
                // request.
                if (!SessionCompat.getCurrentUserID().equals(user.getId())) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(null)
                            .setMessage(String.format(getString(R.string.group_members_dialog_change_owner_confirmation), mGroup.getTitle(), user.getDisplayname()))
                            .setPositiveButton(R.string.group_members_dialog_change_owner_change_owner,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            final ProgressDialog progressDialog = DialogUtils.createLoadingAnimationDialog(mContext);
                                            GroupsAPI.requestGroupsChangeOwner(SessionCompat.getAuthToken(), mGroup.getId(), user, new API.GroupSingleCallback() {

                                                @Override
                                                public void onSuccess(Group group) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    // Caches the group returned by the server so the
                                                    // screen shown after going back reads the new owner.
                                                    GroupCache.getInstance().setGroup(group);
                                                    onBackPressed();
                                                }

                                                @Override
                                                public void onFailure(ApiErrorType errorType, int statusCode) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    showErrorDialog();
                                                }
                                            });

                                        }
                                    })
                            .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                }
                            }).create().show();
                } else {
                    DialogUtils.showAlertDialog(mContext, getString(R.string.group_members_dialog_change_owner_you_are_already_the_owner));
                }
                break;
        }

    }

    @Override
    public void onMemberLongClicked(final User user) {
        // Only the group owner in full member mode can remove members, and never themselves.
        if(LIST_TYPE == LIST_TYPE_SHOW_GROUP_MEMBERS_ALL && mGroup.getOwnerId().equals(SessionCompat.getCurrentUserID())) {
            if (!SessionCompat.getCurrentUserID().equals(user.getId())) {

                new AlertDialog.Builder(mContext)
                        .setTitle(null)
                        .setMessage(String.format(getString(R.string.group_members_dialog_delete_title), user.getDisplayname()))
                        .setPositiveButton(getString(R.string.group_members_dialog_delete_positive),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        final ProgressDialog progressDialog = DialogUtils.createLoadingAnimationDialog(mContext);
                                        GroupsAPI.requestGroupsRemoveMember(SessionCompat.getAuthToken(), mGroup.getId(), user, new API.GroupSingleCallback() {
                                            @Override
                                            public void onSuccess(Group group) {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                GroupCache.getInstance().setGroup(group);
                                                // initGroup reloads from the updated cache and
                                                // loadMembers bumps the request code, so pending
                                                // fetches for the old list are discarded.
                                                initGroup();
                                            }

                                            @Override
                                            public void onFailure(ApiErrorType errorType, int statusCode) {
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                showErrorDialog();
                                            }
                                        });

                                    }
                                })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                            }
                        }).create().show();
            }
        }
    }

    /**
     * Updates the finish button from the number of checked users: the label depends on the mode,
     * and the button is enabled if anything is checked or GroupCache already holds users. For
     * example, 0 checked with 2 cached users still enables it. Changes are posted to the button's
     * queue.
     */
    @Override
    public void onListChanged(ArrayList<User> users) {
        int count = users == null ? 0 : users.size();
        switch (LIST_TYPE) {
            case LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP:
                finishBtn.post(() -> GroupMembersActivity.this.finishBtn.setButtonText(String.format(GroupMembersActivity.this.getString(R.string.group_members_add_contacts_count), count)));
                break;
            case LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP:
                finishBtn.post(() -> GroupMembersActivity.this.finishBtn.setButtonText(String.format(GroupMembersActivity.this.getString(R.string.group_members_invite_contacts_count), count)));
                break;
            default:
                finishBtn.post(() -> GroupMembersActivity.this.finishBtn.setButtonText(R.string.create_group_wps));
                break;
        }
        List<User> members = GroupCache.getInstance().getMembers();
        boolean enabled = count > 0 || (members != null && members.size() > 0);
        finishBtn.post(() -> ViewUtils.setButtonEnabled(GroupMembersActivity.this.finishBtn, enabled));
    }

    /**
     * Both contact modes store the checked users in GroupCache and go back; the member modes hide
     * this button, so they never reach a case here.
     */
    @OnClick(R.id.group_members_add_btn)
    protected void onFinishClick() {
        finishBtn.setLoading(true);
        switch (LIST_TYPE) {
            case LIST_TYPE_SHOW_CONTACTS_ADD_TO_NEW_GROUP:
                // hand the selection over via the group cache
                GroupCache.getInstance().setMembers(mContactsAdapter.getCheckedMembers());
                finishBtn.setLoading(false);
                onBackPressed();
                break;
            case LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP:
                // hand the selection over via the group cache
                printDebug(getClass().getName(), "invite " + mContactsAdapter.getCheckedMembers().size() + " contacts");
                GroupCache.getInstance().setMembers(mContactsAdapter.getCheckedMembers());
                finishBtn.setLoading(false);
                onBackPressed();
                break;
        }
    }
    
    /**
     * In invite mode a new member-list instance is started (no extra means member mode), and its
     * resume runs initInvites on the cached selection. The final finish() runs in both branches.
     */
    @Override
    public void onBackPressed() {
        if (LIST_TYPE != LIST_TYPE_SHOW_CONTACTS_INVITE_TO_EXISTING_GROUP) {
            finish();
        } else {
            // finish current activity and start a new one (to update the members)
            new StartableIntent(mContext, GroupMembersActivity.class).finishCurrent().startActivity(this);
        }
        finish();
    }

    /**
     * Opens the map focused on this user, bringing an existing map screen to the front if there is
     * one. A user model that is not ready is silently ignored.
     */
    @Override
    public void onLocationIndicatorClick(User user) {
        try {
            if (user != null && user.isValid() && !TextUtils.isEmpty(user.getId())) {
                // jump to member on map
                Intent intent = new Intent(mContext, MapActivity.class);
                intent.putExtra("CAMERA_JUMP_TO_MEMBER", user.getId());
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_top);
            }
        } catch (Exception ex) {
            // user model not ready
        }
    }

    /**
     * Registered only in member mode. After a disconnect, the next successful authentication
     * subscribes to online states again, once.
     */
    private final GroupSessionCallbackManager.GroupSessionCallback GROUP_SESSION_CALLBACK = new GroupSessionCallbackManager.GroupSessionCallback() {
        // Set by onDisconnected and cleared by the first onAuthenticated that follows, so a later
        // reconnect without a disconnect does not resubscribe.
        private boolean mResubscribeToOnlineStates = false;

        @Override
        public void onReconnecting() {
            // nothing to do
        }

        @Override
        public void onAuthenticated() {
            if (mResubscribeToOnlineStates) {
                mResubscribeToOnlineStates = false;
                subscribeToOnlineStates();
            }
        }

        @Override
        public void onDisconnected() {
            mResubscribeToOnlineStates = true;
        }

        @Override
        public void onError(@NonNull RequestType type, @NonNull ApiError apiError) {
            Logr.e("TCP", GroupMembersActivity.class.getSimpleName() + " - onError: " + type + " " + apiError);
        }

        @Override
        public void onGroupSubscribed() {
            // nothing to do
        }

        @Override
        public void onGroupUnsubscribed() {
            // nothing to do
        }
    };
}
