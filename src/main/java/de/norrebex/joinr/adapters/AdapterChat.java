/*
 * RecyclerView adapter that renders RealmChatMessage items as ping, date-header, text and audio
 * cells, choosing own or member layouts by comparing each sender with the current session user.
 * Items arrive through setItems, through addMessage, which appends a local text message, passes it
 * to RealmGroupChatHelper and scrolls to it, and through setLastReadMessageDate, which inserts a
 * "headline" marker after the last-read message. getItemViewType maps each item's type string to a
 * cell constant, onCreateViewHolder inflates the matching layout and onBindViewHolder calls the
 * inner holder's bindView. The holders share the mChatMembers map for names and avatars, and audio
 * holders own a MediaPlayer and a per-second progress subscriber that are stopped when their view
 * detaches.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.helpers.ChatSmartHelper;
import de.norrebex.joinr.activities.chat.helpers.RealmGroupChatHelper;
import de.norrebex.joinr.activities.map.functions.messenger.SmartMessenger;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.Message;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.realm.chat.RealmChatMessage;
import de.norrebex.joinr.utils.CompareUtils;
import de.norrebex.joinr.utils.RxUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;
import de.norrebex.joinr.views.GradientView;

import io.reactivex.Flowable;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Only works with RealmChatMEssage
 */
