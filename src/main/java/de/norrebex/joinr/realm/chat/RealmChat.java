/*
 * Realm model of one chat, mapped from JSON by Gson, stored under its target and linking its type,
 * creator, members and messages. cascadeDelete removes the chat together with these linked rows.
 */
package de.norrebex.joinr.realm.chat;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmChat extends RealmObject {

    /**
     * Primary key: Realm keeps at most one chat per target.
     */
    @PrimaryKey
    @SerializedName("target")
    private String target;

    @SerializedName("type")
    private String type;

    @SerializedName("creator")
    private RealmChatMember creator;

    @SerializedName("members")
    private RealmList<RealmChatMember> members;

    @SerializedName("messages")
    private RealmList<RealmChatMessage> messages;

    public RealmChat() {
    }

    /*******************************************************************
     * getter, setter
     *******************************************************************/

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RealmChatMember getCreator() {
        return creator;
    }

    public void setCreator(RealmChatMember creator) {
        this.creator = creator;
    }

    public RealmList<RealmChatMember> getMembers() {
        return members;
    }

    public void setMembers(RealmList<RealmChatMember> members) {
        this.members = members;
    }

    public RealmList<RealmChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(RealmList<RealmChatMessage> messages) {
        this.messages = messages;
    }

    /*******************************************************************
     * cascadeDelete()
     *******************************************************************/

    public void cascadeDelete() {

        // Must run inside a write transaction, as deleteFromRealm needs one. A creator that is
        // absent or already deleted is skipped, so it does not fail the delete.
        if (creator != null && creator.isValid())
            creator.deleteFromRealm();

        members.deleteAllFromRealm();
        messages.deleteAllFromRealm();

        // The chat row goes last: once it is deleted its fields can no longer be read, so the
        // creator, members and messages must be reached first.
        this.deleteFromRealm();
    }

}
