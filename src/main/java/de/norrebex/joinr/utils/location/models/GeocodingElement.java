package de.norrebex.joinr.utils.location.models;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One place of a {@link GeocodingApiResponse}: its address parts, its address as one line and where it is.
 */
public class GeocodingElement implements Serializable {

    @SerializedName("address_components")
    private List<AddressComponent> addressComponents = new ArrayList<>();
    @SerializedName("formatted_address")
    private String formattedAddress;
    private Geometry geometry;

    /**
     * The first address part of the given type ("locality", "route", "street_number"), or null.
     */
    @Nullable
    public AddressComponent getAddressComponent(String type) {
        for (AddressComponent component : addressComponents) {
            if (component.getTypes().contains(type)) return component;
        }
        return null;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public static class Geometry implements Serializable {

        private Location location;

        /**
         * Built from lat and lng, which Gson cannot map onto a LatLng itself.
         */
        public LatLng getLocation() {
            return location != null ? new LatLng(location.lat, location.lng) : null;
        }
    }

    private static class Location implements Serializable {
        private double lat;
        private double lng;
    }
}
