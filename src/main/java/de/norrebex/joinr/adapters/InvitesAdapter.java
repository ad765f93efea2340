/*
 * Shows a caller-owned list of invites and turns taps on a row into listener calls that carry that
 * row's invite. Binding reads the invite's group and inviter, and it tolerates a missing group or
 * inviter. Each of the three click targets resolves the invite anew from the holder's position at
 * the time of the tap. A null list is shown as empty, and clicks are dropped while no listener is
 * set.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.List;

/**
 * Pending invites, one row each with the group's picture and title, the inviting user, and accept
 * and decline buttons. The list is kept by reference; the owner changes it and calls
 * notifyDataSetChanged().
 */
public class InvitesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The group passed to onGroupClick is taken from the invite and can be null, since bind allows
     * for a missing group.
     */
    public interface OnButtonClickListener {
        void onGroupClick(Invite invite, Group group);

        void onAccept(Invite invite);

        void onDecline(Invite invite);
    }

    private Context mContext;
    private List<Invite> mInvites;
    private OnButtonClickListener mListener;

    public InvitesAdapter(Context context, List<Invite> invites) {
        mContext = context;
        mInvites = invites;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_invite, parent, false);
        return new InviteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((InviteViewHolder) holder).bind(mInvites.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows, so onBindViewHolder and getInvite are never reached.
        return mInvites == null ? 0 : mInvites.size();
    }

    class InviteViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView invitedBy;

        InviteViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_invite_image);
            title = view.findViewById(R.id.item_invite_title);
            invitedBy = view.findViewById(R.id.item_invite_invited_by);

            // Each click reads the invite at the holder's current position, so a row that moved
            // meanwhile reports the right invite; a row being removed reports nothing.
            view.findViewById(R.id.item_invite_root).setOnClickListener(v -> {
                Invite invite = getInvite();
                if (invite != null && mListener != null) {
                    mListener.onGroupClick(invite, invite.getGroup());
                }
            });
            view.findViewById(R.id.item_invite_accept).setOnClickListener(v -> {
                Invite invite = getInvite();
                if (invite != null && mListener != null) {
                    mListener.onAccept(invite);
                }
            });
            view.findViewById(R.id.item_invite_decline).setOnClickListener(v -> {
                Invite invite = getInvite();
                if (invite != null && mListener != null) {
                    mListener.onDecline(invite);
                }
            });
        }

        private Invite getInvite() {
            int position = getAdapterPosition();
            // NO_POSITION yields null, and each click handler then skips the listener.
            return position == RecyclerView.NO_POSITION ? null : mInvites.get(position);
        }

        void bind(Invite invite) {
            Group group = invite.getGroup();
            // Without a group the title is cleared and the image request gets a null URL.
            title.setText(group != null ? group.getTitle() : null);

            User inviter = invite.getInvitedBy();
            // A missing or invalid inviter hides the line. Because holders are reused, VISIBLE has
            // to be set again in the other branch.
            if (inviter != null && inviter.isValid()) {
                invitedBy.setText(String.format(mContext.getString(R.string.invites_invited_by), inviter.getDisplayname()));
                invitedBy.setVisibility(View.VISIBLE);
            } else {
                invitedBy.setVisibility(View.GONE);
            }

            PicassoImageLoader.getInstance(mContext).loadImageCircle(group != null ? API.getProfileImageUrlx128(group) : null, image, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // If the picture fails to load, the default group icon is shown instead.
                    image.setImageResource(R.drawable.group_icon_256);
                }
            });
        }
    }
}
