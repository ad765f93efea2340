/*
 * Shows the user's groups in a swipe-refreshable list and lets several of them be selected and
 * archived, left or deleted through a contextual action mode. loadGroups gets the list either
 * straight from GroupsAPI or through the ResourceHandler singleton, and hands both sources the
 * same callback; success flows through applyGroupsList into setGroupsAdapter, which creates the
 * GroupsAdapter once and afterwards only refreshes it. ResourceHandler updates and unread-message
 * notices from the hosting TabActivity are registered in onCreate and removed in onDestroy, and
 * lead either to a full reload or to a one-row refresh. Adapter callbacks fill mSelectedGroups,
 * which the action-mode methods read; batch requests count mLoadingCounter down so the loading
 * dialog closes and the list reloads once the counter reaches zero.
 */
package de.norrebex.joinr.activities.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.chat.helpers.RealmAllChatsUnreadMessagesHelper;
import de.norrebex.joinr.activities.groups.overview.GroupTileOverviewActivity;
import de.norrebex.joinr.adapters.GroupsAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.MembersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.dialogs.DialogDefault;
import de.norrebex.joinr.fragments.ForegroundFragment;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The type Groups fragment.
 */


public class GroupsTab extends ForegroundFragment implements ActionMode.Callback
{
    /**
     * Key under which newInstance stores the section number in the arguments bundle; no other
     * member of this class reads it.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The four view fields are set by ButterKnife.bind in onCreateView and stay null before that,
     * so any method touching them needs the view to exist.
     */
    @BindView(R.id.groups_txt_no_groups) TextView textViewNoGroups;
    @BindView(R.id.group_recycler_view) RecyclerView recyclerView;
    @BindView(R.id.group_swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.progress) ProgressBar progressBar;
    /**
     * Taken from getContext() in onCreateView; used for the adapter, the ResourceHandler request
     * and every dialog built here.
     */
    Context mContext;
    /**
     * Non-null only while the contextual action mode is open: set in onEditModeChanged, cleared in
     * onDestroyActionMode.
     */
    ActionMode mActionMode;
    /**
     * Groups the user has currently selected, kept in step with the adapter through
     * onGroupSelected and onGroupUnSelected and emptied when edit mode ends; the batch actions
     * iterate over it.
     */
    List<Group> mSelectedGroups = new ArrayList<>();

    // Flag. Set to 'true' when the user explicitly refreshes the groups list by swiping.
    private boolean mExplicitRefresh = false;

    /**
     * Flag determines whether the groups list is called for the first time after this fragment has
     * been started.
     */
    private boolean mListInitialized = false;


    private List<Group> mSortedGroups;
    /**
     * Created on the first showErrorDialog call; later calls reuse it, setting its message and
     * calling show.
     */
    private DialogDefault mErrorDialog;

    /**
     * Turns an unread-message notice for a chat into a refresh of the matching group row; notices
     * for other chats are ignored.
     */
    private RealmAllChatsUnreadMessagesHelper.Listener UNREAD_MESSAGES_LISTENER = new RealmAllChatsUnreadMessagesHelper.Listener()
    {
        @Override
        public void onChatUnreadMessages(String chatId, boolean hasUnread, int unreadAmount)
        {
            try
            {
                String groupId = null;

                // Only chat IDs with the "Group" prefix map to a group, the rest of the string
                // being the group ID: "Group42" gives "42". Any other chat leaves groupId null,
                // which the isEmpty check below rejects.
                if (chatId.startsWith("Group"))
                {
                    groupId = chatId.substring("Group".length());
                }

                // Skips notices that arrive before the view is bound or before the first list has
                // created the adapter.
                if (!TextUtils.isEmpty(groupId) &&
                        recyclerView != null &&
                        recyclerView.getAdapter() != null)
                {
                    GroupsAdapter adapter = (GroupsAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // groupId is reassigned above, so the lambda needs this final copy.
                        final String groupIdCopy = groupId;
                        // The row update is posted to the UI thread, whatever thread invokes the
                        // listener; if the fragment is detached, getActivity() returns null and
                        // the exception is swallowed by the catch.
                        getActivity().runOnUiThread(() -> adapter.notifySingleGroup(groupIdCopy));
                    }
                }
            }
            catch (Exception ignored) { }
        }
    };


