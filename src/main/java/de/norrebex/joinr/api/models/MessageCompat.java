/*
 * Common read-only view that Message and MessagePingAndAudio both implement, covering id, sender,
 * group, content and read state.
 */
package de.norrebex.joinr.api.models;

public interface MessageCompat {

    String getId();

    String getContentType();

    String getContent();

    String getSentAt();

    String getGroupId();

    String getFromUserID();

    String getFromUserDisplayName();

    String getFromUserPreviewImage();

    boolean hasRead();

}
