package de.norrebex.joinr.api.listeners;

import de.norrebex.joinr.api.error_handling.ApiErrorType;

import org.json.JSONObject;

/**
 * Callbacks for a request whose success body is a JSON object. Credential problems go to
 * onAuthFailure; other failures go to onFailure, whose code may be a negative HTTPResponseCodes
 * value.
 */
public interface OnJsonObjectRequestListener {
    /**
     * Success response
     *
     * @param jsonObject - the jsonObject from the response
     */
    void onSuccess(JSONObject jsonObject);

    /**
     * The server rejected the credentials
     */
    void onAuthFailure(ApiErrorType errorType);

    /**
     * Failure response
     *
     * @param errorType    - the error type to be used for identifying what kind of error occurred
     * @param responseCode - the response code (can be a HTTP_Code)
     */
    void onFailure(ApiErrorType errorType, int responseCode);

}
