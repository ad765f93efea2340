/*
 * Shows a RecyclerView list that mixes headline rows and user contact rows. getItemViewType picks
 * a row type by checking whether the item at a position is a ContactAdapterItemHeadline.
 * onCreateViewHolder inflates the matching layout, and the holder looks up only that layout's
 * views. onBindViewHolder then fills those views and forwards clicks on contact rows to an
 * optional OnContactClickListener. updateItems swaps the whole list, and each holder remembers its
 * last requested image URL so it can skip repeated loads.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.adapters.models.ContactAdapterItemBase;
import de.norrebex.joinr.adapters.models.ContactAdapterItemHeadline;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactsViewHolder> {

    /**
     * These two values link getItemViewType, onCreateViewHolder and the holder constructor, so all
     * three must use the same constants.
     */
    private final int ITEM_TYPE_HEADLINE = 0;
    private final int ITEM_TYPE_CONTACT = 1;
    private Context mContext;
    private List<ContactAdapterItemBase> mContactItems;

    public ContactsAdapter(Context context, List<ContactAdapterItemBase> items) {
        mContext = context;
        mContactItems = items;
    }

    /**
     * The list reference is replaced with no diffing, so every visible row is rebound; a null list
     * simply yields zero items through getItemCount.
     */
    public void updateItems(List<ContactAdapterItemBase> items) {
        mContactItems = items;
        notifyDataSetChanged();
    }


    /**
     * onClick receives the row view and its User, while onLongClick receives the raw adapter item;
     * the long-click result goes back to Android as whether the event was consumed.
     */
    public interface OnContactClickListener {
        public void onClick(View view, User user, int position);
        public boolean onLongClick(ContactAdapterItemBase contact, int position);
    }

    private OnContactClickListener mOnClickListener;
    public void setOnContactClickListener(OnContactClickListener listener) {
        mOnClickListener = listener;
    }


    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // getItemViewType only ever returns the two constants, so one case always supplies the
        // view.
        switch (viewType) {
            case ITEM_TYPE_HEADLINE:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_contacts_headline, parent, false);
                break;
            case ITEM_TYPE_CONTACT:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_contacts, parent, false);
                break;
        }

        return new ContactsViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a headline, including a null entry, is treated as a contact row.
        ContactAdapterItemBase obj = getItem(position);
        if (obj != null && obj instanceof ContactAdapterItemHeadline) {
            return ITEM_TYPE_HEADLINE;
        }
        return ITEM_TYPE_CONTACT;
    }

    @Override
    public void onBindViewHolder(final ContactsViewHolder holder, int position) {
        final ContactAdapterItemBase item = getItem(holder.getAdapterPosition());

        // headline
        if (getItemViewType(holder.getAdapterPosition()) == ITEM_TYPE_HEADLINE) {
            // A failed cast hides the row with GONE instead of crashing; VISIBLE is set again on
            // success because a recycled holder may have been hidden earlier.
            try {
                ContactAdapterItemHeadline headline = (ContactAdapterItemHeadline) item;
                holder.headlineTitle.setText(headline.getTitle());
                holder.rootLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                holder.rootLayout.setVisibility(View.GONE);
            }
        }

        // contact
        if (getItemViewType(holder.getAdapterPosition()) == ITEM_TYPE_CONTACT) {
            try {
                final User contact = item.getUser();
                // Throwing sends null or invalid users to the catch block, which hides the row
                // rather than showing empty fields.
                if (contact == null || !contact.isValid()) {
                    throw new Exception("user is null or invalid!");
                }

                // load image
                String imageUrl = API.getProfileImageUrlx128(contact);
                holder.loadImage(imageUrl);

                // name
                String name = contact.getDisplayname();
                holder.contactsName.setText(name);

                // name subtitle
                String nameSubtitle = contact.getStatus();
                // A null or empty status clears the subtitle; otherwise surrounding spaces are
                // trimmed, so " away " shows as "away".
                holder.contactsNameSubtitle.setText((!TextUtils.isEmpty(nameSubtitle)) ? nameSubtitle.trim() : null);

                // color animation on click
                ViewUtils.setOnClickBackgroundColorAnimation(new View[] {holder.rootLayout});

                // set on click listener
                holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(holder.rootLayout, contact, holder.getAdapterPosition());
                        }
                    }
                });

                // set on long click listener
                holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mOnClickListener != null) {
                            return mOnClickListener.onLongClick(item, holder.getAdapterPosition());
                        }
                        return false;
                    }
                });

                holder.rootLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                holder.rootLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView shows nothing instead of failing.
        return (mContactItems == null) ? 0 : mContactItems.size();
    }

    /**
     * One holder class serves both row types; the view fields belonging to the other type stay
     * null.
     */
    class ContactsViewHolder extends RecyclerView.ViewHolder {
        View rootLayout;
        TextView contactsName;
        TextView contactsNameSubtitle;
        ImageView contactsImage;

        TextView headlineTitle;

        // url of the last requested image, to skip reloading the same one
        private String imageUrl = null;


        private ContactsViewHolder(View itemView, int viewType) {
            super(itemView);

            this.rootLayout = itemView;

            switch (viewType) {
                case ITEM_TYPE_HEADLINE:
                    this.headlineTitle = (TextView) itemView.findViewById(R.id.item_contacts_headline_title);
                    break;
                case ITEM_TYPE_CONTACT:
                    this.contactsName = (TextView) itemView.findViewById(R.id.contacts_item_name);
                    this.contactsNameSubtitle = (TextView) itemView.findViewById(R.id.contacts_item_name_subtitle);
                    this.contactsImage = (ImageView) itemView.findViewById(R.id.contacts_image);
                    break;
            }
        }

        private void loadImage(String imgUrl) {
            // If this URL matches the last request, the method returns at once, so rebinding the
            // same contact does not restart the load. For example, "a" then "a" loads once, and
            // "b" then loads again. A null URL never matches, so it falls through to the fallback
            // each time.
            if (imageUrl != null && imageUrl.equals(imgUrl)) {
                return;
            }
            imageUrl = imgUrl;

            if (contactsImage == null) {
                return;
            }

            if (!TextUtils.isEmpty(imageUrl)) {
                PicassoImageLoader.getInstance(mContext).loadImage(imageUrl, contactsImage, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // The error callback runs after binding has finished, so any exception
                        // from setting the placeholder is swallowed here.
                        try {
                            loadImageFallback();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                });
            } else {
                loadImageFallback();
            }
        }

        /**
         * The blank picture is shown when the URL is empty or the download fails.
         */
        private void loadImageFallback() {
            if (contactsImage != null) {
                contactsImage.setImageResource(R.drawable.ic_blank_picture);
            }
        }
    }

    /**
     * Unlike getItemCount, this does not guard against a null list or a position outside 0 to size
     * minus 1.
     */
    public ContactAdapterItemBase getItem(int position) {
        return mContactItems.get(position);
    }

}
