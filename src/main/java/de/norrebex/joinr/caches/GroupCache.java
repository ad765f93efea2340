/*
 * Keeps the current group, its member list and its waypoints in memory and mirrors each as a JSON
 * string in preferences, so a later process can rebuild them. The private constructor reads the
 * three preference strings once and parses them back into objects. Each setter replaces the
 * in-memory value and writes the matching preference. The group is held both as an object and as
 * JSON, and getGroup falls back to building a new Group from the JSON. The picture Uri lives only
 * in memory.
 */
package de.norrebex.joinr.caches;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.api.models.Waypoint;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCache {
    private static GroupCache instance;
    private String PREF_KEY_GROUP = "de.norrebex.joinr.caches.GroupCache.GROUP";
    private String PREF_KEY_GROUP_MEMBERS = "de.norrebex.joinr.caches.GroupCache.GROUP_MEMBERS";
    private String PREF_KEY_GROUP_WAYPOINTS = "de.norrebex.joinr.caches.GroupCache.GROUP_WAYPOINTS";

    private JSONObject groupJson;
    private ArrayList<User> members;
    private ArrayList<Waypoint> waypoints;
    private Uri pictureUri;
    private Group mGroup;

    /**
     * A parse failure anywhere is swallowed by the catch, so fields parsed before the failure stay
     * set and the rest stay null; mGroup is never set here, so after a restore only groupJson
     * holds the group.
     */
    private GroupCache() {
        try {
            String groupStr = Preferences.getStringPreference(PREF_KEY_GROUP);
            if (!TextUtils.isEmpty(groupStr)) {
                groupJson = new JSONObject(groupStr);
            }

            String membersStr = Preferences.getStringPreference(PREF_KEY_GROUP_MEMBERS);
            if (!TextUtils.isEmpty(membersStr)) {
                JSONArray members = new JSONArray(membersStr);
                // An empty stored array leaves the field null rather than an empty list, the same
                // state setMembers produces for an empty list.
                if (members.length() > 0) {
                    this.members = new ArrayList<>();
                    for (int i = 0; i < members.length(); i ++) {
                        this.members.add(new User(members.getJSONObject(i)));
                    }
                }
            }

            String waypointsStr = Preferences.getStringPreference(PREF_KEY_GROUP_WAYPOINTS);
            if (!TextUtils.isEmpty(waypointsStr)) {
                JSONArray waypoints = new JSONArray(waypointsStr);
                if (waypoints.length() > 0) {
                    this.waypoints = new ArrayList<>();
                    for (int i = 0; i < waypoints.length(); i ++) {
                        this.waypoints.add(new Waypoint(waypoints.getJSONObject(i)));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Created lazily without synchronization; the first call performs the three preference reads.
     */
    public static GroupCache getInstance() {
        if (instance == null) {
            instance = new GroupCache();
        }
        return instance;
    }

    /**
     * The group preference is written later on a worker thread, while members and waypoints are
     * written on the calling thread.
     */
    public void clear() {
        setGroup(null);
        setMembers(null);
        setWaypoints(null);
        pictureUri = null;
    }

    /**
     * mGroup and groupJson change at once, but the preference is written later on a worker
     * thread.
     */
    public void setGroup(@Nullable final Group group) {
        this.mGroup = group;
        this.groupJson = (group != null) ? group.toJSONObject() : null;
        final GroupCache cache = this;
        // Captured into a local so the worker writes the JSON from this call, even if setGroup
        // runs again before the runnable executes.
        final JSONObject json = this.groupJson;
        AsyncTaskManager.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                Preferences.applyStringPreference(cache.PREF_KEY_GROUP, (json != null) ? json.toString() : null);
            }
        });
    }

    public void setMembers(@Nullable ArrayList<User> members) {
        // The caller's list itself is kept, so later changes to that list show up through
        // getMembers but are not written to preferences until setMembers is called again.
        this.members = members;
        JSONArray membersJson = null;

        try {
            if (members != null && members.size() > 0) {
                membersJson = new JSONArray();
                for (User m : members) {
                    membersJson.put(m.toJSONObject());
                }
            }
        } catch (Exception e) {
        }

        // A null or empty list writes null for the key, which the constructor then reads back as
        // no members.
        Preferences.applyStringPreference(PREF_KEY_GROUP_MEMBERS, (membersJson != null) ? membersJson.toString() : null);
    }

    public void setWaypoints(@Nullable ArrayList<Waypoint> waypoints) {
        this.waypoints = waypoints;
        JSONArray waypointsJson = null;

        try {
            if (waypoints != null && waypoints.size() > 0) {
                waypointsJson = new JSONArray();
                for (Waypoint w : waypoints) {
                    waypointsJson.put(w.toJSONObject());
                }
            }
        } catch (Exception e) {
        }

        Preferences.applyStringPreference(PREF_KEY_GROUP_WAYPOINTS, (waypointsJson != null) ? waypointsJson.toString() : null);
    }

    public void setPictureUri(@Nullable Uri uri) {
        pictureUri = uri;
    }

    /**
     * Returns the held object when there is one, so callers share and can modify the cached
     * instance; after a restore mGroup is null, so each call builds a new Group from the JSON.
     */
    @Nullable
    public Group getGroup() {
        try {
            if (mGroup != null)
                return mGroup;
        } catch (Exception e) {
        }
        return getGroupCopy();
    }

    @Nullable
    public Group getGroupCopy() {
        try {
            // Builds a separate Group from the JSON on every call; returns null when there is no
            // JSON or the constructor throws.
            return (groupJson != null) ? new Group(groupJson) : null;
        } catch (Exception e) {
        }
        return null;
    }

    @Nullable
    public String getGroupId() {
        try {
            // Read from the stored JSON, which setGroup updates at once.
            return (groupJson != null) ? groupJson.getString("_id") : null;
        } catch (Exception e) {
        }
        return null;
    }

    @Nullable
    public ArrayList<User> getMembers() {
        return members;
    }

    @Nullable
    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }

    @Nullable
    public Uri getPictureUri() {
        return pictureUri;
    }
}
