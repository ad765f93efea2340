/*
 * Groups one device contact's display name, provider id, phone numbers and email addresses;
 * isValid checks the fields toString relies on, and toUser maps the contact onto an API User using
 * only its name and first number.
 */
package de.norrebex.joinr.contacts.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norrebex.joinr.api.models.User;

import java.io.Serializable;
import java.util.List;

public class PhoneContact implements Serializable {

    private String displayName;
    private String contentProviderId;
    private List<ContactPhoneNumber> phoneNumbers;
    private List<ContactEmailAddress> emailAddresses;

    public PhoneContact(String displayName, String contentProviderId, @NonNull List<ContactPhoneNumber> phoneNumbers, @NonNull List<ContactEmailAddress> emailAddresses) {
        this.displayName = displayName;
        this.contentProviderId = contentProviderId;
        this.phoneNumbers = phoneNumbers;
        this.emailAddresses = emailAddresses;
    }

    /**
     * Valid means name and id are non-empty and both lists are non-null; the lists may still be
     * empty.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(contentProviderId)
                && phoneNumbers != null && emailAddresses != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContentProviderId() {
        return contentProviderId;
    }

    @NonNull
    public List<ContactPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    @NonNull
    public List<ContactEmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    @Override
    public String toString() {
        if(!isValid()){
            return "invalid";
        }
        // Appends only the first phone and first email via their own toString, e.g. "Home phone:
        // 123" for one phone and no email.
        String str = displayName;
        if(phoneNumbers.size() > 0) {
            str = str + " " + phoneNumbers.get(0);
        }
        if(emailAddresses.size() > 0){
            str = str + " " + emailAddresses.get(0);
        }
        return str;
    }

    @NonNull
    public User toUser() {
        User u = new User();
        u.setDisplayname(displayName);
        // The User gets null as phone number when the contact has none; the phone list must be
        // non-null here, as isValid is not checked.
        u.setPhoneNumber(phoneNumbers.size() > 0 ? phoneNumbers.get(0).getPhoneNumber() : null);
        return u;
    }
}
