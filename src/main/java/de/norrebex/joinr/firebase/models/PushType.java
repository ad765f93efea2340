/*
 * Turns the type string of an incoming push into an enum constant and gives each constant a
 * display label.
 */
package de.norrebex.joinr.firebase.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public enum PushType {
    INVITE,
    CHAT,
    LOYALTY_POINTS,
    UNKNOWN,
    NOTIFICATION_ONLY;

    /**
     * These labels are not the strings parse accepts. CHAT prints "Chat" but parses from "chat",
     * and LOYALTY_POINTS prints "LOYALTY_POINTS" but parses from "LoyaltyPoints". So only INVITE
     * survives a toString-then-parse round trip.
     */
    @Override
    public String toString() {
        switch (this) {
            case INVITE:
                return "Invite";
            case CHAT:
                return "Chat";
            case LOYALTY_POINTS:
                return "LOYALTY_POINTS";
            case UNKNOWN:
                return "unknown";
            case NOTIFICATION_ONLY:
                return "notification only";
            default:
                return super.toString();
        }
    }

    /**
     * Matching is case-sensitive, so "invite" falls through. Null, empty and any unmatched string
     * all yield UNKNOWN, and NOTIFICATION_ONLY is never returned here.
     */
    @NonNull
    public static PushType parse(@Nullable String type) {
        PushType pushType = UNKNOWN;
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "Invite":
                    pushType = INVITE;
                    break;
                case "chat":
                    pushType = CHAT;
                    break;
                case "LoyaltyPoints":
                    pushType = LOYALTY_POINTS;
                    break;
            }
        }

        return pushType;
    }
}
