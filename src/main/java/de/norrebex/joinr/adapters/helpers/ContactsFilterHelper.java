/*
 * Keeps a master list of contact adapter rows and derives from it the list that is actually
 * displayed. With an empty query, filterList keeps only headline and contact rows of the favorite,
 * Twitter, Facebook and address-book types, in master order. With a query, it matches each row's
 * user fields case-insensitively, sorts the matches by type group and inserts a headline row
 * before each run of one type. setAllItemsList replaces the master list and re-runs the filter,
 * and the one-argument form reuses the last query. Both getters return the internal lists
 * themselves, so callers see every later refill.
 */
package de.norrebex.joinr.adapters.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.adapters.models.ContactAdapterItemBase;
import de.norrebex.joinr.adapters.models.ContactAdapterItemContact;
import de.norrebex.joinr.adapters.models.ContactAdapterItemHeadline;
import de.norrebex.joinr.adapters.models.ContactAdapterItemPhone;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsFilterHelper {
    /**
     * Master list, refilled in place by setAllItemsList and never reassigned.
     */
    private List<ContactAdapterItemBase> allItems = new ArrayList<>();
    /**
     * Displayed list, cleared and refilled in place by every filterList call, so a reference
     * obtained earlier stays valid while its content changes.
     */
    private List<ContactAdapterItemBase> filteredItems = new ArrayList<>();
    /**
     * Last query given to filterList. It is null until the first filtering and is reused by the
     * one-argument setAllItemsList.
     */
    private String queryString = null;

    public ContactsFilterHelper() {
    }

    public void setAllItemsList(@Nullable final List<ContactAdapterItemBase> list) {
        // Reapplies the current query so that a refreshed list keeps the active filter.
        setAllItemsList(list, this.queryString);
    }

    public void setAllItemsList(@Nullable final List<ContactAdapterItemBase> list, @Nullable final String queryString) {
        // A null list leaves the master list empty, so the filtered list also ends up empty.
        this.allItems.clear();
        if (list != null) {
            this.allItems.addAll(list);
        }
        // Also makes the given query the current one.
        this.filterList(queryString);
    }

    @NonNull
    public List<ContactAdapterItemBase> getAllItems() {
        return this.allItems;
    }

    @NonNull
    public List<ContactAdapterItemBase> getFilteredItems() {
        return this.filteredItems;
    }

    public int getAllItemsCount() {
        return this.allItems.size();
    }

    /**
     * Counts only contact and phone rows, so headlines are not counted; for example, [headline,
     * contact, contact, headline, phone] gives 3.
     */
    public int getFilteredItemsCount() {
        int count = 0;
        for (ContactAdapterItemBase item : this.filteredItems) {
            if (item instanceof ContactAdapterItemContact
                    ||
                    item instanceof ContactAdapterItemPhone) {
                count++;
            }
        }
        return count;
    }

    /**
     * Case-insensitive substring test. A null or empty value on either side counts as no match.
     */
    private boolean safeCompare(String value1, String value2) {
        if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2)) {
            return false;
        }
        return value1.toLowerCase().contains(value2.toLowerCase());
    }

    /**
     * True only for headlines tagged with one of the four listed types. Title-only headlines have
     * a null type and are dropped.
     */
    private boolean checkHeadline(ContactAdapterItemBase item) {
        if (item instanceof ContactAdapterItemHeadline) {
            final Contact.Type type = ((ContactAdapterItemHeadline) item).getContactType();
            // included types to show...
            if (          type == Contact.Type.FAVORITE
                    ||    type == Contact.Type.TWITTER
                    ||    type == Contact.Type.FACEBOOK
                    ||    type == Contact.Type.ADDRESSBOOK
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phone rows never pass, because ContactAdapterItemPhone is not a ContactAdapterItemContact;
     * an unfiltered list therefore shows no phone rows.
     */
    private boolean checkItem(ContactAdapterItemBase item) {
        if (item instanceof ContactAdapterItemContact) {
            final Contact.Type type = ((ContactAdapterItemContact) item).getContactType();
            // included types to show...
            if (          type == Contact.Type.FAVORITE
                    ||    type == Contact.Type.TWITTER
                    ||    type == Contact.Type.FACEBOOK
                    ||    type == Contact.Type.ADDRESSBOOK
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns PHONE for phone rows and OTHER for plain user and untyped rows, matching the
     * headline labels.
     */
    @Nullable
    private Contact.Type getItemType(ContactAdapterItemBase item) {
        Contact.Type type = null;
        if (item instanceof ContactAdapterItemHeadline) {
            type = ((ContactAdapterItemHeadline) item).getContactType();

        } else if (item instanceof ContactAdapterItemPhone) {
            type = Contact.Type.PHONE;

        } else if (item instanceof ContactAdapterItemContact) {
            type = ((ContactAdapterItemContact) item).getContactType();
        }
        // Headlines keep their own type, which may be null. Every other row falls back to OTHER,
        // as the headline builder below does.
        if (type == null && !(item instanceof ContactAdapterItemHeadline)) {
            type = Contact.Type.OTHER;
        }
        return type;
    }

    @NonNull
    public List<ContactAdapterItemBase> filterList(@Nullable final String queryString) {
        // Stored before the early return, so an empty query also becomes the current one.
        this.queryString = queryString;
        if (TextUtils.isEmpty(queryString)) {
            // no query -> we show all displayable items...
            filteredItems.clear();
            for (ContactAdapterItemBase item : allItems) {
                if (checkHeadline(item) || checkItem(item)) {
                    filteredItems.add(item);
                }
            }
            return filteredItems;
        }

        final List<ContactAdapterItemBase> newFilteredList = new ArrayList<>();
        // Walks backwards, so matches are collected in reverse master order. Collections.sort is
        // stable, so two rows of one type stay reversed: master A, B gives B, A.
        for (int i = (allItems.size() - 1); i >= 0; i--) {
            // Any exception while reading a row skips that row silently.
            try {
                final ContactAdapterItemBase contact = allItems.get(i);
                final User user = contact.getUser();
                // Headline rows carry a null user, so they never match here; every headline in the
                // result is rebuilt below.
                if (user == null || !user.isValid()) {
                    continue;
                }

                // The else-if chain adds a row at most once, at the first field that matches.
                if (safeCompare(user.getDisplayname(), queryString)) {
                    newFilteredList.add(contact);

                } else if (safeCompare(user.getEmail(), queryString)) {
                    newFilteredList.add(contact);

                } else if (safeCompare(user.getStatus(), queryString)) {
                    newFilteredList.add(contact);

                } else if (safeCompare(user.getUserDescription(), queryString)) {
                    newFilteredList.add(contact);

                } else if (user.getHomeLocation() != null) {
                    final Waypoint address = user.getHomeLocation();
                    if (safeCompare(address.getCity(), queryString)) {
                        newFilteredList.add(contact);

                    } else if (safeCompare(address.getStreet(), queryString)) {
                        newFilteredList.add(contact);
                    }
                }

            } catch (Exception ignore) {
            }
        }

        // sort contacts and groups before phoneNumbers
        Collections.sort(newFilteredList, new Comparator<ContactAdapterItemBase>() {
            // The group order is favorite, Facebook, Twitter, group, phone, other, address book,
            // and a type not named here sorts after all of them. Rows of equal type, or of two
            // unnamed types, compare as 0. For example, FACEBOOK against PHONE returns -1 at the
            // Facebook check.
            public int compare(ContactAdapterItemBase item1, ContactAdapterItemBase item2) {
                try {
                    // same type keeps its relative order
                    if (getItemType(item1) == getItemType(item2)) return 0;

                    // favorites first
                    if (getItemType(item1) == Contact.Type.FAVORITE) return -1;
                    if (getItemType(item2) == Contact.Type.FAVORITE) return 1;

                    // first FaceBook, then Twitter
                    if (getItemType(item1) == Contact.Type.FACEBOOK) return -1;
                    if (getItemType(item2) == Contact.Type.FACEBOOK) return 1;

                    if (getItemType(item1) == Contact.Type.TWITTER) return -1;
                    if (getItemType(item2) == Contact.Type.TWITTER) return 1;

                    if (getItemType(item1) == Contact.Type.GROUP) return -1;
                    if (getItemType(item2) == Contact.Type.GROUP) return 1;

                    if (getItemType(item1) == Contact.Type.PHONE) return -1;
                    if (getItemType(item2) == Contact.Type.PHONE) return 1;

                    if (getItemType(item1) == Contact.Type.OTHER) return -1;
                    if (getItemType(item2) == Contact.Type.OTHER) return 1;

                    if (getItemType(item1) == Contact.Type.ADDRESSBOOK) return -1;
                    if (getItemType(item2) == Contact.Type.ADDRESSBOOK) return 1;

                } catch (Exception ignore) {
                }
                return 0;
            }
        });

        // create filtered list with headlines on index's
        {
            // Walks the sorted matches and inserts a headline wherever the row type changes.
            Contact.Type prevType = null;
            int index = 0;

            while (index < newFilteredList.size()) {
                ContactAdapterItemBase contact = newFilteredList.get(index);
                // Rows that are neither contact nor phone, and contacts with a null type, are
                // grouped under OTHER.
                Contact.Type currType = Contact.Type.OTHER;

                if (contact instanceof ContactAdapterItemContact) {
                    @Nullable Contact.Type type = ((ContactAdapterItemContact) contact).getContactType();
                    if (type != null) {
                        currType = type;
                    }
                }
                if (contact instanceof ContactAdapterItemPhone) {
                    currType = Contact.Type.PHONE;
                }

                // new type?
                if (prevType == null || prevType != currType) {
                    index++;
                    // add new headline
                    newFilteredList.add(index - 1, new ContactAdapterItemHeadline(currType));
                }

                prevType = currType;
                index++;
            }
        }

        // Refills the kept list in place instead of replacing it, so held references stay current.
        filteredItems.clear();
        filteredItems.addAll(newFilteredList);

        // Clears only the temporary list; filteredItems already holds its own references to the
        // rows.
        newFilteredList.clear();
        return filteredItems;
    }
}
