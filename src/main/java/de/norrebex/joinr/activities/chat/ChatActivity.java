/*
 * Shows the chat of one group and lets the user send text messages to it. The group comes either
 * from the intent extra, which is loaded asynchronously behind a progress dialog by
 * GroupLoadCallback, or from GroupCache. initWithGroup then builds the chat key, attaches a
 * RealmGroupChatHelper and registers the push visibility callback. The helper's changes reach
 * AdapterChat through ChatChangedListener. Sending adds the text to the adapter, sends it over TCP
 * and locks the send button until ChatCallback reports onMessageSent or onError. onResume and
 * onPause switch the on-screen flag and the callback registration, and onPause also marks the chat
 * read.
 */
package de.norrebex.joinr.activities.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.helpers.ChatSmartHelper;
import de.norrebex.joinr.activities.chat.helpers.RealmGroupChatHelper;
import de.norrebex.joinr.activities.map.MapActivity;
import de.norrebex.joinr.activities.map.functions.messenger.SmartMessenger;
import de.norrebex.joinr.activities.parents.RxRealmButterKnifeActivity;
import de.norrebex.joinr.adapters.AdapterChat;
import de.norrebex.joinr.adapters.SpacesItemDecoration;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.ChatCallback;
import de.norrebex.joinr.firebase.PushMessageReceiver;
import de.norrebex.joinr.firebase.models.PushNotificationManager;
import de.norrebex.joinr.helpers.TrackLocationTCPConnectionManager;
import de.norrebex.joinr.realm.chat.RealmChatMessage;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.tutorials.TutorialTrigger;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends RxRealmButterKnifeActivity implements ChatCallback.OnChatUpdateListener {

    /**
     * EXTRA of the chat target: prefix "Group" followed by the group id
     */
    public final static String EXTRA_CHAT_TARGET = "de.norrebex.joinr.chat.EXTRA_CHAT_TARGET";

    /**
     * Created in setUpRecyclerView before the intent is read, so it already exists when
     * ChatChangedListener or MemberUserCallback first use it.
     */
    AdapterChat mAdapter;

    /**
     * Written only by the scroll listener, so it stays false until the first scroll event; new
     * messages auto-scroll only while it is true.
     */
    boolean mChatInBottom;
    /**
     * Key of the form "Group" plus group id, used for read state, notification cancelling and as
     * the TCP send target. An extra without that prefix is kept here but loads no group.
     */
    String mChatTarget;
    /**
     * Package-private so GroupLoadCallback can set it and ChatChangedListener can read its member
     * map.
     */
    Group mGroup;

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.recycler_view) RecyclerView mRecyclerView;
    @BindView(R.id.message_edit_text) EditText mMessageEditText;
    @BindView(R.id.send_text) View mSendText;

    /**
     * Stays null until initWithGroup runs with a non-null group; onSendClick passes it to the
     * adapter as it is.
     */
    private RealmGroupChatHelper mGroupChatHelper;
    /**
     * Read marker handed to the adapter; set from ChatSmartHelper and cleared once the user's own
     * message is sent.
     */
    String mLastMessageReadDate;

    /**
     * Sender cache keyed by user id. ChatChangedListener fills it from the group's members, and
     * MemberUserCallback fills it from fetched users before posting a redraw.
     */
    Map<String, User> mChatMembers = new HashMap<>();

    /**
     * Answers with mChatOnScreen rather than with its registration state, because it stays
     * registered from initWithGroup until onDestroy, including while the activity is paused.
     */
    private PushMessageReceiver.ChatVisibleCallback CHAT_VISIBLE_CALLBACK = new PushMessageReceiver.ChatVisibleCallback() {
        @Override
        public boolean isChatVisible() {
            return mChatOnScreen;
        }
    };

    /**
     * Volatile so that a read from a thread other than the UI thread sees the latest value written
     * in onResume or onPause.
     */
    private volatile boolean mChatOnScreen = false;

    /**
     * Its one instance holds this activity; onDestroy detaches it from the helper so no change is
     * delivered afterwards.
     */
    private RealmGroupChatHelper.OnChatChangedListener ON_CHAT_CHANGED_LISTENER = new ChatChangedListener(this);
    /**
     * True from a send until the ChatCallback result arrives, so a second send cannot start while
     * one is pending.
     */
    private boolean mLockSendButton = false;

    @Override
    public int getViewId() {
        return R.layout.chat_activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBar(toolbar);
        // Send starts disabled; afterTextChanged enables it once the field has text.
        ViewUtils.setButtonEnabled(mSendText, false);
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{mSendText});

        setUpRecyclerView();


        // Any exception here leaves mChatTarget null, and the cached group is used instead.
        try {
            mChatTarget = getIntent().getStringExtra(EXTRA_CHAT_TARGET);
        } catch (Exception ignored) {}

        if (!TextUtils.isEmpty(mChatTarget)) {
            // Example: "Group42" gives id "42". The dialog is dismissed by GroupLoadCallback on
            // either result.
            if (mChatTarget.startsWith("Group")) {
                String id = mChatTarget.substring("Group".length());
                ProgressDialog progressDialog = DialogUtils.createLoadingAnimationDialog(mContext);
                ResourceHandler.getInstance().getGroup(mContext, id, new GroupLoadCallback(this, progressDialog));
            }
        } else {
            // The cached group may be null, in which case initWithGroup only registers the
            // visibility callback.
            mGroup = GroupCache.getInstance().getGroup();
            initWithGroup();
        }
    }

    /**
     * GroupLoadCallback.onSuccess may call this off the UI thread, so all the work is posted. The
     * key is rebuilt from the group's id so both start paths produce the same "Group" plus id
     * form.
     */
    final void initWithGroup() {
        runOnUiThread(() -> {
            if (mGroup != null) {
                mChatTarget = String.format("Group%s", mGroup.getId());

                // The date may arrive asynchronously; it is applied on the UI thread and only when
                // it is non-empty.
                ChatSmartHelper.getInstance().getLatestReadTextMessageDate(mChatTarget, date -> {
                    if (!TextUtils.isEmpty(date)) {
                        runOnUiThread(() -> {
                            mLastMessageReadDate = date;
                            try {
                                if (mAdapter != null) {
                                    mAdapter.setLastReadMessageDate(mLastMessageReadDate);
                                }
                            } catch (Exception ignored) {}
                        });
                    }
                });

                mGroupChatHelper = new RealmGroupChatHelper(mContext, mGroup);
                mGroupChatHelper.setChatChangedListener(ON_CHAT_CHANGED_LISTENER);
                // The chat is now open, so pending notifications for it are removed.
                PushNotificationManager.getInstance(mContext).cancelNotificationsOfChat(mChatTarget);
            }

            // Registered even when no group was found.
            PushMessageReceiver.addChatVisibleCallback(CHAT_VISIBLE_CALLBACK);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The visible flag and the ChatCallback registration cover only the resumed state, so send
        // results that arrive while paused do not reach this activity.
        mChatOnScreen = true;
        registerCallbacks();
        TutorialTrigger.handleTrigger(mContext, "groups_chat");
    }

    @Override
    protected void onPause() {
        mChatOnScreen = false;
        unregisterCallbacks();
        // Marks everything read on leaving; mChatTarget can still be null if the group never
        // loaded.
        ChatSmartHelper.getInstance().setMessagesReadForChat(mChatTarget);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the visibility queries, detach the adapter, then detach the change
        // listener so the helper cannot call into a destroyed activity.
        PushMessageReceiver.removeChatVisibleCallback(CHAT_VISIBLE_CALLBACK);

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        if (mGroupChatHelper != null) mGroupChatHelper.setChatChangedListener(null);
        mGroupChatHelper = null;

        super.onDestroy();
    }

    @OnClick(R.id.send_text)
    protected void onSendClick() {
        // The view binding already debounces taps, but the IME send action calls this method
        // directly, so the lock guards both paths.
        if (!mLockSendButton) {
            lockSendButton(true);
            // The message is shown locally before it is sent. The text is read twice, both times
            // before onMessageSent clears the field.
            mAdapter.addMessage(mMessageEditText.getText().toString(), mGroupChatHelper);
            TrackLocationTCPConnectionManager.sendChatMessage(getActivityContext(), mMessageEditText.getText().toString(), "text", mChatTarget);
        }
    }

    @OnEditorAction(R.id.message_edit_text)
    protected boolean sendMessageAction(int id) {
        // Reacts only to the IME send action with non-empty text; returning false leaves the
        // action unconsumed.
        if (id == EditorInfo.IME_ACTION_SEND && mMessageEditText.getText().length() > 0)
            onSendClick();
        return false;
    }

    @OnTextChanged(value = R.id.message_edit_text, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    public void afterTextChanged(Editable s) {
        initSendButtonState();
    }

    private void lockSendButton(boolean lock) {
        mLockSendButton = lock;
        initSendButtonState();
    }

    private void initSendButtonState() {
        // Enabled only when no send is pending and the field is not empty.
        ViewUtils.setButtonEnabled(mSendText, !mLockSendButton && mMessageEditText.getText().length() > 0);
    }

    @Override
    protected void setBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setToolbarTitle((String) getTitle());
    }

    private void setUpRecyclerView() {
        mAdapter = new AdapterChat(this, mRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end fills the list from the bottom, so the newest messages sit next to
        // the input field.
        layoutManager.setStackFromEnd(true);

        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Example: with 20 items, first visible 12 and 8 visible, 20 >= 20 gives true;
                // with the first visible at 5, 13 < 20 gives false.
                mChatInBottom = (firstVisibleItem + visibleItemCount) >= totalItemCount;
            }
        };

        mAdapter.setOnMessageClickListener(new AdapterChat.OnMessageClickListener() {
            @Override
            public void onMessageClick(@NonNull RealmChatMessage message) {
                // Opens the map on the message's marker only if SmartMessenger still holds it and
                // it has not expired; otherwise shows an alert. Any exception is ignored.
                try {
                    String messageId = message.getId();
                    if (!TextUtils.isEmpty(messageId)) {
                        Message apiMsg = SmartMessenger.getInstance().getMessage(messageId);
                        if (apiMsg != null && !apiMsg.isExpired()) {
                            Intent intent = new Intent(mContext, MapActivity.class);
                            intent.putExtra("CAMERA_JUMP_TO_MESSAGE", messageId);
                            // REORDER_TO_FRONT brings an existing MapActivity forward instead of
                            // stacking a new one.
                            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_top);
                        } else {
                            DialogUtils.showAlertDialog(mContext, R.string.chat_error_map_marker_expired);
                        }
                    }
                } catch (Exception ignored) {}
            }
        });

        mRecyclerView.addOnScrollListener(listener);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);

        // 10dp converted to pixels, for example 20px at a density of 2.0.
        final int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels, 0));
    }

    private void registerCallbacks() {
        ChatCallback.getInstance().register(this);
    }

    private void unregisterCallbacks() {
        ChatCallback.getInstance().unregister(this);
    }

    /**
     * Jumps to the last item and does nothing when the list is empty.
     */
    final void scrollBottom() {
        if (mAdapter.getItems().size() > 0) {
            mRecyclerView.scrollToPosition(mAdapter.getItems().size() - 1);
        }
    }

    /**
     * Intentionally empty; the list is updated through ON_CHAT_CHANGED_LISTENER.
     */
    @Override
    public void onNewMessageGet(String groupId) {
    }

    @Override
    public void onMessageSent() {
        // Unlocks sending and clears the field, which triggers afterTextChanged and disables the
        // button again; the read marker is dropped.
        lockSendButton(false);
        mMessageEditText.setText("");
        mLastMessageReadDate = null;
    }

    @Override
    public void onError(@NonNull RequestType type, @NonNull ApiError error) {
        // Unlocks so the user can retry; the text stays in the field.
        lockSendButton(false);
        DialogUtils.showAlertDialog(mContext, getString(R.string.toast_default));
    }
}
