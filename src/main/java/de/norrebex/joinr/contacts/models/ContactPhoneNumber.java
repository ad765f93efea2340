/*
 * Converts phone rows of a contacts data cursor into serializable number-and-type values;
 * fromCursor walks the cursor forward once and closes it, and the remaining members just expose
 * the stored fields.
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

public class ContactPhoneNumber implements Serializable {

    private String phoneNumber;
    private int type;


    /**
     * Leaves the type as 0, the same value fromCursor stores when a row's type text is not a
     * number.
     */
    public ContactPhoneNumber(String phoneNumber) {
        this(phoneNumber, 0);
    }

    public ContactPhoneNumber(String phoneNumber, int type) {
        this.phoneNumber = phoneNumber;
        this.type = type;
    }

    @NonNull
    public static List<ContactPhoneNumber> fromCursor(Cursor dataCursor){
        List<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
        if(dataCursor == null) {
            return phoneNumbers;
        }
        // Starts from wherever the cursor currently points; if reading a row throws, the error is
        // logged and that row is dropped without stopping the loop.
        while (dataCursor != null && dataCursor.getCount() > 0 && dataCursor.moveToNext()) {
            try {
                String phoneNumber = dataCursor.getString(dataCursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                String typeStr = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                int type = 0;
                try{    // might get exception -> type = 0
                    // parseInt throws on null or non-digit text, so type stays 0; for example "1"
                    // gives 1 and null gives 0.
                    type = Integer.parseInt(typeStr);
                }
                catch (Exception ignored){}
                phoneNumbers.add(new ContactPhoneNumber(phoneNumber, type));
            } catch (Exception e) {
                Logr.e("CONTACTS_EMAIL", "error getting phone data: "+e.getLocalizedMessage());
            }
        }
        // Closing here ends the cursor's use inside this method; the caller must not use it after
        // the call.
        if(dataCursor != null){
            dataCursor.close();
        }
        return phoneNumbers;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "phone: "+(!TextUtils.isEmpty(phoneNumber) ? phoneNumber : "none");
    }
}
