/*
 * Base for API models that carry a server id and creation and update timestamps. The constructor
 * reads the three fields from a JSONObject, toJSONObject writes them back under the same keys, and
 * the date getters parse the stored strings through DateUtils. Subclasses extend both the
 * constructor and toJSONObject and share the valid flag.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;

import de.norrebex.joinr.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class ApiModelBase implements Serializable {

    protected String _id;
    protected String created_at;
    protected String updated_at;

    /**
     * Starts true and is cleared if any getString throws, for example when a key is missing.
     * Fields read before the failure keep their values.
     */
    protected boolean valid = true;

    public ApiModelBase(@NonNull final JSONObject dataObject) {

        try {

            this._id = dataObject.getString("_id");
            this.created_at = dataObject.getString("created_at");
            this.updated_at = dataObject.getString("updated_at");

        } catch (Exception e) {
            valid = false;
        }
    }

    @NonNull
    public JSONObject toJSONObject() {

        final JSONObject object = new JSONObject();

        try {
            object.put("_id", this._id);
            object.put("created_at", this.created_at);
            object.put("updated_at", this.updated_at);
        } catch (Exception ignored) {

        }

        return object;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public Date getCreatedAtDate() {
        return DateUtils.getDateFromUTCTimeString(created_at);
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public Date getUpdatedAtDate() {
        return DateUtils.getDateFromUTCTimeString(updated_at);
    }

    public String getId() {
        return _id;
    }

    public boolean isValid() {
        return valid;
    }
}