public class AdapterChat extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These constants are matched in getItemViewType, onCreateViewHolder and onBindViewHolder, so
     * they must stay distinct; text and audio each have an own/member pair.
     */
    private static final int TYPE_CELL_MESSAGE_PING = 0;
    private static final int TYPE_CELL_DATE = 1;
    private static final int TYPE_CELL_MESSAGE_TEXT_MY = 2;
    private static final int TYPE_CELL_MESSAGE_TEXT = 3;
    private static final int TYPE_CELL_MESSAGE_AUDIO_MY = 4;
    private static final int TYPE_CELL_MESSAGE_AUDIO = 5;

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Backing list handed out directly by getItems, so outside edits to it bypass every notify
     * call.
     */
    private List<RealmChatMessage> mItems = new ArrayList<>();
    /**
     * Sender id to User, read by every holder for names and avatars; setChatMembers never replaces
     * it with null.
     */
    private Map<String, User> mChatMembers = new HashMap<>();
    private OnMessageClickListener mOnMessageClickListener;
    private RecyclerView mRecyclerView;
    private String mLastMessageReadDate;

    public AdapterChat(Context context, RecyclerView recyclerView) {
        mContext = context;
        mRecyclerView = recyclerView;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The own and member variants of a kind share one holder class with different layouts,
        // which lets onBindViewHolder treat each pair as one case.
        switch (viewType) {
            case TYPE_CELL_DATE:
                return new ViewHolderDate(mLayoutInflater.inflate(R.layout.item_chat_date, parent, false));
            case TYPE_CELL_MESSAGE_PING:
                return new ViewHolderPing(mLayoutInflater.inflate(R.layout.item_chat_ping, parent, false));
            case TYPE_CELL_MESSAGE_TEXT_MY:
                return new ViewHolderMessageText(mLayoutInflater.inflate(R.layout.item_chat_text_my, parent, false));
            case TYPE_CELL_MESSAGE_TEXT:
                return new ViewHolderMessageText(mLayoutInflater.inflate(R.layout.item_chat_text_member, parent, false));
            case TYPE_CELL_MESSAGE_AUDIO_MY:
                return new ViewHolderMessageAudio(mLayoutInflater.inflate(R.layout.item_chat_audio_my, parent, false));
            case TYPE_CELL_MESSAGE_AUDIO:
                return new ViewHolderMessageAudio(mLayoutInflater.inflate(R.layout.item_chat_audio, parent, false));
        }
        // Reached only for a viewType outside the six constants.
        throw new RuntimeException("Can't define view");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below hold because the type is derived the same way getItemViewType did when
        // this holder was created for the position.
        switch (getItemViewType(position)) {
            case TYPE_CELL_MESSAGE_PING:
                ((ViewHolderPing) holder).bindView(getItem(position));
                break;
            case TYPE_CELL_DATE:
                ((ViewHolderDate) holder).bindView();
                break;
            case TYPE_CELL_MESSAGE_TEXT_MY:
            case TYPE_CELL_MESSAGE_TEXT:
                ((ViewHolderMessageText) holder).bindView(getItem(position));
                break;
            case TYPE_CELL_MESSAGE_AUDIO_MY:
            case TYPE_CELL_MESSAGE_AUDIO:
                ((ViewHolderMessageAudio) holder).bindView(getItem(position));
                break;
            default:
                throw new RuntimeException("Can't define view");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an "audio" item whose sender equals the session user id yields
        // TYPE_CELL_MESSAGE_AUDIO_MY (4); a null type string makes the string switch throw a
        // NullPointerException.
        RealmChatMessage item = mItems.get(position);
        String type = item.getType();
        switch (type) {
            case "ping":
                return TYPE_CELL_MESSAGE_PING;
            case "audio":
                return isMyMessage(item.getFrom()) ? TYPE_CELL_MESSAGE_AUDIO_MY : TYPE_CELL_MESSAGE_AUDIO;
            case "headline":
                return TYPE_CELL_DATE;
            case "text":
                return isMyMessage(item.getFrom()) ? TYPE_CELL_MESSAGE_TEXT_MY : TYPE_CELL_MESSAGE_TEXT;
        }
        // Any other type string, such as one added on the server side later, ends here and crashes
        // the list.
        throw new RuntimeException("Can't define view type");
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Stops playback and the progress timer when an audio cell leaves the window, so a
     * scrolled-away or recycled holder does not keep playing; exceptions are swallowed.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        try {
            switch (holder.getItemViewType()) {
                // No break is needed because only the audio types act.
                case TYPE_CELL_MESSAGE_AUDIO_MY:
                case TYPE_CELL_MESSAGE_AUDIO:
                    ((ViewHolderMessageAudio) holder).onViewDetachedFromWindow();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RealmChatMessage> getItems() {
        return mItems;
    }

    public void addMessage(String message, RealmGroupChatHelper realmGroupChatHelper) {
        // Null or empty text adds nothing.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        RealmChatMessage realmChatMessage = new RealmChatMessage();
        realmChatMessage.setId("local" + System.currentTimeMillis());
        realmChatMessage.setContent(message);
        realmChatMessage.setCreatedAt(new Date());
        realmChatMessage.setFrom(SessionCompat.getCurrentUserID());
        realmChatMessage.setHasRead(true);
        realmChatMessage.setType("text");
        mItems.add(realmChatMessage);
        // Notifying first makes the new last position exist before scrollToPosition targets it.
        notifyItemInserted(mItems.size() - 1);
        realmGroupChatHelper.addVolatileMessage(realmChatMessage);
        mRecyclerView.scrollToPosition(mItems.size() - 1);
    }

    /**
     * Copies the elements into the adapter's own list and drops any headline inserted earlier; it
     * does not notify, so the caller must refresh the view.
     */
    public void setItems(@NonNull List<RealmChatMessage> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    /**
     * Stores the date, then finds the first message whose formatted creation date equals it and
     * inserts a headline after it and after any non-text messages directly following. Example:
     * [text A (match), ping, audio, text B] advances from 0 to 2 and inserts the headline at 3,
     * before B.
     */
    public void setLastReadMessageDate(String lastMessageReadDate) {
        mLastMessageReadDate = lastMessageReadDate;
        if (TextUtils.isEmpty(mLastMessageReadDate)) {
            return;
        }
        int searchedMessagePosition = -1;
                /*
        check for the last received message.
         */
        boolean minimalContentMessage = false, foundDate = false;
        // The loop ends after the first match because foundDate is set, so later messages with the
        // same formatted date are never considered.
        for (int i = 0; i < mItems.size() && !foundDate && !minimalContentMessage; i++) {
            RealmChatMessage realmChatMessage = getItem(i);
            if (realmChatMessage == null) {
                continue;
            }
            // Matching is on the formatted string, so its precision is whatever
            // ChatSmartHelper.formatDate produces.
            String timeStamp = ChatSmartHelper.getInstance().formatDate(realmChatMessage.getCreatedAt());
            if (CompareUtils.stringEquals(timeStamp, mLastMessageReadDate)) {
                foundDate = true;
                searchedMessagePosition = i;
                // skip following non-text messages, stop before the next text message
                while (!minimalContentMessage && searchedMessagePosition < mItems.size() - 1) {
                    try {
                        RealmChatMessage nextMessage = getItem(searchedMessagePosition + 1);
                        // A null next item or one with an empty type ends the walk the same way a
                        // text message does.
                        if (nextMessage != null && !TextUtils.isEmpty(nextMessage.getType()) && !nextMessage.getType().equals("text")) {
                            searchedMessagePosition++;
                        } else {
                            minimalContentMessage = true;
                        }
                    } catch (Exception e) {
                        minimalContentMessage = true;
                    }
                }
            }
        }
        // No match, or a match that after skipping is the last item, inserts nothing, since no
        // message would follow the header.
        if (searchedMessagePosition < 0 || searchedMessagePosition >= mItems.size() - 1) {
            return;
        }
        try {
            // The headline carries only its type; ViewHolderDate ignores the item and shows a
            // fixed string.
            RealmChatMessage headerMessage = new RealmChatMessage();
            headerMessage.setType("headline");
            mItems.add(searchedMessagePosition + 1, headerMessage);
            // A full refresh is used because every position after the insertion shifts by one.
            notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    private RealmChatMessage getItem(int position) {
        return mItems.get(position);
    }

    /**
     * False whenever no user is logged in or the sender id is null, so such messages render as
     * member cells.
     */
    private boolean isMyMessage(String userFrom) {
        return !TextUtils.isEmpty(SessionCompat.getCurrentUserID()) && SessionCompat.getCurrentUserID().equals(userFrom);
    }

    /**
     * A null map is ignored and the previous members stay; a non-null map is kept by reference.
     */
    public void setChatMembers(Map<String, User> map) {
        if (map != null) {
            mChatMembers = map;
        }
    }

    /**
     * Returns true only when a profile URL was handed to Picasso; unknown senders and users
     * without a URL get the placeholder and false, so holders retry on the next bind.
     */
    private boolean loadUserImage(ImageView imageView, @Nullable String userId) {
        User user = null;
        if (!TextUtils.isEmpty(userId)) {
            user = mChatMembers.get(userId);
        }
        if (user != null) {
            String url = API.getProfileImageUrlx256(user);
            if (!TextUtils.isEmpty(url)) {
                PicassoImageLoader.getInstance(mContext).loadImageCircle(url, imageView, null);
                return true;
            } else {
                loadPlaceholderImage(imageView);
            }
        } else {
            loadPlaceholderImage(imageView);
        }
        return false;
    }

    private void loadPlaceholderImage(ImageView imageView) {
        PicassoImageLoader.getInstance(mContext).loadImageCircle(R.drawable.ic_blank_placeholder, imageView, null);
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        mOnMessageClickListener = listener;
    }

    /**
     * Receives taps on ping cells; only ViewHolderPing invokes it.
     */
    public interface OnMessageClickListener {

        void onMessageClick(@NonNull RealmChatMessage message);
    }

    class ViewHolderPing extends RecyclerView.ViewHolder {

        @BindView(R.id.title_text)
        TextView titleText;
        @BindView(R.id.type_warning_image)
        ImageView typeWarningImage;
        @BindView(R.id.background)
        GradientView background;

        ViewHolderPing(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * The title prefers the message's display name, then the member's; with neither it shows
         * the raw content, otherwise "Name: " plus the localized text Message maps the content to.
         */
        public void bindView(RealmChatMessage message) {
            User user = mChatMembers.get(message.getFrom());
            String userName = message.getDisplayName();
            if (TextUtils.isEmpty(userName) && user != null) {
                userName = user.getDisplayname();
            }
            if (TextUtils.isEmpty(userName)) {
                titleText.setText(message.getContent());
            } else {
                titleText.setText(String.format("%s: %s", userName, mContext.getString(Message.getMessageTextRes(message.getContent()))));
            }
            typeWarningImage.setImageResource(Message.getMessageImageRes(message.getContent()));
            // The background uses one preset while SmartMessenger holds an unexpired message for
            // this id and another otherwise.
            Message smartMessage = SmartMessenger.getInstance().getMessage(message.getId());
            if (smartMessage != null && !smartMessage.isExpired()) {
                background.applyPreset(7);
            } else {
                background.applyPreset(8);
            }
            try {
                ViewUtils.setOnClickBackgroundColorAnimation(new View[]{itemView});
                // Set on every bind so the lambda captures the currently bound message; the
                // listener field is read at tap time, so one registered later still applies.
                itemView.setOnClickListener(view -> {
                    if (getAdapterChat().mOnMessageClickListener != null) {
                        getAdapterChat().mOnMessageClickListener.onMessageClick(message);
                    }
                });
            } catch (Exception e) {
            }
        }

        /**
         * Lets the click lambda reach the outer adapter instance.
         */
        private AdapterChat getAdapterChat() {
            return AdapterChat.this;
        }
    }

    class ViewHolderMessageText extends RecyclerView.ViewHolder {

        @Nullable
        @BindView(R.id.user_name_text)
        TextView userNameText;
        @BindView(R.id.user_image)
        ImageView userImage;
        @BindView(R.id.message_text)
        TextView contentText;
        /**
         * Sender whose avatar is currently loaded, so rebinding a recycled holder to the same
         * sender skips the image request.
         */
        private String mUserId = null;

        ViewHolderMessageText(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bindView(RealmChatMessage message) {
            User user = mChatMembers.get(message.getFrom());
            contentText.setText(message.getContent());
            if (userNameText != null) {
                String userName = message.getDisplayName();
                if (TextUtils.isEmpty(userName) && user != null) {
                    userName = user.getDisplayname();
                }
                // With no name from either source the label receives null, which a TextView shows
                // as empty.
                userNameText.setText(userName);
            }

            // load image if not already set
            if (TextUtils.isEmpty(mUserId) || !mUserId.equals(message.getFrom())) {
                String id = message.getFrom();
                if (loadUserImage(userImage, id)) { // once the image is loaded, saves the user id
                    mUserId = id;
                }
            }
        }
    }

    class ViewHolderMessageAudio extends RecyclerView.ViewHolder {

        @Nullable
        @BindView(R.id.user_name_text)
        TextView userNameText;
        @BindView(R.id.user_image)
        ImageView userImage;
        @BindView(R.id.progressBar)
        ProgressBar progressBar;
        @BindView(R.id.play_pause_image)
        ImageView playPauseImage;
        @BindView(R.id.time_text)
        TextView timeText;

        /**
         * Non-null from the tap that starts playback until stopPlayer releases it, including while
         * preparing and after completion.
         */
        private MediaPlayer mMediaPlayer;
        /**
         * Ticks once per second to refresh progress and time; disposed by stopUI and completeUI.
         */
        private DisposableSubscriber<Long> mSubscriber;
        private String mUserId = null;
        private String mURL;

        ViewHolderMessageAudio(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bindView(RealmChatMessage message) {
            User user = mChatMembers.get(message.getFrom());
            if (userNameText != null) {
                String userName = message.getDisplayName();
                if (TextUtils.isEmpty(userName) && user != null) {
                    userName = user.getDisplayname();
                }
                userNameText.setText(userName);
            }

            // load image if not already set
            if (TextUtils.isEmpty(mUserId) || !mUserId.equals(message.getFrom())) {
                String id = message.getFrom();
                if (loadUserImage(userImage, id)) { // once the image is loaded, saves the user id
                    mUserId = id;
                }
            }
            // The content is the audio URL, read at tap time, so a tap plays whatever message was
            // bound last.
            mURL = message.getContent();
        }

        @OnClick(R.id.play_pause_image)
        void onClickedPausePlay() {
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                playPlayer();
                // playPlayer leaves the player null when setDataSource throws, and then no timer
                // is started.
                if (mMediaPlayer != null) {
                    playUI();
                }
            } else {
                stopPlayer();
                stopUI();
            }
        }

        void onViewDetachedFromWindow() {
            stopPlayer();
            stopUI();
        }

        /**
         * The button is disabled until the asynchronous prepare callback re-enables it. Progress
         * max is the duration divided by 100, so one unit is 100 ms; a 65,000 ms clip gives a max
         * of 650.
         */
        private void playPlayer() {
            try {
                stopPlayer();
                ViewUtils.setButtonEnabled(playPauseImage, false);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(mURL);
                mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
                    ViewUtils.setButtonEnabled(playPauseImage, true);
                    progressBar.setMax(mMediaPlayer.getDuration() / 100);
                    mMediaPlayer.start();
                });
                mMediaPlayer.setOnCompletionListener(mediaPlayer -> completeUI());
                // Returns at once; playback starts in the prepared listener set above.
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                stopPlayer();
                ViewUtils.setButtonEnabled(playPauseImage, true);
            }
        }

        private void stopPlayer() {
            if (mMediaPlayer != null) {
                try {
                    // stop throws IllegalStateException in states such as preparing; ignoring it
                    // lets reset and release still run.
                    mMediaPlayer.stop();
                } catch (IllegalStateException ignored) {
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        private void playUI() {
            mSubscriber = getDisposableSubscriberPlayer();
            playPauseImage.setImageResource(R.drawable.ic_stop);
            // An initial delay of 0 makes the first tick, and the first display refresh, happen
            // immediately.
            Flowable.interval(0, 1, TimeUnit.SECONDS)
                    .compose(RxUtils.applySchedulers2())
                    .subscribe(mSubscriber);
        }

        /**
         * Unlike completeUI, this rewinds the bar to 0 instead of filling it.
         */
        private void stopUI() {
            disposeSubscriber();
            timeText.setText("00:00");
            progressBar.setProgress(0);
            playPauseImage.setImageResource(R.drawable.ic_chat_play);
        }

        private void completeUI() {
            disposeSubscriber();
            playPauseImage.setImageResource(R.drawable.ic_chat_play);
            timeText.setText("00:00");
            progressBar.setProgress(progressBar.getMax());
        }

        private void disposeSubscriber() {
            // The reference is cleared only when this call disposes it; an already disposed
            // subscriber stays referenced.
            if (mSubscriber != null && !mSubscriber.isDisposed()) {
                mSubscriber.dispose();
                mSubscriber = null;
            }
        }

        private DisposableSubscriber<Long> getDisposableSubscriberPlayer() {
            return new DisposableSubscriber<Long>() {
                @Override
                public void onNext(Long aLong) {
                    // Example: a position of 75,300 ms sets progress 753 and shows 1 minute and 75
                    // − 60 = 15 seconds, "01:15".
                    progressBar.setProgress(mMediaPlayer.getCurrentPosition() / 100);
                    timeText.setText(String.format(Locale.GERMAN, "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()),
                            TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()))
                    ));
                }

                // Errors are ignored, so the display simply stops updating.
                @Override
                public void onError(Throwable t) {

                }

                @Override
                public void onComplete() {

                }
            };
        }
    }

    /**
     * Marker cell for the headline item inserted by setLastReadMessageDate; it always shows the
     * chat_hint_new_messages string.
     */
    class ViewHolderDate extends RecyclerView.ViewHolder {

        @BindView(R.id.date_text)
        TextView dateText;

        ViewHolderDate(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bindView() {
            dateText.setText(R.string.chat_hint_new_messages);
        }
    }
}
