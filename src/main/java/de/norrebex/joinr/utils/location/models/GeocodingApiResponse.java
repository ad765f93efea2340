package de.norrebex.joinr.utils.location.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The geocoding service's answer, read with Gson: its status and the places found.
 */
public class GeocodingApiResponse implements Serializable {

    private String status;
    private List<GeocodingElement> results = new ArrayList<>();

    public boolean isStatusOk() {
        return "OK".equals(status);
    }

    public List<GeocodingElement> getResults() {
        return results;
    }
}
