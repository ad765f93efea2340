package de.norrebex.joinr.views.chat_bubble;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.ChatActivity;
import de.norrebex.joinr.activities.chat.helpers.RealmAllChatsUnreadMessagesHelper;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.views.BadgeIcon;

/**
 * Floating chat button on the map with the unread count of the current group's chat. It stays
 * hidden while the group has its chat turned off, and a click opens the chat of the group in
 * GroupCache.
 */
public class ChatBubbleView extends FrameLayout {

    private BadgeIcon mIcon;
    private boolean mChatEnabled = false;
    private RealmAllChatsUnreadMessagesHelper mUnreadMessagesHelper;

    private final RealmAllChatsUnreadMessagesHelper.Listener UNREAD_MESSAGES_LISTENER = (chatId, hasUnread, unreadAmount) -> {
        // Only the chat of the group shown on the map counts.
        if (chatId.equals("Group" + GroupCache.getInstance().getGroupId())) {
            mIcon.setBadge(unreadAmount);
        }
    };

    public ChatBubbleView(Context context) {
        super(context);
        init();
    }

    public ChatBubbleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatBubbleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_chat_bubble, this);
        mIcon = (BadgeIcon) findViewById(R.id.chat_bubble_icon);
        mIcon.setBadge(0);
        // Without extras ChatActivity opens the chat of the group in GroupCache.
        mIcon.setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), ChatActivity.class)));
        setVisibility(View.GONE);
    }

    /**
     * Shows the bubble and its unread count only if the group's chat is on.
     */
    public void initChatBubble(boolean chatEnabled) {
        mChatEnabled = chatEnabled;
        setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
        if (chatEnabled) {
            if (mUnreadMessagesHelper == null) {
                mUnreadMessagesHelper = new RealmAllChatsUnreadMessagesHelper();
            }
            mUnreadMessagesHelper.addListener(UNREAD_MESSAGES_LISTENER);
        } else if (mUnreadMessagesHelper != null) {
            mUnreadMessagesHelper.removeListener(UNREAD_MESSAGES_LISTENER);
        }
    }

    /**
     * Scales the bubble in or out, for example while the map's button menu is open. A bubble of a
     * group without chat stays hidden.
     */
    public void showChatBubble(boolean show) {
        if (!mChatEnabled) {
            return;
        }
        if (show) {
            setVisibility(View.VISIBLE);
            animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        } else {
            animate().scaleX(0f).scaleY(0f).setDuration(300).withEndAction(() -> setVisibility(View.GONE)).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mUnreadMessagesHelper != null) {
            mUnreadMessagesHelper.removeListener(UNREAD_MESSAGES_LISTENER);
        }
        super.onDetachedFromWindow();
    }
}
