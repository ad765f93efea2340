package de.norrebex.joinr.api.listeners;

import android.content.Context;
import android.content.Intent;

import de.norrebex.joinr.api.RequestBuilder;
import de.norrebex.joinr.api.RequestObject;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.managers.RefreshTokenManager;
import de.norrebex.joinr.application.JoinrApp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base listener that adds session refresh and retry. Subclasses override the empty hooks.
 * setRequestObject must be called before retry or onRefreshTokenSuccess, otherwise mRequestObject
 * is null.
 */
public abstract class OnJsonArrayRequestListener2 implements OnJsonArrayRequestListener {

    private RequestObject mRequestObject;
    /**
     * Stays 0 until setResponseCode is called; nothing in this class sets it.
     */
    private int mResponseCode = 0;

    public OnJsonArrayRequestListener2() {

    }

    public void setRequestObject(RequestObject _requestObject) {
        mRequestObject = _requestObject;
    }

    public void setResponseCode(int _responseCode) {
        mResponseCode = _responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Success response
     *
     * @param jsonArray - the jsonArray from the response
     * @param statusCode - the statusCode from the response (can only be the successStatusCode, errors are handled in {@link #onFailure(org.json.JSONObject, ApiErrorType, int)}!
     */
    public void onSuccess(JSONArray jsonArray, int statusCode) {
    }

    /**
     * Failure response, dispatched by the response code
     *
     * @param error - the error object from the response
     * @param errorType    - the error type to be used for identifying what kind of error occurred
     * @param responseCode - the response code (can be a HTTP_Code)
     */
    public void onFailure(JSONObject error, ApiErrorType errorType, int responseCode) {
        // Only 401, -1 and -2 are dispatched. Any other code, including HTTP_RETRIES_USED_UP (-3),
        // calls no hook.
        switch (responseCode) {
            case HTTPResponseCodes.HTTP_NOT_AUTHORIZED:
                onNotAuthorized(errorType);
                break;
            case HTTPResponseCodes.HTTP_NO_CONNECTION:
                onNoConnection();
                break;
            case HTTPResponseCodes.HTTP_TIMEOUT:
                onTimeout();
                break;
        }
    }

    /**
     * When there is no connection to the server
     */
    public void onNoConnection() {
    }

    /**
     * The server rejected the credentials
     */
    public void onNotAuthorized(ApiErrorType errorType) {
        if (errorType != null) {
            // On a 401 only ERROR_NOT_FOUND triggers a logout broadcast; every other type is left
            // to overrides.
            if (errorType == ApiErrorType.ERROR_NOT_FOUND) {    //the session is deleted on the server

                broadcastLogout();
            }
        }
    }

    /**
     * Response Timeout! (the server takes too long to respond)
     */
    public void onTimeout() {
    }

    /**
     * Every exception is swallowed, including a null context, so a failed broadcast never reaches
     * the caller.
     */
    private void broadcastLogout() {
        try {
            Context context = JoinrApp.getContext();
            // Receivers listen for this action; the object and string listeners send the same one.
            Intent intent = new Intent("de.norrebex.joinr.broadcasts.NotAuthorized");

            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onAuthFailure(ApiErrorType errorType) {
        // The listener itself is handed over. No failure callback fires on this path; the request
        // is reissued only through onRefreshTokenSuccess.
        if (errorType == ApiErrorType.ERROR_SESSION_EXPIRED) {
            RefreshTokenManager.getInstance().requestNewSessionToken(this);
        } else if (errorType == ApiErrorType.ERROR_NO_SESSION)
            broadcastLogout();
        else {
            // This goes to the two-argument onFailure, not the dispatcher above, so
            // onNotAuthorized is not called from here.
            onFailure(errorType, HTTPResponseCodes.HTTP_NOT_AUTHORIZED);
        }
    }

    public void retry() {
        // Reissues the stored request with its own method, headers, timeout and retry count, and
        // with this listener again. Another ERROR_SESSION_EXPIRED takes the same refresh path.
        RequestBuilder.getInstance().jsonArrayRequest(mRequestObject, mRequestObject.getMethod(), mRequestObject.getCustomHeaders(), mRequestObject.getTimeOut(), mRequestObject.getRetries(), getThis());
    }

    public OnJsonArrayRequestListener2 getThis() {
        return this;
    }

    public void onRefreshTokenSuccess(String newSessionToken) {
        // The token must be set before retry so the reissued request carries it.
        mRequestObject.setAuthToken(newSessionToken);   //go to Retries
        retry();
    }

    public void onRefreshTokenFailure(ApiErrorType errorType) {
        // Reports through onFailure with 401 first, then onNotAuthorized, which broadcasts logout
        // only for ERROR_NOT_FOUND.
        getThis().onFailure(errorType, HTTPResponseCodes.HTTP_NOT_AUTHORIZED);
        onNotAuthorized(errorType);
    }
}
