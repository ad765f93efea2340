package de.norrebex.joinr.utils.location.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of a {@link GeocodingElement}'s address, with the types it stands for.
 */
public class AddressComponent implements Serializable {

    @SerializedName("long_name")
    private String longName;
    private List<String> types = new ArrayList<>();

    public String getLongName() {
        return longName;
    }

    List<String> getTypes() {
        return types;
    }
}
