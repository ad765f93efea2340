package de.norrebex.joinr.api.listeners;

import de.norrebex.joinr.api.error_handling.ApiErrorType;

/**
 * Callbacks for a request whose body is read as a plain string. Auth problems arrive through
 * onAuthFailure; other failures arrive through onFailure with a code that may be a negative
 * HTTPResponseCodes value.
 */
public interface OnStringRequestListener {
    /**
     * Success response
     *
     * @param response - the response string
     */
    void onSuccess(String response);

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
