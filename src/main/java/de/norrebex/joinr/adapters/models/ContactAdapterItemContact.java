/*
 * Row wrapping a Contact, which is passed to the base class as the row's user and therefore takes
 * part in query matching. The row is tagged CONTACT.
 */
package de.norrebex.joinr.adapters.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.models.Contact;

public class ContactAdapterItemContact extends ContactAdapterItemBase {
    private Contact contact;

    public ContactAdapterItemContact(@NonNull final Contact contact) {
        super(contact);
        this.contact = contact;
        this.type = ContactAdapterItemType.CONTACT;
    }

    @Nullable
    public Contact getContact() {
        return this.contact;
    }

    @Nullable
    public Contact.Type getContactType() {
        // Returns null instead of throwing when the contact or its type lookup fails; the filter
        // then treats the row as OTHER.
        try {
            return this.contact.getType();
        } catch (Exception ignore) {
            return null;
        }
    }
}
