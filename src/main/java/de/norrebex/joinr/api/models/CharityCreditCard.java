/*
 * Credit-card summary mapped by Gson: parse builds it from a JSONObject using the field names id,
 * provider_name and last_4 as keys, and toJSON serializes it back the same way.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.Nullable;

import com.google.gson.Gson;

import org.json.JSONObject;

public class CharityCreditCard {

    private String id;
    private String provider_name;
    private String last_4;

    private CharityCreditCard() {

    }

    /**
     * Returns null instead of throwing when the JSON cannot be mapped to this class.
     */
    @Nullable
    public static CharityCreditCard parse(final JSONObject jsonObject) {

        try {
            final Gson gson = new Gson();
            return gson.fromJson(jsonObject.toString(), CharityCreditCard.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to an empty JSONObject when conversion fails, so callers always receive an
     * object.
     */
    public JSONObject toJSON() {

        try {

            final Gson gson = new Gson();
            return new JSONObject(gson.toJson(this));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getId() {
        return id;
    }

    public String getProviderName() {
        return provider_name;
    }

    public String getLast4() {
        return last_4;
    }
}
