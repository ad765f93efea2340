/*
 * Observable base whose message operations do nothing or return null, so subclasses override only
 * what they support.
 */
package de.norrebex.joinr.activities.map.functions.messenger;

import de.norrebex.joinr.api.models.Message;

import java.util.Observable;

public abstract class Messenger extends Observable {
    public void loadMessagesForGroup(String groupId) {

    }

    public void clearMessages() {

    }

    public Message getMessage(String messageId) {
        return null;
    }

    public void removeMessage(String messageId) {

    }
}
