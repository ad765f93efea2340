package de.norrebex.joinr.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.models.Feed;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a list of Feed entries, one row per entry, each with a title, text, a relative timestamp
 * and an image.
 */
public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.NewsFeedViewHolder> {

    private Context mContext;
    private List<Feed> mFeeds;

    public NewsFeedAdapter(Context context) {
        this(context, new ArrayList<Feed>());
    }

    /**
     * Creates a new NewsFeedAdapter.
     * @param context The applications context.
     * @param feeds The list of feeds.
     */
    public NewsFeedAdapter(Context context, List<Feed> feeds) {
        mContext = context;
        // The list is kept by reference, so addFeed appends to the caller's list as well.
        mFeeds = feeds;
    }

    @Override
    public NewsFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // The parent is passed only for its layout params; attachToRoot stays false because
        // RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_news_feed, parent, false);

        return new NewsFeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsFeedViewHolder holder, int position) {
        Feed feed = getItem(position);

        // set title
        holder.title.setText(getSpannedText(feed.getHeadline()));

        // set text
        holder.text.setText(getSpannedText(feed.getAdditionalContent()));

        // set timestamp (relative_time)
        Date created = feed.getUpdatedAtDate();
        // A missing date sets null, which clears text left over from the row this holder showed
        // before.
        holder.timestamp.setText( created == null ? null :
                  DateUtils.getRelativeTimeSpanString(created.getTime()));

        /* Checks if all textviews are ready for elements that uses ellipsize property in marquee. */
        ViewUtils.prepareViewsForMarquee(new View[] { holder.title, holder.timestamp} );

        // set image
        String imageUrl = feed.getImageUrl();
        // Every bind issues an image load, so a recycled holder does not keep the previous row's
        // picture.
        if (!TextUtils.isEmpty(imageUrl)) {
            PicassoImageLoader.getInstance(mContext).loadImage(imageUrl, holder.image, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    PicassoImageLoader.getInstance(mContext).loadImage(R.drawable.side_menu_imprint, holder.image);
                }
            });
        } else {
            PicassoImageLoader.getInstance(mContext).loadImage(R.drawable.side_menu_imprint, holder.image);
        }

    }

    /**
     * Transform a string to SpannableStringBuilder with a markdown syntax *.
     * (*bold*)
     * @param s The text to transform.
     * @return The string as SpannableStringBuilder or null.
     */
    @Nullable
    private SpannableStringBuilder getSpannedText(@Nullable String s) {
        // Null or empty input returns null, which clears the TextView.
        if (TextUtils.isEmpty(s)) return null;

        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
        int start = -1;
        int end;

        // Pairs of '*' are matched left to right. Each span runs from the opening star up to, but
        // not including, the closing star. A final unpaired '*' gets no span.
        for(int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '*') {
                if (start < 0) {
                    start = i; // start
                } else {
                    end = i;
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = -1;
                }
            }
        }

        // This pass removes every '*', and the builder shifts the spans with it. For "a *b* c" the
        // span [2,4) becomes [2,3) over "b", and the result is "a b c".
        for (int i = 0; i < ssb.length(); i ++) {
            try {
                char[] chars = new char[1];
                ssb.getChars(i, i + 1, chars, 0);
                if (chars[0] == '*') {
                    ssb.delete(i, i + 1);
                    // re-check the character that moved into this position
                    i--;
                }
            } catch (Exception e) {
                Logr.e("FEED_GET_SPANNED_TEXT", e.getLocalizedMessage());
            }
        }
        return ssb;
    }

    @Override
    public int getItemCount() {
        return mFeeds == null ? 0 : mFeeds.size();
    }

    /**
     * Returns an news feed element.
     * @param position The position of an news feed element.
     * @return A news feed element or null.
     */
    public Feed getItem(int position) {
        // Null is returned only for an empty list; a position outside a non-empty list throws from
        // List.get.
        return getItemCount() > 0 ? mFeeds.get(position) : null;
    }

    /**
     * Add a new news feed element to the adapter.
     * @param feed The news feed.
     */
    public void addFeed(Feed feed){
        mFeeds.add(feed);
        // The feed was appended, so its index is the new count minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    public class NewsFeedViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView text;
        TextView timestamp;
        ImageView image;
        TextView imageButton;
        public NewsFeedViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.feed_title);
            text = (TextView) view.findViewById(R.id.feed_text);
            timestamp = (TextView) view.findViewById(R.id.feed_timestamp);
            image = (ImageView) view.findViewById(R.id.feed_image);
            imageButton = (TextView) view.findViewById(R.id.feed_image_button);
        }
    }
}
