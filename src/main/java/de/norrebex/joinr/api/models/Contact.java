/*
 * Extends User with a source category for each contact. The Type enum maps between the string
 * stored under "type", a sort order and a localized label. The constructors read that string
 * through fromString, and toJSONObject writes it back, so a serialized Contact can be rebuilt with
 * the one-argument constructor.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.R;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.json.EasyJSONObject;

import org.json.JSONObject;

public class Contact extends User {


    /**
     * Each constant pairs a wire string with an order value; the order runs from 0 for FAVORITE to
     * 6 for ADDRESSBOOK, in declaration order.
     */
    public enum Type {
        FAVORITE("favorite",		0),
        FACEBOOK("facebook",		1),
        TWITTER("twitter",			2),
        GROUP("group",				3),
        PHONE("phone",				4),
        OTHER("other",				5),
        ADDRESSBOOK("addresbook",   6);

        private Type(String type, int order) {
            this.type = type;
            this.order = order;
        }

        private String type;
        private int order;

        @Override
        public String toString() {
            return type;
        }

        @NonNull
        public static Type fromString(String val) {
            for(Type item : Type.values()) {
                if(item.type.equals(val)) {
                    return item;
                }
            }
            return OTHER;
        }

        public int getOrder() {
            return order;
        }

        @Nullable
        public String getLocalizedStringRepresentation() {

            try {

                switch(this) {
                    case PHONE:
                        return JoinrApp.getAppString(R.string.contacts_phone);
                    case TWITTER:
                        return JoinrApp.getAppString(R.string.contacts_twitter_contacts);
                    case FACEBOOK:
                        return JoinrApp.getAppString(R.string.contacts_facebook_contacts);
                    case GROUP:
                        return JoinrApp.getAppString(R.string.contacts_groups);
                    case FAVORITE:
                        return JoinrApp.getAppString(R.string.contacts_favorites);
                    case ADDRESSBOOK:
                        return JoinrApp.getAppString(R.string.contacts_addressbook);
                    case OTHER:
                        return JoinrApp.getAppString(R.string.contacts_others);
                }
            } catch (Exception ignored) {

            }

            return null;
        }

        // all types except PHONE and ADDRESSBOOK
        public static Type[] getTypesWithoutPHONE() {
            // Builds a new array on each call, so a caller may change it without affecting later
            // calls.
            return new Type[] { TWITTER, FACEBOOK, GROUP, FAVORITE, OTHER };
        }
    };

    private Type type;

    public Contact(JSONObject dataObject, @NonNull final Type type) {
        // Puts type.toString() under "type" through EasyJSONObject, then delegates to the
        // one-argument constructor, so both constructors parse the type the same way.
        this(EasyJSONObject.createObject(dataObject).put("type",type.toString()).toJSONObject());
    }

    public Contact(JSONObject dataObject) {

        // The base constructor runs first. If "type" is then missing, valid is cleared and type
        // stays null.
        super(dataObject);

        try {
            type = Type.fromString(dataObject.getString("type"));
        } catch (Exception e) {
            valid = false;
        }
    }

    @NonNull
    @Override
    public JSONObject toJSONObject() {

        // If type is null, the put throws inside the try and the "type" key is left out of the
        // result.
        final JSONObject jsonObject = super.toJSONObject();

        try {
            jsonObject.put("type", type.toString());
        } catch (Exception ignored) {
        }

        return jsonObject;
    }

    @NonNull
    public Type getType() {
        return type;
    }
}
