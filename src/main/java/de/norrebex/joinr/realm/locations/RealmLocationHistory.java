/*
 * Realm record that keeps one location entry per request id, storing the location as a JSON string
 * and converting it to and from HistoryLocation on access. RealmOfflineLocationHelper creates,
 * reads and deletes these records.
 */
package de.norrebex.joinr.realm.locations;

import com.google.gson.annotations.SerializedName;

import de.norrebex.joinr.api.models.HistoryLocation;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

public class RealmLocationHistory extends RealmObject {

    /**
     * Primary key, so creating a second record with the same request id fails inside the
     * transaction.
     */
    @PrimaryKey
    @SerializedName("request_id")
    private String request_id;

    @SerializedName("location")
    private String historyLocation;


    public String getRequestId() {
        return request_id;
    }


    /**
     * Returns null instead of throwing when the stored string is missing or does not parse.
     */
    public HistoryLocation getHistoryLocation() {
        HistoryLocation historyLocation = null;

        try {

            historyLocation = HistoryLocation.parse(new JSONObject(this.historyLocation));

        } catch (Exception ignore) {}

        return historyLocation;
    }


    public void setHistoryLocation(HistoryLocation historyLocation) {
        this.historyLocation = historyLocation.toJSON().toString();
    }

}
