/*
 * Row wrapping a PhoneContact. The contact is converted to a User for the base class, so query
 * matching reads the converted fields. The row is tagged PHONE, and its contact type is always
 * PHONE.
 */
package de.norrebex.joinr.adapters.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.contacts.models.PhoneContact;

public class ContactAdapterItemPhone extends ContactAdapterItemBase {
    private PhoneContact phoneContact;

    public ContactAdapterItemPhone(@NonNull final PhoneContact phoneContact) {
        // Calls toUser on the argument right away, so phoneContact must not be null.
        super(phoneContact.toUser());
        this.phoneContact = phoneContact;
        this.type = ContactAdapterItemType.PHONE;
    }

    @Nullable
    public PhoneContact getPhoneContact() {
        return this.phoneContact;
    }

    @Nullable
    public Contact.Type getContactType() {
        try {
            return Contact.Type.PHONE;
        } catch (Exception ignore) {
            return null;
        }
    }
}
