/*
 * Holds one group as exchanged with the API. The JSONObject constructor reads the server form, and
 * toJSONObject or toApiJSONObject write it back through one private serializer that differs only
 * in how waypoints are written. Members live in a map keyed by user id, which the owner, member,
 * left and kicked checks and getMembersCount read together with ownerId. The current-user checks
 * feed the session's user id into those same checks. The no-argument constructors build a locally
 * created group with empty collections, while parsed groups report parsing success through
 * isValid.
 */
package de.norrebex.joinr.api.models;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Group implements Serializable {

    /**
     * Values for group_state, changed only through setGroupState; every constructor starts it at
     * STATE_MEMBER.
     */
    public static final int STATE_JOINED = 0;
    public static final int STATE_MEMBER = 1;
    public static final int STATE_NOT_MEMBER = 2;

    private String id;
    private String ownerId;
    private String title;
    private String description;
    private String type;
    /**
     * These defaults hold for locally built groups; the JSON constructor overwrites each flag as
     * parsing reaches it.
     */
    private boolean isPublic = true;
    private boolean isActive = true;
    private boolean isBluetoothEnabled = false;
    private String secretWord;
    private String startTime;
    private String endTime;
    private String createdAt;
    private String updatedAt;
    private boolean isHeadline = false;
    private String profileImageLink;
    /**
     * Lifecycle string from the server, "created" for local groups; separate from the integer
     * group_state.
     */
    private String state;

    private String imageBucket;
    /**
     * Keyed by member user id. It stays null when parsing fails before the map is created, which
     * is why the checks below test it for null.
     */
    private Map<String, Member> members;
    private List<Waypoint> waypoints;

    private int group_state;
    /**
     * Initialised at declaration so it is non-null even when parsing fails, which the feature
     * checks rely on.
     */
    private List<String> enabledFeatures = new ArrayList<>();
    private UserLocation ownerLastLocation; // may be null
    /**
     * Transient, so Java serialization drops it and a deserialized group returns null from
     * getImageUri.
     */
    private transient Uri imageUri; // uri of the local image

    private User owner;
    private boolean valid; // true if no problem occurred during parsing
    private Route route;
    private GalleryImage previewImage;
    private String layoutIdentifier;

    /**
     * Creates the member and waypoint collections up front so code reading them finds them
     * present; valid stays false because only the JSON constructor sets it.
     */
    public Group() {
        this.group_state = STATE_MEMBER;
        this.state = "created";
        members = new HashMap<>();
        waypoints = new ArrayList<>();
    }

    /**
     * Same as the empty constructor but marks the group as a headline entry; setHeadline is the
     * only other way to set that flag.
     */
    public Group(boolean headline) {
      this();
      this.isHeadline = headline;
    }

    public Group(JSONObject data) {
        // Assumed valid up front; any exception in the try block flips it to false, and fields
        // read before the failure keep their values.
        this.valid = true;
        try {

            this.group_state = STATE_MEMBER;
            this.id = API.getJSONString(data, "_id");
            this.title = API.getJSONString(data, "title");
            this.isActive = API.getJSONBooleanSafe(data, "active");
            this.description = API.getJSONStringSafe(data, "group_description");
            this.type = API.getJSONString(data, "type");
            this.isPublic = API.getJSONBoolean(data, "public");
            this.state = API.getJSONString(data, "state");

            this.isBluetoothEnabled =
                    API.getJSONBooleanSafe(data, "bluetooth_enabled");

            this.secretWord = API.getJSONStringSafe(data, "secret_word");
            this.startTime = API.getJSONStringSafe(data, "start_time");
            this.endTime = API.getJSONStringSafe(data, "end_time");
            this.createdAt = API.getJSONString(data, "created_at");
            this.updatedAt = API.getJSONString(data, "updated_at");
            // A missing or malformed owner object leaves ownerId null without invalidating the
            // group, so the ownership checks simply fail for it.
            try {
                this.ownerId = data.getJSONObject("owner").getString("_id");
            } catch (Exception e) {
                this.ownerId = null;
            }
            // The owner User is built from whatever getJSONObjectSafe returns; its own validity is
            // not checked here.
            this.owner = new User(API.getJSONObjectSafe(data, "owner"));

            this.imageBucket = API.getJSONStringSafe(data, "group_image_bucket");
            this.profileImageLink = API.getJSONStringSafe(data, "group_image_link");

            members = new HashMap<>();

            // Members without a user id are dropped; if two entries share an id, the later one
            // replaces the earlier in the map.
            for(int i = 0; i < API.getJSONArraySafe(data, "members").length(); ++i) {
                Member member = new Member(API.getJSONArraySafe(data, "members")
                        .getJSONObject(i));
                if( !TextUtils.isEmpty(member.getUserId()) )
                    members.put(member.getUserId(), member);
            }

            // Waypoints keep the server's array order; toJSONObject later fills missing sort
            // orders from this position.
            waypoints = new ArrayList<>();
            for(int i = 0; i < API.getJSONArraySafe(data, "waypoints").length(); ++i) {
                waypoints.add(new Waypoint(API.getJSONArraySafe(data, "waypoints")
                        .getJSONObject(i)));
            }

            JSONObject location = API.getJSONObjectSafe(data, "owner_last_location");
            this.ownerLastLocation = location != null ? new UserLocation(location) : null;

            // preview_image and route are parsed only when their keys exist; a route value that is
            // not a JSON object makes getJSONObject throw and marks the whole group invalid.
            if (data.has("preview_image")) {
                this.previewImage = new GalleryImage(API.getJSONObjectSafe(data, "preview_image"));
            } else {
                this.previewImage = null;
            }
            if (data.has("route")) {
                this.route = new Route(data.getJSONObject("route"));
            } else {
                this.route = null;
            }

            // Feature names are copied verbatim, and the isFeature...Enabled checks match them by
            // exact string.
            if (data.has("enabled_features")) {
                JSONArray enabledFeatures = data.getJSONArray("enabled_features");
                if (enabledFeatures != null && enabledFeatures.length() > 0) {
                    for (int i = 0; i < enabledFeatures.length(); i++) {
                        this.enabledFeatures.add(enabledFeatures.getString(i));
                    }
                }
            }

            // The null fallback leaves layoutIdentifier null when the key is absent.
            this.layoutIdentifier = data.optString("layout_identifier", null);

        } catch (Exception e) {
            this.valid = false;
        }
    }

    public boolean isValid() {
        return this.valid;
    }

    public JSONObject toJSONObject() {
        return toJSONObject(false);
    }

    public JSONObject toApiJSONObject() {
        return toJSONObject(true);
    }

    /**
     * isApi only switches each waypoint between its toApiJSONObject and toJSONObject forms.
     * Optional parts (owner, owner location, a valid preview image, a valid route, a non-empty
     * feature list) are written only when present. On any exception the error is logged and an
     * empty JSONObject is returned instead of the partial one.
     */
    private JSONObject toJSONObject(boolean isApi) {
        try{
            JSONObject json = new JSONObject();
            json.put("_id", this.getId());
            json.put("title", this.getTitle());
            json.put("active", this.isActive());
            json.put("group_description", this.getDescription());
            json.put("type", this.getType());
            json.put("public", this.isPublic());
            json.put("state", this.getState());
            json.put("bluetooth_enabled", this.isBluetoothEnabled());
            json.put("secret_word", this.getSecretWord());
            json.put("start_time", this.getStartTime());
            json.put("end_time", this.getEndTime());
            json.put("created_at", this.getCreatedAt());
            json.put("updated_at", this.getUpdatedAt());
            if(this.getOwner() != null)
                json.put("owner", this.getOwner().toJSONObject());
            json.put("group_image_bucket", this.getImageBucket());
            json.put("group_image_link", this.getProfileImageLink());

            //members
            if(members != null) {
                JSONArray membersArray = new JSONArray();

                // Members are written in the map's iteration order, which need not match the order
                // they were parsed in.
                for (Member m : members.values()) {
                    membersArray.put(m.toJSONObject());
                }

                json.put("members", membersArray);
            }

            //waypoints
            if(waypoints != null) {
                JSONArray waypointsArray = new JSONArray();

                for (int j = 0; j < waypoints.size(); j++) {
                    // Serializing changes the list: a waypoint with sort order 0 gets its list
                    // index written into it. Example: sort orders 0, 0, 5 become 0, 1, 5, and the
                    // first stays 0 because its index is 0.
                    if (waypoints.get(j).getSortOrder() == 0) {
                        waypoints.get(j).setSortOrder(j);
                    }

                    Waypoint w = waypoints.get(j);
                    waypointsArray.put(isApi ? w.toApiJSONObject() : w.toJSONObject());
                }

                json.put("waypoints", waypointsArray);
            }
            if (ownerLastLocation != null) {
                json.put("owner_last_location", ownerLastLocation.toJSONObject());
            }
            if (previewImage != null && previewImage.isValid()) {
                json.put("preview_image", previewImage.toJSONObject());
            }
            if (route != null && route.isValid()) {
                json.put("route", route.toJSONObject());
            }
            if (enabledFeatures.size() > 0) {
                JSONArray enabledFeaturesArray = new JSONArray();
                for (String enabledFeature : enabledFeatures) {
                    enabledFeaturesArray.put(enabledFeature);
                }
                json.put("enabled_features", enabledFeaturesArray);
            }

            json.put("layout_identifier", layoutIdentifier);

            return json;
        } catch (Exception e) {
            Logr.e("Group", "JSON Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Each current-user check passes the session's user id into the matching isUser... check
     * below.
     */
    public boolean isCurrentUserOwner() {
        return isUserOwner(SessionCompat.getCurrentUserID());
    }

    public boolean isCurrentUserMember() {
        return isUserMember(SessionCompat.getCurrentUserID());
    }

    public boolean isCurrentUserLeft() {
        return isUserLeft(SessionCompat.getCurrentUserID());
    }

    public boolean isCurrentUserKicked() {
        return isUserKicked(SessionCompat.getCurrentUserID());
    }

    /**
     * Empty ids on either side never match, so a group without ownerId has no owner by this check.
     */
    public boolean isUserOwner(@NonNull String userId) {
        return !TextUtils.isEmpty(userId) &&
                !TextUtils.isEmpty(ownerId) &&
                ownerId.equals(userId);
    }

    /**
     * The owner counts as a member even without an entry in the map, while a map entry counts only
     * when it is neither kicked nor left. Example: an entry with isLeft true gives false here but
     * true from isUserLeft.
     */
    public boolean isUserMember(@NonNull String userId) {
        return !TextUtils.isEmpty(userId) && (
                /* check owner */
                (!TextUtils.isEmpty(ownerId) && ownerId.equals(userId)) ||
                /* check joined */
                (members != null && members.get(userId) != null && !members.get(userId).isKicked() && !members.get(userId).isLeft())
        );
    }

    public boolean isUserLeft(@NonNull String userId) {
        return !TextUtils.isEmpty(userId) &&
                members != null &&
                members.get(userId) != null &&
                members.get(userId).isLeft();
    }

    public boolean isUserKicked(@NonNull String userId) {
        return !TextUtils.isEmpty(userId) &&
                members != null &&
                members.get(userId) != null &&
                members.get(userId).isKicked();
    }

    /**
     * Counts the owner and all members that are neither kicked nor left.
     */
    public int getMembersCount() {
        // Starts at 1 whether or not ownerId is set, so a group with no active members reports 1.
        int cnt = 1; // count the owner

        if (members != null) {
            for (Member m : members.values()) {
                if (m.isKicked() || m.isLeft()) {
                    // skip kicked members and members that left
                    continue;
                }

                cnt++;
            }
        }

        return cnt;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setHeadline() {
        this.isHeadline = true;
    }

    public void setTitle(String input) {
        this.title = input;
    }

    public void setDescription(String input) {
        this.description = input;
    }

    public void setType(String input) {
        this.type = input;
    }

    public void setStartTime(String input) {
        this.startTime = input;
    }

    public void setEndTime(String input) {
        this.endTime = input;
    }

    public void setSecretWord(String input) {
        this.secretWord = input;
    }

    public void setPublic(boolean input) {
        this.isPublic = input;
    }

    public void setActive(boolean input) {
        this.isActive = input;
    }

    public void setBluetoothEnabled(boolean input) {
        this.isBluetoothEnabled = input;
    }

    public void setWaypoints(List<Waypoint> input) {
        this.waypoints = input;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setGroupState(int state) {
        this.group_state = state;
    }

    public void setOwnerLastLocation(UserLocation ownerLastLocation) {
        this.ownerLastLocation = ownerLastLocation;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the leader text, naming the current user or the owner's display name
     */
    public String getLeadrString(Context context) {

        // Stays empty when the user is not the owner and no owner display name is known, so the
        // template is still filled.
        String name = "";

        // The session user is checked first, so the owner sees the "me" string rather than their
        // own display name.
        if (ownerId != null && ownerId.equals(SessionCompat.getCurrentUserID())) {
            name = context.getResources().getString(R.string.general_word_me);

        } else if (owner != null && owner.getDisplayname() != null) {
            name = owner.getDisplayname();
        }

        return String.format(context.getResources().getString(R.string.group_ov_leader), name);
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getSecretWord() {
        return secretWord;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Parsed on each call from the stored UTC string; no Date is kept.
     */
    public Date getCreatedAtDate() {
        return DateUtils.getDateFromUTCTimeString(this.createdAt);
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Date getUpdatedAtDate() {
        return DateUtils.getDateFromUTCTimeString(this.updatedAt);
    }

    public String getOwnerId() {
        return ownerId;
    }

    public User getOwner() {
        return this.owner;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isBluetoothEnabled() {
        return isBluetoothEnabled;
    }

    public boolean isHeadline() {
        return this.isHeadline;
    }

    /**
     * Returns the live map rather than a copy, so changes through it affect the membership checks,
     * the count and serialization.
     */
    public Map<String, Member> getMembers() {
        return members;
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    public String getFormattedTrack() {
        // Delegates to Waypoint's static formatter with this group's current list.
        return Waypoint.getFormattedTrack(waypoints);
    }

    public String getState() {
        return state;
    }

    public String getImageBucket() {
        return imageBucket;
    }

    public String getProfileImageLink() {
        return profileImageLink;
    }

    public int getGroupState() {
        return group_state;
    }

    public UserLocation getOwnerLastLocation() {
        return ownerLastLocation;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    @Nullable
    public GalleryImage getPreviewImage() {
        return previewImage;
    }

    @Nullable
    public Route getRoute() {
        return route;
    }

    /**
     * Each feature check is a case-sensitive exact match against the names read from
     * enabled_features.
     */
    public boolean isFeatureRouteEnabled() {
        return enabledFeatures.contains("route");
    }

    public boolean isFeatureLeaderboardEnabled() {
        return enabledFeatures.contains("leaderboard");
    }

    public boolean isFeatureChatEnabled() {
        return enabledFeatures.contains("chat");
    }

    @Nullable
    public String getLayoutIdentifier() {
        return layoutIdentifier;
    }

    @Override
    public String toString() {
        // When there is no owner, string concatenation prints "null" in its place.
        return getTitle() + " (" + getId() + ") hosted by " + getOwner();
    }
}
