/*
 * Models one loyalty points entry parsed by Gson from server JSON, with a nested Content whose
 * title and description carry German and English text. Field names match JSON keys exactly, so
 * renaming a field changes which key Gson reads. parse returns null on failure, and toJSON returns
 * an empty object.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class LoyalityPointsItem implements Serializable {
    private String _id;
    private String push_type;
    private String group;
    private String amount;
    private String type;
    private String created_at;
    private String updated_at;
    private Content content;

    @Nullable
    public static LoyalityPointsItem parse(JSONObject jsonObject) {
        try {
            return new Gson().fromJson(jsonObject.toString(), LoyalityPointsItem.class);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject(new Gson().toJson(this));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getId() {
        return _id;
    }

    public String getPushType() {
        return push_type;
    }

    public String getGroup() {
        return group;
    }

    public String getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public Content getContent() {
        return content;
    }

    /**
     * The equals call starts from the constant, so a null type gives false.
     */
    public boolean isDashradioItem() {
        return "dash_radio".equals(type);
    }

    public static class Content implements Serializable {
        private String _id;
        private Text title;
        private Text description;

        public String getId() {
            return _id;
        }

        public Text getTitle() {
            return title;
        }

        public Text getDescription() {
            return description;
        }

        public static class Text implements Serializable {
            private String de;
            private String en;

            public String getDe() {
                return de;
            }

            public String getEn() {
                return en;
            }

            /**
             * Chooses by country, not language: the default locale's country is compared with
             * Germany's, ignoring case. Example: de_AT gets the English text and en_DE the German
             * one. There is no fallback when the chosen text is null.
             */
            public String getLocalized() {
                Locale locale = Locale.getDefault();
                return Locale.GERMANY.getCountry().equalsIgnoreCase(locale.getCountry())
                        ? getDe() : getEn();
            }
        }
    }

}
