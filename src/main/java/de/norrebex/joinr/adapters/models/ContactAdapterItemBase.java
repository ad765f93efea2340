/*
 * Common row model holding the row's user and a kind tag. The base constructor tags rows USER, and
 * each subclass overwrites the protected type in its own constructor.
 */
package de.norrebex.joinr.adapters.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.models.User;

import java.io.Serializable;

/**
 * Base class of adapter item type...
 */
public class ContactAdapterItemBase implements Serializable {
    /**
     * Null for headline rows.
     */
    private User user;
    protected ContactAdapterItemType type;

    public ContactAdapterItemBase(final User user) {
        this.user = user;
        this.type = ContactAdapterItemType.USER;
    }

    @Nullable
    public User getUser() {
        return this.user;
    }

    @NonNull
    public ContactAdapterItemType getType() {
        return type;
    }
}
