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
 * Base listener adding session refresh and retry for object requests. setRequestObject must run
 * before retry or onRefreshTokenSuccess, since both read mRequestObject without a null check.
 */
public abstract class OnJsonObjectRequestListener2 implements OnJsonObjectRequestListener {

    private RequestObject mRequestObject;
    /**
     * Stays 0 until setResponseCode is called; this class never sets it.
     */
    private int mResponseCode = 0;

    public OnJsonObjectRequestListener2() {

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
     * @param jsonObject - the jsonObject from the response
     * @param statusCode    - the statusCode from the response (can only be the successStatusCode, errors are handled in {@link #onFailure(org.json.JSONObject, ApiErrorType, int)}!
     */
    public void onSuccess(JSONObject jsonObject, int statusCode) {
    }

    /**
     * Failure response, dispatched by the response code
     *
     * @param error - the error object from the response
     * @param errorType    - the error type to be used for identifying what kind of error occurred
     * @param responseCode - the response code (can be a HTTP_Code)
     */
    public void onFailure(JSONObject error, ApiErrorType errorType, int responseCode) {
        // Only 401, -1 and -2 reach a hook. Every other code, HTTP_RETRIES_USED_UP included, is
        // ignored here.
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
            // Of all 401 types, only ERROR_NOT_FOUND leads to a logout broadcast.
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
     * Any exception, such as a null context, is caught and dropped, so a failed broadcast never
     * propagates.
     */
    private void broadcastLogout() {
        try {
            Context context = JoinrApp.getContext();
            // The same action as the array and string listeners, so one receiver covers all three.
            Intent intent = new Intent("de.norrebex.joinr.broadcasts.NotAuthorized");

            context.sendBroadcast(intent);
        } catch (Exception e) {}
    }

    @Override
    public void onAuthFailure(ApiErrorType errorType) {
        // An expired session is handed to the refresh manager with this listener. Nothing is
        // reported to onFailure on this path.
        if (errorType == ApiErrorType.ERROR_SESSION_EXPIRED)
            RefreshTokenManager.getInstance().requestNewSessionToken(this);
        else if (errorType == ApiErrorType.ERROR_NO_SESSION)
            broadcastLogout();
        else {
            // Calls the two-argument interface onFailure, so the dispatcher and onNotAuthorized
            // are bypassed.
            onFailure(errorType, HTTPResponseCodes.HTTP_NOT_AUTHORIZED);
        }
    }

    public void retry() {
        // Resends the stored request unchanged apart from the token. Passing this same listener
        // lets a repeated expiry refresh again.
        RequestBuilder.getInstance().jsonObjectRequest(mRequestObject, mRequestObject.getMethod(), mRequestObject.getCustomHeaders(), mRequestObject.getTimeOut(), mRequestObject.getRetries(), getThis());
    }

    public OnJsonObjectRequestListener2 getThis() {
        return this;
    }

    public void onRefreshTokenSuccess(String newSessionToken) {
        // Set before retry so the resent request carries the new token.
        mRequestObject.setAuthToken(newSessionToken);   //go to Retries
        retry();
    }

    public void onRefreshTokenFailure(ApiErrorType errorType) {
        // The failure is reported with 401, then onNotAuthorized runs, which broadcasts logout
        // only for ERROR_NOT_FOUND.
        getThis().onFailure(errorType, HTTPResponseCodes.HTTP_NOT_AUTHORIZED);
        onNotAuthorized(errorType);
    }
}
