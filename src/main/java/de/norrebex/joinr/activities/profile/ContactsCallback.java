/*
 * Works out whether the displayed user is a favorite by scanning the contact list returned for the
 * session token, then shows that state on the contact button and enables it again.
 * ProfileActivity.initUser starts this request after setting the button to "not favorite" and
 * disabling it.
 */
package de.norrebex.joinr.activities.profile;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.List;

class ContactsCallback implements API.ContactsGetContactsCallback {
    final ProfileActivity activity;

    ContactsCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(List<Contact> contacts) {
        // The user counts as a favorite only when an entry has a matching non-null ID and also has
        // type FAVORITE. A null list or no match leaves this false. For example, an entry with the
        // same ID but a different type does not count.
        boolean isFavorite = false;
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact != null && contact.getId() != null && contact.getId().equals(activity.mCurrentUser.getId())
                        && contact.getType() == Contact.Type.FAVORITE) {
                    isFavorite = true;
                    break;
                }
            }
        }
        // The value is copied because the lambda below needs an effectively final variable.
        boolean finalIsFavorite = isFavorite;
        activity.runOnUiThread(() -> {
            activity.setFavoriteButton(finalIsFavorite);
            ViewUtils.setButtonEnabled(activity.contactButton, true);
        });
    }

    @Override
    public void onFailure(ApiErrorType apiErrorType) {
        // favorite state cannot be fetched; the button stays in its 'not a favorite' state
        activity.contactButton.post(() -> ViewUtils.setButtonEnabled(activity.contactButton, true));
    }
}
