/*
 * Section header row without a user. The title-only constructor leaves contactType null. The type
 * constructor takes the type's localized label as its title and keeps the type for filtering and
 * grouping.
 */
package de.norrebex.joinr.adapters.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.models.Contact;

public class ContactAdapterItemHeadline extends ContactAdapterItemBase {
    private String title;
    private Contact.Type contactType;

    public ContactAdapterItemHeadline(final String title) {
        super(null);
        this.title = title;
        this.type = ContactAdapterItemType.HEADLINE;
        this.contactType = null;
    }

    public ContactAdapterItemHeadline(@NonNull Contact.Type type) {
        this(type.getLocalizedStringRepresentation());
        // Set after this(...), because the delegating constructor resets contactType to null.
        this.contactType = type;
    }

    @Nullable
    public String getTitle() {
        return this.title;
    }

    @Nullable
    public Contact.Type getContactType() {
        return this.contactType;
    }
}
