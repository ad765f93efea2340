package de.norrebex.joinr.api.listeners;

import de.norrebex.joinr.api.error_handling.ApiErrorType;

import org.json.JSONArray;

/**
 * Callbacks for a request whose success body is a JSON array. Credential problems come through
 * onAuthFailure; everything else comes through onFailure, whose code may be one of the negative
 * HTTPResponseCodes.
 */
public interface OnJsonArrayRequestListener {
    /**
     * Success response
     *
     * @param jsonArray - the jsonArray from the response
     */
    void onSuccess(JSONArray jsonArray);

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
