/*
 * Models an account as loaded from and sent back to the server, and formats its fields for
 * display. The JSON constructor fills every field and records in the valid flag whether parsing
 * got through, and hasSameId relies on that flag. The two serializers differ:
 * toJSONObjectForUpdateMe sends only the fields a user edits, while toJSONObject writes the full
 * record, including id, timestamps, activity types, feed and preview image. Phone numbers go
 * through PhoneNumberUtils both for display and for output, and the home location is delegated to
 * Waypoint for both parsing and serializing.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.PhoneNumberUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class User implements Serializable {

    private String id;
    private String displayname;
    private String provider;
    private String email;
    private String updatedAt;
    private String createdAt;

    /**
     * Filled from the activity_types array in the order the server lists them; toJSONObject
     * iterates it through the getter.
     */
    private ArrayList<String> activityTypes;
    private String phoneNumber;

    private String profileImageBucket;
    private String profileImageLink;

    private String status;
    private String userDescription;

    private Waypoint homeLocation;

    private ArrayList<String> feedIDs;

    private boolean hidePersonalData;

    private GalleryImage previewImage;

    /**
     * Set true at the start of JSON parsing and false if any exception escapes it; left false by
     * the no-argument constructor.
     */
    protected boolean valid;

    public User() {

    }

    /**
     * Any exception while reading fields marks the user invalid, and fields assigned before the
     * failure keep their values, so callers should check isValid before trusting the rest.
     */
    public User(JSONObject jsonObject) {

        valid = true;

        try {
            id = API.getJSONString(jsonObject, "_id");
            updatedAt = API.getJSONString(jsonObject, "updated_at");
            createdAt = API.getJSONString(jsonObject, "created_at");
            displayname = API.getJSONString(jsonObject, "display_name");
            email = API.getJSONStringSafe(jsonObject, "email_address");
            provider = API.getJSONString(jsonObject, "provider");

            activityTypes = new ArrayList<>();
            for (int i = 0; i < API.getJSONArraySafe(jsonObject, "activity_types").length(); ++i) {
                activityTypes.add(API.getJSONArraySafe(jsonObject, "activity_types").getString(i));
            }
            phoneNumber = API.getJSONStringSafe(jsonObject, "phone_number");

            profileImageBucket = API.getJSONStringSafe(jsonObject, "profile_image_bucket");
            profileImageLink = API.getJSONStringSafe(jsonObject, "profile_image_link");

            status = API.getJSONStringSafe(jsonObject, "status");
            userDescription = API.getJSONStringSafe(jsonObject, "user_description");

            homeLocation = Waypoint.createObjectSafe(API.getJSONObjectSafe(jsonObject, "home_location"));

            // Starts empty so a missing feed array yields an empty list, not null.
            feedIDs = new ArrayList<>();
            JSONArray feedArray = API.getJSONArraySafe(jsonObject, "feed");
            if (feedArray != null) {
                for (int i = 0; i < feedArray.length(); ++i) {
                    feedIDs.add(feedArray.getString(i));
                }
            }

            // Checks key presence rather than a null result, so the image is built only when the
            // server sent preview_image at all.
            if (jsonObject.has("preview_image")) {
                previewImage = new GalleryImage(API.getJSONObjectSafe(jsonObject, "preview_image"));
            } else {
                previewImage = null;
            }

        } catch (Exception e) {

            valid = false;

        }

    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Writes the subset of fields a user edits; identity, provider, timestamps, image and feed are
     * left out.
     */
    public JSONObject toJSONObjectForUpdateMe() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("display_name", displayname);
            jsonObject.put("email_address", email);

            // An empty number is sent as an empty string; a number PhoneNumberUtils accepts is
            // sent in international form with spaces removed, so a formatted "+12 345 678" becomes
            // "+12345678"; anything else goes out unchanged.
            jsonObject.put("phone_number", TextUtils.isEmpty(phoneNumber) ? "" : PhoneNumberUtils.isPhoneNumberValid(phoneNumber) ? PhoneNumberUtils.getFormattedPhoneNumberInternational(phoneNumber).replace(" ", "") : phoneNumber);

            jsonObject.put("status", status);
            jsonObject.put("user_description", userDescription);
            if (getHomeLocation() != null) {
                jsonObject.put("home_location", getHomeLocation().toJSONObject());
            }
        } catch (Exception e) {
            Logr.e("USER", "failed to convert to json object: " + e.getLocalizedMessage());
        }

        return jsonObject;
    }

    /**
     * On any exception the error is logged and the object is returned with whatever keys were put
     * before it.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("_id", id);
            jsonObject.put("created_at", createdAt);
            jsonObject.put("updated_at", updatedAt);
            jsonObject.put("display_name", displayname);
            jsonObject.put("provider", provider);
            jsonObject.put("email_address", email);

            JSONArray activityTypesArray = new JSONArray();
            for (String activityType : getActivityTypes()) {
                activityTypesArray.put(activityType);
            }
            jsonObject.put("activity_types", activityTypesArray);

            // Unlike the update form, an empty number puts null here, and org.json drops a key
            // whose value is null, so phone_number is left out.
            jsonObject.put("phone_number", TextUtils.isEmpty(phoneNumber) ? null : PhoneNumberUtils.isPhoneNumberValid(phoneNumber) ? PhoneNumberUtils.getFormattedPhoneNumberInternational(phoneNumber).replace(" ", "") : phoneNumber);

            jsonObject.put("profile_image_bucket", profileImageBucket);
            jsonObject.put("profile_image_link", profileImageLink);
            jsonObject.put("status", status);
            jsonObject.put("user_description", userDescription);
            if (getHomeLocation() != null) {
                jsonObject.put("home_location", getHomeLocation().toJSONObject());
            }

            JSONArray feedArray = new JSONArray();
            if (feedIDs != null) {
                for (String string : feedIDs) {
                    feedArray.put(string);
                }
            }

            jsonObject.put("feed", feedArray);

            // An invalid preview image is omitted rather than written as a broken object.
            if (previewImage != null && previewImage.isValid()) {
                jsonObject.put("preview_image", previewImage.toJSONObject());
            }

        } catch (Exception e) {
            Logr.e("USER", "failed to convert to json object: " + e.getLocalizedMessage());
        }

        return jsonObject;
    }


    public String getId() {
        return id;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getProvider() {
        return provider;
    }

    public String getEmail() {
        return email;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    @Nullable
    public Date getUpdatedAtDate() {
        // Returns null when the stored string is missing or DateUtils cannot parse it.
        return DateUtils.getDateFromUTCTimeString(updatedAt);
    }

    public String getCreatedAt() {
        return createdAt;
    }

    @Nullable
    public Date getCreatedAtDate() {
        return DateUtils.getDateFromUTCTimeString(createdAt);
    }

    public ArrayList<String> getActivityTypes() {
        return activityTypes;
    }

    public boolean hidePersonalData() {
        return hidePersonalData;
    }

    /**
     * Passes null as the fallback, so callers get null rather than a placeholder when no number is
     * stored.
     */
    public String getPhoneNumber() {
        return getPhoneNumberF(null);
    }

    public String getPhoneNumberF() {
        return getPhoneNumberF("-");
    }

    /**
     * Empty number gives defaultValue; a valid number gives the international format with its
     * spaces kept; an unrecognised number is returned as stored.
     */
    public String getPhoneNumberF(@Nullable String defaultValue) {
        return !TextUtils.isEmpty(phoneNumber) ? PhoneNumberUtils.isPhoneNumberValid(phoneNumber) ? PhoneNumberUtils.getFormattedPhoneNumberInternational(phoneNumber) : phoneNumber : defaultValue;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getProfileImageBucket() {
        return profileImageBucket;
    }

    public void setProfileImageBucket(String profileImageBucket) {
        this.profileImageBucket = profileImageBucket;
    }

    public String getProfileImageLink() {
        return profileImageLink;
    }

    public void setProfileImageLink(String profileImageLink) {
        this.profileImageLink = profileImageLink;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusF() {
        return getStatusF("-");
    }

    public String getStatusF(@Nullable String defaultValue) {
        // Null and empty status both fall back to defaultValue.
        return !TextUtils.isEmpty(status) ? status : defaultValue;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public Waypoint getHomeLocation() {
        return homeLocation;
    }

    public String getHomeLocationF() {
        return getHomeLocationF("-");
    }

    public String getHomeLocationF(@Nullable String defaultValue) {
        return formatLoaction(homeLocation, defaultValue);
    }

    /**
     * Shows only the city: a null waypoint or an empty city gives defaultValue, so a location with
     * just a street still shows the fallback.
     */
    public static String formatLoaction(Waypoint waypoint, @Nullable String defaultValue) {
        if (waypoint != null) {
            String city = waypoint.getCity();
            if (!TextUtils.isEmpty(city)) {
                return city;
            }
        }
        return defaultValue;
    }

    public void setHomeLocation(Waypoint waypoint) {
        this.homeLocation = waypoint;
    }

    public ArrayList<String> getFeedIDs() {
        return feedIDs;
    }

    public void setFeedIDs(ArrayList<String> feedIDs) {
        this.feedIDs = feedIDs;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setActivityTypes(ArrayList<String> activityTypes) {
        this.activityTypes = activityTypes;
    }

    public void setHidePersonalData(boolean hidePersonalData) {
        this.hidePersonalData = hidePersonalData;
    }

    public boolean isFacebookAccount() {
        // The constant is the receiver, so a null provider yields false; case is ignored, so
        // "Facebook" also matches.
        return "facebook".equalsIgnoreCase(provider);
    }

    public boolean isTwitterAccount() {
        return "twitter".equalsIgnoreCase(provider);
    }

    public boolean isEmailAccount() {
        return "email".equalsIgnoreCase(provider);
    }

    @Nullable
    public GalleryImage getPreviewImage() {
        return previewImage;
    }

    @Override
    public String toString() {
        return getDisplayname() + " (" + getId() + ")";
    }

    public boolean hasSameId(User otherUser) {
        // Requires the other user to have parsed cleanly and to carry a non-empty id; if this
        // user's id is null the equals call returns false.
        return otherUser != null && otherUser.isValid() && !TextUtils.isEmpty(otherUser.getId()) && otherUser.getId().equals(id);
    }
}
