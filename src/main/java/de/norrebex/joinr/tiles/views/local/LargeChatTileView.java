/*
 * Fills a large tile with the group chat's unread count and its recent text messages. On attach it
 * creates one RealmGroupChatHelper for the group in GroupCache and listens for chat changes, and
 * each change recounts the unread messages and rebuilds the message text from scratch. On detach
 * the listener is removed and the helper dropped, so the next attach builds a fresh one. bindState
 * hides the unread badge until the first change arrives.
 */
package de.norrebex.joinr.tiles.views.local;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.helpers.RealmGroupChatHelper;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.realm.chat.RealmChatMessage;
import de.norrebex.joinr.tiles.base.TileDataBinder;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.UniversalTileView;

import java.util.List;

/**
 * Large chat tile of the group overview: the unread count and the latest text messages of the
 * chat of the group in GroupCache, kept live while the tile is attached. A click on the tile
 * opens the chat through the tiles manager ("largeChat").
 */
public class LargeChatTileView extends UniversalTileView {

    /**
     * At most this many text messages appear, while unread messages are counted over the whole
     * list regardless.
     */
    private static final int MESSAGES_SHOWN = 3;

    @BindView(R.id.chat_tile_unread)
    TextView chatTileUnread;
    @BindView(R.id.chat_tile_messages)
    TextView chatTileMessages;

    private RealmGroupChatHelper mGroupChatHelper;

    public LargeChatTileView(Context context) {
        super(context);
    }

    public LargeChatTileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeChatTileView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getViewId() {
        return R.layout.item_tile_large_chat;
    }

    @Override
    protected void bindState(TileModel model, TileDataBinder binder) {
        super.bindState(model, binder);

        mIcImageRight.setVisibility(View.GONE);
        chatTileUnread.setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Group group = GroupCache.getInstance().getGroup();
        // With no cached group no helper is made, and nothing updates until a later attach finds
        // one.
        if (mGroupChatHelper == null && group != null) {
            mGroupChatHelper = new RealmGroupChatHelper(getContext(), group);
            mGroupChatHelper.setChatChangedListener((items, userIdsToCheck, diffResult) -> showMessages(items));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mGroupChatHelper != null) {
            mGroupChatHelper.setChatChangedListener(null);
        }
        mGroupChatHelper = null;

        super.onDetachedFromWindow();
    }

    /**
     * The list is sorted oldest first, so the last text messages are the latest.
     */
    private void showMessages(List<RealmChatMessage> items) {
        int unread = 0;
        StringBuilder latest = new StringBuilder();
        int shown = 0;
        // Walks from newest to oldest, so the first MESSAGES_SHOWN text messages met are the
        // latest ones.
        for (int i = items.size() - 1; i >= 0; i--) {
            RealmChatMessage message = items.get(i);
            if (!message.isRead() && !message.isFromMe()) {
                unread++;
            }
            if (shown < MESSAGES_SHOWN && "text".equals(message.getType())) {
                String line = TextUtils.isEmpty(message.getDisplayName())
                        ? message.getContent()
                        : message.getDisplayName() + ": " + message.getContent();
                // Each older line goes in front: for messages A, B, C with C newest, the text
                // grows from C to B and C, then to A, B and C, joined by line breaks with none at
                // the end.
                latest.insert(0, shown == 0 ? line : line + "\n");
                shown++;
            }
        }
        chatTileUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // The count text is set even when the badge is hidden at zero.
        chatTileUnread.setText(getResources().getString(R.string.chat_tile_unread_messages, unread));
        chatTileMessages.setText(latest.toString());
    }
}
