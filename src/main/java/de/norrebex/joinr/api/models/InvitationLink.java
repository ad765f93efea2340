/*
 * Reads an invitation link with its token and usage counts from server JSON on top of
 * ApiModelBase.
 */
package de.norrebex.joinr.api.models;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class InvitationLink extends ApiModelBase {

    private String invitationLink;
    private String token;
    private int usages;
    private int usageLimit;

    public InvitationLink(@NonNull JSONObject jsonObject) {
        super(jsonObject);
        // All four keys are required: a missing key or a non-integer count throws and clears
        // valid, and later fields keep their defaults.
        try {
            invitationLink = jsonObject.getString("link");
            token = jsonObject.getString("random_code");
            usages = jsonObject.getInt("usages");
            usageLimit = jsonObject.getInt("usage_limit");

        } catch (Exception e) {
            valid = false;
        }
    }

    public String getInvitationLink() {
        return invitationLink;
    }

    public String getToken() {
        return token;
    }

    public int getUsages() {
        return usages;
    }

    public int getUsageLimit() {
        return usageLimit;
    }
}