    /**
     * Объект обработчика событий Data Pool, будет вызван при обновлении в Data Pool-е информации о группе.
     */
    private final ResourceHandler.ResourcesUpdatedListenerClass RESOURCE_UPDATE_HANDLER_CALLBACK = new ResourceHandler
            .ResourcesUpdatedListenerClass()
    {
        @Override
        public void onGroupUpdated(@NonNull String groupId)
        {
            super.onGroupUpdated(groupId);

            // A change to one group only refreshes that row instead of reloading the whole list.
            refreshParticularGroup(groupId);
        }

        @Override
        public void onResourcesUpdated()
        {
            super.onResourcesUpdated();

            // A general resource update reloads through ResourceHandler without a dialog and
            // without forcing the server.
            loadGroups(false);
        }
    };

    /**
     * Returns a new instance of this fragment for the given section number.
     *
     * @param sectionNumber the section number
     * @return the instance of the fragment
     */
    public static GroupsTab newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle, so it is kept when the system
        // recreates the fragment.
        GroupsTab tab = new GroupsTab();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, sectionNumber);
        tab.setArguments(bundle);

        return tab;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        ButterKnife.bind(this, view);

        mContext = getContext();

        swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.red);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Must be set before loadGroups, which snapshots the flag for its error alert and
                // then resets it; this is what lets a failed swipe refresh show an alert.
                mExplicitRefresh = true;
                // Если происходит явное обновление списка всех групп - зафорсить загрузку списка групп
                // с сервера
                loadGroups(false, true);
            }
        });

        // The first load goes through ResourceHandler; with no adapter yet, loadGroups shows the
        // progress bar until the result arrives.
        loadGroups(false);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The forced server load runs only when isFirstStart reports true, and
        // setFirstStartSuccesful is called right after the request has been started, not after it
        // succeeds.
        if (isFirstStart())
        {
            // При первом запуске - зафорсить загрузку всех групп с сервера
            loadGroups(false, true);

            setFirstStartSuccesful();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registration happens once per fragment instance and pairs with unregisterCallbacks in
        // onDestroy, so the listeners span every view the fragment creates in between.
        registerCallbacks();
    }

    /**
     * Зарегистрировать все необходимые обработчики событий
     */
    private void registerCallbacks()
    {
        ResourceHandler.getInstance().registerCallback(RESOURCE_UPDATE_HANDLER_CALLBACK);

        // If the activity is not attached or not a TabActivity, the cast or field access throws
        // and only the unread listener stays unregistered; the ResourceHandler callback above is
        // already in place.
        try
        {
            ((TabActivity) getActivity()).mAllChatsUnreadMessagesHelper.addListener(UNREAD_MESSAGES_LISTENER);
        }
        catch (Exception ignored) { }
    }

    /**
     * Отменить регистрацию всех обработчиков событий
     */
    private void unregisterCallbacks()
    {
        // Mirrors registerCallbacks; the same swallowed exception covers a missing or different
        // activity on removal.
        ResourceHandler.getInstance().unregisterCallback(RESOURCE_UPDATE_HANDLER_CALLBACK);

        try
        {
            ((TabActivity) getActivity()).mAllChatsUnreadMessagesHelper.removeListener(UNREAD_MESSAGES_LISTENER);
        }
        catch (Exception ignored) { }
    }

    @Override
    public void onDestroy()
    {
        // Listeners are removed before the superclass tears down, so no callback reaches the
        // fragment after onDestroy.
        unregisterCallbacks();

        super.onDestroy();
    }

    /**
     * Обновить в списке только определённую группу, если группа с таким ID содержится в адаптере
     * RecyclerView-а
     *
     * @param groupId Обновляемая группа
     */
    public void refreshParticularGroup(@NonNull String groupId)
    {
        // Обновить только определённую группу, если группа с таким ID содержится в адаптере
        // RecyclerView-а
        if (!TextUtils.isEmpty(groupId) && recyclerView.getAdapter() != null)
        {
            ((GroupsAdapter) recyclerView.getAdapter()).refreshParticularGroup(groupId);
        }
    }

    /**
     * Calls load groups with refreshFromServer set to 'false'
     *
     * @param withDialog indicates if the progress dialog has to be shown
     */
    private void loadGroups(final boolean withDialog)
    {
        // Uses the ResourceHandler path, not a forced server request.
        loadGroups(withDialog, false);
    }

    /**
     * Get groups list
     *
     * @param withDialog                        "withDialog" set to 'true' indicates that
     *                                          the progress dialog will be shown while getting a list
     * @param shouldForceRefreshDataFromServer Indicates if the 'getAll' groups request should
     *                                          force the download of the data from server
     */
    final synchronized void loadGroups(final boolean withDialog, final boolean shouldForceRefreshDataFromServer)
    {
        // The dialog and progress-bar work is posted to the UI thread through progressBar, which
        // must already be bound; the request below is started without waiting for it.
        progressBar.post(() -> {

            // Assigned on every call, to the new dialog or to null, so the setGroupsAdapter run
            // that follows this load hides the dialog of this load, if any.
            mLoadingGroupsDialog = withDialog ? DialogUtils.createLoadingAnimationDialog(mContext) : null;

            // Показать Progress Bar только при первой загрузке без диалога, пока список групп пуст
            if (!mListInitialized &&
                    !withDialog &&
                    (recyclerView.getAdapter() == null ||
                     recyclerView.getAdapter().getItemCount() < 1))
            {
                // Shown only on the very first load without a dialog while the list is still
                // empty; later loads rely on the swipe indicator or the dialog instead.
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Копия значения explicitRefresh (ниже оно обнуляется), нужна для отображения Alert при ошибке
        final boolean explicitRefreshCopy = mExplicitRefresh;

        // One callback serves both the server path and the ResourceHandler path; onFailure decides
        // between retry, keeping the current list, or showing an empty one.
        API.GroupCallback callback = new API.GroupCallback()
        {
            @Override
            public void onSuccess(List<Group> groups)
            {
                // Every successful result, including an empty list, replaces the adapter contents.
                setGroups(groups);
            }

            private void setGroups(List<Group> groups)
            {
                applyGroupsList(groups);
            }

            @Override
            public void onFailure(ApiErrorType errorType)
            {
                // A failed forced request falls back once to the ResourceHandler path. The retry
                // passes false, so it cannot recurse again, and its own failure ends in
                // the non-forced failure branch below. The retry also reads mExplicitRefresh after it was reset, so
                // only this first failure can raise an alert.
                if (shouldForceRefreshDataFromServer)
                {
                    // Если не удалось получить список с сервера - попробовать получить
                    // его через ResourceHandler
                    loadGroups(false, false);
                }
                else if (mListInitialized)
                {
                    // Keep the shown list and only stop the refresh indicators.
                    swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(false));
                    // Both indicator updates are posted, as the failure callback may not run on
                    // the UI thread.
                    progressBar.post(() -> progressBar.setVisibility(View.GONE));
                }
                else
                {
                    // Used only when no list was ever shown: the empty-list message appears and
                    // the indicators stop through applyGroupsList.
                    setGroups(null);
                }

                // A null error type becomes ERROR_UNKNOWN, because switching on a null enum would
                // throw a NullPointerException inside the runnable.
                final ApiErrorType apiErrorTypeFinal = errorType == null ?
                                                       ApiErrorType.ERROR_UNKNOWN :
                                                       errorType;

                AsyncTaskManager.getInstance().runOnUiThread(() -> {

                    // Silent background loads never raise an alert; only loads started with a
                    // dialog or by a swipe do.
                    if (withDialog || explicitRefreshCopy)
                    {
                        // Timeouts and missing connections get their own alerts; every other error
                        // type, including ERROR_UNKNOWN, falls to the default alert.
                        switch (apiErrorTypeFinal)
                        {
                            case ERROR_TIMEOUT:
                                DialogUtils.showTimeoutAlertDialog(mContext);
                                break;
                            case ERROR_NO_CONNECTION:
                                DialogUtils.showNoConnectionAlertDialog(mContext);
                                break;

                            default:
                                DialogUtils.showDefaultAlertDialog(mContext);

                        }
                    }
                });
            }
        };

        // Swipe refreshes and the first start take the direct server request; all other loads go
        // through ResourceHandler.
        if (shouldForceRefreshDataFromServer)
        {
            // Начать прямую загрузку всех групп с сервера
            GroupsAPI.requestGroupsGetAll(SessionCompat.getAuthToken(), callback, false);
        }
        else
        {
            // Получить необходимые данные через синглтон ResourceHandler-а
            ResourceHandler.getInstance().getAllGroups(mContext, callback);
        }

        // Reset right after the request starts; the callback reads only explicitRefreshCopy, so a
        // later retry or background load starts with false.
        mExplicitRefresh = false;
    }

    /**
     * Set groups adapter which allows users to click on individual groups in the group list
     * or select/deselect them.
     *
     * @param groups Переданный список групп будет установлен в адаптер
     */
    final void applyGroupsList(List<Group> groups)
    {
        // Adapter setup and both indicator resets are posted to the UI thread, so this method can
        // be called from the API callback thread.
        setGroupsAdapter(groups);

        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(false));

        progressBar.post(() -> progressBar.setVisibility(View.GONE));
    }

    /**
     * Only the first call creates the adapter, its click and selection listener, the layout
     * manager and the fixed-size setting; later calls pass the new list to refreshAdapter.
     */
    private void setGroupsAdapter(List<Group> groups)
    {
        recyclerView.post(() -> {
            // Closes the loading dialog of the load that produced this list; null when that load
            // ran without a dialog.
            if (mLoadingGroupsDialog != null)
            {
                mLoadingGroupsDialog.hide();
            }

            if (recyclerView.getAdapter() == null)
            {
                GroupsAdapter adapter = new GroupsAdapter(mContext, recyclerView, groups);
                // Selectability enables the selection callbacks below, which feed mSelectedGroups
                // and the action mode.
                adapter.setItemsSelectable(true);

                adapter.setListener(new GroupsAdapter.OnGroupClickListener()
                {
                    @Override
                    public void onGroupClicked(Group group)
                    {
                        try
                        {
                            // The overview activity is started only after the group is placed in
                            // GroupCache; any exception is swallowed, leaving the user on the
                            // list.
                            GroupCache.getInstance().setGroup(group);
                            startActivity(new Intent(mContext, GroupTileOverviewActivity.class));
                        }
                        catch (Exception ex) { }


                    }

                    @Override
                    public void onGroupSelected(Group group)
                    {
                        // Invalidating makes the framework call onPrepareActionMode again, so menu
                        // items and title follow the new selection.
                        mSelectedGroups.add(group);
                        if (mActionMode != null)
                        {
                            mActionMode.invalidate();
                        }
                    }

                    @Override
                    public void onGroupUnSelected(Group group)
                    {
                        mSelectedGroups.remove(group);
                        if (mActionMode != null)
                        {
                            mActionMode.invalidate();
                        }
                    }

                    @Override
                    public void onEditModeChanged(boolean isInEditMode)
                    {
                        // Entering edit mode starts at most one action mode, with this fragment as
                        // its callback; leaving it clears the selection and finishes the mode,
                        // which ends in onDestroyActionMode.
                        if (isInEditMode)
                        {
                            if (mActionMode == null)
                            {
                                // Without an attached activity no action mode is started and
                                // mActionMode stays null.
                                AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
                                if (parentActivity != null)
                                {
                                    mActionMode = parentActivity.startSupportActionMode(GroupsTab.this);
                                }
                            }
                        }
                        else
                        {
                            if (mActionMode != null)
                            {
                                mSelectedGroups.clear();
                                mActionMode.finish();
                            }
                        }
                    }
                });

                // recyclerView-а не меняет размер даже если меняются элементы в адаптере.
                recyclerView.setHasFixedSize(true);
                // A vertical, non-reversed list.
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

                // Setting the adapter last means the layout manager is present when the first
                // layout runs.
                recyclerView.setAdapter(adapter);
            }
            else
            {
                ((GroupsAdapter) recyclerView.getAdapter()).refreshAdapter(groups);
            }

            // Toggle visibility of the "No Groups in your List" message in case if groups list is empty
            textViewNoGroups.setVisibility(groups == null || groups.size() == 0 ?
                                           View.VISIBLE :
                                           View.GONE);

            // Поставить флаг того, что список групп был инициализирован.
            mListInitialized = true;
        });
    }

    /**
     * The context menu is inflated once per action mode; visibility is decided later in
     * onPrepareActionMode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_context_groups, menu);
        return true;
    }

    /**
     * Recomputes menu visibility and the title on every invalidate; returning true tells the
     * framework the menu was updated.
     */
    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu)
    {
        if (mSelectedGroups == null)
        {
            return false;
        }

        // With nothing selected, all three actions are hidden and the title is blank.
        if (mSelectedGroups.size() == 0)
        {
            menu.findItem(R.id.action_archive).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_leave).setVisible(false);
            mode.setTitle("");
        }
        else if (mSelectedGroups.size() == 1)
        {
            // One selected group: archive is offered only to its owner, leave always, delete
            // never; the title is the group title.
            final boolean isOwner = mSelectedGroups.get(0).getOwnerId().equals(
                    SessionCompat.getCurrentUserID());

            menu.findItem(R.id.action_archive).setVisible(isOwner);

            menu.findItem(R.id.action_delete).setVisible(false);

            menu.findItem(R.id.action_leave).setVisible(true);

            final String state = mSelectedGroups.get(0).getState();
            if (state != null)
            {
                switch (state)
                {
                    case "archived":
                        break;
                    case "deleted":
                    case "created":
                    case "inactive":
                    case "active":
                    default:
                        break;
                }
            }
            mode.setTitle(mSelectedGroups.get(0).getTitle());
        }
        else
        {
            // Several groups: archive appears only when the user owns every one of them and all
            // share one non-null state; e.g. two owned groups in "active" and "archived" give
            // areStatusesEqual false and hide it.
            boolean isOwnerOfAllGroups = true;
            for (Group group : mSelectedGroups)
            {
                if (TextUtils.isEmpty(group.getOwnerId()) ||
                        !group.getOwnerId().equals(SessionCompat.getCurrentUserID()))
                {
                    isOwnerOfAllGroups = false;
                }
            }

            boolean areStatusesEqual = true;
            String checkedState = null;
            for (Group group : mSelectedGroups)
            {
                // checkedState is taken from the first group with a non-null state; a group whose
                // state is null makes areStatusesEqual false.
                if (checkedState == null)
                {
                    checkedState = group.getState();
                }

                if (checkedState == null || !checkedState.equals(group.getState()))
                {
                    areStatusesEqual = false;
                }
            }

            menu.findItem(R.id.action_archive).setVisible(isOwnerOfAllGroups && areStatusesEqual);

            menu.findItem(R.id.action_delete).setVisible(false);

            menu.findItem(R.id.action_leave).setVisible(true);

            // The title shows the selection count through the format string, e.g. 3 for three
            // selected groups.
            mode.setTitle(String.format(getString(R.string.group_action_mode_multiple_groups_selected),
                    mSelectedGroups.size()));
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
    {
        // Each handled action asks for confirmation first and returns true; unknown items return
        // false so the framework can handle them.
        switch (item.getItemId())
        {
            case R.id.action_archive:
                // One archived group in the selection turns the action into unarchive: e.g. a
                // single selected "archived" group is set to "active" on confirmation, any other
                // selection is set to "archived".
                boolean shouldSetArchivedParameter = true;
                for (Group group : mSelectedGroups)
                {
                    if (group.getState() != null && group.getState().equals("archived"))
                    {
                        shouldSetArchivedParameter = false;
                    }
                }

                // A single group is named by its title, several by their count.
                String archiveMessage = mSelectedGroups.size() == 1 ?
                                        String.format(getString(shouldSetArchivedParameter ?
                                                                R.string.group_dialog_archive_archive_group :
                                                                R.string.group_dialog_archive_unarchive_group),
                                                mSelectedGroups.get(0).getTitle()) :
                                        String.format(getString(shouldSetArchivedParameter ?
                                                                R.string.group_dialog_archive_archive_multiple_groups :
                                                                R.string.group_dialog_archive_unarchive_multiple_groups),
                                                mSelectedGroups.size());

                final boolean shouldSetArchivedParameterFinal = shouldSetArchivedParameter;
                new AlertDialog.Builder(mContext)
                        .setTitle(null)
                        .setMessage(archiveMessage)
                        .setPositiveButton(getString(shouldSetArchivedParameter ?
                                                     R.string.group_dialog_archive_archive :
                                                     R.string.group_dialog_archive_unarchive),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        dialog.dismiss();

                                        final ProgressDialog loadingDialog =
                                                DialogUtils.createLoadingAnimationDialog(mContext);

                                        // The counter is set to the number of requests before any
                                        // is sent, so each response can count it down through
                                        // dismissLoadingDialog.
                                        mLoadingCounter = mSelectedGroups.size();

                                        for (Group group : mSelectedGroups)
                                        {
                                            JSONObject data = new JSONObject();
                                            try
                                            {
                                                // Archiving writes "archived" into the request body,
                                                // unarchiving writes "active".
                                                data.put("state", shouldSetArchivedParameterFinal ?
                                                                  "archived" :
                                                                  "active");
                                            }
                                            catch (Exception ignored) { }

                                            // One update request per selected group; they are not
                                            // chained, so responses can arrive in any order.
                                            GroupsAPI.requestGroupUpdateGroup(
                                                    SessionCompat.getAuthToken(),
                                                    group.getId(),
                                                    data,
                                                    new API.GroupSingleCallback()
                                                    {
                                                        @Override
                                                        public void onSuccess(Group group)
                                                        {
                                                            dismissLoadingDialog(loadingDialog);
                                                        }

                                                        @Override
                                                        public void onFailure(ApiErrorType type, int rcpCode)
                                                        {
                                                            // A failed update still counts down, so the dialog
                                                            // closes once every request has answered, and an
                                                            // error dialog is shown as well.
                                                            dismissLoadingDialog(loadingDialog);
                                                            showErrorDialog();
                                                        }
                                                    });
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

                return true;

            case R.id.action_leave:
                // Same naming rule as the archive message: title for one group, count for several.
                String leaveMessage = mSelectedGroups.size() == 1 ?
                                      String.format(getString(R.string.group_dialog_leave_leave_group),
                                              mSelectedGroups.get(0).getTitle()) :
                                      String.format(getString(R.string.group_dialog_leave_leave_multiple_groups),
                                              mSelectedGroups.size());

                new AlertDialog.Builder(mContext)
                        .setTitle(null)
                        .setMessage(leaveMessage)
                        .setPositiveButton(R.string.group_dialog_leave_leave, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();

                                final ProgressDialog loadingDialog =
                                        DialogUtils.createLoadingAnimationDialog(mContext);

                                // Counts every selected group, including those skipped below,
                                // because each path through the loop decrements once.
                                mLoadingCounter = mSelectedGroups.size();

                                final API.GroupSingleCallback groupSingleCallback = new API.GroupSingleCallback()
                                {
                                    @Override
                                    public void onSuccess(Group group)
                                    {
                                        dismissLoadingDialog(loadingDialog);
                                    }

                                    @Override
                                    public void onFailure(ApiErrorType type, int rcpCode)
                                    {
                                        dismissLoadingDialog(loadingDialog);
                                        showErrorDialog();
                                    }
                                };

                                // Если пользователь является владельцем хотя бы 1 выбранной группы, в
                                // которой больше 1 участника - отобразить пользователю сообщение о том,
                                // что из такой группы выйти нельзя
                                mUnableToLeaveAllGroups = false;

                                // Per group: an owner of a group with more than one member cannot
                                // leave, so no request is sent; an owner alone is removed by
                                // deleting the group; everyone else leaves through MembersAPI.
                                for (Group group : mSelectedGroups)
                                {
                                    if (group.isCurrentUserOwner() && group.getMembersCount() > 1)
                                    {
                                        // Возможно, что групп может быть выбрано несколько, и поэтому
                                        // услолвие будет применено для каждой отдельной группы
                                        mUnableToLeaveAllGroups = true;
                                        // The skipped group still counts down here; e.g. with an
                                        // owned three-member group and one other group the counter
                                        // goes 2 to 1 here and to 0 on the leave response, which
                                        // then shows the owner alert.
                                        dismissLoadingDialog(loadingDialog);
                                    }
                                    else if (group.isCurrentUserOwner())
                                    {
                                        // All these requests share one callback, so every response
                                        // counts down the same batch.
                                        GroupsAPI.requestGroupsDeleteGroup(
                                                SessionCompat.getAuthToken(),
                                                group.getId(), groupSingleCallback);
                                    }
                                    else
                                    {
                                        // Выйти из группы
                                        MembersAPI.requestMembersLeaveGroup(
                                                SessionCompat.getAuthToken(),
                                                group.getId(), groupSingleCallback);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        }).create()
                        .show();

                return true;

            case R.id.action_delete:
                // Same naming rule as the other confirmation messages.
                String deleteMessage = mSelectedGroups.size() == 1 ?
                                       String.format(getString(R.string.group_dialog_delete_delete_group),
                                               mSelectedGroups.get(0).getTitle()) :
                                       String.format(getString(R.string.group_dialog_delete_delete_multiple_groups),
                                               mSelectedGroups.size());

                new AlertDialog.Builder(mContext)
                        .setTitle(null)
                        .setMessage(deleteMessage)
                        .setPositiveButton(R.string.group_dialog_delete_delete, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();

                                final ProgressDialog loadingDialog =
                                        DialogUtils.createLoadingAnimationDialog(mContext);

                                // Counter set before the loop, as for archive and leave.
                                mLoadingCounter = mSelectedGroups.size();

                                for (Group group : mSelectedGroups)
                                {
                                    // Each selected group gets its own delete request and
                                    // callback; failures count down like successes.
                                    GroupsAPI.requestGroupsDeleteGroup(
                                            SessionCompat.getAuthToken(),
                                            group.getId(),
                                            new API.GroupSingleCallback()
                                            {
                                                @Override
                                                public void onSuccess(Group group)
                                                {
                                                    dismissLoadingDialog(loadingDialog);
                                                }

                                                @Override
                                                public void onFailure(ApiErrorType type, int rcpCode)
                                                {
                                                    dismissLoadingDialog(loadingDialog);
                                                    // Если возник сбой при получении данных - отобразить Alert
                                                    showErrorDialog();
                                                }
                                            });
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                            }
                        }).create()
                        .show();

                return true;
        }

        return false;
    }

    /**
     * Runs when the mode is finished by the user or by onEditModeChanged; the adapter leaves
     * select mode and the reference is cleared so the next edit mode starts a new action mode.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        ((GroupsAdapter) recyclerView.getAdapter()).finishSelectMode();
        mActionMode = null;
    }

    /**
     * Runs on the UI thread; the message depends on whether a network is available when the error
     * is handled.
     */
    private void showErrorDialog()
    {
        AsyncTaskManager.getInstance().runOnUiThread(() -> {

            if (AndroidUtils.isNetworkAvailable(mContext))
            {
                if (mErrorDialog != null)
                {
                    mErrorDialog.setMessage(getString(R.string.toast_default));
                    mErrorDialog.show();
                }
                else
                {
                    // On the first error the dialog is only created here; later errors reuse it
                    // with the matching message.
                    mErrorDialog = DialogUtils.createDefaultAlertDialog(mContext, false);
                }
            }
            else
            {
                if (mErrorDialog != null)
                {
                    mErrorDialog.setMessage(getString(R.string.toast_not_connected_to_the_internet));
                    mErrorDialog.show();
                }
                else
                {
                    mErrorDialog = DialogUtils.createAlertDialog(mContext,
                            getString(R.string.toast_not_connected_to_the_internet),
                            false);
                }
            }
        });
    }

    /**
     * Outstanding responses of the current batch action, set by each confirmation handler and
     * counted down in dismissLoadingDialog.
     */
    private int mLoadingCounter = 0;
    /**
     * Set by the leave action when an owned group with other members was skipped; read and reset
     * once the batch finishes.
     */
    private boolean mUnableToLeaveAllGroups = false;
    /**
     * Dialog of the latest loadGroups call, or null when that call had no dialog.
     */
    private ProgressDialog mLoadingGroupsDialog = null;

    /**
     * Закрыть loading dialog, когда завершились все запущенные запросы
     *
     * @param dialog Вызываемый loading dialog
     */
    private void dismissLoadingDialog(final ProgressDialog dialog)
    {
        // Called once per finished or skipped request; the batch ends at zero or below, so extra
        // calls still close it; e.g. three groups go 3, 2, 1, 0.
        mLoadingCounter--;
        if (mLoadingCounter <= 0)
        {
            // Posted to the view so the dialog, the adapter and the owner alert are handled on the
            // UI thread after the last response.
            recyclerView.post(() -> {
                dialog.dismiss();

                ((GroupsAdapter) recyclerView.getAdapter()).finishSelectMode();

                // The owner alert comes only after all requests finish, and resetting the flag
                // keeps the next batch from repeating it.
                if (mUnableToLeaveAllGroups)
                {
                    DialogUtils.showAlertDialog(mContext, R.string.group_dialog_leave_error_owner);
                    mUnableToLeaveAllGroups = false;
                }
            });
            // обновить список групп после выполнения всех запросов
            loadGroups(false);
        }
    }

    public void setOfflineState(boolean isEnabled)
    {
    }
}
