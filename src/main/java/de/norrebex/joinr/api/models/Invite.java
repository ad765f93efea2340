/*
 * Wraps an invitation of a user to a group, parsed from JSON into its id, timestamps, declined
 * flag, the invited user, the inviter and the group.
 */
package de.norrebex.joinr.api.models;

import de.norrebex.joinr.api.API;

import java.io.Serializable;

import org.json.JSONObject;

public class Invite implements Serializable {

    private String ID;
    private String updated_at;
    private String created_at;
    private boolean declined;
    private User user;
    private User invitedBy;
    private Group group;

    /**
     * A null object leaves every field at its default, null references and declined false. Parsing
     * errors are swallowed and there is no validity flag, so callers cannot tell a failed parse
     * from sparse data.
     */
    public Invite(JSONObject json) {
        if(json == null)
            return;

        try {
            ID = API.getJSONStringSafe(json, "_id");
            updated_at = API.getJSONStringSafe(json, "updated_at");
            created_at = API.getJSONStringSafe(json, "created_at");
            declined = API.getJSONBooleanSafe(json, "declined");
            user = new User(API.getJSONObjectSafe(json, "user"));
            invitedBy = new User(API.getJSONObjectSafe(json, "invited_by"));
            group = new Group(API.getJSONObjectSafe(json, "group"));
        } catch (Exception ignored) {}
    }

    public String getID() {
        return ID;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public boolean isDeclined() {
        return declined;
    }

    public User getUser() {
        return user;
    }

    public User getInvitedBy() {
        return invitedBy;
    }

    public Group getGroup() {
        return group;
    }
}
