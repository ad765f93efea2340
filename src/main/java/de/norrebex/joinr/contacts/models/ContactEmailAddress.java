/*
 * Reads email rows from a contacts data cursor into serializable address-and-type values;
 * fromCursor consumes and closes the cursor, while the getters and toString only read the stored
 * fields.
 */
package de.norrebex.joinr.contacts.models;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.utils.Logr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactEmailAddress implements Serializable {

    private String emailAddress;
    private int type;


    /**
     * Type 0 here matches the fallback fromCursor uses when the type column cannot be parsed.
     */
    public ContactEmailAddress(String emailAddress) {
        this(emailAddress, 0);
    }

    public ContactEmailAddress(String emailAddress, int type) {
        this.emailAddress = emailAddress;
        this.type = type;
    }

    @NonNull
    public static List<ContactEmailAddress> fromCursor(Cursor dataCursor){
        List<ContactEmailAddress> emailAddresses = new ArrayList<ContactEmailAddress>();
        if(dataCursor == null) {
            return emailAddresses;
        }
        // Reads each remaining row from the cursor's current position; a row whose read throws is
        // logged and skipped, so the list can be shorter than the cursor.
        while (dataCursor != null && dataCursor.getCount() > 0 && dataCursor.moveToNext()) {
            try {
                String emailAddress = dataCursor.getString(dataCursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Email.DATA));
                String typeStr = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                int type = 0;
                try{  // might get exception -> type = 0
                    // A null or non-numeric type string makes parseInt throw, leaving 0: "2" gives
                    // 2, null gives 0.
                    type = Integer.parseInt(typeStr);
                }
                catch (Exception ignored){}
                emailAddresses.add(new ContactEmailAddress(emailAddress, type));
            } catch (Exception e) {
                Logr.e("CONTACTS_EMAIL", "error getting email data: "+e.getLocalizedMessage());
            }
        }
        // The cursor is closed whenever it was non-null, so the caller must not read it
        // afterwards.
        if(dataCursor != null){
            dataCursor.close();
        }
        return emailAddresses;
    }

    @Nullable
    public String getEmailAddress() {
        return emailAddress;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "email: "+(!TextUtils.isEmpty(emailAddress) ? emailAddress : "none");
    }
}
