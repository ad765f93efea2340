/*
 * Holds one point of a route or a location: address parts, a type (marker, start or end), a sort
 * position, title, description, an uploaded image and a local image URI. Instances come from the
 * device (the no-argument and type constructors, flagged local), from a map position (address
 * looked up through LocationUtils) or from server JSON. toJSONObject mirrors the JSON
 * constructor's keys, and toApiJSONObject rewrites its nested image down to the bare image id.
 * equals compares the persisted fields and hashCode hashes a subset of them, so the two stay
 * consistent. Display helpers turn the city, street and coordinates, or a whole list of waypoints,
 * into short text.
 */
package de.norrebex.joinr.api.models;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.utils.CompareUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.location.LocationUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class Waypoint implements Serializable {

    /**
     * True only for waypoints created through the no-argument constructor, which the type
     * constructor also chains to.
     */
    private boolean local = false;

    public Waypoint() {
        this.type = MARKER;
        this.sortOrder = 0;
        this.local = true;
    }

    /**
     * Type stays null and sortOrder stays 0; only the coordinates and the address parts found by
     * LocationUtils are set.
     */
    public Waypoint(LatLng position) {
        this.position = new Position(position);

        this.city = LocationUtils.getCityName(position);
        this.street = LocationUtils.getStreet(position);
        this.state = LocationUtils.getState(position);
    }

    /**
     * Failures are swallowed: a missing or malformed position leaves position null, and any other
     * exception leaves the remaining fields unset.
     */
    public Waypoint(JSONObject object) {
        try {
            id = API.getJSONStringSafe(object, "_id");

            city = API.getJSONStringSafe(object, "city");
            street = API.getJSONStringSafe(object, "street");
            state = API.getJSONStringSafe(object, "state");

            type = API.getJSONStringSafe(object, "type");
            sortOrder = API.getJSONIntegerSafe(object, "sort_order");

            title = API.getJSONStringSafe(object, "title");
            descriptionText = API.getJSONStringSafe(object, "description_text");
            // A missing image object gives null: parse catches the failure on a null object and
            // returns null.
            image = WaypointImage.parse(API.getJSONObjectSafe(object, "image"));

            try {
                Double latitude = object.getJSONObject("position").getDouble("latitude");
                Double longitude = object.getJSONObject("position").getDouble("longitude");
                position = new Position(latitude, longitude);
            } catch (Exception e) {
                position = null;
            }
        } catch (Exception e) {

        }
    }

    public Waypoint(String type) {
        this();

        this.type = type;
    }

    public static Waypoint createObjectSafe(JSONObject jsonObject) {
        if (jsonObject != null) {
            return new Waypoint(jsonObject);
        }
        return null;
    }

    /**
     * On any exception, including a NaN or infinite coordinate that org.json rejects, it logs and
     * returns an empty object rather than a partial one.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("_id", id);

            jsonData.put("city", city);
            jsonData.put("street", street);
            jsonData.put("state", state);

            jsonData.put("type", type);
            jsonData.put("sort_order", sortOrder);

            jsonData.put("title", title);
            jsonData.put("description_text", descriptionText);
            if (image != null) {
                jsonData.put("image", image.toJSON());
            }
            if (position != null) {
                JSONObject pos = new JSONObject();
                pos.put("latitude", position.latitude);
                pos.put("longitude", position.longitude);
                jsonData.put("position", pos);
            }

            return jsonData;
        } catch (Exception e) {
            Logr.e("Waypoint", "JSON Exception: " + e.getLocalizedMessage());
        }

        return new JSONObject();
    }

    /**
     * The server expects only the image id, so the nested object from toJSONObject is replaced by
     * the id string or removed entirely when there is none.
     */
    public JSONObject toApiJSONObject() {
        try {
            JSONObject jsonObject = toJSONObject();
            jsonObject.remove("image");

            if (!TextUtils.isEmpty(getImageId())) {
                jsonObject.put("image", getImageId());
            }

            return jsonObject;
        } catch (Exception e) {
            Logr.e("Waypoint", "JSON Exception: " + e.getLocalizedMessage());
        }

        return new JSONObject();
    }

    public String toJSONObjectString() {
        return toJSONObject().toString();
    }

    /**
     * Four decimals per coordinate using the default locale, so 52.52 and 13.405 print as
     * "52.5200, 13.4050" where the decimal mark is a point.
     */
    private static final String POSITION_FORMAT = "%.4f, %.4f";

    /**
     * Values stored in type; isStartPoint and isEndPoint compare against START and END.
     */
    public static final String MARKER = "marker";
    public static final String START = "start";
    public static final String END = "end";

    public static class Position implements Serializable {
        public double latitude;
        public double longitude;

        public Position(LatLng position) {
            latitude = position.latitude;
            longitude = position.longitude;
        }

        public Position(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Field names match the JSON keys because Gson maps fields by name, so renaming a field breaks
     * parsing and serializing.
     */
    public static class WaypointImage implements Serializable {
        private String _id;
        private String resource_url;
        private String resource_thumbnail_url;

        public static WaypointImage parse(JSONObject jsonObject) {
            try {
                return parse(jsonObject.toString());
            } catch (Exception e) {

            }

            return null;
        }

        /**
         * Returns null for null, empty or malformed JSON instead of throwing.
         */
        public static WaypointImage parse(String json) {
            try {
                if (!TextUtils.isEmpty(json)) {
                    return new Gson().fromJson(json, WaypointImage.class);
                }
            } catch (Exception e) {

            }

            return null;
        }

        /**
         * Gson leaves out null fields by default, so absent URLs are omitted rather than written
         * as null.
         */
        public JSONObject toJSON() {
            try {
                return new JSONObject(new Gson().toJson(this));
            } catch(Exception e) {

            }
            return new JSONObject();
        }

        public String getId() {
            return _id;
        }

        public String getResourceUrl() {
            return resource_url;
        }

        public String getResourceThumbnailUrl() {
            return resource_thumbnail_url;
        }
    }

    private String id;
    private String city;
    private String street;
    private String state;

    private String type;
    private Position position;
    private int sortOrder;
    private String title;
    private String descriptionText;
    private WaypointImage image;
    /**
     * Stored as a string, since the class is Serializable and the URI is rebuilt on read by
     * getLocalImagePath.
     */
    private String localImage = null;

    public boolean isLocal() {
        return local;
    }

    public String getId() {
        return id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPosition(LatLng position) {
        this.position = new Position(position);
    }

    public void setPosition(double latitude, double longitude) {
        this.position = new Position(latitude, longitude);
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public LatLng getPositionLatLng() {
        return position == null ? null : new LatLng(position.latitude, position.longitude);
    }

    public String getPositionString() {
        return position == null ? null : String.format(POSITION_FORMAT, position.latitude, position.longitude);
    }

    /**
     * Falls back to the coordinates when there is no city, and to null when there are neither.
     */
    public String getPlaceName() {
        return !TextUtils.isEmpty(getCity()) ? getCity() : getPositionString();
    }

    /**
     * Street and city joined by ", " when both are present, either alone otherwise, and "" when
     * both are empty.
     */
    public String getFormattedLocationName() {
        StringBuilder fullAddress = new StringBuilder();
        if (!TextUtils.isEmpty(street)) {
            fullAddress.append(street);
        }
        if (!TextUtils.isEmpty(city)) {
            if (fullAddress.length() > 0) {
                fullAddress.append(", ");
            }
            fullAddress.append(city);
        }
        return fullAddress.toString();
    }

    /**
     * Joins the place names of the first and last waypoints, so a list A, B, C gives "A - C" and a
     * single waypoint gives just its own name. If the first name is empty but the last is not, the
     * result starts with the separator, e.g. " - C".
     */
    public static String getFormattedTrack(List<Waypoint> waypoints) {
        String fullAddress = "";

        if (waypoints != null && waypoints.size() > 0) {
            String[] placeNames = {waypoints.get(0).getPlaceName(), waypoints.get(waypoints.size() - 1).getPlaceName()};

            if (placeNames.length > 0 && !TextUtils.isEmpty(placeNames[0])) {
                fullAddress = placeNames[0];
            }

            if (waypoints.size() > 1 && placeNames.length > 1 && !TextUtils.isEmpty(placeNames[1])) {
                fullAddress += " - " + placeNames[1];
            }
        }

        return fullAddress;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean equals(Object o) {
        try {

            // A null or non-Waypoint argument throws here and is caught below, returning false.
            Waypoint otherWaypoint = ((Waypoint) o);

            // The local flag and localImage are not compared, so a local copy equals the server
            // copy with the same data; coordinates must match exactly.
            if (CompareUtils.stringEquals(getId(), otherWaypoint.getId()) && CompareUtils.stringEquals(city, otherWaypoint.getCity()) && CompareUtils.stringEquals(street, otherWaypoint.getStreet()) && CompareUtils.stringEquals(state, otherWaypoint.getState()) && CompareUtils.stringEquals(type, otherWaypoint.getType()) && (position == null ? otherWaypoint.position == null : otherWaypoint.position != null && position.latitude == otherWaypoint.position.latitude && position.longitude == otherWaypoint.position.longitude) && sortOrder == otherWaypoint.sortOrder && CompareUtils.stringEquals(getTitle(), otherWaypoint.getTitle()) && CompareUtils.stringEquals(getDescriptionText(), otherWaypoint.getDescriptionText()) && CompareUtils.stringEquals(getImageId(), otherWaypoint.getImageId())) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only sortOrder and position, both compared in equals, so equal waypoints always
        // hash alike.
        int result = sortOrder;
        if (position != null) {
            // Adding 0.0 turns -0.0 into 0.0; equals treats them as equal via ==, while their
            // Double hash codes differ, so this keeps the two consistent.
            result = 31 * result + Double.valueOf(position.latitude + 0.0).hashCode();
            result = 31 * result + Double.valueOf(position.longitude + 0.0).hashCode();
        }
        return result;
    }

    public boolean isStartPoint() {
        return START.equals(type);
    }

    public boolean isEndPoint() {
        return END.equals(type);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public WaypointImage getImage() {
        return image;
    }

    public String getImageId() {
        // Gives "" rather than null when there is no image or its id is empty, so callers and
        // equals can compare it directly.
        return image != null && !TextUtils.isEmpty(image._id) ? image._id : "";
    }

    public void setImage(WaypointImage image) {
        // Images without an id are ignored, so this cannot clear an existing image; setLocalImage
        // is what resets it.
        if (image != null && !TextUtils.isEmpty(image._id)) {
            this.image = image;
        }
    }

    public void setLocalImage(@Nullable Uri imageUri) {
        // Choosing a local file drops any uploaded image, so the two never both apply.
        this.localImage = imageUri != null ? imageUri.toString() : null;
        this.image = null;
    }

    public Uri getLocalImagePath() {
        try {
            // Uri.parse throws on a null string, which is caught so a waypoint without a local
            // image returns null.
            return Uri.parse(localImage);
        } catch (Exception e) {}

        return null;
    }
}
