/*
 * Adapts a list of contact or group-member rows, with headline rows mixed in, for a RecyclerView
 * in one of two modes. In the selectable mode, prepareForInviteList sorts the rows by contact type
 * and inserts a headline before each type. Each checkbox then adds or removes its user in
 * mCheckedMembers and reports the whole list to the listener, and blocked users get a disabled
 * box. In the display mode, prepareForGroupMembersList sorts active members before former ones.
 * The checkbox shows who is online, its activated state marks tracking users, and that state
 * drives a pulse animation. Click callbacks fire only for members who have not left or been
 * kicked.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.adapters.models.ContactAdapterItemBase;
import de.norrebex.joinr.adapters.models.ContactAdapterItemContact;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Member;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.ViewUtils;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class ContactsSmallAdapter extends RecyclerView.Adapter<ContactsSmallAdapter.ContactsSmallViewHolder> {
    private Context mContext;                                   // Application Context
    private OnMemberClickListener mMemberClickListener;         // Click Listener
    private OnCheckedMembersListener mCheckedMembersListener;   // Checkboxen Listener
    private OnLocationIndicatorClickListener mIndicatorClickListener; // Location-Marker Listener
    /**
     * Holds both headline and user rows, and the prepare methods sort it and insert or remove
     * headlines in place, so positions are only valid after they run.
     */
    private ArrayList<ContactsSmallItem> mMembers;                     // List of contacts
    /**
     * Holds at most one entry per user id, because additions first check containsCheckedMember;
     * getCheckedMembers hands out this same list.
     */
    private ArrayList<User> mCheckedMembers;                    // Schon ausgewählte User
    /**
     * Filled only by prepareForInviteList from items flagged with blockUser, so it stays empty in
     * non-selectable lists.
     */
    private ArrayList<String> mBlockedMembers;                  // IDs der User, die nicht ausgewählt werden können
    private Group mGroup;                                       // Gruppeninformationen
    private boolean mSelectableList;                            // Items können ausgewählt werden.
    private boolean mShowOnlineStates;                          // Zeige Online-Status über die Checkbox
    /**
     * A null set means nobody counts as online except the current user, whose box is checked
     * regardless.
     */
    private Set<String> mOnlineUserIds;                         // Entweder null oder Liste mit OnlineIds
    private Set<String> mTrackingUsersIds;                      // Entweder null oder Liste mit TrackingIds
    /**
     * Used as the row's user id when an item has no Member, for the online and tracking lookups in
     * onBindViewHolder.
     */
    private String mGroupOwnerId;                               // ID des aktuellen Gruppenleiters

    /**
     * Holds one row: either a headline, which has only a title, or a user with an optional Member,
     * plus the contact type used for sorting and the blocked flag.
     */
    public static class ContactsSmallItem {
        private boolean headline;
        private User user;
        private Member member;
        private String title;
        /**
         * Defaults to OTHER and is set only when built from a ContactAdapterItemContact, so User,
         * Member and headline items all sort into the OTHER group.
         */
        private Contact.Type contactType = Contact.Type.OTHER;
        private boolean blockUser = false;

        public ContactsSmallItem(boolean headline, String title) {
            this.headline = headline;
            this.title = title;
        }

        /**
         * Takes the user from the member, so member must be non-null here.
         */
        public ContactsSmallItem(Member member) {
            this(false, null);
            this.member = member;
            this.user = member.getUser();
        }

        public ContactsSmallItem(Member member, User user) {
            this(false, null);
            this.member = member;
            this.user = user;
        }

        public ContactsSmallItem(User user) {
            this(false, null);
            this.member = null;
            this.user = user;
        }

        public ContactsSmallItem(ContactAdapterItemBase contactItem) {
            this(false, null);
            this.member = null;
            this.user = contactItem.getUser();
            if (contactItem instanceof ContactAdapterItemContact) {
                this.contactType = ((ContactAdapterItemContact) contactItem).getContactType();
            }
        }

        /**
         * Returns this so it can be chained after a constructor; the flag is only read by
         * prepareForInviteList.
         */
        public ContactsSmallItem blockUser(boolean blockUser) {
            this.blockUser = blockUser;
            return this;
        }

        public boolean isHeadline() {
            return headline;
        }

        public String getTitle() {
            return title;
        }

        public Member getMember() {
            return member;
        }

        public User getUser() {
            return user;
        }
    }

    public interface OnCheckedMembersListener {
        void onListChanged(ArrayList<User> users);
    }

    public interface OnMemberClickListener {
        void onMemberClicked(User user);       // Click Item

        void onMemberLongClicked(User user);   // Long Click Item
    }

    public interface OnLocationIndicatorClickListener {
        void onLocationIndicatorClick(User user);       // Click Item
    }

    private static final int ITEM_VIEW_TYPE_HEADLINE = 0;
    private static final int ITEM_VIEW_TYPE_CONTACT = 1;

    /**
     * Builds a non-selectable list without presence states, so neither prepare method runs and the
     * members keep their given order.
     */
    public ContactsSmallAdapter(Context context, @NonNull Group group, @NonNull ArrayList<ContactsSmallItem> members) {
        this(context, group, false, members);
    }

    private ContactsSmallAdapter(Context context, @NonNull Group group, boolean selectableList, @NonNull ArrayList<ContactsSmallItem> members) {
        this(context, group, selectableList, members, null);
    }

    private ContactsSmallAdapter(Context context, @NonNull Group group, boolean selectableList, @NonNull ArrayList<ContactsSmallItem> members, ArrayList<User> alreadyCheckedMembers) {
        this(context, group, selectableList, false, null, null, null, members, alreadyCheckedMembers);
    }

    /**
     * The list is taken by reference and reordered in place by the prepare methods.
     * mBlockedMembers and mCheckedMembers are created before those methods run, because
     * prepareForInviteList fills mBlockedMembers.
     */
    public ContactsSmallAdapter(Context context, @NonNull Group group, boolean selectableList, boolean showPresenceStates, @Nullable Set<String> onlineUserIds, @Nullable Set<String> trackingUserIds, @Nullable String groupOwnerId, @NonNull ArrayList<ContactsSmallItem> members, ArrayList<User> alreadyCheckedMembers) {
        this.mContext = context;
        this.mGroup = group;
        this.mMembers = members;
        this.mBlockedMembers = new ArrayList<>();
        this.mSelectableList = selectableList;
        this.mShowOnlineStates = showPresenceStates;
        this.mOnlineUserIds = onlineUserIds;
        this.mTrackingUsersIds = trackingUserIds;
        this.mGroupOwnerId = groupOwnerId;
        this.mCheckedMembers = new ArrayList<>();
        // Both flags may be set, in which case both prepare methods run in this order.
        if (selectableList) {
            prepareForInviteList();
        }
        if(showPresenceStates) {
            prepareForGroupMembersList();
        }
        if (alreadyCheckedMembers != null) {
            mCheckedMembers.addAll(alreadyCheckedMembers);
        }
    }

    /**
     * Veränderte Liste für Kontakte-Einladen Ansicht
     */
    public void prepareForInviteList() {
        // Inserts headlines while walking the list: after an insert at index, the next pass sees
        // the original item at index + 1 with the same type, so only one headline is added per
        // type change. For example, types [A, A, B] become [hA, A, A, hB, B].
        if(mMembers.size() > 0) {
            //---------------------------------------------------------------------------
            // Kontaktliste wird nach Kontakttyp und Namen sortiert
            Collections.sort(mMembers, new Comparator<ContactsSmallItem>() {
                @Override
                public int compare(ContactsSmallItem lhs, ContactsSmallItem rhs) {
                    // Headlines are ordered before users of the same type by the two checks
                    // above. Items with a null user or display name sort as an empty name.
                    try {
                        int result = Integer.compare(lhs.contactType.getOrder(), rhs.contactType.getOrder());
                        if (result != 0) { return result; }
                        if (lhs.isHeadline()) { return -1; }
                        if (rhs.isHeadline()) { return 1; }
                        String lhsName = (lhs.user != null && lhs.user.getDisplayname() != null) ? lhs.user.getDisplayname() : "";
                        String rhsName = (rhs.user != null && rhs.user.getDisplayname() != null) ? rhs.user.getDisplayname() : "";
                        return lhsName.compareToIgnoreCase(rhsName);
                    } catch (Exception ignored) {

                    }
                    return 0;
                }
            });

            //---------------------------------------------------------------------------
            // Einfügen von Headlinern
            Contact.Type contactLastType = null;
            for(int index = 0; index < mMembers.size(); index++) {
                ContactsSmallItem item = mMembers.get(index);
                // Blocked ids are collected here, so isMemberBlocked only knows about them after
                // this method has run.
                if(item.blockUser && item.user != null) {
                    mBlockedMembers.add(item.user.getId());
                }
                // contactLastType starts as null, so the first item always gets a headline.
                if(contactLastType == null || contactLastType != item.contactType) {
                    contactLastType = item.contactType;
                    mMembers.add(index, new ContactsSmallItem(true, contactLastType.getLocalizedStringRepresentation()));
                }
            }
            notifyDataSetChanged();
        }
    }

    public void prepareForGroupMembersList() {
        // Does nothing unless at least one item has a Member, so lists built only from Users keep
        // their order and gain no headline.
        if(mMembers.size() > 0) {
            boolean containsMember = false;
            for(ContactsSmallItem contactItem : mMembers) {
                if(contactItem.getMember() != null) {
                    containsMember = true;
                    break;
                }
            }

            if(containsMember) {
                boolean containsLeftHeadline = false;
                boolean containsLeftMember = false;
                String headlineTitle = mContext.getString(R.string.group_members_left_this_group);
                // Prüfen ob Headline schon im Array enthalten ist
                for(ContactsSmallItem contactItem : mMembers) {
                    // The headline is recognised by its localized title, so calling this method
                    // again does not add a second "left" headline.
                    if(contactItem.isHeadline() && (contactItem.title != null) && contactItem.title.equals(headlineTitle)) {
                        containsLeftHeadline = true;
                    }
                    if((contactItem.getMember() != null) && (contactItem.getMember().isKicked() || contactItem.getMember().isLeft())) {
                        containsLeftMember = true;
                    }
                }

                // Gibt es mindestens ein ehemaliges Mitglied, wird die Headline "Ehemalige Mitglieder" angehängt
                if(!containsLeftHeadline && containsLeftMember) {
                    mMembers.add(new ContactsSmallItem(true, headlineTitle));
                }

                // wenn nicht, werden vorhandene Headlines entfernt
                if(containsLeftHeadline && !containsLeftMember) {
                    // Removes every headline, not only the "left" one, once no former member
                    // remains.
                    for(int index = mMembers.size() - 1; index >= 0; index--) {
                        if(mMembers.get(index).isHeadline()) {
                            mMembers.remove(index);
                        }
                    }
                }

                //---------------------------------------------------------------------------
                // Sortieren
                // 1. Ehemalige Mitglieder stehen hinten und werden nach Austrittsdatum sortiert
                // 2. Aktive Mitglieder werden nach Beitrittsdatum sortiert

                Collections.sort(mMembers, new Comparator<ContactsSmallItem>() {
                    @Override
                    public int compare(ContactsSmallItem lhs, ContactsSmallItem rhs) {
                        if(lhs != null && rhs != null) {
                            boolean contactLeftOrKicked = (lhs.getMember() != null) && (lhs.getMember().isLeft() || lhs.getMember().isKicked());
                            boolean contactRightOrKicked = (rhs.getMember() != null) && (rhs.getMember().isLeft() || rhs.getMember().isKicked());

                            // Two former members are ordered by left date. If parsing or the dates
                            // fail, control falls through to the checks below, which return 1 and
                            // so leave their order to the sort.
                            if(contactLeftOrKicked && contactRightOrKicked) {
                                // Left bzw. Kicked: nach Austrittsdatum
                                try {
                                    return DateUtils.getDateFromUTCTimeString(lhs.getMember().getLeftDate()).compareTo(DateUtils.getDateFromUTCTimeString(rhs.getMember().getLeftDate()));
                                } catch (Exception ignored) {

                                }
                            }

                            // A former member always sorts after anything that is not one.
                            if(contactLeftOrKicked) {
                                return 1;
                            }

                            if(contactRightOrKicked) {
                                return -1;
                            }

                            // A headline has no Member, so this line throws for it and the catch
                            // puts it after every active member. Former members return 1 or -1
                            // above before reaching here, so the "left" headline ends up between
                            // the active and the former members. Items with equal dates compare as
                            // equal.
                            try {
                                return DateUtils.getDateFromUTCTimeString(lhs.getMember().getJoinedDate()).compareTo(DateUtils.getDateFromUTCTimeString(rhs.getMember().getJoinedDate()));
                            } catch (Exception ignored) {
                                if((lhs.getMember() == null) && lhs.isHeadline()) {
                                    return 1;
                                }

                                if((rhs.getMember() == null) && rhs.isHeadline()) {
                                    return -1;
                                }
                                return 0;
                            }
                        }
                        return 0;
                    }
                });
                notifyDataSetChanged();
            }
        }
    }

    public ContactsSmallAdapter setCheckedMembersListener(OnCheckedMembersListener listener) {
        this.mCheckedMembersListener = listener;
        return this;
    }

    public ContactsSmallAdapter setOnMembersClickListener(OnMemberClickListener memberClickListener) {
        this.mMemberClickListener = memberClickListener;
        return  this;
    }

    public ContactsSmallAdapter setOnIndicatorClickListener(OnLocationIndicatorClickListener indicatorClickListener) {
        this.mIndicatorClickListener = indicatorClickListener;
        return  this;
    }

    @Override
    public int getItemViewType(int position) {
        // Headline rows get their own layout and a holder with only the title view set.
        return (getItem(position).isHeadline()) ? ITEM_VIEW_TYPE_HEADLINE : ITEM_VIEW_TYPE_CONTACT;
    }

    @Override
    public ContactsSmallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View view = null;

        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADLINE: {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_contacts_headline, parent, false);
                break;
            }
            case ITEM_VIEW_TYPE_CONTACT: {
                // Neue View kreieren
                view = LayoutInflater.from(mContext).inflate(R.layout.item_contacts, parent, false);
                break;
            }
        }

        // The holder is told whether this adapter shows online states, and its animation methods
        // depend on that flag.
        ContactsSmallViewHolder contactsViewHolder = new ContactsSmallViewHolder(view, viewType, isAdapterShowingOnlineStates());

        return contactsViewHolder;
    }

    @Override
    public void onBindViewHolder(final ContactsSmallViewHolder viewHolder, int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        if (getItemViewType(position) == ITEM_VIEW_TYPE_HEADLINE) {
            // Only the title is bound for headlines; contact-only views are null in a headline
            // holder.
            viewHolder.title.setText(getItem(position).getTitle());
        }


        if (getItemViewType(position) == ITEM_VIEW_TYPE_CONTACT) {
            final ContactsSmallItem contactItem = getItem(position);
            final boolean IS_MEMBER = contactItem.getMember() != null;

            // Contact rows must carry a non-null User, since its name, status and id are read
            // directly.
            final User thisMember = contactItem.getUser();
            String displayname = thisMember.getDisplayname();

            String userDescription = thisMember.getStatus();
            if (!TextUtils.isEmpty(displayname)) {
                SpannableStringBuilder formattedName = new SpannableStringBuilder(displayname);

                // prüft ob mitglied aktueller nutzer ist
                boolean isMeFlag = !TextUtils.isEmpty(SessionCompat.getCurrentUserID()) && SessionCompat.getCurrentUserID().equals(thisMember.getId());
                // prüft ob member besitzer der gruppe ist
                boolean isGroupOwnerFlag = mGroup != null && !TextUtils.isEmpty(mGroup.getOwnerId()) && mGroup.getOwnerId().equals(thisMember.getId());

                // hinzufügen der untertitelbeschreibung
                if(TextUtils.isEmpty(userDescription)) {
                    // Example: status "Away" with both flags set gives "Away (me, leadr)", using
                    // the localized words. With no status and only the owner flag, it gives
                    // "(leadr)". The leading space is added only when a status exists, and trim
                    // removes any stray outer space.
                    userDescription = "";
                } else {
                    // wenn admin, oder man selber hat die description einen versatz von einem leerzeichen
                    if(isGroupOwnerFlag || isMeFlag) {
                        userDescription += " ";
                    }
                }

                // Anhängen von "(me)" oder "(leadr)" an beschreibung
                if(isGroupOwnerFlag && isMeFlag) {
                   userDescription += "(" + mContext.getResources().getString(R.string.general_word_me) + ", " + mContext.getResources().getString(R.string.general_word_leadr) + ")";
                } else {
                    if (isGroupOwnerFlag) {
                        userDescription += "(" + mContext.getResources().getString(R.string.general_word_leadr) + ")";
                    } else {
                        if (isMeFlag) {
                            userDescription += "(" + mContext.getResources().getString(R.string.general_word_me) + ")";
                        }
                    }
                }

                viewHolder.contactsName.setText(formattedName);
                // An empty description clears the subtitle, so a recycled row does not keep an
                // earlier user's text.
                viewHolder.contactsNameSubtitle.setText(!TextUtils.isEmpty(userDescription) ? userDescription.trim() : null);
            } else {
                viewHolder.contactsName.setText(null);
            }
            // The holder skips the load when the URL matches the one it last showed.
            viewHolder.setContactImage(API.getProfileImageUrlx128(thisMember));


            if(mSelectableList) {

                // The listener is attached before setChecked below, so binding a recycled box
                // whose state differs fires it once. That only re-adds or removes this same user,
                // which the containment checks keep free of duplicates, and reports the list
                // again.
                viewHolder.contactsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (!containsCheckedMember(thisMember.getId())) {
                                mCheckedMembers.add(thisMember);
                            }
                        } else {
                            removeCheckedMember(thisMember.getId());
                        }
                        if (mCheckedMembersListener != null) {
                            mCheckedMembersListener.onListChanged(mCheckedMembers);
                        }
                    }
                });

                ViewUtils.setOnClickBackgroundColorAnimation(viewHolder.contactsLayout);
                viewHolder.contactsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A disabled box means a blocked user, so tapping the row does nothing
                        // then.
                        if (viewHolder.contactsBox.isEnabled()) {
                            viewHolder.contactsBox.performClick();
                        }
                    }
                });

                viewHolder.contactsBox.setEnabled(!isMemberBlocked(thisMember.getId()));
                viewHolder.contactsBox.setChecked(containsCheckedMember(thisMember.getId()));
                viewHolder.contactsBox.setVisibility(View.VISIBLE);
                // In selectable lists the holder does not show online states, so this sets the box
                // activated and starts no pulse.
                viewHolder.setIndicatorTracking(false);

            } else {
                // Without a listener, setting the box to show online state below cannot change
                // mCheckedMembers.
                viewHolder.contactsBox.setOnCheckedChangeListener(null);

                if(IS_MEMBER && (contactItem.getMember().isLeft() || contactItem.getMember().isKicked())) {
                    // Ehemalige Nutzer können nicht angewählt werden

                    viewHolder.contactsBox.setVisibility(View.GONE);

                    // 1. Indikator ausblenden
                    viewHolder.contactsItemLocationIndicator.setVisibility(View.GONE);
                    // 2. Tracking zurücksetzen
                    viewHolder.setIndicatorTracking(false);
                } else {
                    ViewUtils.setOnClickBackgroundColorAnimation(viewHolder.contactsLayout);
                    // The box is shown only when presence states are on, and the check at the end
                    // of this branch hides it again for users who are neither online nor the
                    // current user.
                    viewHolder.contactsBox.setVisibility(mShowOnlineStates ? View.VISIBLE : View.GONE);

                    String ownUserId = SessionCompat.getCurrentUserID();
                    String userId = ((contactItem.getMember() != null) ? contactItem.getMember().getUserId() : mGroupOwnerId);

                    // bestimmen ob member currentUser ist
                    boolean isCurrentUser = !TextUtils.isEmpty(ownUserId) && ownUserId.equals(userId);
                    // bestimmen ob member online ist
                    boolean isOnline = !TextUtils.isEmpty(userId) && (mOnlineUserIds != null) && mOnlineUserIds.contains(userId);

                    // bestimmen ob member trackt
                    boolean isTracking = !TextUtils.isEmpty(userId) && (mTrackingUsersIds != null) && mTrackingUsersIds.contains(userId);

                    // Checked means online, or the current user; activated, set next, means
                    // tracking. The pulse needs both, plus a visible box.
                    viewHolder.contactsBox.setChecked(isCurrentUser || isOnline);
                    viewHolder.contactsItemLocationIndicator.setVisibility(isTracking ? View.VISIBLE : View.GONE);
                    viewHolder.setIndicatorTracking(isTracking);
                    if(!(isCurrentUser || isOnline)) {
                        viewHolder.contactsBox.setVisibility(View.GONE);
                    }
                }

                viewHolder.contactsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Former members never trigger callbacks; the check is done at click time
                        // against the bound item.
                        if(mMemberClickListener != null && !(IS_MEMBER && (contactItem.getMember().isLeft() || contactItem.getMember().isKicked()))) {
                            mMemberClickListener.onMemberClicked(thisMember);
                        }
                    }
                });

                viewHolder.contactsLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(mMemberClickListener != null && !(IS_MEMBER && (contactItem.getMember().isLeft() || contactItem.getMember().isKicked()))) {
                            mMemberClickListener.onMemberLongClicked(thisMember);
                        }
                        // Returning false lets the normal click handling continue after the long
                        // click.
                        return false;
                    }
                });

                viewHolder.contactsItemLocationIndicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mIndicatorClickListener != null && !(IS_MEMBER && (contactItem.getMember().isLeft() || contactItem.getMember().isKicked()))) {
                            mIndicatorClickListener.onLocationIndicatorClick(thisMember);
                        }
                    }
                });
            }

            if (!mSelectableList) {
                // In display mode the box is only a status marker, so it must not take taps.
                viewHolder.contactsBox.setEnabled(false);
            }
            // Keeps focus on the row so the row's click listeners get the input.
            viewHolder.contactsBox.setFocusable(false); //remove focus from the checkbox

            // kein Overflow Menü
            viewHolder.contactsOptionsBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the pulse when a row comes back on screen, because detaching clears the animation.
     */
    @Override
    public void onViewAttachedToWindow(ContactsSmallViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.addPulseAnimation();
    }

    @Override
    public void onViewDetachedFromWindow(ContactsSmallViewHolder holder) {
        // Stops the pulse before the view leaves the window so no animation keeps running on an
        // unseen view.
        holder.clearPulseAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * A null id is never blocked.
     */
    private boolean isMemberBlocked(String memberId) {
        if(memberId != null) {
            return mBlockedMembers.contains(memberId);
        }
        return false;
    }

    private boolean containsCheckedMember(String memberId) {
        // Iterates over a copy of mCheckedMembers, and every entry's id must be non-null for
        // equals to be called.
        for (User user : new ArrayList<User>(mCheckedMembers)) {
            if(user.getId().equals(memberId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes at most one entry and stops there, which is enough because ids are never added
     * twice.
     */
    private void removeCheckedMember(String memberId) {
        for(int index = (mCheckedMembers.size() - 1); index >= 0; index--) {
            User user = mCheckedMembers.get(index);
            if(user.getId().equals(memberId)) {
                mCheckedMembers.remove(index);
                return;
            }
        }
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Returns 0 for a null list, though the constructors take a list marked non-null.
        return (mMembers == null ? 0 : mMembers.size());
    }

    public ContactsSmallItem getItem(int position) {
        return mMembers.get(position);
    }

    public ArrayList<User> getCheckedMembers() {
        return mCheckedMembers;
    }

    /**
     * Selectable lists never show online states, even when the constructor was asked to.
     */
    public boolean isAdapterShowingOnlineStates() {
        return !mSelectableList && mShowOnlineStates;
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data item may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    static class ContactsSmallViewHolder extends RecyclerView.ViewHolder {
        ImageView contactImage;
        TextView title;
        TextView contactsName;
        TextView contactsNameSubtitle;
        ImageView contactsOptionsBtn;
        CheckBox contactsBox;
        RelativeLayout contactsLayout;

        private boolean mShowingOnlineStates;

        View contactsItemLocationIndicator;


        /**
         * Last URL requested for this holder, so rebinding with the same URL does not start a new
         * load.
         */
        private String mImageUrl = null;
        /**
         * Built once per holder by buildPulseAnimation and reused on every start.
         */
        private AlphaAnimation mAnimation = null;

        public ContactsSmallViewHolder(View view, int viewType, boolean showingOnlineStates) {
            super(view);

            mShowingOnlineStates = showingOnlineStates;

            switch (viewType) {
                case ITEM_VIEW_TYPE_HEADLINE:
                    title = (TextView) view.findViewById(R.id.item_contacts_headline_title);
                    break;
                case ITEM_VIEW_TYPE_CONTACT:
                    contactImage = (ImageView) view.findViewById(R.id.contacts_image);
                    contactsName = (TextView) view.findViewById(R.id.contacts_item_name);
                    contactsNameSubtitle = (TextView) view.findViewById(R.id.contacts_item_name_subtitle);
                    contactsOptionsBtn = (ImageView) view.findViewById(R.id.contacts_item_options_button_more);
                    contactsBox = (CheckBox) view.findViewById(R.id.contacts_item_options_checkbox);
                    contactsLayout = (RelativeLayout) view.findViewById(R.id.contacts_item_root); // anklickbar für option box
                    contactsItemLocationIndicator = view.findViewById(R.id.contacts_item_location_indicator);
                    break;
            }
        }

        void setContactImage(String url) {
            // The new URL is stored before loading, so even a failed load is not retried on a
            // later bind with the same URL.
            if ((mImageUrl == null) || !mImageUrl.equals(url)) {
                mImageUrl = url;
                if (!TextUtils.isEmpty(mImageUrl)) {
                    try {
                        PicassoImageLoader.getInstance(contactImage.getContext()).loadImage(mImageUrl, contactImage, new Callback() {
                            @Override
                            public void onSuccess() {
                            }
                            @Override
                            public void onError() {
                                // A failed load shows the blank picture instead of leaving the
                                // previous row's image.
                                loadImageFallback();
                            }
                        });
                    } catch (Exception ignore) {}
                } else {
                    // a new request on the same view cancels a pending load of the former picture
                    PicassoImageLoader.getInstance(contactImage.getContext()).loadImage(R.drawable.ic_blank_picture, contactImage);
                }
            }
        }

        /**
         * contactImage is null for headline holders, hence the check.
         */
        private void loadImageFallback() {
            if (contactImage != null) {
                contactImage.setImageResource(R.drawable.ic_blank_picture);
            }
        }

        /**
         * Animiert und setzt den Indikator seines Items.
         *
         * @param isTracked Zeigt an ob dieses Item einen Indikator zum pulsieren bringen soll.
         */
        void setIndicatorTracking(boolean isTracked) {
            // Failures while changing the box state or starting the animation are swallowed.
            try {
                if (contactsBox != null) {
                    // Reads the checked state, which means online in display mode, and starts a
                    // pulse only when that is set and the row is tracking.
                    boolean wasActivated = contactsBox.isChecked();
                    if (mShowingOnlineStates) {
                        contactsBox.setActivated(isTracked);
                    } else {
                        // Outside online-state mode the box is always activated, so it looks the
                        // same for everyone.
                        contactsBox.setActivated(true);
                    }
                    if (wasActivated && isTracked) {
                        addPulseAnimation();
                    }
                }
            } catch (Exception ignore) {}
        }

        void addPulseAnimation() {
            // Clears first so that a pulse stops when the conditions below no longer hold, for
            // example after a rebind to an offline user.
            clearPulseAnimation();
            try {
                // Each condition is required: a visible, checked and activated box in a list that
                // shows online states.
                if (contactsBox != null && contactsBox.getVisibility() == View.VISIBLE && contactsBox.isChecked() && contactsBox.isActivated() && mShowingOnlineStates) {
                    contactsBox.startAnimation(buildPulseAnimation());
                }
            } catch (Exception ignore) {}
        }

        void clearPulseAnimation() {
            try {
                if (contactsBox != null) {
                    contactsBox.clearAnimation();
                }
            } catch (Exception ignore) {}
        }

        private AlphaAnimation buildPulseAnimation() {
            if (mAnimation == null) {
                // Baut eine Animation die von Alpha-Wert 1f-0f runterblendet
                mAnimation = new AlphaAnimation(1f, 0f);
                // Fades from fully opaque to invisible in 1000 ms and back again in reverse,
                // forever, so one full pulse takes 2000 ms.
                mAnimation.setDuration(1000);
                mAnimation.setInterpolator(new LinearInterpolator());
                mAnimation.setRepeatCount(Animation.INFINITE);
                mAnimation.setRepeatMode(Animation.REVERSE);
            }
            return mAnimation;
        }
    }
}
