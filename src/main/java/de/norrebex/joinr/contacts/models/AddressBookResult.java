/*
 * Holds the email and phone strings gathered from an address book; the constructor takes emails
 * first, then phones.
 */
package de.norrebex.joinr.contacts.models;

import java.util.List;

public class AddressBookResult {

    public List<String> phones;
    public List<String> emails;

    public AddressBookResult(List<String> emails, List<String> phones){
        this.phones = phones;
        this.emails = emails;
    }
}
