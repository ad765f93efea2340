package de.norrebex.joinr.api.listeners;

import android.content.Context;
import android.content.Intent;

import de.norrebex.joinr.api.RequestBuilder;
import de.norrebex.joinr.api.RequestObject;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.managers.RefreshTokenManager;
import de.norrebex.joinr.application.JoinrApp;

import org.json.JSONObject;

/**
 * Base listener adding session refresh and retry for string requests. setRequestObject is required
 * before retry or onRefreshTokenSuccess, or mRequestObject is dereferenced while null.
 */
public abstract class OnStringRequestListener2 implements OnStringRequestListener {

    private RequestObject mRequestObject;
    /**
     * Remains 0 unless setResponseCode is called; this class never calls it.
     */
    private int mResponseCode = 0;

    public OnStringRequestListener2() {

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
     * @param response - the response string
     * @param statusCode    - the statusCode from the response (can only be the successStatusCode, errors are handled in {@link #onFailure(org.json.JSONObject, ApiErrorType, int)}!
     */
    public void onSuccess(String response, int statusCode) {
    }

    /**
     * Failure response, dispatched by the response code
     *
     * @param error - the error object from the response
     * @param errorType    - the error type to be used for identifying what kind of error occurred
     * @param responseCode - the response code (can be a HTTP_Code)
     */
    public void onFailure(JSONObject error, ApiErrorType errorType, int responseCode) {
        // Dispatches only 401, -1 and -2. Any other code, -3 among them, calls no hook.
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
            // A 401 with ERROR_NOT_FOUND logs out; every other type is left to subclasses.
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
     * All exceptions are swallowed, a null context included, so a failed broadcast cannot reach
     * the caller.
     */
    private void broadcastLogout() {
        try {
            Context context = JoinrApp.getContext();
            // Shared action with the array and object listeners; receivers need only this one.
            Intent intent = new Intent("de.norrebex.joinr.broadcasts.NotAuthorized");

            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onAuthFailure(ApiErrorType errorType) {
        // The refresh manager gets this listener, and nothing is reported to onFailure here. The
        // request is resent only through onRefreshTokenSuccess.
        if (errorType == ApiErrorType.ERROR_SESSION_EXPIRED)
            RefreshTokenManager.getInstance().requestNewSessionToken(this);
        else if (errorType == ApiErrorType.ERROR_NO_SESSION)
            broadcastLogout();
        else {
            // Uses the two-argument onFailure, so onNotAuthorized is not reached from this branch.
            onFailure(errorType, HTTPResponseCodes.HTTP_NOT_AUTHORIZED);
        }
    }

    public void retry() {
        // Rebuilds the string request from the stored method, headers, timeout and retries, with
        // this listener again, so a second expiry refreshes once more.
        RequestBuilder.getInstance().stringRequest(mRequestObject, mRequestObject.getMethod(), mRequestObject.getCustomHeaders(), mRequestObject.getTimeOut(), mRequestObject.getRetries(), getThis());
    }

    public OnStringRequestListener2 getThis() {
        return this;
    }

    public void onRefreshTokenSuccess(String newSessionToken) {
        // The token must be stored before retry so the resent request uses it.
        mRequestObject.setAuthToken(newSessionToken);   //go to Retries
        retry();
    }

    public void onRefreshTokenFailure(ApiErrorType errorType) {
        // onFailure with 401 runs first, then onNotAuthorized, which broadcasts logout only for
        // ERROR_NOT_FOUND.
        getThis().onFailure(errorType, HTTPResponseCodes.HTTP_NOT_AUTHORIZED);
        onNotAuthorized(errorType);
    }
}
